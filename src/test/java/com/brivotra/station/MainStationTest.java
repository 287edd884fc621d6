/*
 * Checks MainStation under Robolectric by pushing made-up sensor events to whatever listeners the
 * activity registered with the shadow sensor manager, then reading its text views back as strings.
 * Each test first adds shadow sensors, then builds the activity, because the activity only
 * registers for sensors present at start-up. Readings go out only after setup(), once listeners
 * exist. A refresh waits past the activity's timer and drains the main looper, so the views show
 * what the timer posted.
 */
package com.brivotra.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MainStationTest {

    /**
     * Same order as the names array in the first test; index 5 is velocity, which has no sensor of
     * its own.
     */
    private static final int[] FIELDS = {R.id.temperature, R.id.pressure, R.id.humidity, R.id.light,
            R.id.acceleration, R.id.velocity, R.id.magneticField, R.id.orientation};

    /**
     * Built for each test instance, so every test adds its sensors to the shadow of that run's
     * application.
     */
    private final ShadowSensorManager sensors = shadowOf((SensorManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));

    /**
     * Registers the shadow sensor so that an activity built afterwards can find it.
     */
    private Sensor add(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    /** Sends a reading with no time stamped on it, as the builder leaves it. */
    private void send(Sensor sensor, float... values) {
        sendAt(sensor, 0, values);
    }

    /** Sends a reading stamped at the given time, as a device stamps each event. */
    private void sendAt(Sensor sensor, long millis, float... values) {
        // Turns milliseconds into the nanosecond event timestamp: 1010 ms becomes 1_010_000_000
        // ns, and 0 stays 0.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(millis * 1_000_000).build(), sensor);
    }

    /** Waits past one 500 ms refresh and runs what the timer posted to the UI thread. */
    private static void refresh() throws InterruptedException {
        // 600 ms clears the 500 ms period with a margin, and idle() then runs the UI updates the
        // timer posted; without it the views keep their older text.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainStation activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutSensorsEachFieldKeepsItsNoticeAndVelocityShowsXXX() throws InterruptedException {
        MainStation activity = Robolectric.buildActivity(MainStation.class).setup().get();
        // No sensors were added, so the activity registers no listener at all.
        assertTrue(sensors.getListeners().isEmpty());
        refresh();
        String[] names = {"Temperature", "Pressure", "Humidity", "Light", "Acceleration", null,
                "Magnetic Field", "Orientation"};
        for (int i = 0; i < FIELDS.length; i++) {
            // A null name stands for velocity, which expects "XXX" rather than an "Unavailable"
            // notice.
            assertEquals(names[i] == null ? "XXX" : names[i] + " Sensor Unavailable",
                    text(activity, FIELDS[i]));
        }
    }

    @Test
    public void singleValueSensorsShowTheirFirstValueInTheirOwnField() throws InterruptedException {
        int[] types = {Sensor.TYPE_PRESSURE, Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_LIGHT,
                Sensor.TYPE_RELATIVE_HUMIDITY, Sensor.TYPE_ORIENTATION};
        int[] fields = {R.id.pressure, R.id.temperature, R.id.light, R.id.humidity, R.id.orientation};
        Sensor[] added = new Sensor[types.length];
        for (int i = 0; i < types.length; i++) {
            added[i] = add(types[i]);
        }
        MainStation activity = Robolectric.buildActivity(MainStation.class).setup().get();
        for (int i = 0; i < added.length; i++) {
            // Sensor i gets 10 + i as its first value and 99 after it. Pressure (i = 0) must show
            // "10.0" and orientation (i = 4) "14.0", so the trailing 99s must be ignored.
            send(added[i], 10 + i, 99, 99);
        }
        refresh();
        for (int i = 0; i < fields.length; i++) {
            assertEquals((10 + i) + ".0", text(activity, fields[i]));
        }
        assertEquals("Magnetic Field Sensor Unavailable", text(activity, R.id.magneticField));
        assertEquals("Acceleration Sensor Unavailable", text(activity, R.id.acceleration));
        assertEquals("XXX", text(activity, R.id.velocity));
    }

    @Test
    public void magneticFieldShowsTheVectorLength() throws InterruptedException {
        Sensor magnetic = add(Sensor.TYPE_MAGNETIC_FIELD);
        MainStation activity = Robolectric.buildActivity(MainStation.class).setup().get();
        refresh();
        // A magnetic sensor that exists but has sent nothing yet shows "XXX", not the unavailable
        // notice.
        assertEquals("XXX", text(activity, R.id.magneticField));
        send(magnetic, 3, 4, 0);
        refresh();
        // sqrt(3² + 4² + 0²) = 5.
        assertEquals("5.0", text(activity, R.id.magneticField));
        send(magnetic, 0, 5, 12);
        refresh();
        // sqrt(0 + 25 + 144) = 13: the newest reading replaces the old one rather than adding to
        // it.
        assertEquals("13.0", text(activity, R.id.magneticField));
    }

    @Test
    public void accelerationShowsTheLastMagnitudeAndVelocityItsSumOverTime() throws InterruptedException {
        Sensor acceleration = add(Sensor.TYPE_LINEAR_ACCELERATION);
        MainStation activity = Robolectric.buildActivity(MainStation.class).setup().get();
        // This first event has length sqrt(4 + 4 + 64) ≈ 8.49 but gives velocity nothing, since
        // there is no earlier timestamp.
        sendAt(acceleration, 1000, 2, 2, 8);
        sendAt(acceleration, 1010, 2, 3, 6);
        sendAt(acceleration, 1020, 2, 3, 6);
        refresh();
        // Only the latest magnitude shows: the (2, 3, 6) reading at 1020 ms.
        assertEquals("7.0", text(activity, R.id.acceleration));
        // The first event has no interval; then twice 0.01 s at (2, 3, 6), of length 7
        assertEquals(0.14f, Float.parseFloat(text(activity, R.id.velocity)), 1e-5f);
    }

    @Test
    public void pauseKeepsReadingsResumeRegistersAgainAndDestroyEndsTheRefresh() throws InterruptedException {
        Sensor light = add(Sensor.TYPE_LIGHT);
        Sensor acceleration = add(Sensor.TYPE_LINEAR_ACCELERATION);
        for (int type : new int[] {Sensor.TYPE_PRESSURE, Sensor.TYPE_AMBIENT_TEMPERATURE,
                Sensor.TYPE_RELATIVE_HUMIDITY, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION}) {
            add(type);
        }
        ActivityController<MainStation> controller = Robolectric.buildActivity(MainStation.class).setup();
        MainStation activity = controller.get();
        send(light, 7);
        // Half a second at length 6 after the 1000 ms event gives velocity 6 × 0.5 = 3.0.
        sendAt(acceleration, 1000, 6, 0, 0);
        sendAt(acceleration, 1500, 6, 0, 0);

        controller.pause();
        // Pausing drops every listener, but the next refresh still shows the readings taken before
        // it.
        assertTrue(sensors.getListeners().isEmpty());
        refresh();
        assertEquals("7.0", text(activity, R.id.light));
        assertEquals("3.0", text(activity, R.id.velocity));

        controller.resume();
        // All seven added sensors have listeners again after resume.
        assertEquals(7, sensors.getListeners().size());
        // The paused minute is no interval: only the next half second counts.
        sendAt(acceleration, 61000, 0, 8, 0);
        // 0.5 s at (0, 8, 0) adds (0, 4, 0) to the (3, 0, 0) kept from before the pause.
        sendAt(acceleration, 61500, 0, 8, 0);
        refresh();
        // (3, 0, 0) + (0, 4, 0)
        assertEquals("5.0", text(activity, R.id.velocity));

        // After destroy, the refresh timer must stop writing to the views.
        controller.pause().stop().destroy();
        refresh();
        ((TextView) activity.findViewById(R.id.light)).setText("gone");
        refresh();
        // If the timer were still running, this refresh would have put "7.0" back over "gone".
        assertEquals("gone", text(activity, R.id.light));
    }
}
