/*
 * Main screen of the enforcement app, driven by timers and callbacks rather than by a single flow.
 * onCreate builds the tables, one space controller and one LPR listener, the controls, the zone
 * drawer and a scheduler of background updaters, then opens the permission screen, whose answer
 * creates the location handler. Each zones result refills the drawer's bookmarks; opening a
 * bookmark runs openSlide, which loads that zone's spaces from the local table into the
 * controller, builds a SlideView and polls the zone's statuses every ten seconds through the
 * Handler. currentParkingZone, slideView and parkingZoneStatusUpdater are set together in
 * openSlide and cleared together in closeSlide, and stopAll tears everything down for logout and
 * onDestroy.
 */
package com.garrovik.mppsenforcementplus.gui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.data.ParkingSpace;
import com.garrovik.mppsenforcementplus.data.ParkingSpaceController;
import com.garrovik.mppsenforcementplus.data.ParkingSpacesTable;
import com.garrovik.mppsenforcementplus.data.ParkingZone;
import com.garrovik.mppsenforcementplus.data.ParkingZonesTable;
import com.garrovik.mppsenforcementplus.data.SubZone;
import com.garrovik.mppsenforcementplus.data.SubZonesTable;
import com.garrovik.mppsenforcementplus.utils.Config;
import com.garrovik.mppsenforcementplus.utils.LocationHandler;
import com.garrovik.mppsenforcementplus.utils.LocationNearest;
import com.garrovik.mppsenforcementplus.utils.MultipleSlidingDrawer;
import com.garrovik.mppsenforcementplus.utils.ObserverHandler;
import com.garrovik.mppsenforcementplus.utils.Preferences;
import com.garrovik.mppsenforcementplus.utils.RadioGroupOnCheckedListener;
import com.garrovik.mppsenforcementplus.utils.Utils;
import com.garrovik.mppsenforcementplus.webservice.DictionaryRequestUpdater;
import com.garrovik.mppsenforcementplus.webservice.InetConnectionIndicator;
import com.garrovik.mppsenforcementplus.webservice.ParkingSpacesUpdater;
import com.garrovik.mppsenforcementplus.webservice.ParkingZoneStatusUpdater;
import com.garrovik.mppsenforcementplus.webservice.ParkingZonesUpdater;
import com.garrovik.mppsenforcementplus.webservice.Scheduler;
import com.garrovik.mppsenforcementplus.webservice.Session;
import com.garrovik.mppsenforcementplus.webservice.TroubleshootingLogsUpdater;
import com.garrovik.mppsenforcementplus.webservice.Updater;
import com.garrovik.mppsenforcementplus.webservice.ViolatedLPRListener;
import com.velrera.commons.gui.PermissionApi;
import com.velrera.commons.gui.PermissionsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: the zones of the user's organization as bookmarks, one zone's slide at a time, the
 * filters over its spaces, and the updaters that keep the local tables and the slide current.
 */
public class MainActivity extends Activity {

	/**
	 * Marks the PermissionsManager result in onActivityResult; that result still reaches the
	 * registered listeners afterwards.
	 */
	private static final int PERMISSIONS_REQUEST_ID = 1001;

	// Scheduler delays and periods, in seconds. Zones and spaces change rarely, dictionaries even
	// less; the connection indicator needs five checks to turn green. Spaces come before zones: a
	// zone's slide opened before its spaces are stored would show it as a zone without spaces.
	private static final long ZONES_DELAY_SEC = 2;
	/**
	 * 600 seconds, so zones and spaces are fetched again every ten minutes and dictionaries every
	 * hour.
	 */
	private static final long ZONES_PERIOD_SEC = 600;
	private static final long SPACES_DELAY_SEC = 1;
	private static final long SPACES_PERIOD_SEC = 600;
	private static final long DICTIONARY_DELAY_SEC = 3;
	private static final long DICTIONARY_PERIOD_SEC = 3600;
	private static final long CONNECTION_DELAY_SEC = 1;
	/**
	 * With a check every 5 seconds, five checks to green take about 25 seconds.
	 */
	private static final long CONNECTION_PERIOD_SEC = 5;
	// The open zone's statuses are polled this often.
	private static final int STATUS_PERIOD_MS = 10000;

	/**
	 * Lets objects that start activities from this one get their results without subclassing it;
	 * they register through addOnActivityResultListener.
	 */
	public static interface OnActivityResultListener {
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Called in registration order; the add method keeps out null and duplicates.
	 */
	private List<OnActivityResultListener> onActivityResultListeners = new ArrayList<OnActivityResultListener>();

	/**
	 * Process-wide session singleton; logout destroys it.
	 */
	private Session session;
	private Preferences preferences;
	private Handler handler;
	private ParkingZonesTable parkingZonesTable;
	private ParkingSpacesTable parkingSpacesTable;
	private SubZonesTable subZonesTable;

	private MultipleSlidingDrawer multipleSlidingDrawer;
	private Scheduler scheduler;
	private ParkingZonesUpdater parkingZonesUpdater;
	private TroubleshootingLogsUpdater troubleshootingLogsUpdater;
	private InetConnectionIndicator inetConnectionIndicator;
	private ParkingSpaceController parkingSpaceController;
	private ViolatedLPRListener violatedLPRListener;
	private LocationHandler locationHandler;
	private ObserverHandler observerHandler;
	private ObserverHandler.Observer observer;
	private SharedPreferences.OnSharedPreferenceChangeListener onPreferenceChangeListener;
	/**
	 * Re-posts itself only while parkingZoneStatusUpdater is non-null, so a slide's polling ends
	 * once closeSlide clears that field.
	 */
	private Runnable statusRefreshRun;
	/**
	 * Coalesces bursts of LPR preference changes into one handLprListener call.
	 */
	private Runnable lprRefreshRun;

	/**
	 * Non-null only while a slide is open; fillBookmarks also reads it to hold off refreshing the
	 * drawer.
	 */
	private ParkingZone currentParkingZone;
	private SlideView slideView;
	private ParkingZoneStatusUpdater parkingZoneStatusUpdater;
	/**
	 * Sub-zones of the open zone, in the order the sub-zone spinner lists them after its first
	 * entry.
	 */
	private List<SubZone> subZones;

	private Button menuBtn;
	private Button filterBtn;
	private Button ticketAllBtn;
	private View connectionIndicatorView;
	private EditText searchNumberEdtx;
	private LinearLayout filterLyt;
	private RadioGroup statusFilterRgrp;
	private Spinner subzoneFilterSpin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The steps below depend on their order: controls before anything that touches views,
		// updaters before observers, and permissions last.
		super.onCreate(savedInstanceState);
		// PrinterIntegrationPopup shows the indeterminate progress while it discovers printers.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main_activity);

		session = Session.getInstance();
		preferences = new Preferences(this);
		handler = new Handler();
		parkingZonesTable = new ParkingZonesTable(this);
		parkingSpacesTable = new ParkingSpacesTable(this);
		subZonesTable = new SubZonesTable(this);

		// One controller and one LPR listener serve every slide; the listener must be built after
		// the controller, which it takes from getParkingSpaceController().
		parkingSpaceController = new ParkingSpaceController(this);
		violatedLPRListener = new ViolatedLPRListener(this);

		// Must run before initDrawer and initUpdaters, whose callbacks reach openSlide and
		// fillBookmarks, which use these views.
		initControls();
		initDrawer();
		// Only builds the scheduler; onResume, which follows onCreate, starts it.
		initUpdaters();
		// Needs inetConnectionIndicator from initUpdaters, because it colours the indicator view
		// at once.
		initObservers();
		// The location handler exists only after this screen answers, in onPermissionsResult.
		startPermissionsManager();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both fields are null after stopAll, and locationHandler stays null until location is
		// granted.
		if (scheduler != null)
			scheduler.start();
		if (locationHandler != null)
			locationHandler.start();
		// Polling resumes only while a slide is open; removing first keeps a still-queued post
		// from starting a second self-reposting chain.
		if (parkingZoneStatusUpdater != null) {
			handler.removeCallbacks(statusRefreshRun);
			handler.post(statusRefreshRun);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (scheduler != null)
			scheduler.pause();
		if (locationHandler != null)
			locationHandler.stop();
		// onResume restarts the chain if the slide is still open.
		handler.removeCallbacks(statusRefreshRun);
	}

	@Override
	protected void onDestroy() {
		// Stops the updaters and listeners before the activity itself is torn down.
		stopAll();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The permission answer is handled first; every registered listener then sees the same
		// result.
		if (requestCode == PERMISSIONS_REQUEST_ID)
			onPermissionsResult(resultCode, data);

		// A copy, because a listener may remove itself while it handles the result.
		for (OnActivityResultListener listener : new ArrayList<OnActivityResultListener>(onActivityResultListeners))
			listener.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A listener registered twice is still called once per result.
	 */
	public void addOnActivityResultListener(OnActivityResultListener listener) {
		if (listener != null && !onActivityResultListeners.contains(listener))
			onActivityResultListeners.add(listener);
	}

	public void removeOnActivityResultListener(OnActivityResultListener listener) {
		// Removing a listener that is not registered changes nothing.
		onActivityResultListeners.remove(listener);
	}

	/**
	 * Null after stopAll.
	 */
	public ParkingSpaceController getParkingSpaceController() {
		return parkingSpaceController;
	}

	public ViolatedLPRListener getViolatedLPRListener() {
		return violatedLPRListener;
	}

	/**
	 * Null until the location permission is granted.
	 */
	public LocationHandler getLocationHandler() {
		return locationHandler;
	}

	/**
	 * With no slide open this does nothing.
	 */
	public void slideViewNotifyDataSet() {
		if (slideView != null)
			slideView.notifyDataSetChanged();
	}

	/**
	 * SlideView enables the filter button only in grid mode, where the filters apply.
	 */
	public void setEnableFilterBtn(boolean enabled) {
		// Disabling also hides the filter panel, so filters cannot be changed outside grid mode.
		if (filterBtn != null)
			filterBtn.setEnabled(enabled);
		if (!enabled && filterLyt != null)
			filterLyt.setVisibility(View.GONE);
	}

	public void closeAllBookmarks() {
		if (multipleSlidingDrawer != null)
			multipleSlidingDrawer.closeSlide();
	}

	/**
	 * onDestroy later runs stopAll again on the nulled fields, so each teardown step is skipped
	 * the second time.
	 */
	public void logout() {
		stopAll();
		session.destroy();
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	private void initControls() {
		// The casts expect these view types in main_activity.
		menuBtn = (Button) findViewById(R.id.menu_btn);
		connectionIndicatorView = findViewById(R.id.connection_indicator_view);
		searchNumberEdtx = (EditText) findViewById(R.id.search_number_edtx);
		filterBtn = (Button) findViewById(R.id.filter_btn);
		ticketAllBtn = (Button) findViewById(R.id.ticket_all_btn);
		filterLyt = (LinearLayout) findViewById(R.id.filter_lyt);
		statusFilterRgrp = (RadioGroup) findViewById(R.id.status_filter_rgrp);
		subzoneFilterSpin = (Spinner) findViewById(R.id.subzone_filter_spin);

		// A new MenuPopup is built on each click.
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuPopup menuPopup = new MenuPopup(MainActivity.this);
				menuPopup.show(v);
			}
		});

		// openSlide clears the text before it creates the new SlideView, so that reset search
		// reaches no slide.
		searchNumberEdtx.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (slideView != null)
					slideView.search(s.toString());
			}
		});

		// Toggles the filter panel between shown and gone.
		filterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterLyt.setVisibility(filterLyt.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		// Registered both for check changes and for clicks on every child, because a RadioGroup
		// reports no change when its already checked button is clicked again.
		RadioGroupOnCheckedListener radioGroupOnCheckedListener = new RadioGroupOnCheckedListener();
		statusFilterRgrp.setOnCheckedChangeListener(radioGroupOnCheckedListener);
		for (int i = 0; i < statusFilterRgrp.getChildCount(); i++)
			statusFilterRgrp.getChildAt(i).setOnClickListener(radioGroupOnCheckedListener);
		radioGroupOnCheckedListener.setOnCheckedListener(new RadioGroupOnCheckedListener.OnCheckedListener() {
			@Override
			public void onCheckedChanged(int id, boolean checked) {
				// Null once stopAll has run.
				if (parkingSpaceController == null)
					return;
				// An id that is not one of the four buttons yields null, which clears the filter.
				// Example: with FREE active, a click on FREE gives status equal to the current
				// filter and clears it, while a click on OCCUPIED sets OCCUPIED.
				ParkingSpace.EStatus status = getStatusByFilterId(id);
				// A click on the status already filtered clears the filter.
				if (checked && status != parkingSpaceController.getFilterByStatus()) {
					parkingSpaceController.setFilterByStatus(status);
				} else {
					parkingSpaceController.setFilterByStatus(null);
					statusFilterRgrp.clearCheck();
				}
				refreshSlideItems();
			}
		});

		subzoneFilterSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is "all sub-zones".
				SubZone subZone = (subZones != null && position > 0 && position <= subZones.size()) ? subZones.get(position - 1) : null;
				if (parkingSpaceController != null)
					parkingSpaceController.setFilterBySubzone(subZone != null ? subZone.id : -1);
				if (slideView != null)
					slideView.showSubzoneEmpty(subZone != null && subZone.parkingSpacesAmount <= 0);
				refreshSlideItems();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		ticketAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Works only with an open zone.
				if (currentParkingZone == null || parkingSpaceController == null)
					return;
				if (!session.isEnableTicketing) {
					Utils.showSimpleMessage("Warning", "Ticketing disabled for your company", MainActivity.this);
					return;
				}
				// Open violations: not ticketed and not acknowledged. The popup removes each
				// ticketed space from its list, so it gets a copy of the controller's live list.
				List<ParkingSpace> violations = parkingSpaceController.getViolations(true);
				// When the controller returns null, no popup is shown.
				if (violations != null) {
					PrintTicketPopup printTicketPopup = new PrintTicketPopup(MainActivity.this);
					printTicketPopup.show(new ArrayList<ParkingSpace>(violations), v);
				}
			}
		});

		// Stays disabled until a slide enables it.
		setEnableFilterBtn(false);
	}

	private void initDrawer() {
		// Opening a bookmark runs openSlide, which first closes any slide already open.
		multipleSlidingDrawer = new MultipleSlidingDrawer(this);
		multipleSlidingDrawer.setOnSlideListener(new MultipleSlidingDrawer.OnSlideListener() {
			@Override
			public void onSlideOpen(ParkingZone pz, View parentView) {
				openSlide(pz, parentView);
			}

			@Override
			public void onSlideClose(ParkingZone pz) {
				closeSlide();
			}
		});
	}

	/**
	 * The order of this list does not decide the run order; each updater's initial delay does.
	 */
	private void initUpdaters() {
		List<Updater> updaters = new ArrayList<Updater>();

		parkingZonesUpdater = new ParkingZonesUpdater(this);
		parkingZonesUpdater.initialDelaySchedule = ZONES_DELAY_SEC;
		parkingZonesUpdater.periodSchedule = ZONES_PERIOD_SEC;
		// This is the only scheduled updater given a delegate here, so only zone results refresh
		// the bookmarks and only zone errors are toasted.
		parkingZonesUpdater.setDelegate(new ParkingZonesUpdater.Delegate() {
			@Override
			public void updaterResult(List<ParkingZone> localParkingZoneList) {
				fillBookmarks();
			}

			@Override
			public void updaterError(String error) {
				showError(error);
			}
		});
		updaters.add(parkingZonesUpdater);

		// No field keeps this updater; only the scheduler's list holds it.
		ParkingSpacesUpdater parkingSpacesUpdater = new ParkingSpacesUpdater(this);
		parkingSpacesUpdater.initialDelaySchedule = SPACES_DELAY_SEC;
		parkingSpacesUpdater.periodSchedule = SPACES_PERIOD_SEC;
		updaters.add(parkingSpacesUpdater);

		String[] actions = new String[] {DictionaryRequestUpdater.ACTION_REGISTRATION_TYPES,
				DictionaryRequestUpdater.ACTION_VEHICLE_BODY_TYPES, DictionaryRequestUpdater.ACTION_VIOLATION_TYPES};
		// One updater per dictionary action, three in all, sharing the same delay and period.
		for (String action : actions) {
			DictionaryRequestUpdater dictionaryRequestUpdater = new DictionaryRequestUpdater(this);
			dictionaryRequestUpdater.setCurrentAction(action);
			dictionaryRequestUpdater.initialDelaySchedule = DICTIONARY_DELAY_SEC;
			dictionaryRequestUpdater.periodSchedule = DICTIONARY_PERIOD_SEC;
			updaters.add(dictionaryRequestUpdater);
		}

		// Sets its own delay and period.
		troubleshootingLogsUpdater = new TroubleshootingLogsUpdater(this);
		updaters.add(troubleshootingLogsUpdater);

		inetConnectionIndicator = new InetConnectionIndicator(this);
		// The indicator checks the server address from Config.
		inetConnectionIndicator.setUrlStr(Config.getServerUrl(this));
		inetConnectionIndicator.initialDelaySchedule = CONNECTION_DELAY_SEC;
		inetConnectionIndicator.periodSchedule = CONNECTION_PERIOD_SEC;
		updaters.add(inetConnectionIndicator);

		scheduler = new Scheduler();
		// Registered here but run only from onResume on.
		scheduler.setUpdaters(updaters);

		// Example: a slide opened at 0 s polls at 0, 10, 20 seconds and so on until closeSlide or
		// onPause removes the callback.
		statusRefreshRun = new Runnable() {
			@Override
			public void run() {
				if (parkingZoneStatusUpdater != null) {
					parkingZoneStatusUpdater.refreshInThread();
					handler.postDelayed(this, STATUS_PERIOD_MS);
				}
			}
		};
	}

	private void initObservers() {
		// Reacts only to the indicator's reload signal; other events are ignored.
		observer = new ObserverHandler.Observer() {
			@Override
			public void update(String event) {
				if (InetConnectionIndicator.SIGNAL_RELOAD.equals(event))
					refreshConnectionIndicator();
			}
		};
		observerHandler = ObserverHandler.getInstance();
		observerHandler.addObserver(observer);
		// Sets the colour once before any signal arrives.
		refreshConnectionIndicator();

		lprRefreshRun = new Runnable() {
			@Override
			public void run() {
				handLprListener();
			}
		};
		onPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// LPRIntegrationPopup saves its LPR_ keys one by one, so the listener is handed
				// again once, after the last of them.
				if (key != null && key.startsWith("LPR_")) {
					// Several keys saved one after another before the main thread runs again end
					// up in a single queued run.
					handler.removeCallbacks(lprRefreshRun);
					handler.post(lprRefreshRun);
				}
			}
		};
		preferences.registerOnSharedPreferenceChangeListener(onPreferenceChangeListener);
	}

	private void startPermissionsManager() {
		String[] permissions;
		// From Android 12 on, Bluetooth scanning and connecting are runtime permissions that take
		// the place of BLUETOOTH and BLUETOOTH_ADMIN.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			permissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
					Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
		} else {
			permissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
					Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
		}
		Intent intent = new Intent(this, PermissionsManager.class);
		intent.putExtra(PermissionsManager.LIST, permissions);
		intent.putExtra(PermissionsManager.RATIONALE_MESSAGE, getString(R.string.main_permissions_rationale));
		intent.putExtra(PermissionsManager.DISABLE_MESSAGE, getString(R.string.main_permissions_disabled));
		intent.putExtra(PermissionsManager.APPL_ID, getPackageName());
		// On a permanent denial the manager answers with something other than RESULT_OK, and
		// onPermissionsResult then finishes this activity.
		intent.putExtra(PermissionsManager.SHOULD_QUIT_ON_PERMANENT_REJECT, true);
		startActivityForResult(intent, PERMISSIONS_REQUEST_ID);
	}

	private void onPermissionsResult(int resultCode, Intent data) {
		// RESULT_CANCELED is the "Quit" answer to a permanent denial.
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		// A result without the granted flag counts as missing; when data is null, no toast is
		// shown.
		if (data != null && !data.getBooleanExtra(PermissionsManager.PERMISSION_GRANTED, false))
			Toast.makeText(this, R.string.main_permissions_missing, Toast.LENGTH_LONG).show();
		// Location is checked on its own, so it starts even if camera or Bluetooth was refused.
		if (PermissionApi.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// A later permission result reuses the existing handler instead of making a second
			// one.
			if (locationHandler == null) {
				locationHandler = new LocationHandler(this);
				locationHandler.setProvider(LocationManager.GPS_PROVIDER);
			}
			// From here on, onResume and onPause start and stop it.
			locationHandler.start();
		}
	}

	/**
	 * Replacing the bookmarks closes the open slide, so a refresh waits for a moment when no slide
	 * is open.
	 */
	private void fillBookmarks() {
		// While a slide is open, a zones result is dropped; the bookmarks then wait for the next
		// zones run, up to ten minutes later.
		if (multipleSlidingDrawer == null || currentParkingZone != null)
			return;
		// Only zones of the session's organization.
		List<ParkingZone> zones = parkingZonesTable.getAllItems(session.organizationId);
		// Without a location, the zones keep the table's order.
		Location location = (locationHandler != null) ? locationHandler.getLastKnownLocation() : null;
		if (location != null) {
			LocationNearest locationNearest = new LocationNearest(location.getProvider());
			locationNearest.setLocation(location);
			zones = locationNearest.sorteByNearestLocation(zones, false);
		}
		multipleSlidingDrawer.setBookmarksList(zones);
	}

	private void openSlide(ParkingZone pz, View parentView) {
		// Closing first destroys the previous zone's status updater and SlideView before new ones
		// replace them.
		closeSlide();
		// With a null zone, the screen stays with no slide open.
		if (pz == null || parkingSpaceController == null)
			return;
		currentParkingZone = pz;

		// Filters are reset in the controller, and the search text and status buttons are cleared
		// below so that the controls match.
		parkingSpaceController.resetFilters();
		parkingSpaceController.setCurrentParkingZone(pz);
		// The table returns a map; its values are copied into a new list for the controller.
		parkingSpaceController.setItems(new ArrayList<ParkingSpace>(parkingSpacesTable.getItemsByParkingZoneId(pz.id).values()));

		searchNumberEdtx.setText("");
		statusFilterRgrp.clearCheck();
		initSubzoneFilter(pz);

		// Built after the reset, so the first setItems shows the zone's spaces unfiltered.
		slideView = new SlideView(this, parentView, parkingSpaceController);
		refreshSlideItems();
		// Hands the shared LPR listener to the new slide.
		handLprListener();

		parkingZoneStatusUpdater = new ParkingZoneStatusUpdater(this);
		parkingZoneStatusUpdater.setDelegate(new ParkingZoneStatusUpdater.Delegate() {
			@Override
			public void statusUpdaterResult(List<ParkingSpace> statusList) {
				if (slideView != null && parkingSpaceController != null) {
					// Each status result replaces the controller's whole item list.
					parkingSpaceController.setItems(statusList);
					refreshSlideItems();
				}
			}

			@Override
			public void statusUpdaterError(String error) {
				showError(error);
			}
		});
		// Polls this zone's id; soonExpireTime is passed as the expiring threshold.
		parkingZoneStatusUpdater.setParkingZoneNumber(pz.id);
		parkingZoneStatusUpdater.setExpireTime(pz.soonExpireTime);
		// The first poll runs right away, then every STATUS_PERIOD_MS.
		handler.post(statusRefreshRun);
	}

	/**
	 * The controller and the LPR listener stay for the next slide; SlideView.destroy stops the
	 * listener and clears the controller's scans.
	 */
	private void closeSlide() {
		// Removes the queued poll before destroying the updater it would use.
		handler.removeCallbacks(statusRefreshRun);
		if (parkingZoneStatusUpdater != null)
			parkingZoneStatusUpdater.destroy();
		// Clearing the field also stops a poll already running, since statusRefreshRun re-posts
		// only while the field is set.
		parkingZoneStatusUpdater = null;
		if (slideView != null)
			slideView.destroy();
		slideView = null;
		if (parkingSpaceController != null)
			parkingSpaceController.setCurrentParkingZone(null);
		currentParkingZone = null;
		subZones = null;
		// Hides the filter panel along with disabling its button.
		setEnableFilterBtn(false);
	}

	private void initSubzoneFilter(ParkingZone pz) {
		// The spinner listener reads this list with an offset of one for the "all" entry.
		subZones = subZonesTable.getItemsByParentId(pz.id);
		List<String> names = new ArrayList<String>();
		// Position 0 is always the "all sub-zones" entry.
		names.add(getString(R.string.main_all_subzones));
		for (SubZone subZone : subZones)
			names.add(subZone.name);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		subzoneFilterSpin.setAdapter(adapter);
	}

	/**
	 * SlideView.setItems reads the filtered items from the controller itself.
	 */
	private void refreshSlideItems() {
		// Hands the slide a copy, so later changes in the controller don't alter the list the
		// slide holds.
		if (slideView != null && parkingSpaceController != null)
			slideView.setItems(parkingSpaceController.getCloneItems());
	}

	/**
	 * The slide starts or stops the listener by the saved LPR settings.
	 */
	private void handLprListener() {
		// With no slide open, saved LPR changes take effect only when the next slide opens.
		if (slideView != null && violatedLPRListener != null)
			slideView.setViolatedLPRListener(violatedLPRListener);
	}

	private ParkingSpace.EStatus getStatusByFilterId(int id) {
		if (id == R.id.free_rbtn)
			return ParkingSpace.EStatus.FREE;
		if (id == R.id.occupied_rbtn)
			return ParkingSpace.EStatus.OCCUPIED;
		if (id == R.id.expiring_rbtn)
			return ParkingSpace.EStatus.EXPIRING;
		if (id == R.id.violation_rbtn)
			return ParkingSpace.EStatus.VIOLATION;
		// Any other id means no status filter.
		return null;
	}

	private void refreshConnectionIndicator() {
		if (inetConnectionIndicator == null || connectionIndicatorView == null)
			return;
		InetConnectionIndicator.EConnectionStatus status = inetConnectionIndicator.geteConnectionStatus();
		// Red is the default for any status other than GREEN or YELLOW, null included.
		int colorId = R.color.main_connection_red;
		if (status == InetConnectionIndicator.EConnectionStatus.GREEN)
			colorId = R.color.main_connection_green;
		else if (status == InetConnectionIndicator.EConnectionStatus.YELLOW)
			colorId = R.color.main_connection_yellow;
		connectionIndicatorView.setBackgroundResource(colorId);
	}

	private void showError(String error) {
		// Null or empty errors show nothing.
		if (error != null && error.length() > 0)
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Safe to call twice: logout runs it and onDestroy runs it again.
	 */
	private void stopAll() {
		if (handler != null) {
			handler.removeCallbacks(statusRefreshRun);
			handler.removeCallbacks(lprRefreshRun);
		}
		// Closes the slide before the controller and LPR listener are destroyed, because
		// SlideView.destroy still uses both.
		closeSlide();
		if (scheduler != null)
			scheduler.stop();
		// Each field is nulled once destroyed, so a second stopAll skips it.
		scheduler = null;
		if (parkingZonesUpdater != null)
			parkingZonesUpdater.destroy();
		parkingZonesUpdater = null;
		if (troubleshootingLogsUpdater != null)
			troubleshootingLogsUpdater.destroy();
		troubleshootingLogsUpdater = null;
		if (inetConnectionIndicator != null)
			inetConnectionIndicator.destroy();
		inetConnectionIndicator = null;
		if (multipleSlidingDrawer != null)
			multipleSlidingDrawer.destroy();
		multipleSlidingDrawer = null;
		if (violatedLPRListener != null)
			violatedLPRListener.destroy();
		violatedLPRListener = null;
		if (parkingSpaceController != null)
			parkingSpaceController.destroy();
		parkingSpaceController = null;
		if (locationHandler != null)
			locationHandler.destroy();
		locationHandler = null;
		if (observerHandler != null && observer != null)
			observerHandler.removeObserver(observer);
		observer = null;
		if (preferences != null && onPreferenceChangeListener != null)
			preferences.unregisterOnSharedPreferenceChangeListener(onPreferenceChangeListener);
		onPreferenceChangeListener = null;
		// Listeners registered by popups are dropped along with everything else.
		onActivityResultListeners.clear();
	}
}
