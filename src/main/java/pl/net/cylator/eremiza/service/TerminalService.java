/*
 * Runs as a sticky foreground service that keeps the terminal's background work alive while the
 * app's screens come and go. It tracks device location, decides when to report position to the
 * server, records an optional GPX track, shows alarm overlays with sound and vibration, and
 * forwards sync messages to bound clients. Clients bind through the ITerminalService stub and
 * register callbacks, and every broadcast to them goes through callbackList while holding
 * broadcastSync. Location fixes flow from TerminalLocationListener into handleNewLocation, which
 * may call sendGPS to queue a Datagram. A sender thread drains datagramQueue over HTTP while
 * MediaSenderThread drains mediaQueue, and timers and other threads post state and UI changes to
 * the handler created in onCreate.
 */
package pl.net.cylator.eremiza.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.codebutchery.androidgpx.data.GPXDocument;
import com.codebutchery.androidgpx.data.GPXSegment;
import com.codebutchery.androidgpx.data.GPXTrack;
import com.codebutchery.androidgpx.data.GPXTrackPoint;
import com.codebutchery.androidgpx.print.GPXFilePrinter;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import pl.net.cylator.eremiza.LoginActivity;
import pl.net.cylator.eremiza.MainActivity;
import pl.net.cylator.eremiza.PassThroughActivity;
import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.framework.ApiSendResponse;
import pl.net.cylator.eremiza.framework.Connectivity;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Datagram;
import pl.net.cylator.eremiza.framework.HttpConnection;
import pl.net.cylator.eremiza.framework.NetworkException;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.GeoPos;
import pl.net.cylator.eremiza.model.Gps;
import pl.net.cylator.eremiza.model.MediaEntry;
import pl.net.cylator.eremiza.model.SyncMessage;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.AlarmCallStatus;
import pl.net.cylator.eremiza.model.enums.AlarmKind;
import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.model.enums.LocationAccuracy;
import pl.net.cylator.eremiza.model.enums.Permission;
import pl.net.cylator.eremiza.service.ipc.ITerminalService;
import pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback;
import pl.net.cylator.eremiza.service.ipc.ServiceConfiguration;

/**
 * The lifecycle runs onCreate first, then the first onStartCommand, which initialises
 * configuration, threads and the foreground notification, and later start intents only dispatch
 * their extras; onDestroy undoes the overlays and calls close.
 */
public class TerminalService extends Service {

    /**
     * Static, so it survives across instances in the process. It is set true by the first
     * onStartCommand and false in onCreate and onDestroy; it guards the one-time setup in
     * onStartCommand and also gates showExceptionToUser.
     */
    private static boolean isRunning;

    private NotificationManager notificationManager;

    private Vibrator vibrator;
    private WindowManager windowManager;
    private KeyguardManager keyguardManager;


    /**
     * This single action string is used both to build the IntentFilter in onCreate and to check
     * the action in orientationBroadcastReceiver.
     */
    private final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";

    /**
     * Created in onCreate, so it runs on the thread that created the service. Timer tasks, binder
     * calls and the sender thread post state changes and view work here, and location updates are
     * delivered on its looper.
     */
    private Handler handler;

    /**
     * Filled by sendGPS and drained one datagram per poll by SenderMethod; before each new Gps
     * datagram is added, older queued Gps datagrams are removed.
     */
    private LinkedBlockingQueue<Datagram> datagramQueue = new LinkedBlockingQueue<>();
    /**
     * Shared with MediaSenderThread, which consumes it. It is filled from the database with the
     * user's pending entries at startup and again whenever configure sees a different user bsis
     * id.
     */
    private LinkedBlockingQueue<MediaEntry> mediaQueue = new LinkedBlockingQueue<>();
    /**
     * Null means the next qualifying fix in handleNewLocation is sent at once;
     * setInternalLocationReporting resets it to null on every state change.
     */
    private Date lastGpsSendTime = null;

    /**
     * Holds one listener per non-passive provider so that configureLocalization and close can
     * remove every registration before rebuilding or stopping.
     */
    private List<TerminalLocationListener> locationListenerList = new ArrayList<TerminalLocationListener>();
    private ServiceConfiguration config;
    /**
     * Reporting state in the range 0 to 3. State 3 gets 15 s updates and is the alarm reporting
     * state, 1 follows an alarm period as duty reporting, 2 gets hourly updates, and 0 sends no
     * position unless car mode is on. Manual changes are persisted under LOCALIZE_STATE_SETTING.
     */
    private int locationReportingState;
    /**
     * State to return to when a timed override ends, or null when no timer-driven override is
     * active. It is never set to 3: a current state of 3 is remembered as 0.
     */
    private Integer positionReportingTimerState;
    /**
     * Timer for the timed override. It is cancelled before each new schedule, when localization is
     * switched off, and in onDestroy.
     */
    private Timer autoPositionReportingTimer;
    /**
     * Best fix known so far. It is seeded from last known locations in onStartCommand and
     * afterwards replaced according to the acceptance rules in handleNewLocation.
     */
    private Location currentLocation;
    /**
     * Remembered so that the configuration-change receiver can rebuild the status button in the
     * same corner.
     */
    private boolean automapaStatusPosition;
    private Ringtone alarmRingtone;
    private Button statusButton;
    /**
     * Alarm overlay view, or null when none is shown. Every path that removes it from the window
     * manager also sets it to null, so removeView is not called twice for the same view.
     */
    private View alarmQuestion;
    /**
     * Kept after recording stops, which gives state 2 in getGpxRecordingState, until
     * stopGpxRecording is called with clearGpx set.
     */
    private GPXDocument currentGpx;
    private boolean recordingGpx;
    private LocationManager locationManager;

    /**
     * Volatile because close sets it on the service thread while SenderMethod reads it in its loop
     * on the sender thread.
     */
    private volatile boolean shouldStop;

    private Thread senderThread;
    private MediaSenderThread mediaSender;
    private NotificationCompat.Builder serviceNotification;

    /**
     * A RemoteCallbackList allows only one open broadcast at a time, and calling beginBroadcast
     * while another is active throws. Every begin/finish pair in this class is therefore wrapped
     * in synchronized on this object, and getBroadcastSync exposes it so other code can do the
     * same.
     */
    private Object broadcastSync = new Object();

    /**
     * Callbacks registered by bound clients. RemoteCallbackList drops entries whose process dies,
     * so the broadcast count can shrink between calls.
     */
    private RemoteCallbackList<ITerminalServiceCallback> callbackList = new RemoteCallbackList<ITerminalServiceCallback>();
    /**
     * Binder interface handed out by onBind. Its methods change service fields directly, and the
     * methods that alter reporting state mostly post that work to handler.
     */
    private final ITerminalService.Stub serviceBinder = new ITerminalService.Stub() {

        @Override
        public void registerCallback(ITerminalServiceCallback callback) throws RemoteException {
            // Null callbacks are ignored rather than registered.
            if (callback != null) {
                callbackList.register(callback);
            }
        }

        @Override
        public void unregisterCallback(ITerminalServiceCallback callback) throws RemoteException {
            if (callback != null) {
                callbackList.unregister(callback);
            }
        }

        @Override
        public void configure(ServiceConfiguration configuration, boolean forceConfigure) {
            // The old configuration is kept for comparison, and the new one takes effect at once
            // for every other reader of config.
            ServiceConfiguration oldConfiguration = config;
            config = configuration;
            // Reporting is only re-applied when forced or when car mode or the localize flag
            // changed. Changes to other fields, such as the interval, only reach the listeners
            // through the configureLocalization call below.
            if (forceConfigure || oldConfiguration.getCarMode() != configuration.getCarMode() || oldConfiguration.getLocalize() != configuration.getLocalize()) {
                if (configuration.getLocalize()) {
                    // Car mode forces state 1, otherwise the current state is re-applied. Passing
                    // false as the second argument makes setInternalLocationReporting run even
                    // when the state is unchanged and skips its own configureLocalization call,
                    // which follows below in any case.
                    setInternalLocationReporting(configuration.getCarMode() ? 1 : locationReportingState, false, false);
                } else {
                    // Dropping the remembered state and cancelling the timer stops a pending timer
                    // from switching reporting back on. State 0 is then stored persistently.
                    positionReportingTimerState = null;
                    if (autoPositionReportingTimer != null) {
                        autoPositionReportingTimer.cancel();
                    }
                    setInternalLocationReporting(0, false, true);
                }
            }

            // Rebuilds the location listeners for the new configuration on every call, whichever
            // branch ran above.
            configureLocalization();

            // A different, non-null user bsis id replaces the media queue with that user's pending
            // entries from the database. If loading fails, the error is logged and the queue may
            // be left empty.
            if (configuration.getUserBsisId() != null && !configuration.getUserBsisId().equals(oldConfiguration.getUserBsisId())) {
                try {
                    mediaQueue.clear();
                    mediaQueue.addAll(new DatabaseAdapter(TerminalService.this).getMediaEntries(configuration.getUserBsisId(), true));
                } catch (Exception e) {
                    Utils.log(e, "Błąd pobierania multimediów: ");
                }
            }
        }

        @Override
        public int getLocationReportingState() throws RemoteException {
            return locationReportingState;
        }

        // Durations are in seconds; setInternalLocationReportingWithTimer explains how the two
        // timed phases combine.
        @Override
        public void setLocationReporting(int state, int alarmDurationSec, int defaultDurationSec) throws RemoteException {
            setInternalLocationReportingWithTimer(state, alarmDurationSec, defaultDurationSec);
        }

        @Override
        public void setPrevLocationReporting() throws RemoteException {
            // Ends any timed override early. The timer is always cancelled, and the remembered
            // state is restored on the handler thread only if one exists. The runnable reads
            // positionReportingTimerState when it runs, not when it is posted.
            if (autoPositionReportingTimer != null) {
                autoPositionReportingTimer.cancel();
            }
            if (positionReportingTimerState != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setInternalLocationReporting(positionReportingTimerState, true, false);
                        positionReportingTimerState = null;
                    }
                });
            }
        }

        @Override
        public void showOngoingAlarm(Alarm alarm, boolean showConfirmation) throws RemoteException {
            // Without permission to draw overlays the request is silently dropped, so no sound or
            // vibration starts either.
            if (Utils.canDrawOverlays(TerminalService.this)) {
                showInternalOngoingAlarm(alarm, showConfirmation);
            }
        }

        @Override
        public void setConnectionState(boolean isNetworkConnected) throws RemoteException {
            // Id 1 is the same id used with startForeground, so this swaps the icon of the
            // existing service notification in place.
            if (serviceNotification != null && notificationManager != null) {
                if (isNetworkConnected) {
                    serviceNotification.setSmallIcon(R.drawable.palmtop_ok);
                } else {
                    serviceNotification.setSmallIcon(R.drawable.palmtop);
                }
                notificationManager.notify(1, serviceNotification.build());
            }
        }

        @Override
        public void sendMedia(final MediaEntry entry) throws RemoteException {
            if (entry != null) {
                // The entry is queued for MediaSenderThread; null entries are ignored.
                mediaQueue.add(entry);
            }
        }

        @Override
        public void clearMediaQueue() {
            // Each polled entry is marked cancelled, saved back to the database and has its file
            // deleted. A failure on one entry is logged and draining continues with the next.
            // Afterwards the sender is told to cancel whatever it had already taken from the
            // queue.
            if (!mediaQueue.isEmpty()) {
                for (MediaEntry me = mediaQueue.poll(); me != null; me = mediaQueue.poll()) {
                    try {
                        me.setCancelled(true);
                        new DatabaseAdapter(TerminalService.this).saveMediaEntry(me);
                        try {
                            new File(me.getFilePath()).delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        Utils.log(e, "Błąd czyszczenia kolejki multimediów: ");
                    }
                }
            }
            if (mediaSender != null) {
                mediaSender.cancelPendingMedia();
            }
        }

        @Override
        public List<GeoPos> getGpxRecording() throws RemoteException {
            // Converts the current document to positions; the result depends on what
            // Utils.convertGpxDocument returns for a null document.
            return Utils.convertGpxDocument(currentGpx);
        }

        @Override
        public int getGpxRecordingState() throws RemoteException {
            // 1 means recording, 2 means stopped with a track still held, and 0 means no track.
            if (recordingGpx) {
                return 1;
            } else if (currentGpx != null) {
                return 2;
            } else {
                return 0;
            }
        }

        @Override
        public void startGpxRecording(boolean continuePrevious) {
            // Nothing happens while already recording or before any location is known.
            if (!recordingGpx && currentLocation != null) {
                // A fresh document with one track and a new file path is made unless the caller
                // asks to continue an existing one. Track 0 is the only track ever used.
                if (currentGpx == null || !continuePrevious) {
                    currentGpx = new GPXDocument(null, new ArrayList<GPXTrack>(), null);
                    currentGpx.getTracks().add(new GPXTrack());
                    currentGpx.setFilePath(Utils.getNewGpxPath());
                }

                // Each start opens a new segment. Distance is only added between points of the
                // same segment, so the gap between two recording sessions never counts.
                currentGpx.getTracks().get(0).addSegment(new GPXSegment());

                // The current fix seeds the segment only if its accuracy is under 250 m and it is
                // under 30 s old. For example, a 40 m fix taken 20 s ago is added, while one taken
                // 45 s ago is not.
                if (currentLocation.hasAccuracy() && currentLocation.getAccuracy() < 250.0F
                        && Calendar.getInstance().getTimeInMillis() - currentLocation.getTime() < 30000L) {

                    int segmentCount = currentGpx.getTracks().get(0).getSegments().size();
                    GPXSegment segment = currentGpx.getTracks().get(0).getSegments().get(segmentCount - 1);
                    GPXTrackPoint trackPoint = new GPXTrackPoint((float) currentLocation.getLatitude(), (float) currentLocation.getLongitude());
                    trackPoint.setTimeStamp(new Date(currentLocation.getTime()));
                    if (currentLocation.hasAltitude()) {
                        trackPoint.setElevation((float) currentLocation.getAltitude());
                    }
                    int segmentSize = segment.getTrackPoints().size();
                    if (segmentSize > 0) {
                        GPXTrackPoint prevPoint = segment.getTrackPoints().get(segmentSize - 1);
                        Location loc = new Location(LocationManager.GPS_PROVIDER);
                        loc.setLatitude(prevPoint.getLatitude());
                        loc.setLongitude(prevPoint.getLongitude());
                        currentGpx.setDistance(currentGpx.getDistance() + currentLocation.distanceTo(loc));
                    }
                    segment.addPoint(trackPoint);

                    // Clients receive the seed point together with the running distance in metres.
                    synchronized (getBroadcastSync()) {
                        int count = callbackList.beginBroadcast();
                        for (int i = 0; i < count; i++) {
                            try {
                                callbackList.getBroadcastItem(i).handleNewGpxTrackPoint(new GeoPos(currentLocation.getLatitude(), currentLocation.getLongitude()), currentGpx.getDistance());
                            } catch (Exception e) {
                                Utils.log(e, "Błąd wysyłania lokalizacji GPX: ");
                                showExceptionToUser(e, "Błąd wysyłania lokalizacji GPX: ");
                            }
                        }
                        callbackList.finishBroadcast();
                    }
                }
                // The flag is set before reconfiguring so that configureLocalization gives the GPS
                // provider 10 s updates.
                recordingGpx = true;
                configureLocalization();
            }
        }

        @Override
        public void stopGpxRecording(boolean clearGpx) {
            // The flag is cleared and the listeners rebuilt first, so GPS returns to its normal
            // schedule. The document is then written to the path chosen when it was created, and
            // the printer listener reports the outcome with a toast.
            if (recordingGpx) {
                recordingGpx = false;
                configureLocalization();
                if (currentGpx != null) {
                    GPXFilePrinter printer = new GPXFilePrinter(currentGpx, currentGpx.getFilePath(),
                            new GPXFilePrinter.GPXFilePrinterListener() {

                                @Override
                                public void onGPXPrintStarted() {
                                }

                                @Override
                                public void onGPXPrintError(final String errorMessage) {
                                    Utils.log("Błąd zapisu trasy GPX: " + errorMessage);
                                    showExceptionToUser(null, "Błąd zapisu trasy GPX: " + errorMessage);
                                }

                                @Override
                                public void onGPXPrintCompleted() {
                                    Toast.makeText(TerminalService.this, "Pomyślnie zapisano trasę GPX", Toast.LENGTH_SHORT).show();
                                }
                            });
                    printer.print();
                }
            }
            // clearGpx drops the document even when no recording was running, which moves the
            // state to 0.
            if (clearGpx) {
                currentGpx = null;
            }
        }

        @Override
        public void showStatusButton(boolean automapaPosition) {
            // The position is stored even without overlay permission, so later rebuilds from the
            // configuration receiver use it.
            automapaStatusPosition = automapaPosition;
            if (Utils.canDrawOverlays(TerminalService.this)) {
                internalShowStatusButton(automapaStatusPosition);
            }
        }

        @Override
        public void dismissStatusButton() {
            // Only removes the button if one is shown; the field is nulled so a second call does
            // nothing.
            if (statusButton != null) {
                windowManager.removeView(statusButton);
                statusButton = null;
            }
        }
    };

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same stub instance.
        return serviceBinder;
    }

    @Override
    public void onCreate() {
        // Cleared here so that the next onStartCommand performs the full setup.
        isRunning = false;
        vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        handler = new Handler();
        // Channels are checked before any notification is built; the foreground notification uses
        // the "service" channel.
        Utils.checkNotificationChannels(notificationManager);
        IntentFilter f = new IntentFilter();
        f.addAction(BCAST_CONFIGCHANGED);
        // Registered here and unregistered in close, which onDestroy calls.
        registerReceiver(orientationBroadcastReceiver, f);
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The setup below runs once per service instance. Later start intents skip it and only
        // dispatch the extras further down.
        if (!isRunning) {
            isRunning = true;

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            config = new ServiceConfiguration();
            // A trailing slash is added so endpoint names can be appended directly; a path ending
            // in "api" becomes "api/", and sendGPS then adds "Terminal/CreateGPS".
            String apiPath = sharedPref.getString(getString(R.string.API_PATH_SETTING), getString(R.string.DEFAULT_API_PATH));
            if (!apiPath.endsWith("/")) {
                apiPath += "/";
            }

            // The file database address is only normalised when it is non-empty, so an empty
            // setting stays empty.
            String fileDbAddress = sharedPref.getString(getString(R.string.FILE_DB_ADDRESS_SETTING), "");
            if (!Utils.isStringNullOrEmpty(fileDbAddress) && !fileDbAddress.endsWith("/")) {
                fileDbAddress += "/";
            }

            config.setApiPath(apiPath);
            config.setFileDbAddress(fileDbAddress);
            config.setShowErrors(sharedPref.getBoolean(getString(R.string.SHOW_ERRORS_SETTING), false));
            config.setLocalize(sharedPref.getBoolean(getString(R.string.LOCALIZE_SETTING), true));
            config.setLocalizeInterval(sharedPref.getInt(getString(R.string.LOCALIZE_INTERVAL_SETTING), 1));
            config.setShowAlarmDialog(sharedPref.getBoolean(getString(R.string.SHOW_ALARM_DIALOG_SETTING), true));
            config.setCarAutoNavigate(sharedPref.getBoolean(getString(R.string.CAR_AUTO_NAVIGATE_SETTING), true));

            // Restores the last manually chosen reporting state, defaulting to 0.
            locationReportingState = sharedPref.getInt(getString(R.string.LOCALIZE_STATE_SETTING), 0);

            DatabaseAdapter dbAdapter = new DatabaseAdapter(this);
            // With no current user the credentials stay empty and SenderMethod waits in its loop
            // until they are set by configure.
            User user = dbAdapter.getCurrentUser();
            if (user != null) {
                config.setApiPasswordHash(user.getPasswordHash());
                config.setApiUserLogin(user.getLogin());
                config.setUserCcOrgId(user.getCcOrgId());
                config.setUserBsisId(user.getBsisId());
                config.setUserBsisOuId(user.getBsisOuId());
                // Vehicle accounts run in car mode. This affects alarm handling in onStartCommand
                // and position sending in handleNewLocation.
                config.setCarMode(user.getBsisKind() == BsisKind.VEHICLE);
                config.setShowDescription(user.hasPermission(Permission.SHOW_DESCRIPTION));
                mediaQueue.addAll(new DatabaseAdapter(this).getMediaEntries(user.getBsisId(), true));
            }

            // Threads and location listeners start before the notification is built, so the sender
            // thread may already be waiting when startForeground runs.
            start();

            // Tapping the service notification opens LoginActivity, clearing any activities above
            // it.
            Intent notificationIntent = new Intent(getApplicationContext(), LoginActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(getApplicationContext(), 0, notificationIntent,
                            PendingIntent.FLAG_IMMUTABLE);

            serviceNotification = new NotificationCompat.Builder(getApplicationContext(), "service")
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText("Uruchom program")
                    .setSmallIcon(R.drawable.palmtop_ok)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setShowWhen(false)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentIntent(pendingIntent);

            // On Android Q and later the location foreground type is only declared when fine
            // location is granted; otherwise the service runs with the data sync type alone.
            boolean isLocationPermitted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                if (isLocationPermitted) {
                    foregroundServiceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
                }
                ServiceCompat.startForeground(this, 1,
                        serviceNotification.build(),
                        foregroundServiceType);
            } else {
                startForeground(1, serviceNotification.build());
            }

            if (isLocationPermitted) {
                // Provider names are sorted so the seeding order does not depend on how the system
                // lists them. Only fixes within 7 days of the device clock, in either direction,
                // are considered.
                List<String> matchingProviders = locationManager.getAllProviders();
                Collections.sort(matchingProviders);

                for (String provider : matchingProviders) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null                                          // is there a location on the provider
                            && TimeUnit.MILLISECONDS.toDays(Math.abs(location.getTime() - System.currentTimeMillis())) <= 7) { // is it not too old
                        if (currentLocation == null) {
                            currentLocation = location;
                        } else if (location.getTime() - currentLocation.getTime() > 3 * (60 * 1000)) {
                            currentLocation = location;
                        }
                    }
                }
            }
        }

        // START_STICKY restarts call this method with a null intent, hence the null checks. Only
        // the first matching extra key among sync, alarm and alarm_call is handled.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("sync")) {
            synchronized (getBroadcastSync()) {
                // The sync message is passed to every registered client inside the shared
                // broadcast lock.
                SyncMessage syncMessage = intent.getExtras().getParcelable("sync");

                int count = callbackList.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        callbackList.getBroadcastItem(i).handleNewSyncMessage(syncMessage);
                    } catch (Exception e) {
                        Utils.log(e, "Błąd pobierania wiadomości synchronizacyjnej: ");
                        showExceptionToUser(e, "Błąd pobierania wiadomości synchronizacyjnej: ");
                    }
                }
                callbackList.finishBroadcast();
            }
            // The extra is removed from the intent once it has been handled.
            intent.removeExtra("sync");
        } else if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("alarm")) {
            Alarm alarm = intent.getExtras().getParcelable("alarm");
            // In car mode the overlay is skipped and the activity opens directly with option 3 and
            // sub-option 4, the same action as a long press on the overlay's address button.
            if (config.getCarMode()) {
                startAlarmIntent(alarm, 3, 4);
            } else {
                showInternalOngoingAlarm(alarm, true);
            }
            intent.removeExtra("alarm");
        } else if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("alarm_call")) {
            AlarmCallStatus alarmCallStatus = AlarmCallStatus.fromNumber(intent.getExtras().getInt("alarm_call"));

            // ANSWERED starts a 900 s alarm phase followed by a 2700 s duty phase, and the
            // remembered state is restored afterwards.
            if (alarmCallStatus == AlarmCallStatus.ANSWERED) {
                // alarm reporting for 15 minutes, then 45 minutes of duty reporting
                setInternalLocationReportingWithTimer(3, 15 * 60, 45 * 60);
            } else if (alarmCallStatus == AlarmCallStatus.RINGING) {
                // RINGING removes any alarm overlay still on screen.
                if (alarmQuestion != null) {
                    windowManager.removeView(alarmQuestion);
                    alarmQuestion = null;
                }
            }

            intent.removeExtra("alarm_call");
        } else {
            // A plain start refreshes the icon from current connectivity, then checks again after
            // 100 ms and refreshes it once more.
            if (Connectivity.isConnected(this)) {
                serviceNotification.setSmallIcon(R.drawable.palmtop_ok);
            } else {
                serviceNotification.setSmallIcon(R.drawable.palmtop);
            }
            notificationManager.notify(1, serviceNotification.build());

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // check internet connectivity
                    if (Connectivity.isConnected(TerminalService.this)) {
                        serviceNotification.setSmallIcon(R.drawable.palmtop_ok);
                    } else {
                        serviceNotification.setSmallIcon(R.drawable.palmtop);
                    }
                    notificationManager.notify(1, serviceNotification.build());
                }
            }, 100);
        }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown removes every overlay and stops sound and vibration before close, so no view is
        // left attached to the window manager.
        isRunning = false;
        if (autoPositionReportingTimer != null) {
            autoPositionReportingTimer.cancel();
        }
        if (alarmQuestion != null) {
            windowManager.removeView(alarmQuestion);
            alarmQuestion = null;
        }
        if (alarmRingtone != null && alarmRingtone.isPlaying()) {
            alarmRingtone.stop();
            alarmRingtone = null;
        }
        vibrator.cancel();
        if (statusButton != null) {
            windowManager.removeView(statusButton);
            statusButton = null;
        }
        // close stops the threads and location updates; stopForeground(true) then removes the
        // service notification.
        close();
        stopForeground(true);
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * Lock shared by every broadcast on callbackList; see broadcastSync.
     */
    public Object getBroadcastSync() {
        return broadcastSync;
    }

    public ServiceConfiguration getConfig() {
        return config;
    }

    public void showExceptionToUser(Exception e) {
        showExceptionToUser(e, null, false);
    }

    public void showExceptionToUser(final Exception e, final String customMessage) {
        showExceptionToUser(e, customMessage, false);
    }

    /**
     * A toast is shown only while the service is running and either errors are enabled in config
     * or the caller forces it. The toast is posted to handler because callers include the sender
     * thread. A null exception shows the message alone.
     */
    public void showExceptionToUser(final Exception e, final String customMessage, boolean forceShow) {
        if (isRunning && (forceShow || config.getShowErrors())) {
            final String innerCustomMessage = customMessage == null ? "" : customMessage;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), innerCustomMessage + (e != null ? e.toString() : ""), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * The alarm sound is played only when a confirmation is requested, while the vibration and the
     * overlay always run. Failures in the sound setup are logged and do not stop the overlay.
     */
    public void showInternalOngoingAlarm(final Alarm alarm, boolean showConfirmation) {
        if (showConfirmation) {
            try {
                String soundUri = null;
                // On Android O and later the sound comes from the alarm or combat-test
                // notification channel, so edits the user makes to the channel apply here. Older
                // versions read it from preferences instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = alarm.getKind() == AlarmKind.COMBAT_TEST
                            ? "combat_test_raw"
                            : "alarm_raw";
                    NotificationChannel alarmNotificationChannel = notificationManager.getNotificationChannel(channelId);
                    if (alarmNotificationChannel != null && alarmNotificationChannel.getSound() != null) {
                        soundUri = alarmNotificationChannel.getSound().toString();
                    }
                } else {
                    int settingId = alarm.getKind() == AlarmKind.COMBAT_TEST
                            ? R.string.COMBAT_TEST_NOTIFICATION_SETTING
                            : R.string.ALARM_NOTIFICATION_SETTING;
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    soundUri = sharedPreferences.getString(getString(settingId), null);
                }

                Uri uri;
                // The bundled raw alarm sound is used when no sound is set or when the set value
                // is the system default alarm or notification URI.
                if (Utils.isStringNullOrEmpty(soundUri)
                        || Settings.System.DEFAULT_ALARM_ALERT_URI.toString().equals(soundUri)
                        || Settings.System.DEFAULT_NOTIFICATION_URI.toString().equals(soundUri)) {
                    uri = Uri.parse("android.resource://pl.net.cylator.eremiza/raw/alarm");
                } else {
                    uri = Uri.parse(soundUri);
                }

                alarmRingtone = RingtoneManager.getRingtone(getApplicationContext(), uri);

                final AudioAttributes aa = new AudioAttributes.Builder().
                        setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).
                        setUsage(AudioAttributes.USAGE_ALARM)
                        .build();

                // Alarm usage plays the ringtone on the alarm stream.
                alarmRingtone.setAudioAttributes(aa);
                alarmRingtone.play();
                // The ringtone stops after 30 s unless closing the overlay or starting the
                // activity has stopped and nulled it already.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (alarmRingtone != null && alarmRingtone.isPlaying()) {
                            alarmRingtone.stop();
                        }
                    }
                }, 30000);
            } catch (Exception e) {
                Utils.log(e, "Błąd odtwarzania powiadomienia o alarmie: ");
            }
        }

        // Start without a delay
        // Each element then alternates between vibrate, sleep, vibrate, sleep...
        long[] pattern = {0, 500, 500, 750, 500, 1000, 500,
                500, 500, 750, 500, 1000, 500,
                500, 500, 750, 500, 1000};
        final AudioAttributes aa = new AudioAttributes.Builder().
                setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).
                setUsage(AudioAttributes.USAGE_ALARM)
                .build();
        // The first value is a 0 ms delay, then three rounds of 500, 750 and 1000 ms vibrations
        // with 500 ms pauses between them. That adds up to 6750 ms of vibration plus 4000 ms of
        // pauses, 10750 ms in all, and -1 means it does not repeat.
        vibrator.vibrate(pattern, -1, aa);

        // The view work is posted to handler because this method is also reached from binder
        // calls.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // An overlay already on screen is removed and replaced by the new one.
                if (alarmQuestion != null) {
                    windowManager.removeView(alarmQuestion);
                }
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                alarmQuestion = inflater.inflate(R.layout.dialog_new_alarm, new LinearLayout(getApplicationContext()));

                final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
                ScrollView scrollView = (ScrollView) alarmQuestion.findViewById(R.id.mainLayout);

                TextView textViewNewAlarm = (TextView) alarmQuestion.findViewById(R.id.textViewNewAlarm);
                TextView textViewAlarmKind = (TextView) alarmQuestion.findViewById(R.id.textViewAlarmKind);
                Button buttonAlarmAddress = (Button) alarmQuestion.findViewById(R.id.buttonAlarmAddress);
                buttonAlarmAddress.setTextColor(Color.BLACK);
                TextView textViewAlarmDescription = (TextView) alarmQuestion.findViewById(R.id.textViewAlarmDescription);
                textViewAlarmDescription.setTextColor(Color.BLACK);
                TextView textViewAlarmBsisName = (TextView) alarmQuestion.findViewById(R.id.textViewAlarmBsisName);
                textViewAlarmBsisName.setTextColor(Color.BLACK);
                TextView textViewAlarmDispatchedBsis = (TextView) alarmQuestion.findViewById(R.id.textViewAlarmDispatchedBsis);
                textViewAlarmDispatchedBsis.setTextColor(Color.BLACK);
                TextView textViewAlarmAquired = (TextView) alarmQuestion.findViewById(R.id.textViewAlarmAquired);
                textViewAlarmAquired.setTextColor(Color.BLACK);

                textViewAlarmAquired.setText(dateFormat.format(alarm.getAquired()));

                // Names longer than 5 characters use the smaller list text size in normal weight.
                // A 4-character name uses the larger text size in bold.
                if (alarm.getBsisName() != null && alarm.getBsisName().length() > 5) {
                    textViewAlarmBsisName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.list_item_text_size));
                    textViewAlarmBsisName.setTypeface(textViewAlarmBsisName.getTypeface(), Typeface.NORMAL);
                } else {
                    textViewAlarmBsisName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size));
                    textViewAlarmBsisName.setTypeface(textViewAlarmBsisName.getTypeface(), Typeface.BOLD);
                }
                textViewAlarmBsisName.setText(alarm.getBsisName());

                String kindName = alarm.getSubKindShortcut();
                if (!Utils.isStringNullOrEmpty(kindName)) {
                    textViewAlarmKind.setVisibility(View.VISIBLE);
                    textViewAlarmKind.setText(kindName);
                } else {
                    textViewAlarmKind.setVisibility(View.GONE);
                }

                // The description is shown only when the user has the SHOW_DESCRIPTION permission
                // and the text is non-empty, and it is rendered as HTML.
                if (config.getShowDescription() && !Utils.isStringNullOrEmpty(alarm.getDescription())) {
                    textViewAlarmDescription.setVisibility(View.VISIBLE);
                    textViewAlarmDescription.setText(Html.fromHtml(alarm.getDescription(), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    textViewAlarmDescription.setVisibility(View.GONE);
                }

                if (!Utils.isStringNullOrEmpty(alarm.getDispatchedBsisName())) {
                    textViewAlarmDispatchedBsis.setVisibility(View.VISIBLE);
                    textViewAlarmDispatchedBsis.setText(getText(R.string.dispatched_bsis) + ": " + alarm.getDispatchedBsisName());
                } else {
                    textViewAlarmDispatchedBsis.setVisibility(View.GONE);
                }

                String address = alarm.getAddressNewLine();
                if (!Utils.isStringNullOrEmpty(address)) {
                    // When a time cost string is present it is shown on a second line under the
                    // address.
                    buttonAlarmAddress.setText(address + (Utils.isStringNullOrEmpty(alarm.getTimeCostString()) ? "" : "\n" + alarm.getTimeCostString()));
                } else {
                    buttonAlarmAddress.setText(R.string.no_address);
                }

                // Navigation actions are attached only when the alarm has coordinates. A tap
                // starts the activity with option 1 and no sub-option, and a long press uses
                // option 3 with sub-option 4.
                if (alarm.getLatLong() != null) {
                    buttonAlarmAddress.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            startAlarmIntent(alarm, 1, null);
                        }
                    });
                    buttonAlarmAddress.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            startAlarmIntent(alarm, 3, 4);
                            return true;
                        }
                    });
                    // Coarse locations (locality, street, nearest address point) get a warning
                    // icon on the address button.
                    if (alarm.getLocAccuracy() == LocationAccuracy.LOCALITY
                            || alarm.getLocAccuracy() == LocationAccuracy.STREET
                            || alarm.getLocAccuracy() == LocationAccuracy.NEAREST_ADDRESS_POINT) {
                        buttonAlarmAddress.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_location_warning, 0, 0, 0);
                    }
                }

                Button buttonCloseAlarm = (Button) alarmQuestion.findViewById(R.id.buttonCloseAlarm);
                // Closing removes the overlay and stops sound and vibration without starting any
                // activity.
                buttonCloseAlarm.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (alarmQuestion != null) {
                            windowManager.removeView(alarmQuestion);
                            alarmQuestion = null;
                        }

                        if (alarmRingtone != null && alarmRingtone.isPlaying()) {
                            alarmRingtone.stop();
                            alarmRingtone = null;
                        }
                        vibrator.cancel();
                    }
                });

                Button buttonShowAlarm = (Button) alarmQuestion.findViewById(R.id.buttonShowAlarm);
                Button buttonConfirmAlarm = (Button) alarmQuestion.findViewById(R.id.buttonConfirmAlarm);
                Button buttonDeclineAlarm = (Button) alarmQuestion.findViewById(R.id.buttonDeclineAlarm);
                LinearLayout layoutAlarmConfirmation = (LinearLayout) alarmQuestion.findViewById(R.id.layoutAlarmConfirmation);

                // With confirmation the buttons map to option 3 with no sub-option (show), 2
                // (confirm) and 3 (decline). Without it, the show and confirmation controls are
                // hidden.
                if (showConfirmation) {
                    layoutAlarmConfirmation.setVisibility(View.VISIBLE);

                    buttonShowAlarm.setVisibility(View.VISIBLE);
                    buttonShowAlarm.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            startAlarmIntent(alarm, 3, null);
                        }
                    });

                    Utils.changeButtonColor(buttonConfirmAlarm, Color.rgb(0, 150, 0));
                    buttonConfirmAlarm.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            startAlarmIntent(alarm, 3, 2);
                        }
                    });

                    Utils.changeButtonColor(buttonDeclineAlarm, Color.RED);
                    buttonDeclineAlarm.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            startAlarmIntent(alarm, 3, 3);
                        }
                    });
                } else {
                    buttonShowAlarm.setVisibility(View.GONE);
                    layoutAlarmConfirmation.setVisibility(View.GONE);
                }

                // Combat tests use a blue background, hide the address and use their own button
                // labels, while real alarms are red.
                if (alarm.getKind() != AlarmKind.COMBAT_TEST) {
                    scrollView.setBackgroundColor(Color.argb(170, 255, 0, 0));
                    buttonAlarmAddress.setVisibility(View.VISIBLE);

                    textViewNewAlarm.setTextColor(Color.RED);
                    textViewNewAlarm.setText(R.string.new_alarm);

                    buttonConfirmAlarm.setText(R.string.alarm_notification_confirm);
                    buttonDeclineAlarm.setText(R.string.alarm_notification_decline);
                } else {
                    scrollView.setBackgroundColor(Color.argb(170, 0, 0, 255));
                    buttonAlarmAddress.setVisibility(View.GONE);

                    textViewNewAlarm.setTextColor(Color.BLUE);
                    textViewNewAlarm.setText(R.string.new_combat_test_alarm);

                    buttonConfirmAlarm.setText(R.string.combat_test_notification_confirm);
                    buttonDeclineAlarm.setText(R.string.combat_test_notification_decline);
                }

                // In landscape the overlay wraps its content instead of filling the width.
                int width = WindowManager.LayoutParams.MATCH_PARENT;
                if (Utils.isLandscape(getApplicationContext(), windowManager)) {
                    width = WindowManager.LayoutParams.WRAP_CONTENT;
                }

                // The overlay type depends on the API level. FLAG_SHOW_WHEN_LOCKED lets it appear
                // over the lock screen, and FLAG_NOT_FOCUSABLE keeps key input with the window
                // beneath while the buttons still take touches.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        width,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.CENTER;
                windowManager.addView(alarmQuestion, params);
            }
        });
    }

    /**
     * Opens the alarm in an activity and first tears down the overlay, sound and vibration. A null
     * option or sub-option leaves that extra out of the intent.
     */
    private void startAlarmIntent(final Alarm alarm, final Integer option, final Integer subOption) {
        if (alarmQuestion != null) {
            windowManager.removeView(alarmQuestion);
            alarmQuestion = null;
        }
        if (alarmRingtone != null && alarmRingtone.isPlaying()) {
            alarmRingtone.stop();
            alarmRingtone = null;
        }
        vibrator.cancel();

        // PassThroughActivity is chosen only when the lock screen is showing but is not secured;
        // otherwise MainActivity is started.
        boolean passThrough = keyguardManager.inKeyguardRestrictedInputMode()
                && !keyguardManager.isKeyguardSecure();

        Intent actIntent = new Intent(getApplicationContext(), passThrough ? PassThroughActivity.class : MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP reuses an
        // existing instance.
        actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (option != null) {
            actIntent.putExtra("user_option_args", option.intValue());
        }
        if (subOption != null) {
            actIntent.putExtra("user_sub_option_args", subOption.intValue());
        }
        actIntent.putExtra("alarm", alarm);
        getApplicationContext().startActivity(actIntent);
    }

    /**
     * Order: clear the stop flag before the sender thread starts its loop, then start the media
     * sender, then register the location listeners.
     */
    private void start() {
        shouldStop = false;
        senderThread = new Thread(new SenderMethod());
        senderThread.start();
        mediaSender = new MediaSenderThread(this, mediaQueue, callbackList);
        mediaSender.start();
        configureLocalization();
    }

    /**
     * Setting shouldStop first lets the sender loop exit at its next check. The receiver
     * unregistered here was registered in onCreate.
     */
    private void close() {
        shouldStop = true;

        notificationManager.cancelAll();

        unregisterReceiver(orientationBroadcastReceiver);

        // Updates are only removed when permission is still granted, but the listener list is
        // cleared in every case.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            for (TerminalLocationListener listener : locationListenerList) {
                locationManager.removeUpdates(listener);
            }
        }
        locationListenerList.clear();

        if (mediaSender != null) {
            mediaSender.close();
            mediaSender = null;
        }

        if (senderThread != null) {
            try {
                // Waits up to 100 ms for the sender to finish its current step, then interrupts it
                // to break a sleep or poll.
                senderThread.join(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            senderThread.interrupt();
            senderThread = null;
        }
    }

    /**
     * Filters a new fix, broadcasts it, and may queue it for the server. A rejected fix returns
     * early with no broadcast.
     */
    private void handleNewLocation(final Location location) {
        if (location != null) {
            if (currentLocation != null) {
                // A fix is accepted if it is more accurate, more than 30 s newer, or from GPS.
                // With a 20 m current fix, a 50 m network fix 10 s later is ignored, the same fix
                // 40 s later is taken, and any GPS fix is taken.
                if (location.getAccuracy() < currentLocation.getAccuracy()
                        || location.getTime() - currentLocation.getTime() > 30 * 1000 // 30 sekund
                        || LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                    currentLocation = location;
                } else {
                    return;
                }
            } else {
                currentLocation = location;
            }

            try {
                synchronized (getBroadcastSync()) {
                    // Clients get every accepted fix along with the current reporting state.
                    int count = callbackList.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        try {
                            callbackList.getBroadcastItem(i).handleNewGpsData(currentLocation, locationReportingState);
                        } catch (Exception e) {
                            Utils.log(e);
                            showExceptionToUser(e);
                        }
                    }
                    callbackList.finishBroadcast();
                }

                // Wysyłamy lokalizację tylko, jeśli lokalizacja jest włączona, pozycja jest dokładna (< 250 m) oraz:
                // - do tej pory jej nie wysłano albo upłynął już czas podany w ustawieniach, lub jest alarm
                // - i raportowanie lokalizacji jest włączone albo jest tryb samochodowy
                boolean canSendPosition = lastGpsSendTime == null
                        || Calendar.getInstance().getTimeInMillis() - lastGpsSendTime.getTime() >= config.getLocalizeInterval() * 50000;
                // The interval check compares elapsed milliseconds with localizeInterval times
                // 50000, so with an interval of 1 a fix 55 s after the last send qualifies. State
                // 3 bypasses the interval, and state 0 sends only in car mode.
                if (config.getLocalize() && (canSendPosition || locationReportingState == 3)
                        && currentLocation.hasAccuracy() && currentLocation.getAccuracy() < 250.0F
                        && (locationReportingState != 0 || config.getCarMode())) {
                    // The returned time becomes the base for the next interval check.
                    lastGpsSendTime = sendGPS(Utils.locationToGps(currentLocation));
                }
            } catch (Exception e) {
                Utils.log(e, "Błąd wysyłania lokalizacji: ");
                showExceptionToUser(e, "Błąd wysyłania lokalizacji: ");
            }
        }
    }

    /**
     * Applies a state now and may schedule automatic changes. For example, from state 2, calling
     * (3, 900, 2700) remembers 2, switches to 3, moves to 1 after 900 s, and returns to 2 after a
     * further 2700 s.
     */
    private void setInternalLocationReportingWithTimer(final int state, final int durationSecAlarm, final int durationSecNormal) {
        if (autoPositionReportingTimer != null) {
            autoPositionReportingTimer.cancel();
        }
        // The remembered state is kept if an earlier override already set it, so a chain of
        // overrides still returns to the original state.
        if (state == 3 && durationSecAlarm > 0) {
            if (positionReportingTimerState == null) {
                positionReportingTimerState = locationReportingState != 3 ? locationReportingState : 0;
            }
            autoPositionReportingTimer = new Timer();
            autoPositionReportingTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Timer tasks run on the Timer's own thread, so each state change is posted to
                    // handler.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The duty phase runs only if it has a duration and the remembered
                            // state is not already 1. Otherwise the remembered state is restored
                            // directly.
                            if (durationSecNormal > 0 && positionReportingTimerState != null && positionReportingTimerState != 1) {
                                if (autoPositionReportingTimer != null) {
                                    autoPositionReportingTimer.cancel();
                                }
                                autoPositionReportingTimer = new Timer();
                                autoPositionReportingTimer.schedule(new TimerTask() {

                                    @Override
                                    public void run() {
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (positionReportingTimerState != null) {
                                                    setInternalLocationReporting(positionReportingTimerState, true, false);
                                                    positionReportingTimerState = null;
                                                }
                                            }
                                        });
                                    }
                                }, durationSecNormal * 1000);

                                // Switching to 1 happens right after scheduling the timer that
                                // will later restore the remembered state.
                                setInternalLocationReporting(1, true, false);
                            } else if (positionReportingTimerState != null) {
                                setInternalLocationReporting(positionReportingTimerState, true, false);
                                positionReportingTimerState = null;
                            }
                        }
                    });
                }
            }, durationSecAlarm * 1000);
        } else if (state == 1 && durationSecNormal > 0) {
            // A timed duty override also remembers the prior state, using 0 when that state was 3,
            // and restores it after durationSecNormal seconds.
            if (positionReportingTimerState == null) {
                positionReportingTimerState = locationReportingState != 3 ? locationReportingState : 0;
            }
            autoPositionReportingTimer = new Timer();
            autoPositionReportingTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (positionReportingTimerState != null) {
                                setInternalLocationReporting(positionReportingTimerState, true, false);
                                positionReportingTimerState = null;
                            }
                        }
                    });
                }
            }, durationSecNormal * 1000);
        } else {
            // Untimed changes drop any remembered state, so a later setPrevLocationReporting does
            // nothing.
            positionReportingTimerState = null;
        }

        // Applied via handler in every branch. The state is persisted only when both durations are
        // 0 and the state is not 3.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // save locationReportingState only when it's operated manually (with no timeouts)
                setInternalLocationReporting(state, true, durationSecAlarm == 0 && durationSecNormal == 0 && state != 3);
            }
        });
    }

    /**
     * Both flags take their names as written. When the second argument is true, nothing happens if
     * the state is unchanged, and a change also rebuilds the listeners. When it is false, the
     * change is always applied and the listeners are left as they are.
     */
    private void setInternalLocationReporting(final int state, final boolean saveLowerState, final boolean saveState) {
        if (locationReportingState != state || !saveLowerState) {
            // Clearing the last send time lets the first qualifying fix under the new state go out
            // immediately.
            lastGpsSendTime = null;
            locationReportingState = state;

            if (saveLowerState) {
                configureLocalization();
            }

            if (saveState) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TerminalService.this);
                // commit writes synchronously, so the stored state is on disk before this method
                // returns.
                sharedPref.edit().putInt(getString(R.string.LOCALIZE_STATE_SETTING), state).commit();
            }

            // Clients are told about the new state together with the current fix; if no fix is
            // known yet, no broadcast happens.
            if (currentLocation != null) {
                synchronized (getBroadcastSync()) {
                    int count = callbackList.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        try {
                            callbackList.getBroadcastItem(i).handleNewGpsData(currentLocation, state);
                        } catch (Exception e) {
                            Utils.log(e, "Błąd wysyłania lokalizacji: ");
                            showExceptionToUser(e, "Błąd wysyłania lokalizacji: ");
                        }
                    }
                    callbackList.finishBroadcast();
                }
            }
        }
    }

    /**
     * One instance per provider. Every fix goes to handleNewLocation, and GPS fixes are also added
     * to the GPX track while recording.
     */
    private class TerminalLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // location time far off from the device clock - use current time
            if (TimeUnit.MILLISECONDS.toDays(Math.abs(location.getTime() - System.currentTimeMillis())) >= 7) {
                // The 7-day check uses the absolute difference, so fixes dated too far in the
                // future are also moved to the current time.
                location.setTime(System.currentTimeMillis());
            }

            // Only GPS-provider fixes are recorded, and only while recording with a document
            // present.
            if (recordingGpx && currentGpx != null && LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                try {
                    // we add every location update to the GPX track
                    int segmentCount = currentGpx.getTracks().get(0).getSegments().size();
                    // The last segment is the one opened by the most recent startGpxRecording
                    // call.
                    GPXSegment segment = currentGpx.getTracks().get(0).getSegments().get(segmentCount - 1);
                    GPXTrackPoint trackPoint = new GPXTrackPoint((float) location.getLatitude(), (float) location.getLongitude());
                    trackPoint.setTimeStamp(new Date(location.getTime()));
                    if (location.hasAltitude()) {
                        trackPoint.setElevation((float) location.getAltitude());
                    }
                    int segmentSize = segment.getTrackPoints().size();
                    if (segmentSize > 0) {
                        GPXTrackPoint prevPoint = segment.getTrackPoints().get(segmentSize - 1);
                        Location loc = new Location(LocationManager.GPS_PROVIDER);
                        loc.setLatitude(prevPoint.getLatitude());
                        loc.setLongitude(prevPoint.getLongitude());
                        // distanceTo gives metres, so the document's distance is a running total
                        // in metres over consecutive points within each segment.
                        currentGpx.setDistance(currentGpx.getDistance() + location.distanceTo(loc));
                    }
                    segment.addPoint(trackPoint);

                    synchronized (getBroadcastSync()) {
                        int count = callbackList.beginBroadcast();
                        for (int i = 0; i < count; i++) {
                            try {
                                callbackList.getBroadcastItem(i).handleNewGpxTrackPoint(new GeoPos(location.getLatitude(), location.getLongitude()), currentGpx.getDistance());
                            } catch (Exception e) {
                                Utils.log(e, "Błąd wysyłania lokalizacji GPX: ");
                                showExceptionToUser(e, "Błąd wysyłania lokalizacji GPX: ");
                            }
                        }
                        callbackList.finishBroadcast();
                    }
                } catch (Exception e) {
                    // A failure while recording is only logged; the fix still reaches
                    // handleNewLocation below.
                    Utils.log(e);
                }
            }
            // Called for every fix, whether or not it was recorded to the track.
            handleNewLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Re-lays out the overlays after a configuration change such as rotation, since their size and
     * position depend on orientation.
     */
    private BroadcastReceiver orientationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BCAST_CONFIGCHANGED.equals(intent.getAction())) {
                if (Utils.canDrawOverlays(TerminalService.this)) {
                    if (statusButton != null) {
                        // The status button is rebuilt, not just moved, because its size and
                        // offsets are computed from the orientation.
                        internalShowStatusButton(automapaStatusPosition);
                    }
                    if (alarmQuestion != null) {
                        int width = WindowManager.LayoutParams.MATCH_PARENT;
                        if (Utils.isLandscape(getApplicationContext(), windowManager)) {
                            width = WindowManager.LayoutParams.WRAP_CONTENT;
                        }

                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                width,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                        : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);
                        params.gravity = Gravity.CENTER;
                        // updateViewLayout keeps the same overlay view and its contents and
                        // changes only the width.
                        windowManager.updateViewLayout(alarmQuestion, params);
                    }
                }
            }
        }
    };

    /**
     * Builds a new status button on the handler thread, replacing any existing one. A tap removes
     * the button and opens LoginActivity.
     */
    public void internalShowStatusButton(boolean automapaStatusPosition) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (statusButton != null) {
                    windowManager.removeView(statusButton);
                }

                float density = getResources().getDisplayMetrics().density;
                boolean isLandscape = Utils.isLandscape(getApplicationContext(), windowManager);

                statusButton = new Button(getApplicationContext());
                // The dimension is in pixels; dividing by density gives a dp value, which
                // setTextSize(float) treats as sp. The size is 1.25 times larger for the top-right
                // position.
                statusButton.setTextSize(getResources().getDimension(R.dimen.status_button_text_size) / density * (automapaStatusPosition ? 1f : 1.25f));
                statusButton.setPadding(0, 0, 0, 0);
                statusButton.setTransformationMethod(null);
                statusButton.setTypeface(null, Typeface.BOLD);
                statusButton.setText(" e-Remiza ");
                statusButton.setBackgroundResource(R.drawable.rounded_shape);
                statusButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (statusButton != null) {
                            windowManager.removeView(statusButton);
                            statusButton = null;
                        }
                        Intent actIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(actIntent);
                    }
                });

                // The button is never focusable, so key input stays with the app beneath it.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);

                // In the automapa position the button sits bottom-right and in landscape is offset
                // by 29.5% of the screen width, for example 566 px on a 1920 px wide screen.
                if (automapaStatusPosition) {
                    params.height = (int) getResources().getDimension(R.dimen.back_button_size);
                    params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    if (isLandscape) {
                        params.x = (int) (size.x * .295f);
                        params.y = (int) getResources().getDimension(R.dimen.back_button_location_landscape);
                    } else {
                        params.x = (int) (2 * density);
                        params.y = (int) getResources().getDimension(R.dimen.back_button_location);
                    }
                } else {
                    params.height = (int) (getResources().getDimension(R.dimen.back_button_size) * 1.25f);
                    params.gravity = Gravity.TOP | Gravity.RIGHT;
                    // In the top-right position at density 2, the offsets are x = 190 px, and y =
                    // 204 px in portrait or 24 px in landscape.
                    params.x = (int) (95 * density);
                    if (isLandscape) {
                        params.y = (int) (12 * density);
                    } else {
                        params.y = (int) (102 * density);
                    }
                }

                windowManager.addView(statusButton, params);

            }
        });
    }

    /**
     * Removes all listeners and registers one per non-passive provider. The first matching branch
     * below sets the minimum time between updates, and the minimum distance is always 0.
     */
    @SuppressLint("MissingPermission")
    private void configureLocalization() {
        // Without fine location permission nothing changes, and existing registrations are left as
        // they are.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            for (TerminalLocationListener listener : locationListenerList) {
                locationManager.removeUpdates(listener);
            }
            locationListenerList.clear();

            List<String> matchingProviders = locationManager.getAllProviders();
            for (String provider : matchingProviders) {
                // The passive provider is skipped; it only relays fixes requested by others.
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                TerminalLocationListener providerListener = new TerminalLocationListener();
                locationListenerList.add(providerListener);
                if (recordingGpx && LocationManager.GPS_PROVIDER.equals(provider)) {
                    // While recording, GPS gets 10 s updates; other providers fall through to the
                    // reporting branches.
                    locationManager.requestLocationUpdates(provider, 10 * 1000, 0, providerListener, handler.getLooper());
                } else if (config != null && config.getLocalize() && locationReportingState == 3) {
                    locationManager.requestLocationUpdates(provider, 15 * 1000, 0, providerListener, handler.getLooper());
                } else if (config != null && config.getLocalize() && (locationReportingState == 1 || config.getCarMode())) {
                    // Duty state or car mode uses the configured interval in minutes; an interval
                    // of 5 gives 300000 ms.
                    locationManager.requestLocationUpdates(provider, config.getLocalizeInterval() * 60 * 1000, 0, providerListener, handler.getLooper());
                } else if (config != null && config.getLocalize() && locationReportingState == 2) {
                    locationManager.requestLocationUpdates(provider, 60 * 60 * 1000, 0, providerListener, handler.getLooper());
                } else if (!LocationManager.GPS_PROVIDER.equals(provider)) {
                    locationManager.requestLocationUpdates(provider, 30 * 60 * 1000, 0, providerListener, handler.getLooper());
                }
            }
        }
    }

    /**
     * Runs on senderThread until close sets shouldStop or the thread is interrupted, sending one
     * datagram per pass.
     */
    private class SenderMethod implements Runnable {

        @Override
        public void run() {
            while (!shouldStop && !Thread.interrupted()) {
                Datagram datagram = null;
                try {
                    // Blocks while there is no network or no credentials, checking every second,
                    // and adds 3 s once the network is back so the API server has time to respond.
                    while (!Connectivity.isConnected(TerminalService.this) // no network
                            || Utils.isStringNullOrEmpty(config.getApiPasswordHash()) // no user info
                            || Utils.isStringNullOrEmpty(config.getApiUserLogin())) {
                        Thread.sleep(1000);
                        // check Connectivity again after delay,
                        // maybe network connectivity was re-established
                        // in that case wait 3 seconds, so the api server runs
                        if (Connectivity.isConnected(TerminalService.this)) {
                            Thread.sleep(3000);
                        }
                    }

                    // The 500 ms poll timeout lets the loop check shouldStop regularly even when
                    // the queue is empty.
                    datagram = datagramQueue.poll(500, TimeUnit.MILLISECONDS);

                    if (!shouldStop && datagram != null) {
                        ApiSendResponse response = sendDatagramToApiSync(datagram);
                        // The listener is optional and receives the response on this sender
                        // thread.
                        if (datagram.getProcessedListener() != null) {
                            datagram.getProcessedListener().onProcessed(datagram, response);
                        }
                    }
                } catch (InterruptedException e) {
                    // service is probably stopping - ignore it
                } catch (Exception e) {
                    // The failed datagram is not requeued. Its error text prefixes the log and
                    // toast, and its listener receives a synthetic response.
                    Utils.log(e, datagram != null ? datagram.getErrorText() : "");
                    showExceptionToUser(e, datagram != null ? datagram.getErrorText() : "");
                    if (datagram != null && datagram.getProcessedListener() != null) {
                        // The status code comes from a NetworkException; any other failure is
                        // reported as 503 (unavailable).
                        int statusCode = e instanceof NetworkException ? ((NetworkException) e).getStatusCode() : HttpURLConnection.HTTP_UNAVAILABLE;
                        datagram.getProcessedListener().onProcessed(datagram, new ApiSendResponse(statusCode, null));
                    }
                }
            }
        }
    }

    /**
     * Queues a position for upload and drops any Gps datagram still waiting, so only the newest
     * position is sent. It returns the current time in every case, including when no API path is
     * set and nothing was queued.
     */
    public Date sendGPS(final Gps gps) {
        if (config != null && !Utils.isStringNullOrEmpty(config.getApiPath())) {
            String gpsUri = config.getApiPath() + "Terminal/CreateGPS";
            // Usuń wszystkie wcześniejsze obiekty Gps
            datagramQueue.removeIf(dg -> dg.getSerializableObject() instanceof Gps);
            // Dodaj nowy GPS
            datagramQueue.add(new Datagram(
                    HttpConnection.RequestMethod.PUT,
                    gpsUri,
                    gps,
                    "Błąd wysyłania lokalizacji: ", "", null));
        }
        // handleNewLocation stores this time as lastGpsSendTime.
        return Calendar.getInstance().getTime();
    }

    /**
     * Performs one blocking HTTP exchange for a datagram and returns the status with the parsed
     * body, or throws on any other status.
     */
    public ApiSendResponse sendDatagramToApiSync(Datagram datagram) throws Exception {
        HttpConnection conn = new HttpConnection();
        try {
            conn.open(datagram.getApiUri(), datagram.getRequestMethod());
            conn.setHeader("Content-Type", "application/json");
            // Every request carries a JWT built from the configured login and password hash.
            conn.setHeader("JWT", Utils.createJwtHeader(config.getApiUserLogin(), config.getApiPasswordHash()));
            String json = datagram.getJsonData();
            // A request with JSON data sends it as the body; one without data is executed with no
            // body.
            if (!Utils.isStringNullOrEmpty(json)) {
                conn.send(json);
            } else {
                conn.execute();
            }
            // Only 200 and 204 count as success. A body that does not parse as JSON yields a null
            // object rather than an error.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                JSONObject jsonObject = null;
                if (conn.getResponse() != null) {
                    try {
                        jsonObject = new JSONObject(conn.getResponse());
                    } catch (Exception e) {
                        // invalid JSON - return the response without a body object
                    }
                }
                return new ApiSendResponse(conn.getResponseCode(), jsonObject);
            } else {
                // Any other status becomes a NetworkException carrying the code, which
                // SenderMethod passes to the datagram's listener.
                throw new NetworkException("Status code = " + conn.getResponseCode() + ". " + conn.getResponse(), conn.getResponseCode());
            }
        } finally {
            // The connection is closed on both success and failure.
            conn.close();
        }
    }

}
