/*
 * Mutable state for a history read: a lost-file time plus ecg, xyz and vol counters, mirrored by a
 * lod-prefixed set of the same four values. Setters store whatever they get without checks, and
 * the fields start as empty strings and zeros.
 */
package com.torvoro.data.readHistory2;

import com.dalmemex.broadcastReceiver.FibretManager;

public class ReadHistory2Entry {
    private String lostFileTime = "";
    private int ecgTime = 0;
    private int xyzTime = 0;
    private int volTime = 0;
    /**
     * These lod fields live apart from the current ones. Nothing in this class moves values
     * between the sets, so each must be set on its own.
     */
    private String lodLostFileTime = "";
    private int lodEcgTime = 0;
    private int lodXyzTime = 0;
    private int lodVolTime = 0;
    public String getLostFileTime() {
		return lostFileTime;
	}
	public void setLostFileTime(String lostFileTime) {
		this.lostFileTime = lostFileTime;
	}
	
	public int getEcgTime() {
		return ecgTime;
	}
	public void setEcgTime(int ecgTime) {
		// Output appears only while FibretManager.isDebug is true; the assignment happens
		// regardless.
		if(FibretManager.isDebug) System.out.println("22222222222xyz setEcgTime: " + ecgTime);	
		this.ecgTime = ecgTime;
	}
	public int getXyzTime() {
		return xyzTime;
	}
	public void setXyzTime(int xyzTime) {
		this.xyzTime = xyzTime;
	}
	public int getVolTime() {
		return volTime;
	}
	public void setVolTime(int volTime) {
		this.volTime = volTime;
	}

	public String getLodLostFileTime() {
		return lodLostFileTime;
	}

	public void setLodLostFileTime(String lodLostFileTime) {
		this.lodLostFileTime = lodLostFileTime;
	}

	public int getLodEcgTime() {
		return lodEcgTime;
	}

	public void setLodEcgTime(int lodEcgTime) {
		if(FibretManager.isDebug) System.out.println("22222222222xyz setEcgLodEcgTime: " + lodEcgTime);
		this.lodEcgTime = lodEcgTime;
	}

	public int getLodXyzTime() {
		return lodXyzTime;
	}

	public void setLodXyzTime(int lodXyzTime) {
		this.lodXyzTime = lodXyzTime;
	}

	public int getLodVolTime() {
		return lodVolTime;
	}

	public void setLodVolTime(int lodVolTime) {
		this.lodVolTime = lodVolTime;
	}
}
