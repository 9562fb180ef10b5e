/*
 * Turns accelerometer readings into shake callbacks. start registers this listener at game rate,
 * each reading's vector length is divided by Earth gravity and compared with the threshold, and
 * stop unregisters it. The time of the last reported shake is the only state kept between
 * readings, so reported shakes are spaced more than the interval apart.
 */
package com.video.recorder.screenrecorder.Model;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Calls hearShake when the device is shaken: an acceleration above 2.7 g, at most once a second.
 */
public class Shake implements SensorEventListener {
    private static final float SHAKE_G = 2.7f;
    private static final long MIN_INTERVAL_MS = 1000;

    public interface ShakeListener {
        void hearShake();
    }

    private final ShakeListener shakeListener;
    private long lastShake;
    private SensorManager sensorManager;

    public Shake(ShakeListener shakeListener) {
        this.shakeListener = shakeListener;
    }

    /**
     * Does nothing on a device without an accelerometer.
     */
    public void start(SensorManager sensorManager) {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            // The manager is stored only when registration happens, so stop before start, or on a
            // device without an accelerometer, unregisters nothing.
            this.sensorManager = sensorManager;
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Example: a device at rest reads a vector length of about 9.81 m/s², so g is about 1. A
        // shake needs more than about 26.5 m/s² (2.7 × 9.81).
        double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        // Both tests are strict, so a reading exactly 1000 ms after the last shake is ignored.
        // lastShake starts at 0, so the first strong reading passes.
        if (g > SHAKE_G && now - lastShake > MIN_INTERVAL_MS) {
            lastShake = now;
            shakeListener.hearShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
