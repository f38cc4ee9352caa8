/*
 * Reads the device magnetometer and passes each reading to registered observers as a single
 * field-strength value. init must succeed before observers are added, because it fills the shared
 * SensorManager that startSensors and stopSensors use. The sensor listener is registered only
 * while the observer list is non-empty: the first addObserver starts it and the removal that
 * empties the list stops it. Each event stores the raw vector in mMagnetic, computes its magnitude
 * and passes it to every observer in registration order.
 */
package detector.bitmaster.dp.ua.metaldetector2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

public class DataSensorProvider {

	public static interface Observer {
		public void onMagneticSensorChanged(float valueGauss);
	}

	private static Context context;
	private static SensorManager sensorManager;
	private static float mGravity[], mMagnetic[];
	private static ArrayList<Observer> observers = new ArrayList<Observer>();
	private static boolean inited = false;

	private static Context getContext() {
		return context;
	}

	private static SensorManager getSensorManager() {
		return sensorManager;
	}

	private static void setSensorManager(SensorManager sensorManager) {
		DataSensorProvider.sensorManager = sensorManager;
	}

	private static void setContext(Context context) {
		DataSensorProvider.context = context;
	}

	public static boolean isInited() {
		return inited;
	}

	/**
	 * Returns true only when the device has a default magnetic-field sensor. A success is cached,
	 * while a failure leaves inited false so a later call checks again.
	 */
	public static boolean init(Context context) {
		if (inited) {
			return inited;
		}
		setContext(context.getApplicationContext());
		setSensorManager((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE));
		if (null != getSensorManager().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)) {
			inited = true;
		} else {
			inited = false;
		}
		return inited;
	}

	private static ArrayList<Observer> getObservers() {
		return observers;
	}

	private static int countObservers() {
		return getObservers().size();
	}

	// sensors run only while at least one observer is registered
	public static void addObserver(Observer observer) {
		getObservers().add(observer);
		// The list accepts duplicates, so adding the same observer twice counts as two and needs
		// two removals before the sensor stops.
		if (1 == countObservers()) {
			startSensors();
		}
	}

	public static void removeObserver(Observer observer) {
		getObservers().remove(observer);
		if (0 == countObservers()) {
			stopSensors();
		}
	}

	/**
	 * Builds a rotation matrix from the stored gravity and magnetic vectors, remaps it with
	 * unchanged axes and returns the azimuth in degrees; for example, an azimuth of π/2 radians
	 * becomes 90.
	 */
	private static float getDirection() {
		float temp[] = new float[9];
		float R[] = new float[9];
		SensorManager.getRotationMatrix(temp, null, mGravity, mMagnetic);
		SensorManager.remapCoordinateSystem(temp, SensorManager.AXIS_X, SensorManager.AXIS_Y, R);
		float values[] = new float[3];
		SensorManager.getOrientation(R, values);
		for (int i = 0; i < values.length; i++) {
			values[i] = (float) ((values[i] * 180) / Math.PI);
		}
		return values[0];
	}

	private static void onSensorsChanged(float value) {
		if (null != mMagnetic) {
			for (Observer observer : getObservers()) {
				observer.onMagneticSensorChanged(value);
			}
		}
	}

	private static SensorEventListener magneticSensorEventsListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			mMagnetic = event.values.clone();
			// field strength as the magnitude of the three-axis vector
			// Values are in microtesla, e.g. (30, 40, 0) gives 50.
			float gauss = (float) Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1]
					+ event.values[2] * event.values[2]);
			onSensorsChanged(gauss);
		}
	};

	private static void startSensors() {
		getSensorManager().registerListener(magneticSensorEventsListener,
				getSensorManager().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
	}

	public static void stopSensors() {
		getSensorManager().unregisterListener(magneticSensorEventsListener);
	}

}
