/*
 * Shows the operational map: base tiles from a local map file in offline mode or downloaded tile
 * layers otherwise, a marker at the user's BsisOu coordinates, the device position, a GPX track,
 * an alarm with a navigation line, and SiS markers fetched from the server. Hooks inherited from
 * MapViewerTemplate build the tile caches, layers and controls, and onActivityCreated then
 * registers listeners on the Operations singleton and picks the first view from the arguments, an
 * active recording or the best known position. AsyncTasks fetch SiS positions and hydrants off the
 * UI thread and draw the results in onPostExecute, while a Timer repeats the SiS fetch as long as
 * the fragment is resumed. Two static flags carry the follow mode and a child-activity marker
 * across pause and resume, so opening the SiS or hydrant list keeps location tracking and tile
 * layers running.
 */
package pl.net.cylator.eremiza;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.scalebar.MetricUnitAdapter;

import pl.net.cylator.eremiza.controls.AbaSlidingDrawer;
import pl.net.cylator.eremiza.events.GpxRecordingChangedEventObject;
import pl.net.cylator.eremiza.events.IGpxRecordingChangedListener;
import pl.net.cylator.eremiza.events.IStatusSentListener;
import pl.net.cylator.eremiza.events.ISyncMessageReceivedListener;
import pl.net.cylator.eremiza.events.StatusEventObject;
import pl.net.cylator.eremiza.events.SyncMessageEventObject;
import pl.net.cylator.eremiza.framework.AlarmManager;
import pl.net.cylator.eremiza.framework.ApiGetResponse;
import pl.net.cylator.eremiza.framework.ApiSendStatus;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.map.GeocoderCylator;
import pl.net.cylator.eremiza.map.InfoMarker;
import pl.net.cylator.eremiza.map.LocationOverlay;
import pl.net.cylator.eremiza.map.MapNearestHydrantsActivity;
import pl.net.cylator.eremiza.map.MapSisPositionActivity;
import pl.net.cylator.eremiza.map.MapViewerTemplate;
import pl.net.cylator.eremiza.map.NavigationOverlay;
import pl.net.cylator.eremiza.map.RotateMarker;
import pl.net.cylator.eremiza.map.TmsTileSource;
import pl.net.cylator.eremiza.map.WmsTileSource;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.GeoPos;
import pl.net.cylator.eremiza.model.Gps;
import pl.net.cylator.eremiza.model.HydrantDescription;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;
import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.model.enums.Permission;
import pl.net.cylator.eremiza.model.enums.StatusEvent;
import pl.net.cylator.eremiza.model.enums.StatusState;
import pl.net.cylator.eremiza.model.enums.SyncKind;

/**
 * Implements XmlRenderThemeMenuCallback so the render theme built in getRenderTheme calls back
 * into getCategories, which stores the style menu and picks the drawn categories from the shared
 * preferences.
 */
public class MapFragment extends MapViewerTemplate implements XmlRenderThemeMenuCallback {
    /**
     * Starts every instance with an empty Bundle so getArguments is non-null and callers can put
     * "alarm", "gpx" or "user_sub_option_args" into it before the fragment is shown.
     */
    public MapFragment() {
        setArguments(new Bundle());
    }

    /**
     * Request codes matched in onActivityResult; the third code, 9000, is passed to the
     * GPS-disabled dialog by the GPX record button and is written as a literal there.
     */
    private static final int SIS_POSITION_REQUEST = 1;
    private static final int HYDRANT_POSITION_REQUEST = 2;
    /**
     * Key under which onSaveInstanceState stores whether the status drawer was open, read back in
     * onActivityCreated.
     */
    private static final String DRAWER_OPENED = "drawer_opened";

    /**
     * Static, so it outlives this instance: set to true just before the SiS list or hydrant list
     * activity is started, it makes onPause keep location updates and tile layers running, and
     * onResume resets it to false.
     */
    private static boolean childActivityRunning = false;
    /**
     * Static follow-mode memory: onPause saves whether the location overlay was snapping to the
     * position and onResume restores it, as long as no alarm navigation is active.
     */
    private static boolean wasFollowLocationEnabled = true;

    private Handler handler;

    /**
     * Only created in online mode; when the offline map file is used these stay null, which is why
     * onPause and onResume repeat the same offline check before touching them.
     */
    private TileDownloadLayer mainLayer, emergencyLayer, areasLayer;
    private LocationManager locationManager;
    private LocationOverlay locationOverlay;
    /**
     * Formats the alarm time for the marker description as day-month-year hour:minute in the
     * device locale.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());

    /**
     * The attached activity, cast in onAttach and cleared in onDetach, so callers check it for
     * null before use.
     */
    private AlarmsFragment.AlarmCallbacks activityCallbacks;

    /**
     * The alarm currently shown; set or cleared by loadFromArguments and read by the alarm
     * navigation button.
     */
    private Alarm alarmData;
    private InfoMarker alarmMarker;
    private NavigationOverlay navigationOverlay;
    private Polyline gpxTrackOverlay;

    private Button buttonZoomIn;
    private Button buttonZoomOut;
    private Button buttonFollow;
    private Button buttonSisPosition;
    private Button buttonRecordGpx;
    private Button buttonHydrantPosition;
    private Button buttonAlarmNavigation;
    private Button buttonEvent2, buttonEvent3, buttonEvent4, buttonEvent5;
    private AbaSlidingDrawer statusesDrawer;
    private TextView textViewAlarmDistance;

    private SharedPreferences prefs;
    /**
     * Markers from the latest SiS fetch, in the same order as sisPositionsList, so an index chosen
     * in the SiS list activity picks the matching marker.
     */
    private List<Layer> sisMarkerList;
    private boolean hasAlarmAddPermisssion;
    private boolean hasFiremanPositionPermisssion;
    private boolean hasVehiclePositionPermisssion;
    private boolean hasLocationPermission;
    /**
     * Holds the last dialog this fragment opened (progress, confirmation or option list);
     * destroyControls dismisses it if still showing.
     */
    private AlertDialog dialog;
    private AlarmManager alarmManager;
    private boolean offlineMode;
    private boolean sisAutoRefreshEnabled;
    /**
     * Refresh period in milliseconds derived in createControls from a minute setting; replaced by
     * 15000 while an alarm is ongoing.
     */
    private int sisAutoRefreshInterval;
    /**
     * Non-null only while a refresh schedule runs; onPause and destroyControls cancel it and set
     * it back to null, and the sync listener uses its presence to decide whether to refresh early.
     */
    private Timer sisAutoRefreshTimer;
    /**
     * Last list returned by ShowSiSPositionsTask; the SiS button opens the list activity from it,
     * or triggers a fetch when it is null or empty.
     */
    private ArrayList<Gps> sisPositionsList;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // A Handler created here binds to the UI thread's looper, so listener callbacks that
        // arrive on other threads post their UI work through it.
        super.onCreate(savedInstanceState);
        handler = new Handler();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Location permission is read once here; every later check in this fragment uses this
        // stored value.
        hasLocationPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        alarmManager = new AlarmManager(this, handler, new AlarmManager.OnAlarmResultListener() {
            @Override
            public void onResult(Alarm alarm, ApiSendStatus status) {
                // A successful alarm send from the map long-press opens that alarm through the
                // activity, provided the fragment is still attached.
                if (status == ApiSendStatus.OK && activityCallbacks != null) {
                    activityCallbacks.onShowAlarm(alarm, null);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Offline mode is read from the same setting that createLayers and createTileCaches use,
        // but those also require the map file to exist.
        offlineMode = prefs.getBoolean(getString(R.string.MAP_USE_OFFLINE_SETTING), false);

        if (Operations.getInstance().getCurrentUser() != null) {
            hasAlarmAddPermisssion = Operations.getInstance().getCurrentUser().hasPermission(Permission.ALARM_ADD_ALARM);
            hasFiremanPositionPermisssion = Operations.getInstance().getCurrentUser().hasPermission(Permission.MAP_FIREMAN_POSITION);
            hasVehiclePositionPermisssion = Operations.getInstance().getCurrentUser().hasPermission(Permission.MAP_VEHICLE_POSITION);

            // Only vehicle users get status buttons, so only they listen for sent statuses and get
            // the status drawer opened.
            if (Operations.getInstance().getCurrentUser().getBsisKind() == BsisKind.VEHICLE) {
                Operations.getInstance().addStatusSentListener(statusSentListener);
                // The drawer opens on a fresh start (no saved state) and after recreation only if
                // it was open when the state was saved.
                if (savedInstanceState == null || savedInstanceState.getBoolean(DRAWER_OPENED, false)) {
                    statusesDrawer.animateOpen();
                }
            }
        }

        // These listeners are removed in destroyControls; the status listener is removed there too
        // even when it was never added.
        Operations.getInstance().addGpxRecordingChangedListener(gpxRecordingChangedListener);
        Operations.getInstance().addSyncMessageReceivedListener(syncMessageReceivedListener);

        // When the arguments carry neither an alarm nor a non-empty GPX track, the view falls back
        // to an active recording or to a position.
        if (!loadFromArguments(getArguments())) {
            // State 1 is the value the record button treats as recording: the whole recorded track
            // is redrawn and the view jumps to its first point.
            if (Operations.getInstance().getGpxRecordingState() == 1) {
                List<GeoPos> gpxPoints = Operations.getInstance().getGpxRecording();
                gpxTrackOverlay.getLatLongs().clear();
                if (gpxPoints != null && gpxPoints.size() > 0) {
                    for (GeoPos geoPos : gpxPoints) {
                        gpxTrackOverlay.getLatLongs().add(new LatLong(geoPos.getLatitude(), geoPos.getLongitude()));
                    }
                    // Posted with a 100 ms delay so it runs after the current setup has returned;
                    // snapping is turned off first or the location overlay would pull the view
                    // back to the device position.
                    mapView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            locationOverlay.setSnapToLocationEnabled(false);
                            mapView.getModel().mapViewPosition.setZoomLevel((byte) 17);
                            mapView.getModel().mapViewPosition.setCenter(gpxTrackOverlay.getLatLongs().get(0));
                        }
                    }, 100);
                }
            } else {
                // Chooses the centre in order: best known location from getMapLocation, then the
                // user's BsisOu coordinates, then a fixed coordinate, always at zoom 16.
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mapView.getModel().mapViewPosition.setZoomLevel((byte) 16);
                        if (getMapLocation() != null) {
                            mapView.getModel().mapViewPosition.setCenter(LocationOverlay.locationToLatLong(getMapLocation()));
                        } else if (Operations.getInstance().getCurrentUser() != null && Operations.getInstance().getCurrentUser().getBsisOuLatitude() != null && Operations.getInstance().getCurrentUser().getBsisOuLongitude() != null) {
                            mapView.getModel().mapViewPosition.setCenter(new LatLong(Operations.getInstance().getCurrentUser().getBsisOuLatitude(), Operations.getInstance().getCurrentUser().getBsisOuLongitude()));
                        } else {
                            mapView.getModel().mapViewPosition.setCenter(new LatLong(52.06916666, 19.48055555));
                        }
                    }
                }, 100);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Option 1 in the arguments opens the nearby-hydrant search right away, behind a
        // non-cancelable progress dialog that the task dismisses.
        if (getArguments() != null && getArguments().containsKey("user_sub_option_args")) {
            int option = getArguments().getInt("user_sub_option_args");
            if (option == 1) {
                dialog = new ProgressDialog(getActivity());
                dialog.setTitle(R.string.nearby_hydrants);
                dialog.setCancelable(false);
                dialog.setMessage("Trwa ładowanie listy hydrantów...");
                dialog.show();
                new ShowHydrantPositionsTask(this, dialog).execute();
            }

            // The key is removed after use so a later onStart on the same arguments does not run
            // the hydrant search again.
            getArguments().remove("user_sub_option_args");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement AlarmsFragment.AlarmCallbacks; any other context fails fast with
        // a ClassCastException.
        try {
            activityCallbacks = (AlarmsFragment.AlarmCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement AlarmCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityCallbacks = null;
    }

    @Override
    public void onPause() {
        // When a child list activity was started from here, tracking and tile downloads keep
        // running so the map is ready on return; otherwise follow mode is saved and location
        // updates stop.
        if (!childActivityRunning) {
            wasFollowLocationEnabled = locationOverlay.isSnapToLocationEnabled();
            locationOverlay.disableMyLocation();
            // Tile download layers exist only in online mode, that is when offline is off or the
            // map file is missing, matching the branch taken in createLayers.
            if (!offlineMode || !getMapFileExists()) {
                mainLayer.onPause();
                emergencyLayer.onPause();
                areasLayer.onPause();
            }
        }
        // The SiS refresh timer is always stopped on pause, even for child activities; onResume
        // starts a new one in both branches.
        if (sisAutoRefreshTimer != null) {
            sisAutoRefreshTimer.cancel();
            sisAutoRefreshTimer = null;
        }
        // Navigation stops listening while paused and is re-enabled at the end of onResume when an
        // alarm overlay still exists.
        if (navigationOverlay != null) {
            navigationOverlay.disableNavigation();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!childActivityRunning) {
            // Follow mode is restored only when no alarm navigation is active, since navigation
            // keeps the view on the alarm instead.
            if (navigationOverlay == null && wasFollowLocationEnabled) {
                locationOverlay.setSnapToLocationEnabled(true);
            }

            locationOverlay.enableMyLocation(false);

            // Uruchamiamy paski skali
            if (prefs.getBoolean(getString(R.string.MAP_SHOW_SCALE_SETTING), true)) {
                mapView.getMapScaleBar().setVisible(true);
            } else {
                mapView.getMapScaleBar().setVisible(false);
            }

            // Layer visibility is reapplied from the settings on each resume, so changes made in
            // the settings screen take effect when returning to the map.
            if (!offlineMode || !getMapFileExists()) {
                mainLayer.onResume();
                emergencyLayer.onResume();
                areasLayer.onResume();

                if (prefs.getBoolean(getString(R.string.MAP_SHOW_EMERGENCY_SETTING), true)) {
                    emergencyLayer.setVisible(true);
                } else {
                    emergencyLayer.setVisible(false);
                }
                if (prefs.getBoolean(getString(R.string.MAP_SHOW_OPERATING_AREAS_SETTING), false)) {
                    areasLayer.setVisible(true);
                } else {
                    areasLayer.setVisible(false);
                }
            }

            // SiS positions need at least one of the two position permissions and the display
            // setting; otherwise any existing markers are removed and the button is hidden.
            if ((hasFiremanPositionPermisssion || hasVehiclePositionPermisssion)
                    && prefs.getBoolean(getString(R.string.MAP_SHOW_SIS_POSITIONS_SETTING), true)) {
                new ShowSiSPositionsTask(this).execute(false);
                if (sisAutoRefreshEnabled && Operations.getInstance().getCurrentUser() != null) {
                    int refreshInterval;
                    // While an alarm is ongoing for the user's BsisOu the refresh runs every 15000
                    // ms; otherwise it uses the configured interval, for example 3 minutes gives
                    // 180000 ms. The first run also waits one full period.
                    if (new DatabaseAdapter(getActivity()).isOngoingAlarm(Operations.getInstance().getCurrentUser().getBsisOuId())) {
                        refreshInterval = 15000;
                    } else {
                        refreshInterval = sisAutoRefreshInterval;
                    }

                    sisAutoRefreshTimer = new Timer();
                    sisAutoRefreshTimer.schedule(new RefreshSiSPositionsTask(), refreshInterval, refreshInterval);
                }
                buttonSisPosition.setVisibility(View.VISIBLE);
            } else {
                for (Layer layer : sisMarkerList) {
                    mapView.getLayerManager().getLayers().remove(layer);
                    layer.onDestroy();
                }
                sisMarkerList.clear();
                buttonSisPosition.setVisibility(View.GONE);
            }
        } else {
            if ((hasFiremanPositionPermisssion || hasVehiclePositionPermisssion) && prefs.getBoolean(getString(R.string.MAP_SHOW_SIS_POSITIONS_SETTING), true)) {
                if (sisAutoRefreshEnabled && Operations.getInstance().getCurrentUser() != null) {
                    int refreshInterval;
                    if (new DatabaseAdapter(getActivity()).isOngoingAlarm(Operations.getInstance().getCurrentUser().getBsisOuId())) {
                        refreshInterval = 15000;
                    } else {
                        refreshInterval = sisAutoRefreshInterval;
                    }

                    sisAutoRefreshTimer = new Timer();
                    sisAutoRefreshTimer.schedule(new RefreshSiSPositionsTask(), refreshInterval, refreshInterval);
                }
            }
        }
        if (navigationOverlay != null) {
            locationOverlay.setSnapToLocationEnabled(false);
            navigationOverlay.enableNavigation();
        }

        // Cleared here so the next pause is treated as a normal one unless a child activity is
        // started again.
        childActivityRunning = false;

        // Pushes the best known fix into the overlays at once, so the marker and navigation line
        // appear without waiting for the next location update.
        if (hasLocationPermission) {
            Location lastKnownLocation = getMapLocation();
            if (lastKnownLocation != null) {
                locationOverlay.onLocationChanged(lastKnownLocation);
                if (navigationOverlay != null) {
                    navigationOverlay.onLocationChanged(lastKnownLocation);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Return from the GPS settings dialog opened by the record button: recording starts
            // only if the user actually enabled GPS.
            case 9000:
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    startGpxRecording(Operations.getInstance().getGpxRecordingState());
                }
                break;
            case SIS_POSITION_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    locationOverlay.setSnapToLocationEnabled(false);

                    // The list activity returns a position in sisPositionsList, which matches
                    // sisMarkerList because both come from the same result; the size check skips
                    // an index that is out of range.
                    int sisId = data.getIntExtra("sis_id", 0);
                    if (sisMarkerList != null && sisMarkerList.size() > sisId) {
                        InfoMarker sisMarker = (InfoMarker) sisMarkerList.get(sisId);

                        mapView.getModel().mapViewPosition.animateTo(sisMarker.getPosition());
                        sisMarker.showInfoWindow();
                    }
                }
                break;
            case HYDRANT_POSITION_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    locationOverlay.setSnapToLocationEnabled(false);

                    // The hydrant layer is forced visible so the chosen hydrant can be seen even
                    // if the setting hides it; it is null in offline mode.
                    if (emergencyLayer != null) {
                        emergencyLayer.setVisible(true);
                    }

                    LatLong latLong = new LatLong(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));

                    // Zooms in to 17 only when further out; a closer zoom such as 18 is kept.
                    if (mapView.getModel().mapViewPosition.getZoomLevel() < 17) {
                        mapView.getModel().mapViewPosition.setZoomLevel((byte) 17);
                    }
                    mapView.getModel().mapViewPosition.animateTo(latLong);
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A missing drawer counts as closed.
        boolean isOpen = statusesDrawer != null && statusesDrawer.isOpened();
        outState.putBoolean(DRAWER_OPENED, isOpen);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void createControls(View view) {
        super.createControls(view);

        buttonZoomIn = (Button) view.findViewById(R.id.buttonZoomIn);
        buttonZoomOut = (Button) view.findViewById(R.id.buttonZoomOut);
        buttonFollow = (Button) view.findViewById(R.id.buttonFollow);
        buttonRecordGpx = (Button) view.findViewById(R.id.buttonRecordGpx);
        buttonSisPosition = (Button) view.findViewById(R.id.buttonSisPosition);
        buttonHydrantPosition = (Button) view.findViewById(R.id.buttonHydrantPosition);
        buttonAlarmNavigation = (Button) view.findViewById(R.id.buttonAlarmNavigation);
        textViewAlarmDistance = (TextView) view.findViewById(R.id.textViewAlarmDistance);

        statusesDrawer = (AbaSlidingDrawer) view.findViewById(R.id.statusesDrawer);

        buttonEvent2 = (Button) view.findViewById(R.id.buttonEvent2);
        // Button labels come from the StatusEvent values, so they match the statuses that
        // sendStatus and changeButtonState use.
        buttonEvent2.setText(StatusEvent.EVENT_2.toString());
        buttonEvent3 = (Button) view.findViewById(R.id.buttonEvent3);
        buttonEvent3.setText(StatusEvent.EVENT_3.toString());
        buttonEvent4 = (Button) view.findViewById(R.id.buttonEvent4);
        buttonEvent4.setText(StatusEvent.EVENT_4.toString());
        buttonEvent5 = (Button) view.findViewById(R.id.buttonEvent5);
        buttonEvent5.setText(StatusEvent.EVENT_5.toString());

        if (buttonZoomIn != null && buttonZoomOut != null) {
            // if there are zoom buttons, hide default zoom controls
            mapView.setBuiltInZoomControls(false);

            // we have to set the transparency for all of our buttons
            int transparency = 170;
            // Drawable alpha runs from 0 to 255, so 170 leaves the button backgrounds about two
            // thirds opaque over the map.
            buttonZoomIn.getBackground().setAlpha(transparency);
            buttonZoomOut.getBackground().setAlpha(transparency);
            buttonFollow.getBackground().setAlpha(transparency);
            buttonSisPosition.getBackground().setAlpha(transparency);
            buttonRecordGpx.getBackground().setAlpha(transparency);
            buttonHydrantPosition.getBackground().setAlpha(transparency);
            buttonAlarmNavigation.getBackground().setAlpha(transparency);

            // and change colors
            Utils.changeButtonColor(buttonFollow, Color.YELLOW);
            Utils.changeButtonColor(buttonSisPosition, Color.GREEN);
            Utils.changeButtonColor(buttonRecordGpx, Color.MAGENTA);
            Utils.changeButtonColor(buttonHydrantPosition, Color.BLUE);
            Utils.changeButtonColor(buttonAlarmNavigation, Color.RED);
        } else {
            // we display default zoom controls
            mapView.setBuiltInZoomControls(true);
            // positioning
            mapView.getMapZoomControls().setZoomControlsGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            // Without custom zoom buttons the record button shows the recording state as its
            // background; the GPX listener updates it under the same condition.
            if (Operations.getInstance().getGpxRecordingState() == 1) {
                buttonRecordGpx.setBackgroundResource(R.drawable.btn_gpx_on);
            } else {
                buttonRecordGpx.setBackgroundResource(R.drawable.btn_gpx_off);
            }
        }

        setButtonHandlers();

        // Status buttons are coloured from stored statuses only for vehicle users; for all others
        // the drawer is hidden.
        if (Operations.getInstance().getCurrentUser() != null && Operations.getInstance().getCurrentUser().getBsisKind() == BsisKind.VEHICLE) {
            checkButtonStates();
        } else {
            statusesDrawer.setVisibility(View.GONE);
        }

        // The manual record button is hidden without location permission or when GPX is saved
        // automatically.
        if (!hasLocationPermission || prefs.getBoolean(getString(R.string.AUTO_SAVE_GPX_SETTING), false)) {
            buttonRecordGpx.setVisibility(View.GONE);
        }

        AndroidUtil.setMapScaleBar(mapView, MetricUnitAdapter.INSTANCE, null);

        // The stored minute count is clamped to at least 1, so 0 or a negative value still gives
        // 60000 ms; 5 gives 300000 ms.
        int refreshMinutes = prefs.getInt(getString(R.string.MAP_SIS_REFRESH_INTERVAL_SETTING), 1);
        refreshMinutes = (refreshMinutes < 1) ? (1) : (refreshMinutes);
        sisAutoRefreshInterval = refreshMinutes * 60 * 1000;
        sisAutoRefreshEnabled = prefs.getBoolean(getString(R.string.MAP_SIS_REFRESH_ENABLED_SETTING), true);

        // Created here so onResume and showSisPositions can iterate it even before any fetch
        // finishes.
        sisMarkerList = new ArrayList<>();

        // listen for move event - turn off snapToLocationEnabled then
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any drag turns off follow mode so the map does not jump back to the device;
                // returning false leaves the event to the map for panning.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    locationOverlay.setSnapToLocationEnabled(false);
                }
                return false;
            }
        });
    }

    @Override
    protected void destroyControls() {
        super.destroyControls();

        // Undoes the registrations made in onActivityCreated so the Operations singleton does not
        // keep calling into this fragment.
        locationOverlay.disableMyLocation();
        Operations.getInstance().removeStatusSentListener(statusSentListener);
        Operations.getInstance().removeGpxRecordingChangedListener(gpxRecordingChangedListener);
        Operations.getInstance().removeSyncMessageReceivedListener(syncMessageReceivedListener);

        // A recording in state 2 is stopped with true when the controls are torn down; state 1 is
        // left running.
        if (Operations.getInstance().getGpxRecordingState() == 2) {
            Operations.getInstance().stopGpxRecording(true);
        }

        if (sisAutoRefreshTimer != null) {
            sisAutoRefreshTimer.cancel();
            sisAutoRefreshTimer = null;
        }

        // Closes any dialog the alarm manager still shows, then this fragment's own dialog.
        alarmManager.dismissDialog();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @SuppressWarnings("deprecation")
    protected MapPosition getInitialPosition() {
        try {
            // Any exception from the template's saved-position lookup falls back to the user's
            // BsisOu coordinates or the fixed coordinate.
            return super.getInitialPosition();
        } catch (Exception ex) {
            return getDefaultInitialPosition();
        }
    }

    protected MapPosition getDefaultInitialPosition() {
        // Both BsisOu coordinates must be present; with one missing, the fixed coordinate at zoom
        // 16 is used.
        if (Operations.getInstance().getCurrentUser() != null && Operations.getInstance().getCurrentUser().getBsisOuLatitude() != null && Operations.getInstance().getCurrentUser().getBsisOuLongitude() != null) {
            return (new MapPosition(new LatLong(Operations.getInstance().getCurrentUser().getBsisOuLatitude(),
                    Operations.getInstance().getCurrentUser().getBsisOuLongitude()), (byte) 16));
        } else {
            // when we have nothing to do
            return (new MapPosition(new LatLong(52.06916666, 19.48055555), (byte) 16));
        }
    }

    protected void createLayers() {
        // Offline mode needs both the setting and an existing map file; then one renderer layer
        // draws from cache 0 and the three download layers stay null.
        if (prefs.getBoolean(getString(R.string.MAP_USE_OFFLINE_SETTING), false) && getMapFileExists()) {
            TileRendererLayer tileRendererLayer = new TileRendererLayer(Operations.getInstance().getMapTileCaches().get(0), getMapFile(),
                    mapView.getModel().mapViewPosition, false, true, false, AndroidGraphicFactory.INSTANCE) {
                @Override
                public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    // Long presses on the base layer open the alarm-here option in onLongPress.
                    return MapFragment.this.onLongPress(tapLatLong, layerXY, tapXY);
                }
            };
            tileRendererLayer.setXmlRenderTheme(getRenderTheme());
            mapView.getLayerManager().getLayers().add(tileRendererLayer);

            // Offline zoom allows 5 to 20, wider than the 6 to 18 range of the online tile
            // sources.
            mapView.getModel().mapViewPosition.setZoomLevelMin((byte) 5);
            mapView.getModel().mapViewPosition.setZoomLevelMax((byte) 20);
        } else {
            // Settings for a custom WMS server; empty strings mean none is set.
            String altWmsPath = prefs.getString(getString(R.string.MAP_ALT_WMS_PATH_SETTING), "");
            String altWmsLayerName = prefs.getString(getString(R.string.MAP_ALT_WMS_LAYER_SETTING), "");
            boolean altWms3857Projection = prefs.getBoolean(getString(R.string.MAP_ALT_WMS_3857_PROJECTION_SETTING), true);
            Uri tilesUri = Uri.parse(prefs.getString(getString(R.string.TILE_SERVER_URL_SETTING), "https://tiles.example/"));
            // Uri.getPort returns -1 when no port is given, so an explicit port such as 8080 is
            // kept, scheme http gives 80, and any other scheme gives 443.
            int tilesPort = (tilesUri.getPort() > 0) ? (tilesUri.getPort()) : ("http".equals(tilesUri.getScheme()) ? 80 : 443);
            // The custom WMS replaces only the base layer, and only when the default WMS is
            // switched off and the path and layer name are non-empty and valid; otherwise the
            // built-in TMS base is used.
            if (!prefs.getBoolean(getString(R.string.MAP_USE_DEFAULT_WMS_SETTING), true)
                    && !Utils.isStringNullOrEmpty(altWmsPath)
                    && !Utils.isStringNullOrEmpty(altWmsLayerName)
                    && Utils.isUrlCorrect(altWmsPath)) {
                Uri altWmsUri = Uri.parse(altWmsPath);

                WmsTileSource wmsTileSource = new WmsTileSource(new String[]{altWmsUri.getHost()}, (altWmsUri.getPort() > 0) ? (altWmsUri.getPort()) : ("http".equals(altWmsUri.getScheme()) ? 80 : 443));
                // The projection setting picks EPSG:3857 or EPSG:4326; zoom 6 to 18 and 256-pixel
                // tiles match the TMS layers.
                wmsTileSource.setName(altWmsLayerName).setAlpha(false).setBaseUrl(altWmsUri.getPath()).setExtension("png").setParallelRequestsLimit(8).setProtocol(altWmsUri.getScheme()).setTileSize(256).setZoomLevelMax((byte) 18).setZoomLevelMin((byte) 6).setTransparent(false).setProjectionKind(altWms3857Projection ? ("EPSG:3857") : ("EPSG:4326")).setServiceName("WMS").setLayerName(altWmsLayerName);
                // Both base-layer variants route long presses to onLongPress, so alarm creation
                // works whichever server is used.
                mainLayer = new TileDownloadLayer(Operations.getInstance().getMapTileCaches().get(0), mapView.getModel().mapViewPosition, wmsTileSource, AndroidGraphicFactory.INSTANCE) {
                    @Override
                    public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                        return MapFragment.this.onLongPress(tapLatLong, layerXY, tapXY);
                    }
                };
            } else {
                TmsTileSource tmsTileSource = new TmsTileSource(new String[]{tilesUri.getHost()}, tilesPort);
                tmsTileSource.setName("TMS_CYLATOR").setAlpha(false).setBaseUrl("/tiles/base/").setExtension("png").setParallelRequestsLimit(8).setProtocol(tilesUri.getScheme()).setTileSize(256).setZoomLevelMax((byte) 18).setZoomLevelMin((byte) 6);
                mainLayer = new TileDownloadLayer(Operations.getInstance().getMapTileCaches().get(0), mapView.getModel().mapViewPosition, tmsTileSource, AndroidGraphicFactory.INSTANCE) {
                    @Override
                    public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                        return MapFragment.this.onLongPress(tapLatLong, layerXY, tapXY);
                    }
                };
            }
            mapView.getLayerManager().getLayers().add(mainLayer);

            // The view is limited to the zoom range the tile sources serve.
            mapView.getModel().mapViewPosition.setZoomLevelMin((byte) 6);
            mapView.getModel().mapViewPosition.setZoomLevelMax((byte) 18);

            // Boundary layer on cache 1; transparent tiles so the base map shows through. Its
            // visibility is set in onResume.
            TmsTileSource tmsTileSourceAreas = new TmsTileSource(new String[]{tilesUri.getHost()}, tilesPort);
            tmsTileSourceAreas.setName("TMS_CYLATOR_REJONY").setAlpha(true).setBaseUrl("/tiles/psp-regions/").setExtension("png").setParallelRequestsLimit(8).setProtocol(tilesUri.getScheme()).setTileSize(256).setZoomLevelMax((byte) 18).setZoomLevelMin((byte) 6);
            areasLayer = new TileDownloadLayer(Operations.getInstance().getMapTileCaches().get(1), mapView.getModel().mapViewPosition, tmsTileSourceAreas, AndroidGraphicFactory.INSTANCE);
            mapView.getLayerManager().getLayers().add(areasLayer);

            // Emergency layer on cache 2, added last of the tiles so it draws above the
            // boundaries.
            TmsTileSource tmsTileSourceEmergency = new TmsTileSource(new String[]{tilesUri.getHost()}, tilesPort);
            tmsTileSourceEmergency.setName("TMS_CYLATOR_EMERGENCY").setAlpha(true).setBaseUrl("/tiles/emergency/").setExtension("png").setParallelRequestsLimit(8).setProtocol(tilesUri.getScheme()).setTileSize(256).setZoomLevelMax((byte) 18).setZoomLevelMin((byte) 6);
            emergencyLayer = new TileDownloadLayer(Operations.getInstance().getMapTileCaches().get(2), mapView.getModel().mapViewPosition, tmsTileSourceEmergency, AndroidGraphicFactory.INSTANCE);
            mapView.getLayerManager().getLayers().add(emergencyLayer);
        }

        // The BsisOu marker is added only when both coordinates exist, below the location overlay.
        if (Operations.getInstance().getCurrentUser() != null && Operations.getInstance().getCurrentUser().getBsisOuLatitude() != null && Operations.getInstance().getCurrentUser().getBsisOuLongitude() != null) {
            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(ContextCompat.getDrawable(getActivity(), R.drawable.marker_firehouse));
            RotateMarker marker = new RotateMarker(
                    new LatLong(Operations.getInstance().getCurrentUser().getBsisOuLatitude(), Operations.getInstance().getCurrentUser().getBsisOuLongitude()),
                    bitmap, 0, 0);
            mapView.getLayerManager().getLayers().add(marker);
        }

        // Follow mode starts on; onPause and onResume then save and restore it through
        // wasFollowLocationEnabled.
        locationOverlay = new LocationOverlay(getActivity(), mapView.getModel().mapViewPosition);
        locationOverlay.setSnapToLocationEnabled(true);
        mapView.getLayerManager().getLayers().add(locationOverlay);

        // The GPX track is the last layer added, which is why later layers inserted at size() - 1
        // end up just under it.
        Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
        paintStroke.setColor(Color.BLUE);
        paintStroke.setStrokeWidth(4);
        paintStroke.setStyle(Style.STROKE);
        gpxTrackOverlay = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
        mapView.getLayerManager().getLayers().add(gpxTrackOverlay);
    }

    @Override
    protected void purgeTileCaches() {
    }

    protected void createTileCaches() {
        if (prefs.getBoolean(getString(R.string.MAP_USE_OFFLINE_SETTING), false) && getMapFileExists()) {
            // Offline needs one cache and online needs three, so a count that does not match means
            // the mode changed: all caches are destroyed and rebuilt.
            if (Operations.getInstance().getMapTileCaches().size() != 1) {
                for (TileCache cache : Operations.getInstance().getMapTileCaches()) {
                    cache.destroy();
                }
                Operations.getInstance().getMapTileCaches().clear();
                Operations.getInstance().getMapTileCaches().add(Utils.createTileCache(getActivity(), getPersistableId(), mapView.getModel().displayModel.getTileSize(), this.getScreenRatio(), mapView.getModel().frameBufferModel.getOverdrawFactor()));
            }
        } else {
            // The add order sets the indexes that createLayers reads: 0 base, 1 boundaries, 2
            // emergency. Reordering these lines would mix up the layers' caches.
            if (Operations.getInstance().getMapTileCaches().size() != 3) {
                for (TileCache cache : Operations.getInstance().getMapTileCaches()) {
                    cache.destroy();
                }
                Operations.getInstance().getMapTileCaches().clear();
                Operations.getInstance().getMapTileCaches().add(Utils.createTileCache(getActivity(), "TMS_CYLATOR", mapView.getModel().displayModel.getTileSize(), this.getScreenRatio(), mapView.getModel().frameBufferModel.getOverdrawFactor()));
                Operations.getInstance().getMapTileCaches().add(Utils.createTileCache(getActivity(), "TMS_CYLATOR_REJONY", mapView.getModel().displayModel.getTileSize(), this.getScreenRatio(), mapView.getModel().frameBufferModel.getOverdrawFactor()));
                Operations.getInstance().getMapTileCaches().add(Utils.createTileCache(getActivity(), "TMS_CYLATOR_EMERGENCY", mapView.getModel().displayModel.getTileSize(), this.getScreenRatio(), mapView.getModel().frameBufferModel.getOverdrawFactor()));
            }
        }
    }

    public Set<String> getCategories(XmlRenderThemeStyleMenu renderThemeStyleMenu) {
        // Stores the menu for the template, then resolves the categories from the same preferences
        // the settings screen writes.
        this.renderThemeStyleMenu = renderThemeStyleMenu;
        return getMapCategories(renderThemeStyleMenu, prefs);
    }

    public static Set<String> getMapCategories(XmlRenderThemeStyleMenu styleMenu, SharedPreferences preferences) {
        // The chosen style id is read from the preferences under the menu's id, falling back to
        // the menu default; an unknown id returns null.
        XmlRenderThemeStyleLayer style = styleMenu.getLayer(preferences.getString(styleMenu.getId(), styleMenu.getDefaultValue()));
        if (style == null) {
            return null;
        } else {
            Set<String> categories = style.getCategories();
            // Each overlay adds its categories when its preference is true, defaulting to the
            // overlay's own enabled flag when no preference is stored.
            for (XmlRenderThemeStyleLayer layer : style.getOverlays()) {
                if (preferences.getBoolean(layer.getId(), layer.isEnabled())) {
                    categories.addAll(layer.getCategories());
                }
            }
            return categories;
        }
    }

    protected void createSharedPreferences() {
        super.createSharedPreferences();

        // Overrides the template's preferences with the app's default shared preferences, which
        // all settings reads in this class use.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    protected MapDataStore getMapFile() {
        // RETURN_ALL merges data from every added store, so extra map files add detail next to the
        // main one.
        MultiMapDataStore multiMapDataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
        // Only the main file is added with start zoom and start position enabled; the other files
        // are added with both disabled.
        multiMapDataStore.addMapDataStore(new MapFile(new File(getMapFileDirectory(), getMapFileName())), true, true);

        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Picks up every other .map file in the same folder and skips the main file so it
                // is not added twice.
                return !getMapFileName().equals(name) && name.endsWith(".map");
            }
        };
        for (File file : getMapFileDirectory().listFiles(filter)) {
            multiMapDataStore.addMapDataStore(new MapFile(file), false, false);
        }
        return multiMapDataStore;
    }

    protected String getMapFileName() {
        return "poland.map";
    }

    protected File getMapFileDirectory() {
        return new File(Utils.getMainFilepath() + "map/");
    }

    protected XmlRenderTheme getRenderTheme() {
        return MapFragment.getMapRenderTheme(getActivity(), this);
    }

    /**
     * Returns null when the theme asset fails to load, after logging the exception.
     */
    public static XmlRenderTheme getMapRenderTheme(Context context, XmlRenderThemeMenuCallback callback) {
        try {
            return new AssetsRenderTheme(context.getAssets(), "", "renderthemes/rendertheme-v4.xml", callback);
        } catch (Exception ex) {
            Utils.log(ex);
            return null;
        }
    }

    private boolean loadFromArguments(Bundle arguments) {
        Alarm alarmData = null;
        ArrayList<GeoPos> gpxPoints = null;

        // The field is cleared first so an earlier alarm does not stay active when the new
        // arguments carry none.
        this.alarmData = null;
        if (arguments != null && arguments.containsKey("alarm")) {
            alarmData = arguments.getParcelable("alarm");
            this.alarmData = alarmData;
            // An alarm in the arguments starts navigation; without one, any existing navigation
            // and alarm marker are removed.
            startNavigation(alarmData);
        } else {
            stopNavigation();
        }

        // The alarm navigation button appears only while an alarm is loaded.
        buttonAlarmNavigation.setVisibility((alarmData != null) ? (View.VISIBLE) : (View.GONE));

        if (arguments != null && arguments.containsKey("gpx")) {
            gpxPoints = arguments.getParcelableArrayList("gpx");
            // A "gpx" argument replaces the drawn track with the passed points and jumps to the
            // first one after 100 ms.
            gpxTrackOverlay.getLatLongs().clear();
            if (gpxPoints != null && gpxPoints.size() > 0) {
                for (GeoPos geoPos : gpxPoints) {
                    gpxTrackOverlay.getLatLongs().add(new LatLong(geoPos.getLatitude(), geoPos.getLongitude()));
                }
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        locationOverlay.setSnapToLocationEnabled(false);
                        mapView.getModel().mapViewPosition.setZoomLevel((byte) 17);
                        mapView.getModel().mapViewPosition.setCenter(gpxTrackOverlay.getLatLongs().get(0));
                    }
                }, 100);
            } else {
                // An empty or null list is treated as absent, so it does not count toward the
                // return value.
                gpxPoints = null;
            }
        }

        // True when an alarm or a non-empty track was loaded; onActivityCreated then skips its own
        // centring.
        return (alarmData != null || gpxPoints != null);
    }

    private Location getMapLocation() {
        if (hasLocationPermission) {
            Location mapLocation = null;

            if (locationOverlay != null) {
                mapLocation = locationOverlay.getLastLocation();
            }
            Location currentLocation = Operations.getInstance().getCurrentLocation();
            if (mapLocation != null && currentLocation != null) {
                // The newer of the two fixes wins, and on equal times the Operations location is
                // used. For example, an overlay fix at 10 s and an Operations fix at 12 s give the
                // Operations fix.
                mapLocation = (mapLocation.getTime() <= currentLocation.getTime()) ? (currentLocation) : (mapLocation);
            } else if (mapLocation == null) {
                mapLocation = currentLocation;
            }
            return mapLocation;
        } else {
            // Without location permission the BsisOu coordinates stand in for the device position,
            // or null when either is missing.
            if (Operations.getInstance().getCurrentUser() != null && Operations.getInstance().getCurrentUser().getBsisOuLatitude() != null && Operations.getInstance().getCurrentUser().getBsisOuLongitude() != null) {
                Location mapLocation = new Location(LocationManager.GPS_PROVIDER);
                mapLocation.setLatitude(Operations.getInstance().getCurrentUser().getBsisOuLatitude());
                mapLocation.setLongitude(Operations.getInstance().getCurrentUser().getBsisOuLongitude());
                return mapLocation;
            } else {
                return null;
            }
        }
    }

    private boolean onLongPress(final LatLong tapLatLong, Point layerXY, Point tapXY) {
        // Without the alarm-add permission the press is not consumed, so the map handles it as
        // usual.
        if (hasAlarmAddPermisssion) {
            List<CharSequence> items = new ArrayList<>();
            items.add("Alarm tutaj");

            dialog = new AlertDialog.Builder(getActivity()).
                    setTitle(R.string.choose_option).
                    setItems(items.toArray(new CharSequence[]{}), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int position) {
                            // Sends an alarm at the pressed map point through the alarm manager; a
                            // successful result opens it via the callback set in onCreate.
                            alarmManager.sendAlarm(true, tapLatLong, null);
                        }
                    }).
                    show();

            return true;
        } else {
            return false;
        }
    }

    private boolean onSisMarkerLongPress(InfoMarker marker, final LatLong tapLatLong, Point layerXY, Point tapXY) {
        // The press counts only within 25 scaled pixels of the marker point on both axes; with a
        // scale factor of 2 that is 50 pixels, so a tap 30 px right and 10 px down still
        // qualifies.
        double tolerance = 25 * DisplayModel.getDeviceScaleFactor();

        if (Math.abs(layerXY.x - tapXY.x) <= tolerance && Math.abs(layerXY.y - tapXY.y) <= tolerance) {
            List<CharSequence> items = new ArrayList<>();
            items.add("Nawiguj do pozycji " + marker.getTitle());

            dialog = new AlertDialog.Builder(getActivity()).
                    setTitle(R.string.choose_option).
                    setItems(items.toArray(new CharSequence[]{}), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int position) {
                            // Hands the tapped point to Operations to open turn-by-turn
                            // directions.
                            Operations.getInstance().navigateWithDirections(MapFragment.this, new GeoPos(tapLatLong.latitude, tapLatLong.longitude), false);
                        }
                    }).
                    show();

            return true;
        } else {
            return false;
        }
    }

    private void setButtonHandlers() {
        buttonFollow.setOnClickListener(new ButtonFollowOnClickListener());
        buttonSisPosition.setOnClickListener(new ButtonSisPositionOnClickListener());
        buttonSisPosition.setOnLongClickListener(new ButtonSisPositionOnLongClickListener());
        buttonHydrantPosition.setOnClickListener(new ButtonHydrantPositionOnClickListener());
        buttonAlarmNavigation.setOnClickListener(new ButtonAlarmNavigationOnClickListener());
        buttonAlarmNavigation.setOnLongClickListener(new ButtonAlarmNavigationOnLongClickListener());
        buttonRecordGpx.setOnClickListener(new ButtonRecordGpxOnClickListener());

        buttonEvent2.setOnClickListener(new ButtonEvent2OnClickListener());
        buttonEvent3.setOnClickListener(new ButtonEvent3OnClickListener());
        buttonEvent4.setOnClickListener(new ButtonEvent4OnClickListener());
        buttonEvent5.setOnClickListener(new ButtonEvent5OnClickListener());

        // Zoom buttons exist only in layouts that have them; the built-in zoom controls are used
        // otherwise.
        if (buttonZoomIn != null && buttonZoomOut != null) {
            buttonZoomIn.setOnClickListener(new ButtonZoomInOnClickListener());
            buttonZoomOut.setOnClickListener(new ButtonZoomOutOnClickListener());
        }
    }

    private void stopNavigation() {
        // Removes the alarm marker and navigation overlay from the layers and destroys them, so a
        // new alarm never adds a second pair.
        Layers layerManagerLayers = mapView.getLayerManager().getLayers();

        if (alarmMarker != null) {
            layerManagerLayers.remove(alarmMarker);
            alarmMarker.onDestroy();

            alarmMarker = null;
        }
        if (navigationOverlay != null) {
            layerManagerLayers.remove(navigationOverlay);
            navigationOverlay.disableNavigation();
            navigationOverlay.onDestroy();

            navigationOverlay = null;
        }
    }

    private void animateToAlarm() {
        if (alarmData != null) {
            // Turns off follow mode first, otherwise the location overlay would pull the view away
            // from the alarm.
            locationOverlay.setSnapToLocationEnabled(false);

            LatLong alarmLatLong = alarmData.getLatLong();

            if (alarmLatLong != null) {
                this.mapView.getModel().mapViewPosition.animateTo(alarmLatLong);
            }
        }
    }

    private void startNavigation(Alarm alarmData) {
        // Clears any previous alarm overlays before adding new ones.
        stopNavigation();

        LatLong alarmLatLong = alarmData.getLatLong();
        Location currentLocation = getMapLocation();

        if (alarmLatLong == null) {
            Toast.makeText(getActivity(), "Alarm nie posiada lokalizacji.\nNawigacja jest niemożliwa!", Toast.LENGTH_LONG).show();
        } else {
            Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
            paintStroke.setColor(Color.RED);
            paintStroke.setStrokeWidth(4);
            paintStroke.setStyle(Style.STROKE);

            navigationOverlay = new NavigationOverlay(getActivity(), paintStroke, AndroidGraphicFactory.INSTANCE, textViewAlarmDistance);
            // Without a known position the line starts at the alarm itself, so it has zero length
            // until a fix arrives through onResume or the overlay.
            if (currentLocation != null) {
                navigationOverlay.setStartPoint(LocationOverlay.locationToLatLong(currentLocation));
            } else {
                navigationOverlay.setStartPoint(alarmLatLong);
            }
            navigationOverlay.setDestinationPoint(alarmLatLong);
            navigationOverlay.enableNavigation();

            Layers layerManagerLayers = mapView.getLayerManager().getLayers();
            // Inserted just below the current top layer, the GPX track, so the track stays drawn
            // above the navigation line.
            layerManagerLayers.add(layerManagerLayers.size() - 1, navigationOverlay);

            String alarmTitle = "";
            String alarmDescription = "";

            final String alarmAddress = alarmData.getAddress();
            String subKindShortcut = alarmData.getSubKindShortcut();
            // A sub-kind shortcut such as AB becomes " (AB)" after the time; an empty one adds
            // nothing.
            if (!Utils.isStringNullOrEmpty(subKindShortcut)) {
                subKindShortcut = " (" + subKindShortcut + ")";
            } else {
                subKindShortcut = "";
            }

            // With an address, the title is the address and the description is time, shortcut, a
            // line break and the BsisName; without one, the BsisName becomes the title.
            if (!Utils.isStringNullOrEmpty(alarmAddress)) {
                alarmTitle = alarmAddress;
                alarmDescription = sdf.format(alarmData.getAquired()) + subKindShortcut + "\n" + alarmData.getBsisName();
            } else {
                alarmTitle = alarmData.getBsisName();
                alarmDescription = sdf.format(alarmData.getAquired()) + subKindShortcut;
            }

            alarmMarker = new InfoMarker(getActivity()) {
                @Override
                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    boolean tapHandled = super.onTap(tapLatLong, layerXY, tapXY);
                    // When the tap opens the info window, the marker is removed without a redraw
                    // and re-added near the top with a redraw, so its window draws above other
                    // markers.
                    if (tapHandled && isInfoWindowVisible()) {
                        mapView.getLayerManager().getLayers().remove(this, false);
                        mapView.getLayerManager().getLayers().add(mapView.getLayerManager().getLayers().size() - 1, this, true);
                    }
                    return tapHandled;
                }
            };
            alarmMarker.setTitle(alarmTitle);
            alarmMarker.setDescription(alarmDescription);
            alarmMarker.setLatLong(alarmLatLong);
            alarmMarker.setMarker(ContextCompat.getDrawable(getActivity(), R.drawable.marker_alarm_small));
            alarmMarker.setImage(ContextCompat.getDrawable(getActivity(), R.drawable.marker_alarm_big));
            mapView.getLayerManager().getLayers().add(mapView.getLayerManager().getLayers().size() - 1, alarmMarker);

            locationOverlay.setSnapToLocationEnabled(false);
            // Centres on the alarm after 100 ms, zooming in to at least 17, and opens its info
            // window; isAdded skips this if the fragment left in the meantime.
            mapView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        mapView.getModel().mapViewPosition.setCenter(alarmMarker.getPosition());
                        if (mapView.getModel().mapViewPosition.getZoomLevel() < 17) {
                            mapView.getModel().mapViewPosition.setZoomLevel((byte) 17);
                        }
                        alarmMarker.showInfoWindow();
                    }
                }
            }, 100);
        }
    }

    private IStatusSentListener statusSentListener = new IStatusSentListener() {
        @Override
        public void onNewStatusSent(final StatusEventObject e) {
            // Send results may arrive off the UI thread, so button updates are posted through the
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (e.getStatus() != null) {
                        // A known status sets its button to SET on OK and ERROR on any other send
                        // result; without a status, all buttons are reloaded from the database.
                        changeButtonState(e.getStatus().getStatusEvent(), (e.getSendStatus() == ApiSendStatus.OK) ? (StatusState.SET) : (StatusState.ERROR));
                    } else {
                        checkButtonStates();
                    }
                }
            });
        }
    };

    public IGpxRecordingChangedListener gpxRecordingChangedListener = new IGpxRecordingChangedListener() {
        @Override
        public void onGpxTrackPointAdded(GpxRecordingChangedEventObject event) {
            // Each recorded point is appended to the drawn track as it arrives.
            gpxTrackOverlay.getLatLongs().add(new LatLong(event.getGeoPos().getLatitude(), event.getGeoPos().getLongitude()));
        }

        @Override
        public void onGpxRecordingStateChanged(GpxRecordingChangedEventObject event) {
            // Only layouts without custom zoom buttons show the recording state on the record
            // button.
            if (buttonZoomIn == null || buttonZoomOut == null) {
                buttonRecordGpx.setBackgroundResource((event.getRecordingState() == 1) ? (R.drawable.btn_gpx_on) : (R.drawable.btn_gpx_off));
            }
        }
    };

    private ISyncMessageReceivedListener syncMessageReceivedListener = new ISyncMessageReceivedListener() {
        @Override
        public void onNewSyncMessageReceived(SyncMessageEventObject event) {
            // Alarm-related sync messages trigger an early SiS refresh, but only while
            // auto-refresh runs and SiS positions are shown.
            if ((event.getSyncMessage().getSyncKind() == SyncKind.ALARM
                    || event.getSyncMessage().getSyncKind() == SyncKind.ALARM_STATUS
                    || event.getSyncMessage().getSyncKind() == SyncKind.ALARM_DELIVERY)
                    && sisAutoRefreshEnabled && sisAutoRefreshTimer != null
                    && (hasFiremanPositionPermisssion || hasVehiclePositionPermisssion)
                    && prefs.getBoolean(getString(R.string.MAP_SHOW_SIS_POSITIONS_SETTING), true)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new ShowSiSPositionsTask(MapFragment.this).execute(false);
                    }
                });
            }
        }
    };

    private void sendStatus(final StatusEvent status) {
        // The location stored in Operations is refreshed before sending, presumably for the status
        // to use; without permission it is left unchanged.
        if (hasLocationPermission) {
            Operations.getInstance().setCurrentLocation(getMapLocation());
        }

        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Dialog);
        LayoutInflater inflater = LayoutInflater.from(ctw);
        // The yes/no buttons come from a custom layout, so their clicks must dismiss the dialog
        // themselves.
        View yesNoDialogView = inflater.inflate(R.layout.dialog_yes_no, new LinearLayout(ctw));

        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setView(yesNoDialogView);
        builder.setCancelable(false);
        builder.setTitle(R.string.confirmation);
        builder.setMessage("Czy na pewno chcesz wysłać status \"" + status.toString() + "\"?");
        dialog = builder.create();

        Button buttonYes = (Button) yesNoDialogView.findViewById(R.id.buttonYes);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The button turns PENDING at once; the final SET or ERROR colour comes later
                // through statusSentListener.
                changeButtonState(status, StatusState.PENDING);
                Operations.getInstance().sendStatus(status);
            }
        });

        Button buttonNo = (Button) yesNoDialogView.findViewById(R.id.buttonNo);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    private void checkButtonStates() {
        // Skipped when the fragment is detached or no user is signed in.
        if (isAdded() && Operations.getInstance().getCurrentUser() != null) {
            DatabaseAdapter databaseAdapter = new DatabaseAdapter(getActivity());
            List<pl.net.cylator.eremiza.model.Status> statusList = databaseAdapter.getStatuses(Operations.getInstance().getCurrentUser().getBsisId());

            // Each StatusEvent takes the state of the first stored status with that event; events
            // with none stored are shown as NEW.
            for (StatusEvent statusEvent : StatusEvent.values()) {
                boolean found = false;
                for (pl.net.cylator.eremiza.model.Status status : statusList) {
                    if (status.getStatusEvent() == statusEvent) {
                        changeButtonState(statusEvent, status.getState());
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    changeButtonState(statusEvent, StatusState.NEW);
                }
            }
        }
    }

    private void changeButtonState(StatusEvent statusEvent, StatusState statusState) {
        int transparency = 170;
        // Only EVENT_2 to EVENT_5 have buttons here; any other value leaves the buttons unchanged.
        // Alpha is reapplied after each colour change.
        switch (statusEvent) {
            case EVENT_2:
                StatusesFragment.changeButtonColor(buttonEvent2, statusState);
                buttonEvent2.getBackground().setAlpha(transparency);
                break;
            case EVENT_3:
                StatusesFragment.changeButtonColor(buttonEvent3, statusState);
                buttonEvent3.getBackground().setAlpha(transparency);
                break;
            case EVENT_4:
                StatusesFragment.changeButtonColor(buttonEvent4, statusState);
                buttonEvent4.getBackground().setAlpha(transparency);
                break;
            case EVENT_5:
                StatusesFragment.changeButtonColor(buttonEvent5, statusState);
                buttonEvent5.getBackground().setAlpha(transparency);
                break;
        }
    }

    /**
     * Synchronized, and it starts by removing and destroying the previous markers, so each call
     * fully replaces the SiS markers.
     */
    private synchronized void showSisPositions(List<Gps> gpsModelDescriptions) {
        for (Layer layer : sisMarkerList) {
            mapView.getLayerManager().getLayers().remove(layer);
            layer.onDestroy();
        }
        sisMarkerList.clear();

        Location currentLocation = getMapLocation();
        Date currentDate = Calendar.getInstance().getTime();

        for (Gps gpsModelDescription : gpsModelDescriptions) {
            // Each marker reroutes long presses to the navigation option, and a tap that opens its
            // window hides the windows of all other SiS markers.
            InfoMarker marker = new InfoMarker(getActivity()) {
                @Override
                public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    return MapFragment.this.onSisMarkerLongPress(this, tapLatLong, layerXY, tapXY);
                }

                @Override
                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    boolean tapHandled = super.onTap(tapLatLong, layerXY, tapXY);
                    if (tapHandled && isInfoWindowVisible()) {
                        mapView.getLayerManager().getLayers().remove(this, false);

                        for (Layer layer : sisMarkerList) {
                            InfoMarker infoMarker = (InfoMarker) layer;
                            if (this != layer && infoMarker.isInfoWindowVisible()) {
                                infoMarker.hideInfoWindow();
                            }
                        }

                        mapView.getLayerManager().getLayers().add(mapView.getLayerManager().getLayers().size() - 1, this, true);
                    }

                    return tapHandled;
                }
            };
            marker.setTitle(gpsModelDescription.getBsisName());
            marker.setDescription(gpsModelDescription.getDescription(currentLocation, currentDate, true));
            marker.setLatLong(new LatLong(gpsModelDescription.getLatitude(), gpsModelDescription.getLongitude()));

            int markerColor;
            // A confirmed alarm status gives green and a declined one red; otherwise the colour
            // depends on the age of the last fix.
            if (gpsModelDescription.getAlarmStatus() != null && gpsModelDescription.getAlarmStatus() == AlarmNotificationStatus.CONFIRMED) {
                markerColor = R.drawable.marker_green_round;
            } else if (gpsModelDescription.getAlarmStatus() != null && gpsModelDescription.getAlarmStatus() == AlarmNotificationStatus.DECLINED) {
                markerColor = R.drawable.marker_red_round;
            } else {
                // A missing fix time counts as Long.MAX_VALUE ms old, so the marker is grey; a fix
                // 30 minutes old gives orange, and one 61 minutes old gives grey.
                long age = gpsModelDescription.getGpsTime() != null ? Calendar.getInstance().getTimeInMillis() - gpsModelDescription.getGpsTime().getTime() : Long.MAX_VALUE;
                if (age > 60 * 60 * 1000) { // 60 mins
                    markerColor = R.drawable.marker_gray_round;
                } else {
                    markerColor = R.drawable.marker_orange_round;
                }
            }

            // The icon combines course, colour and a short description produced by
            // Utils.getMarkerIcon.
            marker.setMarker(Utils.getMarkerIcon(getResources(), gpsModelDescription.getCourse(),
                    markerColor,
                    gpsModelDescription.getMarkerShortDescription()));

            // Each marker's image is a firefighter for BsisKind.PERSON and a lorry for every other
            // kind.
            if (gpsModelDescription.getBsisKind() == BsisKind.PERSON) {
                marker.setImage(ContextCompat.getDrawable(getActivity(), R.drawable.marker_sis_firefighter));
            } else {
                marker.setImage(ContextCompat.getDrawable(getActivity(), R.drawable.marker_sis_lorry));
            }

            sisMarkerList.add(marker);
        }

        // All markers go just below the top layer in one call, or at index 0 when the list is
        // empty.
        mapView.getLayerManager().getLayers().addAll(
                (mapView.getLayerManager().getLayers().size() > 0 ? mapView.getLayerManager().getLayers().size() - 1 : 0), sisMarkerList);
    }

    /**
     * Fetches SiS positions in the background; the Boolean parameter says whether to show a result
     * toast.
     */
    private class ShowSiSPositionsTask extends AsyncTask<Boolean, Void, ArrayList<Gps>> {
        private final Context context;
        private final WeakReference<Fragment> fragmentWeakRef;
        private boolean showSisMessage;

        public ShowSiSPositionsTask(Fragment fragment) {
            // Keeps the activity context directly but the fragment only through a weak reference,
            // and checks both before touching the UI.
            this.context = fragment.getActivity();
            this.fragmentWeakRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<Gps> doInBackground(Boolean... params) {
            Boolean showSisMessageBoolean = params[0];
            // A null parameter is treated as false, so no toast.
            showSisMessage = (showSisMessageBoolean != null) ? (showSisMessageBoolean) : (false);

            Location currentLocation = getMapLocation();
            if (hasLocationPermission) {
                Operations.getInstance().setCurrentLocation(currentLocation);
            }

            ArrayList<Gps> gpsList = null;
            ApiGetResponse getResponse = new ApiGetResponse();
            Fragment fragment = fragmentWeakRef.get();

            // The fetch runs only while the fragment is still added; otherwise the result is null
            // and nothing is drawn.
            if (fragment != null && fragmentWeakRef.get().isAdded()) {
                // Vehicle-only permission asks for VEHICLE, fireman-only for PERSON, and any other
                // combination passes null. The distance setting in km is sent in metres, 5 km by
                // default giving 5000.
                if (hasVehiclePositionPermisssion && !hasFiremanPositionPermisssion) {
                    gpsList = Operations.getInstance().getSisPosList(prefs.getInt(getString(R.string.MAP_SHOW_SIS_DISTANCE_SETTING), 5) * 1000, BsisKind.VEHICLE, getResponse);
                } else if (!hasVehiclePositionPermisssion && hasFiremanPositionPermisssion) {
                    gpsList = Operations.getInstance().getSisPosList(prefs.getInt(getString(R.string.MAP_SHOW_SIS_DISTANCE_SETTING), 5) * 1000, BsisKind.PERSON, getResponse);
                } else {
                    gpsList = Operations.getInstance().getSisPosList(prefs.getInt(getString(R.string.MAP_SHOW_SIS_DISTANCE_SETTING), 5) * 1000, null, getResponse);
                }
            }

            // Sorted nearest first only when a position is known and there are at least two
            // entries.
            if (currentLocation != null && gpsList != null && gpsList.size() > 1) {
                Collections.sort(gpsList, new SisPosDataComparator(currentLocation));
            }

            // A forbidden reply suppresses the toast, even when a message was requested.
            if (getResponse.getResult() == ApiSendStatus.API_FORBIDDEN) {
                showSisMessage = false;
            }

            return gpsList;
        }

        @Override
        protected void onPostExecute(ArrayList<Gps> result) {
            // The list is stored even when the fragment is gone or the fetch failed, so the SiS
            // button then sees null and fetches again.
            sisPositionsList = result;

            if (context != null && fragmentWeakRef.get() != null && fragmentWeakRef.get().isAdded() && result != null) {
                showSisPositions(result);

                if (showSisMessage) {
                    if (!result.isEmpty()) {
                        Toast.makeText(context, "Odświeżono pozycje SiS", Toast.LENGTH_SHORT).show();
                    } else {
                        // An empty result shows a toast that includes the distance setting in km
                        // when it is above 0.
                        final int distanceInKm = prefs.getInt(getString(R.string.MAP_SHOW_SIS_DISTANCE_SETTING), 5);
                        Toast.makeText(context, "Brak SiS w pobliżu" + ((distanceInKm > 0) ? (" " + distanceInKm + " km") : ("")), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        private class SisPosDataComparator implements Comparator<Gps> {
            private Location currentLocation;

            public SisPosDataComparator(Location currentLocation) {
                this.currentLocation = currentLocation;
            }

            @Override
            public int compare(Gps lhs, Gps rhs) {
                // Compares straight-line distances in metres from the current position, so nearer
                // entries sort first.
                return Float.valueOf(currentLocation.distanceTo(lhs.createLocation()))
                        .compareTo(Float.valueOf(currentLocation.distanceTo(rhs.createLocation())));
            }
        }
    }

    private class RefreshSiSPositionsTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's thread on each period and starts a fetch without a toast.
            new ShowSiSPositionsTask(MapFragment.this).execute(false);
        }
    }

    /**
     * Looks up hydrants near the current position and opens the hydrant list activity when some
     * are found.
     */
    private class ShowHydrantPositionsTask extends AsyncTask<Void, Void, ShowHydrantPositionsResult> {
        private final Context context;
        private final AlertDialog busyDialog;
        private final WeakReference<Fragment> fragmentWeakRef;

        public ShowHydrantPositionsTask(Fragment fragment, AlertDialog dialog) {
            this.context = fragment.getActivity();
            this.busyDialog = dialog;
            this.fragmentWeakRef = new WeakReference<>(fragment);
        }

        @Override
        protected ShowHydrantPositionsResult doInBackground(Void... params) {
            Location currentLocation = getMapLocation();

            ShowHydrantPositionsResult result = new ShowHydrantPositionsResult();

            // No position means no lookup; onPostExecute then shows the no-location toast.
            if (currentLocation != null) {
                try {
                    result.setHasLocalization(true);
                    GeocoderCylator geocoderCylator = new GeocoderCylator(Operations.getInstance().getCurrentUser());
                    // The centre point and the values 5000 and 25 are passed to
                    // getNearestHydrants.
                    result.setHydrantsList(geocoderCylator.getNearestHydrants(currentLocation.getLatitude(), currentLocation.getLongitude(), 5000, 25));
                } catch (Exception ex) {
                    // A failed lookup still marks the position as known, so onPostExecute reports
                    // a download error rather than a missing location.
                    result.setHasLocalization(true);
                    result.setHydrantsList(null);
                    Utils.log(ex);
                }
            } else {
                result.setHasLocalization(false);
                result.setHydrantsList(null);
            }

            return result;
        }

        @Override
        protected void onPostExecute(ShowHydrantPositionsResult result) {
            if (context != null && fragmentWeakRef.get() != null && fragmentWeakRef.get().isAdded()) {
                // Outcomes are checked in order: no position, failed lookup, empty list, and only
                // then the list activity opens.
                if (!result.hasLocalization()) {
                    Toast.makeText(context, "Brak lokalizacji. Proszę spróbować za chwilę", Toast.LENGTH_LONG).show();
                } else if (result.getHydrantsList() == null) {
                    Toast.makeText(context, "Błąd pobierania listy hydrantów", Toast.LENGTH_LONG).show();
                } else if (result.getHydrantsList().size() == 0) {
                    Toast.makeText(context, "Brak hydrantów w pobliżu 5 km", Toast.LENGTH_LONG).show();
                } else {
                    // Marks the coming pause as a child-activity pause so tracking and tile layers
                    // keep running.
                    childActivityRunning = true;

                    Intent intent = new Intent(context, MapNearestHydrantsActivity.class);
                    intent.putParcelableArrayListExtra("hydrants", result.getHydrantsList());
                    startActivityForResult(intent, HYDRANT_POSITION_REQUEST);
                }

                // The progress dialog closes only while the fragment is still added;
                // destroyControls dismisses it otherwise.
                if (busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
            }
        }
    }

    private class ShowHydrantPositionsResult {
        private boolean hasLocalization;
        private ArrayList<HydrantDescription> hydrantsList;

        public boolean hasLocalization() {
            return hasLocalization;
        }

        public void setHasLocalization(boolean hasLocalization) {
            this.hasLocalization = hasLocalization;
        }

        public ArrayList<HydrantDescription> getHydrantsList() {
            return hydrantsList;
        }

        public void setHydrantsList(ArrayList<HydrantDescription> hydrantsList) {
            this.hydrantsList = hydrantsList;
        }
    }

    private class ButtonFollowOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Jumps to the best known position when there is one and turns follow mode back on,
            // re-enabling location updates if they were stopped.
            Location locationEntry = getMapLocation();
            if (locationEntry != null) {
                mapView.getModel().mapViewPosition.animateTo(LocationOverlay.locationToLatLong(locationEntry));
            }
            locationOverlay.setSnapToLocationEnabled(true);
            if (!locationOverlay.isMyLocationEnabled()) {
                locationOverlay.enableMyLocation(false);
            }
        }
    }

    private class ButtonSisPositionOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Without a cached list the tap fetches positions with a toast; with one it opens the
            // list activity, whose choice comes back under SIS_POSITION_REQUEST.
            if (sisPositionsList == null || sisPositionsList.size() == 0) {
                new ShowSiSPositionsTask(MapFragment.this).execute(true);
            } else {
                childActivityRunning = true;

                Intent intent = new Intent(getActivity(), MapSisPositionActivity.class);
                intent.putParcelableArrayListExtra("sis_position_list", sisPositionsList);

                startActivityForResult(intent, SIS_POSITION_REQUEST);
            }
        }
    }

    private class ButtonSisPositionOnLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            // A long press always refetches with a toast, bypassing the cached list.
            new ShowSiSPositionsTask(MapFragment.this).execute(true);

            return true;
        }
    }

    private class ButtonHydrantPositionOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The progress dialog cannot be cancelled, so it stays until the hydrant task
            // finishes.
            dialog = new ProgressDialog(MapFragment.this.getActivity());
            dialog.setTitle(R.string.nearby_hydrants);
            dialog.setCancelable(false);
            dialog.setMessage("Trwa ładowanie listy hydrantów...");
            dialog.show();
            new ShowHydrantPositionsTask(MapFragment.this, dialog).execute();
        }
    }

    private class ButtonAlarmNavigationOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A tap only moves the view to the alarm; a long press opens external directions
            // instead.
            animateToAlarm();
        }
    }

    private class ButtonAlarmNavigationOnLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            // Not consumed when no alarm is loaded.
            if (alarmData != null) {
                Operations.getInstance().navigateWithDirections(MapFragment.this, alarmData.getGeoPos(), false);
                return true;
            }
            return false;
        }
    }

    private class ButtonRecordGpxOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final int gpxRecordState = Operations.getInstance().getGpxRecordingState();

            // State 1 stops recording with false; any other state starts recording, but only when
            // GPS is on, otherwise the settings dialog returns under code 9000.
            if (gpxRecordState == 1) {
                Operations.getInstance().stopGpxRecording(false);
            } else {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    startGpxRecording(gpxRecordState);
                } else {
                    Utils.showDialogGpsDisabled(MapFragment.this, 9000);
                }
            }
        }
    }

    private class ButtonEvent2OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Every status button first goes through the confirmation dialog in sendStatus.
            sendStatus(StatusEvent.EVENT_2);
        }
    }

    private class ButtonEvent3OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            sendStatus(StatusEvent.EVENT_3);
        }
    }

    private class ButtonEvent4OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            sendStatus(StatusEvent.EVENT_4);
        }
    }

    private class ButtonEvent5OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            sendStatus(StatusEvent.EVENT_5);
        }
    }

    private class ButtonZoomInOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Zooms one step through the map model; the zoom limits set in createLayers still
            // apply.
            mapView.getModel().mapViewPosition.zoomIn();
        }
    }

    private class ButtonZoomOutOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mapView.getModel().mapViewPosition.zoomOut();
        }
    }

    private void startGpxRecording(final int gpxRecordState) {
        // A non-zero state asks whether to continue the previous track: yes starts with true and
        // keeps the drawn points; no clears them and starts with false. State 0 starts fresh
        // without asking.
        if (gpxRecordState != 0) {
            dialog = new AlertDialog.Builder(getActivity()).
                    setTitle(R.string.confirmation).
                    setMessage("Czy chcesz kontynuować poprzednią trasę GPX?").
                    setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Operations.getInstance().startGpxRecording(true);
                        }
                    }).
                    setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gpxTrackOverlay.getLatLongs().clear();
                            Operations.getInstance().startGpxRecording(false);
                        }
                    }).
                    show();
        } else {
            Operations.getInstance().startGpxRecording(false);
        }
    }

    @Override
    protected int getLayoutId() {
        // The layout must provide the map view, buttons, distance text and status drawer that
        // createControls looks up.
        return R.layout.fragment_map;
    }

    @Override
    protected int getMapViewId() {
        return R.id.mapView;
    }
}
