package com.brivotra.station;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/***
 * The base test:
 * Current values.
 * No history, no database no service...
 */
public class MainStation extends Activity {

	// UI components
	private TextView temperatureTextView;
	private TextView pressureTextView;
	private TextView lightTextView;
	private TextView humidityTextView;
	private TextView magneticFieldTextView;
	private TextView accelerationTextView;
	private TextView velocityTextView;
	private TextView orientationTextView;

	// Values we keep
	private float currentTemperature = Float.NaN;
	private float currentPressure = Float.NaN;
	private float currentLight = Float.NaN;
	private float currentHumidity = Float.NaN;
	private float currentMagneticField = Float.NaN;
	private float currentAcceleration = Float.NaN;
	private float currentVelocity = Float.NaN;
	
	/**
	 * The velocity sum starts from rest. Unlike the other readings these are not NaN, so
	 * currentVelocity is the only value the sum produces.
	 */
	private float previousVx = 0.f;
	private float previousVy = 0.f;
	private float previousVz = 0.f;
	private float currentVx = 0.f;	
	private float currentVy = 0.f;
	private float currentVz = 0.f;
	// Time of the last acceleration event, in nanoseconds; 0 while there is none to measure from.
	private long previousTimestamp = 0;
	
	private float currentOrientation = Float.NaN;
	
	// Timer definition
	private final int updateDeltaT = 500;
	private Timer updateTimer;

	// Sensor manager
	private SensorManager sensorManager;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they find no views.
		setContentView(R.layout.main);

		// Get our text fields
		temperatureTextView = findViewById(R.id.temperature);
		pressureTextView = findViewById(R.id.pressure);
		lightTextView = findViewById(R.id.light);
		humidityTextView = findViewById(R.id.humidity);
		magneticFieldTextView = findViewById(R.id.magneticField);
		accelerationTextView = findViewById(R.id.acceleration);
		velocityTextView = findViewById(R.id.velocity);
		orientationTextView = findViewById(R.id.orientation);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// Create and start timer for update
		updateTimer = new Timer("weatherUpdate");
		// Runs every updateDeltaT (500 ms), starting at once. It only reads the latest values, so
		// a refresh shows whatever the listeners stored last.
		updateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// update the gui
				updateGUI();
			}
		}, 0, updateDeltaT);
	}

	/**
	 * Each sensor is optional. A missing one leaves its field NaN and shows a notice instead of a
	 * listener.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Sensor sensor;

		// Get the sensor for light
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		if (sensor != null) {
			sensorManager.registerListener(lightSensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			lightTextView.setText("Light Sensor Unavailable");
		}

		// Get the sensor for atmospheric pressure
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		if (sensor != null) {
			sensorManager.registerListener(pressureSensorEventListener, sensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			pressureTextView.setText("Pressure Sensor Unavailable");
		}

		// Get the sensor for temperature
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
		if (sensor != null) {
			sensorManager.registerListener(tempSensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			temperatureTextView.setText("Temperature Sensor Unavailable");
		}
		
		// Get the sensor for humidity
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
		if (sensor != null) {
			sensorManager.registerListener(humiditySensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			humidityTextView.setText("Humidity Sensor Unavailable");
		}
			
		// Get the sensor for magnetic field
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (sensor != null) {
			sensorManager.registerListener(magneticFieldSensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			magneticFieldTextView.setText("Magnetic Field Sensor Unavailable");
		}
		
		// Get the sensor for acceleration
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		if (sensor != null) {
			// The fastest rate gives the velocity sum its shortest steps.
			sensorManager.registerListener(accelerationSensorEventListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
		} else {
			accelerationTextView.setText("Acceleration Sensor Unavailable");
		}
		
		// Get the sensor for orientation
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (sensor != null) {
			sensorManager.registerListener(orientationSensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			orientationTextView.setText("Orientation Sensor Unavailable");
		}		
	}

	/**
	 * Every listener is unregistered so the next onResume does not register them twice. The stored
	 * values are kept, so the last readings stay on screen.
	 */
	@Override
	protected void onPause() {
		// Unregister all the sensor listeners
		sensorManager.unregisterListener(pressureSensorEventListener);
		sensorManager.unregisterListener(tempSensorEventListener);
		sensorManager.unregisterListener(lightSensorEventListener);
		sensorManager.unregisterListener(humiditySensorEventListener);
		sensorManager.unregisterListener(magneticFieldSensorEventListener);	
		sensorManager.unregisterListener(accelerationSensorEventListener);	
		sensorManager.unregisterListener(orientationSensorEventListener);	
		// No acceleration is known while paused, so the next event starts a new interval.
		previousTimestamp = 0;
		super.onPause();
	}

	/**
	 * The timer holds this activity, so it ends with it; a recreated activity starts its own.
	 */
	@Override
	protected void onDestroy() {
		updateTimer.cancel();
		super.onDestroy();
	}

	// Timer-based GUI update fonction
	private void updateGUI() {
		// The timer runs on its own thread, and views may only be changed on the UI thread, so
		// every setText happens inside this Runnable.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// NaN means no event has arrived yet, and the field then shows "XXX", unless its
				// sensor is missing: then the "Unavailable" text set in onResume stays.
				if (!Float.isNaN(currentPressure)) {
					pressureTextView.setText(currentPressure + "");
					pressureTextView.invalidate();
				} else if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
					pressureTextView.setText("XXX");
					pressureTextView.invalidate();
				}
				if (!Float.isNaN(currentLight)) {
					lightTextView.setText(currentLight + "");
					lightTextView.invalidate();
				} else if (sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null) {
					lightTextView.setText("XXX");
					lightTextView.invalidate();
				}
				if (!Float.isNaN(currentTemperature)) {
					temperatureTextView.setText(currentTemperature + "");
					temperatureTextView.invalidate();
				} else if (sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null) {
					temperatureTextView.setText("XXX");
					temperatureTextView.invalidate();
				}
				if (!Float.isNaN(currentHumidity)) {
					humidityTextView.setText(currentHumidity + "");
					humidityTextView.invalidate();
				} else if (sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null) {
					humidityTextView.setText("XXX");
					humidityTextView.invalidate();
				}					
				if (!Float.isNaN(currentMagneticField)) {
					magneticFieldTextView.setText(currentMagneticField + "");
					magneticFieldTextView.invalidate();
				} else if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
					magneticFieldTextView.setText("XXX");
					magneticFieldTextView.invalidate();
				}
				if (!Float.isNaN(currentAcceleration)) {
					accelerationTextView.setText(currentAcceleration + "");
					accelerationTextView.invalidate();
				} else if (sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null) {
					accelerationTextView.setText("XXX");
					accelerationTextView.invalidate();
				}	
				if (!Float.isNaN(currentVelocity)) {
					velocityTextView.setText(currentVelocity + "");
					velocityTextView.invalidate();
				} else {
					velocityTextView.setText("XXX");
					velocityTextView.invalidate();
				}	
				if (!Float.isNaN(currentOrientation)) {
					orientationTextView.setText(currentOrientation + "");
					orientationTextView.invalidate();
				} else if (sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null) {
					orientationTextView.setText("XXX");
					orientationTextView.invalidate();
				}					

	
			}
		});
	}

	/**
	 * Sensor listeners
	 */
	// Pressure sensor
	private final SensorEventListener pressureSensorEventListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		// Only the first value is used. The same holds for temperature, light and humidity.
		public void onSensorChanged(SensorEvent event) {
			// Get the current value 
			currentPressure = event.values[0];
		}
	};

	// Temperature sensor
	private final SensorEventListener tempSensorEventListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			// Get the current value 
			currentTemperature = event.values[0]; 
		}
	};

	// Light sensor
	private final SensorEventListener lightSensorEventListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			// Get the current value 
			currentLight = event.values[0]; 
		}
	};

	// Humidity sensor
	private final SensorEventListener humiditySensorEventListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			// Get the current value 
			currentHumidity = event.values[0]; 
		}
	};	
	
	// Orientation sensor
	private final SensorEventListener orientationSensorEventListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		// For the orientation sensor, values[0] is the azimuth in degrees. The other two angles
		// are ignored.
		public void onSensorChanged(SensorEvent event) {
			// Get the current value 
			currentOrientation = event.values[0]; 
		}
	};		
	
	
	// MagneticField sensor
	private final SensorEventListener magneticFieldSensorEventListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		// Field strength is the length of the x, y, z vector, worked in double and then cast. For
		// example 3, 4 and 0 give 5.
		public void onSensorChanged(SensorEvent event) {
			// Get the current values
    		double x = event.values[0];
    		double y = event.values[1];
    		double z = event.values[2];      		
			// Get the current value 
			currentMagneticField = (float)Math.sqrt(x*x+y*y+z*z); 
		}
	};	

	// Acceleration sensor
	private final SensorEventListener accelerationSensorEventListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			// Get the current value
    		double ax = event.values[0];
    		double ay = event.values[1];
    		double az = event.values[2];            
			// Get the current value 
			currentAcceleration = Math.abs((float)Math.sqrt(ax*ax+ay*ay+az*az));
			// Get the velocity
		    // TODO: we need to take care of issues wrt to hanging bias... 
			// Each acceleration counts for the seconds since the previous event; the first has none.
			double dt = previousTimestamp == 0 ? 0 : (event.timestamp - previousTimestamp) / 1e9;
			previousTimestamp = event.timestamp;
			currentVx = (float)(previousVx+dt*ax);
			currentVy = (float)(previousVy+dt*ay);
			currentVz = (float)(previousVz+dt*az);
			// Get the true velocity
			currentVelocity = Math.abs((float)Math.sqrt(currentVx*currentVx+
			                                            currentVy*currentVy+
			                                            currentVz*currentVz));	
			// Saved only after the magnitude is computed, so the next event builds on this one.
			// Nothing resets these while the activity lives, so the velocity carries over across
			// pause and resume.
			previousVx = currentVx;
			previousVy = currentVy;
			previousVz = currentVz;
		}
	};	
	
}
