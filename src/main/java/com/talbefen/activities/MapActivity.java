/*
 * Shows one tour on the map and feeds it the user's position. onCreate reads the launch extras
 * (TourId, Preview, Lat, Lon, Zoom, ShowPath), loads the tour through TourManager and stacks the
 * route, navigation and POI window layers on the map view. onResume and onPause start and stop the
 * GPS and compass listeners in pairs. Each GPS fix is stored as lastLocation, passed to the tour
 * manager with the latest compass heading and followed by a redraw; the heading stays null where
 * no orientation sensor exists. The menu opens the POI list, feedback, share and settings screens
 * for the same tour.
 */
package com.talbefen.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.welretia.R;
import com.talbefen.tours.TourListLauncher;
import com.talbefen.tours.TourManager;
import com.talbefen.utils.SettingsHelper;
import com.talbefen.views.POIWindowLayer;
import com.talbefen.views.PointNavigationLayer;
import com.talbefen.views.TalbefenMapTileView;
import com.talbefen.views.TourLayer;

/**
 * The tour map: the route, the POI pins, the navigation arrows and the POI window over the map
 * tiles. GPS fixes, with the compass heading where the device has a compass, drive the tour.
 */
public class MapActivity extends Activity implements LocationListener, SensorEventListener {

	private TalbefenMapTileView mapView;
	private TourManager tourManager;
	private PointNavigationLayer pointNavigationLayer;
	private LocationManager locationManager;
	private SensorManager sensorManager;
	/**
	 * Latest compass azimuth. It is null until the first sensor event, and stays null for good
	 * when getDefaultSensor finds no orientation sensor.
	 */
	private Float heading = null;
	/**
	 * Last GPS fix, used by the back-to-location button; that button does nothing while this is
	 * null.
	 */
	private Location lastLocation = null;
	private String tourId;
	/**
	 * From the Preview extra; it is passed on to TourManager and to the POI list.
	 */
	private boolean isPreviewMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Intent intent = getIntent();
		tourId = intent.getStringExtra("TourId");
		isPreviewMode = intent.getBooleanExtra("Preview", false);

		mapView = (TalbefenMapTileView) findViewById(R.id.MapView);
		// Missing Lat/Lon extras default to 0,0. A missing Zoom keeps the view's current zoom, and
		// setZoom clamps any value to 1..18.
		mapView.setLatLon(intent.getDoubleExtra("Lat", 0), intent.getDoubleExtra("Lon", 0));
		mapView.setZoom(intent.getIntExtra("Zoom", mapView.getZoom()));

		// The scenario player looks up the media controller, so the content view is set first.
		tourManager = new TourManager(this, tourId, isPreviewMode);
		// loadTour runs before any layer is created and added, and addLayer calls each layer's
		// initLayer at once.
		tourManager.loadTour();

		pointNavigationLayer = new PointNavigationLayer(tourManager);
		// Layers draw in the order they are added and take taps topmost first. The POI window,
		// added last, therefore draws over the arrows and the route and gets taps before them.
		mapView.addLayer(new TourLayer(tourManager, intent.getBooleanExtra("ShowPath", false)));
		mapView.addLayer(pointNavigationLayer);
		mapView.addLayer(new POIWindowLayer(tourManager, tourManager.getPlayerHeight()));

		findViewById(R.id.ZoomIn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each button steps one zoom level. At the limits, 1 and 18, setZoom clamps the
				// value and the map just redraws unchanged.
				mapView.setZoom(mapView.getZoom() + 1);
				mapView.refreshMap();
			}
		});
		findViewById(R.id.ZoomOut).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapView.setZoom(mapView.getZoom() - 1);
				mapView.refreshMap();
			}
		});
		findViewById(R.id.backLocation).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (lastLocation != null) {
					mapView.setLatLon(lastLocation.getLatitude(), lastLocation.getLongitude());
					mapView.refreshMap();
				}
			}
		});

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The units setting is read again on every resume, so a change made in SettingsActivity
		// shows when the user comes back.
		pointNavigationLayer.doUseMeters(getSharedPreferences(SettingsHelper.SETTINGS_NAME, MODE_PRIVATE)
				.getBoolean("UseMeters", false));
		mapView.refreshMap();
		// With a minimum time and distance of 0, every fix the GPS provider delivers reaches
		// onLocationChanged.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		// TYPE_ORIENTATION reports the azimuth in values[0]. Where no such sensor exists nothing
		// is registered and heading stays null.
		Sensor compass = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (compass != null) {
			sensorManager.registerListener(this, compass, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	protected void onPause() {
		// The tour manager is told first. Then both listeners registered in onResume are removed,
		// so no fix or heading arrives while the activity is paused.
		tourManager.onPaused();
		locationManager.removeUpdates(this);
		sensorManager.unregisterListener(this);
		super.onPause();
	}

	public TalbefenMapTileView getMapView() {
		return mapView;
	}

	public TourManager getTourManager() {
		return tourManager;
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		// The heading passed is the last compass reading; it may be older than this fix, or null.
		tourManager.onLocationChanged(location, heading);
		mapView.refreshMap();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// azimuth, in degrees from north
		heading = event.values[0];
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The POI list gets the same tour id and preview flag this map was opened with;
			// feedback gets only the tour id.
			case R.id.menu_poilist:
				Intent poiListIntent = new Intent(this, POIListActivity.class);
				poiListIntent.putExtra("TourId", tourId);
				poiListIntent.putExtra("Preview", isPreviewMode);
				startActivity(poiListIntent);
				return true;
			case R.id.menu_feedback:
				Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
				feedbackIntent.putExtra("TourId", tourId);
				startActivity(feedbackIntent);
				return true;
			case R.id.menu_share:
				new TourListLauncher(this, null).launchShareIntent();
				return true;
			case R.id.menu_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
