/*
 * Turns orientation-sensor readings into shake events for a ShakeListener. register and unregister
 * attach the sensor listener to the SensorManager, while enable and disable only decide whether
 * events are processed, so both must be on for onShake to fire. ShakeFilter keeps a baseline
 * reading. The first event after creation or resetFilter only stores that baseline. A later event
 * fires onShake and becomes the new baseline when any of the three axes moves past a threshold set
 * by the detection mode.
 */
package com.cysavan.android.gpulumera.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.ui.base.util.DebugLog;

public class ShakeDetector
{
    /**
     * Chooses the threshold: 25 degrees in NORMAL mode and 20 in FACE mode.
     */
    public enum DetectionMode
    {
        NORMAL,
        FACE;
    }

    private ShakeFilter filter = new ShakeFilter();

    private SensorManager sensorManager;
    private Sensor sensor;
    private ShakeListener listener;
    private boolean enabled = false;
    private boolean registered = false;
    private DetectionMode mode = DetectionMode.NORMAL;
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            try {
                if (enabled && filter != null)
                {
                    // initIfNeeded returns true for the first reading, which only becomes the
                    // baseline and never fires a shake.
                    if (!filter.initIfNeeded(event.values))
                    {
                        if (filter.isMotion(event.values))
                        {
                            // The baseline moves only on a shake, so slow turning adds up. At 1
                            // degree per reading, a shake fires on the first reading that is more
                            // than 25 degrees from the last baseline.
                            filter.saveValues(event.values);

                            if (listener != null)
                                listener.onShake();
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.logWithTag("Morgan", "Exception : " + e.toString());
                e.printStackTrace();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };

    public ShakeDetector(SensorManager sensorManager)
    {
        this.sensorManager = sensorManager;
        // TYPE_ORIENTATION reports three angles in degrees, which isSignificantChange compares one
        // axis at a time.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    public void enable()
    {
        // Also resets the mode to NORMAL, so each enable starts with the 25-degree threshold.
        mode = DetectionMode.NORMAL;
        enabled = true;
    }

    public void disable()
    {
        enabled = false;
    }

    public void unregister()
    {
        // Clears the flag even if registration never succeeded, so a later register tries again.
        registered = false;
        if (sensorManager != null)
            sensorManager.unregisterListener(sensorListener);
    }

    public void register()
    {
        // The flag stops repeated calls from adding the listener twice. It is set only after
        // registerListener returns without throwing.
        if (!registered)
        {
            try
            {
                if (sensorManager != null && sensor != null)
                {
                    sensorManager.registerListener(sensorListener,
                            sensor,
                            SensorManager.SENSOR_DELAY_UI);
                    registered = true;
                }
            }
            catch (Exception e)
            {
                DebugLog.logWithTag("Morgan", "Exception : " + e.toString());
                e.printStackTrace();
                registered = false;
            }
        }
    }

    public boolean isRegistered()
    {
        return registered;
    }

    public void resetFilter()
    {
        // Makes the next reading a fresh baseline instead of comparing it against an old one.
        if (filter != null)
        {
            filter.reset();
        }
    }

    public void setListener(ShakeListener listener)
    {
        this.listener = listener;
    }

    public interface ShakeListener
    {
        void onShake();
    }

    private class ShakeFilter
    {
        private float[] lastValues;
        private boolean initialized = false;

        public ShakeFilter()
        {
        }

        public void reset()
        {
            initialized = false;
        }

        public boolean isMotion(float newValues[])
        {
            boolean result = false;
            // onSensorChanged never reaches this branch, because initIfNeeded has already set
            // initialized. Arrays with fewer than three values never count as motion.
            if (!initialized)
            {
                initialized = true;
                result = true;
            }
            else if (newValues.length > 2)
            {
                result = isSignificantChange(newValues);
            }
            return result;
        }

        public void saveValues(float newValues[])
        {
            // Stores a copy, so later changes to the passed array don't move the baseline.
            if (newValues.length > 2)
                lastValues = newValues.clone();
        }

        public boolean initIfNeeded(float newValues[])
        {
            if (!initialized)
            {
                initialized = true;
                saveValues(newValues);
                return true;
            }
            return false;
        }

        private boolean isSignificantChange(float newValues[])
        {
            boolean result = false;
            if (mode == null)
                return false;

            float change = 25f;
            if (mode == DetectionMode.FACE)
                change = 20f;

            // Only the first three values are compared. One axis past the threshold is enough and
            // ends the loop.
            for (int i = 0; i < 3; i++)
            {
                float max = Math.max(lastValues[i], newValues[i]);
                float min = Math.min(lastValues[i], newValues[i]);

                float diff = max - min;
                // Angles wrap around at 360 degrees
                if (360f - change < diff)
                {
                    // A gap this close to 360 is measured the short way round. From 350 to 5, the
                    // raw gap of 345 exceeds 335 and becomes 360 - 350 + 5 = 15, which is under
                    // 25, so no shake fires.
                    diff = 360f - max + min;
                    if (diff > change)
                    {
                        result = true;
                        break;
                    }
                }
                else if (diff > change)
                {
                    result = true;
                    break;
                }
            }

            return result;
        }
    }
}
