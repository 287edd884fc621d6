/*
 * Replays a file of sensor readings through MainStation and prints what it shows. Each line
 * becomes a deferred step, collected in order. Every sensor the file names is added to the shadow
 * sensor manager, and only then is the activity set up. The steps then run in order, and after one
 * refresh the title and each field's text are printed. Each step captures the controller, the
 * shadow manager or its sensor, and reads the clock only when it runs.
 */
package com.brivotra.station;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Starts Station: MainStation under Robolectric, whose sensor shadows stand in for the device's
 * sensors, fed the readings of the file that -Dreadings names. Not a test: its name keeps it out of
 * the plain test command. Run it with: mvn -q test -Dtest=StationRun -Dreadings=FILE
 *
 * FILE has one step a line: a reading "TYPE v0 [v1 v2]", TYPE being a Sensor.TYPE_ name without its
 * prefix (LIGHT, MAGNETIC_FIELD, ...), "wait MS", "pause" or "resume". Only the sensors it names are
 * there. Each reading is stamped with the device's clock, which only "wait" moves on.
 */
@RunWith(RobolectricTestRunner.class)
public class StationRun {

    /**
     * Resource id names, looked up at run time and printed in this order.
     */
    private static final String[] FIELDS = {"temperature", "pressure", "humidity", "light",
            "acceleration", "velocity", "magneticField", "orientation"};

    @Test
    public void run() throws Exception {
        ActivityController<MainStation> station = Robolectric.buildActivity(MainStation.class);
        ShadowSensorManager device = shadowOf((SensorManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        // Keyed by the TYPE name, so repeated readings of one type go to one Sensor.
        Map<String, Sensor> sensors = new HashMap<>();
        List<Runnable> steps = new ArrayList<>();

        // Every line is read, and its sensor added, before MainStation starts and looks for them.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("readings")));
        for (int n = 1; n <= lines.size(); n++) {
            String line = lines.get(n - 1).trim();
            // Split before the empty check; an empty line gives [""] but is skipped.
            String[] words = line.split("\\s+");
            if (line.isEmpty()) {
                continue;
            } else if (line.equals("pause")) {
                steps.add(station::pause);
            } else if (line.equals("resume")) {
                steps.add(station::resume);
            } else {
                try {
                    if (words[0].equals("wait") && words.length == 2) {
                        long millis = Long.parseLong(words[1]);
                        // Moves the clock that later readings are stamped with, so a reading after
                        // "wait 500" is 500 ms apart from the one before.
                        steps.add(() -> SystemClock.sleep(millis));
                        continue;
                    }
                    // Two or four words mean one or three values; so a malformed "wait" such as
                    // "wait" or "wait 5 6" fails here.
                    if (words.length != 2 && words.length != 4) {
                        throw new IllegalArgumentException("want TYPE v0 [v1 v2], wait MS, pause or resume");
                    }
                    // "LIGHT" resolves to the static Sensor.TYPE_LIGHT; an unknown name throws
                    // NoSuchFieldException, caught below.
                    int type = Sensor.class.getField("TYPE_" + words[0]).getInt(null);
                    float[] values = new float[words.length - 1];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = Float.parseFloat(words[i + 1]);
                    }
                    // The first line of a type creates its Sensor; later lines reuse it.
                    Sensor sensor = sensors.computeIfAbsent(words[0], name -> ShadowSensor.newInstance(type));
                    // The timestamp is read when the step runs, not at parse time, so earlier
                    // waits count.
                    steps.add(() -> device.sendSensorEventToListeners(
                            SensorEventBuilder.newBuilder(sensor, values)
                                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor));
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    // NumberFormatException is an IllegalArgumentException, so bad numbers are
                    // reported here too, with n counting from 1.
                    throw new IllegalArgumentException("line " + n + " cannot be read: \"" + line + "\" ("
                            + e.getClass().getSimpleName() + ": " + e.getMessage() + ")");
                }
            }
        }

        // Added before setup(), so the activity finds exactly the sensors the file names.
        sensors.values().forEach(device::addSensor);
        MainStation activity = station.setup().get();
        for (Runnable step : steps) {
            step.run();
        }
        // Past one 500 ms refresh, then the UI thread runs what the timer posted.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("title: " + activity.getTitle());
        for (String name : FIELDS) {
            // Maps each field name to its view id in the app's package.
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            System.out.println(name + ": " + ((TextView) activity.findViewById(id)).getText());
        }
    }
}
