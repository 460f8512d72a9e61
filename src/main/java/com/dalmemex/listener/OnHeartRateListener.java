/*
 * Three integer callbacks: heart rate, its intensity and a follow flag.
 */
package com.dalmemex.listener;

public interface OnHeartRateListener {
    //心率值返回
   void hr(int hr);
   //心率强度返回
   void hrIntensity(int hrIntensity );
   //心率是否跟随
   void isFoll(int isFollow);
}
