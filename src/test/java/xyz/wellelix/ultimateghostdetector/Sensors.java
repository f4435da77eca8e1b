package xyz.wellelix.ultimateghostdetector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: puts sensors into the device and feeds readings to the registered listeners. */
final class Sensors {

    private Sensors() {
    }

    static SensorManager manager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Adds sensors of these types (Sensor.TYPE_...). */
    static void add(int... types) {
        for (int type : types) {
            shadowOf(manager()).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /** Sends one reading of the sensor of this type to every registered listener. */
    static void send(int type, float... values) {
        Sensor sensor = manager().getDefaultSensor(type);
        shadowOf(manager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build());
    }
}
