/*
 * Listens to the accelerometer from construction until onDestroy, and reports a shake to one
 * listener when the x or y acceleration crosses a threshold, with at most one report every 2
 * seconds.
 */
package com.cylanex.sdk.core.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorHelper implements SensorEventListener {

    private final SensorManager sensorManager;
    private OnSensorEventListener onShakeListener = null;
    private long lastShakeMillis;

    public SensorHelper(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Registration happens in the constructor, so each instance must be paired with onDestroy
        // or it keeps receiving events.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void onDestroy() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public SensorHelper setOnSensorEventListener(OnSensorEventListener listener) {
        this.onShakeListener = listener;
        return this;
    }

    /**
     * 重力感应监听
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // 从 x、y、z 轴的正向加速度，包含重力
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float maxAcceleration = Math.max(Math.abs(x), Math.abs(y));
        // Only the x and y axes are compared. The threshold is 8 or 20 m/s², chosen by
        // DeviceHelper's device check, and the 2000 ms gap drops repeat reports; a reading of 21
        // on x, 1 s after the last report, is ignored.
        if (maxAcceleration > (DeviceHelper.isXiaomi()?8:20) && (System.currentTimeMillis() - lastShakeMillis > 2 * 1000L)) {
            lastShakeMillis = System.currentTimeMillis();
            if (onShakeListener != null) {
                onShakeListener.onSensorEvent();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface OnSensorEventListener {
        void onSensorEvent();
    }

}
