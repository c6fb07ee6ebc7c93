/*
 * Sends orientation sensor events through Robolectric's sensor manager shadow to a ShakeDetector
 * and counts how often its listener fires. setUp adds an orientation sensor before it builds the
 * detector, then sets the listener, registers the detector and enables it. The test moves the
 * azimuth step by step, then disables the detector and checks that the count stops.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

    private SensorManager sensorManager;
    private ShakeDetector detector;
    /**
     * Incremented by the listener. It starts at zero in each test because JUnit makes a new
     * instance for every test.
     */
    private int shakes;

    @Before
    public void setUp() {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the detector is built, so getDefaultSensor, both in the
        // detector and in turnTo, finds an orientation sensor.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        detector = new ShakeDetector(sensorManager);
        detector.setListener(() -> shakes++);
        detector.register();
        detector.enable();
    }

    /**
     * Values go in the order azimuth, pitch, roll. The event reaches every listener registered on
     * the manager, and after register() that includes the detector.
     */
    private void turnTo(float azimuth, float pitch, float roll) {
        SensorEvent event = SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION))
                .setValues(new float[]{azimuth, pitch, roll})
                .build();
        shadowOf(sensorManager).sendSensorEventToListeners(event);
    }

    @Test
    public void aTurnPastTheThresholdIsAShake() {
        turnTo(100, 0, 0); // baseline
        // This point is 15 degrees of azimuth from the baseline of 100, and no shake is counted.
        turnTo(115, 10, 0);
        assertEquals(0, shakes);
        // small steps add up against the baseline
        turnTo(130, 10, 0);
        // 130 is 30 degrees from the baseline of 100, and the count rises here for the first time.
        assertEquals(1, shakes);

        // crossing 0/360 counts the short way round: 130 -> 5 is a shake, 5 -> 355 is not
        turnTo(5, 10, 0);
        assertEquals(2, shakes);
        turnTo(355, 10, 0);
        assertEquals(2, shakes);

        // Once disabled, even a large turn on all three axes leaves the count at 2.
        detector.disable();
        turnTo(200, 90, 90);
        assertEquals(2, shakes);
    }
}
