/*
 * Turns device tilt into one of four screen angles (0, 90, 180, 270) and reports each change to a
 * single listener. A resolver feeds raw angles into updateOrientation, which snaps them to the
 * nearest multiple of 90, wraps them into 0..359 and calls the listener only when the snapped
 * value differs from the stored one. The constructor always installs FallbackResolver, built on
 * the platform OrientationListener; GravMagneticResolver instead derives the angle from pitch and
 * roll of gravity and magnetic readings. Readings flow only between enable() and disable(), which
 * pass straight to the resolver.
 */
package com.jalriro.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationListener;

public class OrientationManager {

    private static final String TAG = "Orientation";

    public interface OrientationChangeListener {

        void onOrientationChanged(int new_orientation, int previous_orientation);

    }

    interface Resolver {

        void enable();

        void disable();

    }

    static class GravMagneticResolver implements Resolver, SensorEventListener {

        private static final String TAG = "GravMagneticOrientation";

        /**
         * Indexes into the azimuth, pitch, roll array filled by SensorManager.getOrientation, in
         * radians.
         */
        private static final int
                ROLL = 2,
                PITCH = 1;

        final SensorManager sensor_manager;

        final Sensor sensor_gravity;
        final Sensor sensor_magnetic;

        final OrientationManager orientation_manager;

        /**
         * Latest copies of each sensor's vector; the one from the sensor that did not fire is
         * reused as last stored.
         */
        final float[] gravity = new float[3];
        final float[] geomagnetic = new float[3];
        final float[] rotation = new float[9];
        final float[] orientation = new float[3];

        GravMagneticResolver(OrientationManager orientation_manager, SensorManager sensor_manager, Sensor sensor_gravity,
                             Sensor sensor_magnetic) {
            this.orientation_manager = orientation_manager;

            this.sensor_manager = sensor_manager;

            this.sensor_gravity = sensor_gravity;
            this.sensor_magnetic = sensor_magnetic;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] input;

            switch (event.sensor.getType()) {
                case Sensor.TYPE_GRAVITY:
                case Sensor.TYPE_ACCELEROMETER:
                    input = gravity;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    input = geomagnetic;
                    break;
                default:
                    input = null;
            }

            if (input == null) {
                Log.e(TAG, "Received data from an unexpected sensor.");
                return;
            }

            // Copies at most three values, bounded by both arrays, so longer event arrays are
            // truncated safely.
            for (int i = 0; i < input.length && i < event.values.length; i++)
                input[i] = event.values[i];

            // Recomputed on every event from both stored vectors, whichever sensor fired.
            SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic);
            SensorManager.getOrientation(rotation, orientation);

            // Near-flat readings are dropped, so the last reported angle stays in effect.
            if (isValid(orientation))
                orientation_manager.updateOrientation(computeAngle(orientation));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void enable() {
            sensor_manager.registerListener(this, sensor_gravity, SensorManager.SENSOR_DELAY_NORMAL);
            sensor_manager.registerListener(this, sensor_magnetic, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void disable() {
            sensor_manager.unregisterListener(this);
        }

        /**
         * Accepts only when pitch or roll exceeds 0.1 rad; e.g. pitch 0.05 and roll 0.08 give
         * 0.08, which is rejected.
         */
        private static boolean isValid(float[] orientation) {
            float max_ratio = 0.1f;

            return Math.max(
                    Math.abs(orientation[PITCH]),
                    Math.abs(orientation[ROLL])
            ) > max_ratio;
        }

        /**
         * Roll decides only when pitch is under 0.5 rad and roll is larger; e.g. pitch 0.3, roll
         * -0.9 gives 270, while pitch -0.7 gives 0.
         */
        private static int computeAngle(float[] orientation) {
            float limit = 0.5f;

            float abs_pitch = Math.abs(orientation[PITCH]);
            float abs_roll = Math.abs(orientation[ROLL]);

            if (abs_pitch < limit && abs_roll > abs_pitch)
                return orientation[ROLL] < 0 ? 270 : 90;
            else
                return orientation[PITCH] < 0 ? 0 : 180;
        }

    }

    static class FallbackResolver extends OrientationListener implements Resolver {

        final OrientationManager manager;

        public FallbackResolver(OrientationManager manager, Context context) {
            super(context);

            this.manager = manager;

            // Reports angle 0 during construction, which reaches the listener at once, so
            // OrientationManager must set its listener before building this resolver.
            onOrientationChanged(0);
        }

        @Override
        public void onOrientationChanged(int angle) {
            // The platform reports ORIENTATION_UNKNOWN when the device lies flat; skipping it
            // keeps the previous angle.
            if (angle != ORIENTATION_UNKNOWN)
                manager.updateOrientation(angle);
        }

    }

    final Resolver resolver;

    final OrientationChangeListener listener;

    /**
     * -1 means no angle received yet; getOrientation then reports 0.
     */
    int angle = -1;

    public OrientationManager(Context context, OrientationChangeListener listener) {
        this.listener = listener;

        resolver = new FallbackResolver(this, context);
    }

    void updateOrientation(int new_angle) {
        int previous_angle = angle;

        angle = new_angle;

        // Example: 130 / 90 = 1.44 rounds to 1, giving 90; 315 / 90 = 3.5 rounds to 4, giving 360,
        // which the loops below wrap to 0.
        angle = Math.round(angle / 90.0f) * 90;

        while (angle >= 360) angle -= 360;
        while (angle < 0) angle += 360;

        if (previous_angle != angle) {
            // On the first reading the previous angle is passed as the new one, so listeners see
            // no turn.
            listener.onOrientationChanged(angle, previous_angle == -1 ? angle : previous_angle);
        }
    }

    public int getOrientation() {
        return angle == -1 ? 0 : angle;
    }

    public void enable() {
        resolver.enable();
    }

    public void disable() {
        resolver.disable();
    }

}
