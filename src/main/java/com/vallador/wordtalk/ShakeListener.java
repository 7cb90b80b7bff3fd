/*
 * Detects shakes from accelerometer readings and calls the registered onShakeListener. A reading
 * is used only if it comes at least 100 ms after the last one used, and its speed comes from the
 * change in the summed x, y and z values. A speed above 350 counts as a strong move. Five strong
 * moves, each within 500 ms of the one before, make a shake, and shakes are reported at most once
 * per second. The constructor registers with the sensor service right away, so callers pair pause
 * with resume.
 */
package com.vallador.wordtalk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeListener implements SensorEventListener {
    private static final int TIME_THRESHOLD = 100;
    private static final int SHAKE_TIMEOUT = 500;
    private static final int SHAKE_DURATION = 1000;
    private static final int SHAKE_COUNT = 5;
    private static final int FORCE_THRESHOLD = 350;

    private SensorManager mSensorMgr;
    /**
     * Starting at -1 means the first reading used is compared against a sum of -3.
     */
    private float mLastX = -1f, mLastY = -1f, mLastZ = -1f;
    private Sensor mAccelerometer;
    private long mLastShake;
    private long mLastForce;
    private int mShakeCount = 0;
    /**
     * Starts at 0, so the first reading is always used, and its very large time gap makes its
     * speed close to zero.
     */
    private long mLastTime;

    private onShakeListener mShakeListener;
    private Context mContext;

    public ShakeListener(Context ctx) {
        mContext = ctx;
        resume();
    }

    public interface onShakeListener {
        public void onShake();
    }

    public void setOnShakeListener(onShakeListener listener) {
        this.mShakeListener = listener;
    }

    /**
     * Throws UnsupportedOperationException when there is no sensor service or registration fails,
     * for example on a device without an accelerometer.
     */
    public void resume() {
        mSensorMgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorMgr == null) {
            throw new UnsupportedOperationException("Sensors not supported");
        }
        mAccelerometer = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        boolean supported = mSensorMgr.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        if (!supported) {
            throw new UnsupportedOperationException("Accelerometer not supported");
        }
    }

    public void pause() {
        if (mSensorMgr != null) {
            mSensorMgr.unregisterListener(this);
        }
    }

    public void destory() {
        pause();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor != mAccelerometer)
            return;

        float[] values = event.values;
        long now = System.currentTimeMillis();
        // A gap of more than 500 ms since the last strong move restarts the count.
        if ((now - mLastForce) > SHAKE_TIMEOUT)
            mShakeCount = 0;

        // Readings within 100 ms of the last one used are dropped without updating the stored
        // values, so the next reading is compared across a longer gap.
        if ((now - mLastTime) > TIME_THRESHOLD) {
            long diff = now - mLastTime;
            // For example, a summed change of 4 over 110 ms gives 4 / 110 * 10000, about 364,
            // which passes the 350 threshold. The same change over 200 ms gives 200 and does not.
            float speed = Math.abs(values[0] + values[1] + values[2] - mLastX - mLastY - mLastZ) / diff * 10000;
            if (speed > FORCE_THRESHOLD) {
                // The count rises on every strong move but resets only when a shake fires. If less
                // than a second has passed since the last shake, the count keeps climbing and
                // fires on the first strong move after that second is up.
                if ((++mShakeCount >= SHAKE_COUNT) && (now - mLastShake > SHAKE_DURATION)) {
                    mLastShake = now;
                    mShakeCount = 0;
                    if (mShakeListener != null)
                        mShakeListener.onShake();
                }
                mLastForce = now;
            }
            mLastTime = now;
            mLastX = values[0];
            mLastY = values[1];
            mLastZ = values[2];
        }
    }
}
