package com.dalmemex.bean;

import java.util.List;

/**
 * The simulated waveform of assets/artificialLimb.json: rows of samples.
 */
public class BeanArtificialLimb {

	private List<List<Double>> data;

	public List<List<Double>> getData() {
		return data;
	}
}
