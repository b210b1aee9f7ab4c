/*
 * Handles Firebase push messages: each message carries a JSON payload under one data key, which
 * Gson turns into a SyncMessage and which is then dispatched by sync kind to the alarm, note,
 * chat-message or new-user handler. onMessageReceived first rebuilds per-message state from
 * preferences, the current user and the last known location. It fills config, prefs,
 * notificationManager, currentLocation and alarmNotificationsEnabled, which the handlers read, so
 * a handler may only run after that setup. Handlers save data through DatabaseAdapter, post
 * notifications that open LoginActivity, and report back whether the payload was accepted;
 * accepted messages are forwarded to TerminalService when it is running. onNewToken posts a fresh
 * push token to the server for the stored user.
 */
package pl.net.cylator.eremiza.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.Html;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import pl.net.cylator.eremiza.LoginActivity;
import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.framework.Connectivity;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.HttpConnection;
import pl.net.cylator.eremiza.framework.NetworkException;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.map.GeocoderCylator;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.BaseUser;
import pl.net.cylator.eremiza.model.ChatMessage;
import pl.net.cylator.eremiza.model.Note;
import pl.net.cylator.eremiza.model.SyncMessage;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.AlarmKind;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;
import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.model.enums.NoteStatus;
import pl.net.cylator.eremiza.model.enums.Permission;
import pl.net.cylator.eremiza.model.enums.SyncKind;
import pl.net.cylator.eremiza.service.ipc.ServiceConfiguration;

public class ERemizaFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Key in the push data map whose value is the JSON-encoded SyncMessage; a message without this
     * key yields a null SyncMessage and is ignored.
     */
    static private final String MESSAGE = "message";

    /**
     * Static, so one value is shared by every instance; while false, onMessageReceived returns
     * before touching the database or any state.
     */
    static private boolean canProcessFCM = true;

    // Kolejne kody żądań PendingIntentów, aby powiadomienia z tej samej sekundy nie dzieliły intencji
    static private final AtomicInteger requestCode = new AtomicInteger((int) (Calendar.getInstance().getTimeInMillis() / 1000));

    /**
     * Lets other code pause or resume push handling; it affects only messages received after the
     * call.
     */
    static public void setCanProcessFCM(boolean value) {
        canProcessFCM = value;
    }

    /**
     * Rebuilt at the start of every handled message from preferences and the stored user; the
     * handlers and sendAlarmDelivered read it and assume it is filled.
     */
    private ServiceConfiguration config;
    private SharedPreferences prefs;
    private NotificationManager notificationManager;
    /**
     * Assigned by the location scan in onMessageReceived; it stays null until a provider yields a
     * fix no older than seven days, and it feeds both the travel time-cost estimate and the
     * coordinates in the delivery report.
     */
    private Location currentLocation;
    /**
     * False when the alarm channel is missing or blocked by the user on Android 8+, which makes
     * processAlarmRequest fall back to sound and vibration or skip the alert.
     */
    private boolean alarmNotificationsEnabled;

    /**
     * Runs once per push; setup order matters because the dispatch below relies on the fields
     * filled above it.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Checked before anything else, so a paused service neither reads the database nor posts
        // notifications.
        if (!canProcessFCM)
            return;

        // Without a logged-in user there are no API credentials or unit ids, so the message is
        // dropped.
        User user = new DatabaseAdapter(this).getCurrentUser();
        if (user == null) {
            return;
        }

        // A fresh configuration per message, so changed settings or a re-logged user take effect
        // on the next push.
        config = new ServiceConfiguration();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8+ the alarm channel's importance decides whether alarm notifications can
        // appear; if the channel is absent, Utils.checkNotificationChannels is asked to set the
        // channels up and the lookup is repeated, and a channel still missing counts as disabled.
        // Older versions have no channels and are treated as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel("alarm_raw");
            if (channel == null) {
                Utils.checkNotificationChannels(notificationManager);
                channel = notificationManager.getNotificationChannel("alarm_raw");
            }

            // IMPORTANCE_NONE is what the channel reports when the user has switched it off.
            alarmNotificationsEnabled = (channel != null) && (channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
        } else
            alarmNotificationsEnabled = true;

        /** ustawienia */
        String apiPath = prefs.getString(getString(R.string.API_PATH_SETTING), getString(R.string.DEFAULT_API_PATH));
        // Ensures a trailing slash so relative endpoints such as "Alarm/Status" append cleanly; a
        // stored path ending in "api" becomes "api/" while one ending in "api/" is left unchanged.
        if (!apiPath.endsWith("/"))
            apiPath += "/";
        config.setApiPath(apiPath);
        // Both flags default to true when the user never touched the setting.
        config.setShowAlarmDialog(prefs.getBoolean(getString(R.string.SHOW_ALARM_DIALOG_SETTING), true));
        config.setCarAutoNavigate(prefs.getBoolean(getString(R.string.CAR_AUTO_NAVIGATE_SETTING), true));

        /** ustawienia użytkownika */
        config.setApiPasswordHash(user.getPasswordHash());
        // Credentials are copied so sendAlarmDelivered can build its JWT header without another
        // database read.
        config.setApiUserLogin(user.getLogin());
        config.setUserCcOrgId(user.getCcOrgId());
        config.setUserBsisId(user.getBsisId());
        config.setUserBsisOuId(user.getBsisOuId());
        // Car mode changes alarm handling later: a vehicle terminal gets no alert dialog,
        // notification, sound or status notifications, only optional auto navigation.
        config.setCarMode(user.getBsisKind() == BsisKind.VEHICLE);
        // Description lines appear in alarm notifications only when the user holds this
        // permission.
        config.setShowDescription(user.hasPermission(Permission.SHOW_DESCRIPTION));

        /** Ostatnia znana lokalizacja */
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // All providers are checked, not only GPS, and the chosen fix is the first accepted
            // one unless a later provider has one that is clearly newer.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getAllProviders();
            // Sorting fixes the visiting order, which matters because the choice below is
            // order-dependent: with a first accepted fix at time T, a later provider's fix at T
            // plus 2 minutes is ignored, while one at T plus 4 minutes replaces it.
            Collections.sort(providers);

            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Skips providers with no fix or with a fix more than seven whole days away from
                // now in either direction; toDays truncates, so a fix 7 days and 23 hours old is
                // still accepted while one 8 days old is skipped.
                if (location == null || TimeUnit.MILLISECONDS.toDays(Math.abs(location.getTime() - System.currentTimeMillis())) > 7)
                    continue;

                if (currentLocation == null)
                    currentLocation = location;
                else if (location.getTime() - currentLocation.getTime() > 3 * 60 * 1000)    // 3 min.
                    currentLocation = location;
            }
        }

        // Any failure during parsing or dispatch is logged here and not rethrown, so one bad
        // payload cannot break later messages.
        try {
            if (remoteMessage != null && remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
                // The date pattern must match the server timestamps, with milliseconds and a
                // numeric zone offset such as +0100, or date fields fail to parse.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
                // A missing key gives null JSON, and Gson then returns null, which the check below
                // treats as nothing to do.
                SyncMessage message = gson.fromJson(remoteMessage.getData().get(MESSAGE), SyncMessage.class);

                // Stays false for kinds with no case here and for payloads a handler rejects, so
                // those are never forwarded.
                boolean valid = false;
                if (message != null && message.getSyncKind() != null) {
                    switch (message.getSyncKind()) {
                        case ALARM:
                        case ALARM_STATUS:
                        case ALARM_DELIVERY:
                            valid = processAlarmRequest(message, user);
                            break;
                        case NOTE:
                            valid = processNoteRequest(message);
                            break;
                        case CHAT_MESSAGE:
                            valid = processChatMessageRequest(message);
                            break;
                        case NEW_USER:
                            valid = processNewUserRequest(message);
                            break;
                    }

                    // Only accepted messages reach TerminalService, and only while it runs; the
                    // whole SyncMessage travels as the "sync" extra.
                    if (valid && TerminalService.isRunning()) /** żądanie API przetworzone */ {
                        try {
                            /** uruchamiam serwis w trybie statycznym */
                            Intent serviceIntent = new Intent(this, TerminalService.class);
                            // Failures to start the service are logged on their own so they are
                            // not reported as payload-processing errors.
                            serviceIntent.putExtra("sync", message);
                            startService(serviceIntent);
                        } catch (Exception e) {
                            Utils.log(e);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Utils.log(ex, "Błąd przetwarzania żądania API: ");
        }
    }

    /**
     * Blank tokens are ignored; any failure during registration is logged and not retried here.
     */
    @Override
    public void onNewToken(String gcmId) {
        try {
            if (!Utils.isStringNullOrEmptyOrWhitespace(gcmId))
                sendRegistrationToServer(gcmId);
        } catch (Exception ex) {
            Utils.log(ex);
        }
    }

    /**
     * Sends the token as a query parameter and the user's notification configuration as the JSON
     * body, authenticated with a JWT built from login and password hash. It does nothing when
     * offline or when no user is stored. It reads preferences itself because config may never have
     * been filled when only onNewToken has run.
     */
    private void sendRegistrationToServer(String gcmId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        DatabaseAdapter adapter = new DatabaseAdapter(this);
        User user = adapter.getCurrentUser();

        if (!Connectivity.isConnected(this) || (user == null))
            return;

        // Same trailing-slash rule as in onMessageReceived, so both paths build URLs the same way.
        String apiPath = prefs.getString(getString(R.string.API_PATH_SETTING), getString(R.string.DEFAULT_API_PATH));
        if (!apiPath.endsWith("/"))
            apiPath += "/";
        String url = apiPath + "Terminal/RegisterGcmId?gcmId=" + gcmId;
        HttpConnection connection = new HttpConnection();
        try {
            connection.open(url, HttpConnection.RequestMethod.POST);
            connection.setHeader("Content-Type", "application/json");
            connection.setHeader("JWT", Utils.createJwtHeader(user.getLogin(), user.getPasswordHash()));
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
            connection.send(gson.toJson(Utils.createUserNotificationConfig()));
            // Any status other than 200 or 204 becomes a NetworkException, which the catch below
            // logs together with the URL; the connection is closed in every case.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
                throw new NetworkException("Status code = " + connection.getResponseCode() + ". " + connection.getResponse(), connection.getResponseCode());
            }
        } catch (Exception ex) {
            Utils.log(ex, "Request: " + url);
        } finally {
            connection.close();
        }
    }


    /**
     * Notifies about an alarm of a unit other than the user's own. The tag is the alarm id and the
     * id is 4, so a repeated push for the same alarm replaces its notification while different
     * alarms stay side by side.
     */
    private void showCcNotification(Alarm alarm) {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("user_option_args", 6);
        intent.putExtra("notification", alarm);
        // Each notification takes the next value of the shared counter, so pending intents created
        // in the same second are not merged, and each can fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode.getAndIncrement(),
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // The ticker is the unit name plus a word for either an alarm or a readiness test, chosen
        // by whether the kind is COMBAT_TEST.
        String ticker = new StringBuilder().append(alarm.getOuName()).append(": ")
                .append((alarm.getKind() != AlarmKind.COMBAT_TEST) ? "alarm" : "test gotowości").toString();
        String title = ticker;
        // A sub-kind replaces that word in the title and an address is appended after a period;
        // for unit "X", sub-kind "Fire" and address "Main St" the title becomes "X: Fire. Main
        // St".
        if (!Utils.isStringNullOrEmpty(alarm.getSubKind()))
            title = alarm.getOuName() + ": " + alarm.getSubKind();

        String address = alarm.getAddress();
        if (!Utils.isStringNullOrEmpty(address))
            title += ". " + address;

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle(title);
        style.setSummaryText("Kliknij aby otworzyć");
        // Each line of the description becomes one inbox line, but only with the description
        // permission and a non-empty text.
        if (config.getShowDescription() && !Utils.isStringNullOrEmpty(alarm.getDescription())) {
            for (String line : alarm.getDescription().split("\n"))
                style.addLine(line);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "cc_alarm")
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText("Kliknij aby otworzyć")
                .setStyle(style)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.alarm_notification)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // A missing or "file" sound setting falls back to the default notification sound, an empty
        // string sets no sound, and any other value is used as the sound URI. On Android 8+ the
        // channel's own sound takes precedence over this builder setting.
        String soundUriString = prefs.getString(getString(R.string.CC_ALARM_NOTIFICATION_SETTING), null);
        if ((soundUriString == null) || soundUriString.startsWith("file")) {
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        } else if (!soundUriString.isEmpty())
            builder.setSound(Uri.parse(soundUriString));

        Notification notification = builder.build();
        // The tag and id pair lets later pushes for the same alarm update this notification.
        notificationManager.notify(alarm.getId().toString(), 4, notification);
    }

    /**
     * Posts the high-priority alert for an alarm of the user's own unit, on the alarm or
     * readiness-test channel, with confirm and decline buttons next to the tap action that opens
     * the alarm.
     */
    private void showAlarmNotification(Alarm alarm) {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("user_option_args", 3);
        intent.putExtra("alarm", alarm);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode.getAndIncrement(),
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Mobile alarms use the preposition "od" before the sender name, every other kind uses
        // "z".
        String by = (alarm.getKind() == AlarmKind.MOBILE) ? " od " : " z ";
        // The sender part is added only when the name is set; a non-test alarm from "B" gives
        // "Nowy alarm z B".
        String ticker = "Nowy " + ((alarm.getKind() != AlarmKind.COMBAT_TEST) ? "alarm" : "test gotowości")
                + ((!Utils.isStringNullOrEmpty(alarm.getBsisName())) ? (by + alarm.getBsisName()) : "");
        String title;
        // The title prefers an address over the sender name: sub-kind "S" with address "A" gives
        // "S: A", and sub-kind "S" without address from "B" gives "S z B". Without a sub-kind, the
        // generic alarm or test word takes its place.
        if (!Utils.isStringNullOrEmpty(alarm.getSubKind())) {
            title = alarm.getSubKind() + ((!Utils.isStringNullOrEmpty(alarm.getAddress())) ? (": " + alarm.getAddress()) : (by + alarm.getBsisName()));
        } else {
            String kind = (alarm.getKind() != AlarmKind.COMBAT_TEST) ? "Alarm" : "Test gotowości";
            if (!Utils.isStringNullOrEmpty(alarm.getAddress())) {
                kind += ": " + alarm.getAddress();
                title = kind;
            } else {
                title = kind + by + alarm.getBsisName();
            }
        }

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle(title);
        style.setSummaryText("Kliknij aby otworzyć");
        if (config.getShowDescription() && !Utils.isStringNullOrEmpty(alarm.getDescription())) {
            for (String line : alarm.getDescription().split("\n"))
                style.addLine(line);
        }

        // Test alarms use their own channel, so users can give them a different sound and
        // importance.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                (alarm.getKind() != AlarmKind.COMBAT_TEST) ? "alarm_raw" : "combat_test_raw")
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText("Kliknij aby otworzyć")
                .setStyle(style)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.alarm_notification)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Confirm and decline reuse option 3 and differ only in sub-option 2 or 3; pending intents
        // with equal intents differ only by request code, so each one takes its own counter value.
        Intent engageIntent = new Intent(getApplicationContext(), LoginActivity.class);
        engageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        engageIntent.putExtra("user_option_args", 3);
        engageIntent.putExtra("user_sub_option_args", 2);
        engageIntent.putExtra("alarm", alarm);

        PendingIntent pendingEngageIntent = PendingIntent.getActivity(getApplicationContext(), requestCode.getAndIncrement(),
                engageIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Intent declineIntent = new Intent(getApplicationContext(), LoginActivity.class);
        declineIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        declineIntent.putExtra("user_option_args", 3);
        declineIntent.putExtra("user_sub_option_args", 3);
        declineIntent.putExtra("alarm", alarm);

        PendingIntent pendingDeclineIntent = PendingIntent.getActivity(getApplicationContext(), requestCode.getAndIncrement(),
                declineIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        builder.addAction(R.drawable.apply, getString(R.string.confirm), pendingEngageIntent)
               .addAction(R.drawable.error, getString(R.string.decline), pendingDeclineIntent);

        // A missing setting, either system default URI or a "file" URI falls back to the bundled
        // alarm sound; any other stored URI is used. It plays on the alarm stream, so it follows
        // the alarm volume rather than the notification volume.
        int settingId = (alarm.getKind() == AlarmKind.COMBAT_TEST) ? R.string.COMBAT_TEST_NOTIFICATION_SETTING : R.string.ALARM_NOTIFICATION_SETTING;
        String soundUriString = prefs.getString(getString(settingId), null);
        Uri uri;
        if (Utils.isStringNullOrEmpty(soundUriString) ||
                Settings.System.DEFAULT_ALARM_ALERT_URI.toString().equals(soundUriString) ||
                Settings.System.DEFAULT_NOTIFICATION_URI.toString().equals(soundUriString) ||
                soundUriString.startsWith("file"))
            uri = Uri.parse("android.resource://pl.net.cylator.eremiza/raw/alarm");
        else
            uri = Uri.parse(soundUriString);
        builder.setSound(uri, AudioManager.STREAM_ALARM);

        Notification notification = builder.build();
        // Id 3 with the alarm id as tag, separate from the other-unit id 4, so both kinds of
        // notification can show for one alarm.
        notificationManager.notify(alarm.getId().toString(), 3, notification);
    }

    /**
     * Shows counts from the latest delivery report. It uses id 5 with no tag, so each status
     * update replaces the previous one whichever alarm it concerns.
     */
    private void showAlarmStatusNotification(Alarm alarm) {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("user_option_args", 3);
        intent.putExtra("alarm", alarm);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode.getAndIncrement(),
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String by = (alarm.getKind() == AlarmKind.MOBILE) ? " od " : " z ";
        String ticker = "Aktualizacja statusu " + ((alarm.getKind() != AlarmKind.COMBAT_TEST) ? "alarmu" : "testu gotowości")
                + ((!Utils.isStringNullOrEmpty(alarm.getBsisName())) ? (by + alarm.getBsisName()) : "");
        String title;
        if (!Utils.isStringNullOrEmpty(alarm.getSubKind())) {
            title = alarm.getSubKind() + ((!Utils.isStringNullOrEmpty(alarm.getAddress())) ? (": " + alarm.getAddress()) : (by + alarm.getBsisName()));
        } else {
            String kind = (alarm.getKind() != AlarmKind.COMBAT_TEST) ? "Alarm" : "Test gotowości";
            if (!Utils.isStringNullOrEmpty(alarm.getAddress())) {
                kind += ": " + alarm.getAddress();
                title = kind;
            } else {
                title = kind + by + alarm.getBsisName();
            }
        }

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle(title);
        // The summary shows the user's own response and the lines below list the counters filled
        // by sendAlarmDelivered or by the push payload.
        style.setSummaryText("Twój status: " + alarm.getStatus().toString());
        style.addLine("Alarmowano: " + alarm.getDelivered());
        style.addLine("Potwierdziło: " + alarm.getConfirmed());
        style.addLine("Odrzuciło: " + alarm.getDeclined());

        // The driver total includes category C drivers, so the B count is the difference: 5
        // drivers with 2 of category C show "C: 2" and "B: 3"; 3 with 3 show only "C: 3"; 4 with 0
        // show only "B: 4"; 0 with 0 show "C: 0".
        if (alarm.getDrivers() == alarm.getDriversCatC()) {
            style.addLine("Kierowcy C: " + alarm.getDriversCatC());
        } else {
            if (alarm.getDriversCatC() == 0) {
                style.addLine("Kierowcy B: " + alarm.getDrivers());
            } else {
                style.addLine("Kierowcy C: " + alarm.getDriversCatC());
                style.addLine("Kierowcy B: " + (alarm.getDrivers() - alarm.getDriversCatC()));
            }
        }

        style.addLine("Dowódcy: " + alarm.getCommanders());
        style.addLine("Pierwsza pomoc: " + alarm.getFirstAid());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "alarm_status_raw")
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText("Kliknij aby otworzyć")
                .setStyle(style)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.alarm_status_notification)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // A non-empty custom URI is used, an empty string means silence, and a missing setting,
        // the default notification URI or a "file" URI selects the bundled status sound.
        String soundUriString = prefs.getString(getString(R.string.ALARM_STATUS_NOTIFICATION_SETTING), null);
        if ((soundUriString != null) &&
                !Settings.System.DEFAULT_NOTIFICATION_URI.toString().equals(soundUriString) &&
                !soundUriString.startsWith("file")) {
            if (!soundUriString.isEmpty())
                builder.setSound(Uri.parse(soundUriString));
        } else {
            Uri uri = Uri.parse("android.resource://pl.net.cylator.eremiza/raw/status");
            builder.setSound(uri);
        }

        Notification notification = builder.build();
        notificationManager.notify(5, notification);
    }

    /**
     * Reports this device's receipt of the alarm to the server and then copies back the server's
     * counters. It reads config and currentLocation, so it only works after onMessageReceived
     * setup.
     */
    private void sendAlarmDelivered(Alarm alarm /* note: here alarm is filled with fresh data */) {
        // Coordinates are appended only when Utils.isLocationAccurate accepts the last known fix.
        String url = config.getApiPath() + "Alarm/Status?bsisId=" + config.getUserBsisId() + "&alarmId=" + alarm.getId() + "&status=" + AlarmNotificationStatus.DELIVERED.getNumber();
        if (Utils.isLocationAccurate(currentLocation))
            url += "&latitude=" + currentLocation.getLatitude() + "&longitude=" + currentLocation.getLongitude();

        HttpConnection connection = new HttpConnection();
        try {
            connection.open(url, HttpConnection.RequestMethod.POST);
            connection.setHeader("Content-Type", "application/json");
            connection.setHeader("JWT", Utils.createJwtHeader(config.getApiUserLogin(), config.getApiPasswordHash()));
            connection.execute();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
                throw new NetworkException("Status code = " + connection.getResponseCode() + ". " + connection.getResponse(), connection.getResponseCode());
            }

            // The body must be a JSON object; an empty body, as a 204 may return, makes this
            // throw, so the outer catch logs it and the counters, save and forward below are
            // skipped.
            JSONObject json = new JSONObject(connection.getResponse());
            // The status is set only after the server accepted the report.
            alarm.setStatus(AlarmNotificationStatus.DELIVERED);
            try {
                // Each counter is read in its own try, so a missing or non-numeric field keeps
                // that counter's previous value without losing the others.
                alarm.setDelivered(json.getInt("notified"));
            } catch (Exception ex) {
                Utils.log(ex);
            }
            try {
                alarm.setConfirmed(json.getInt("confirmed"));
            } catch (Exception ex) {
                Utils.log(ex);
            }
            try {
                alarm.setDeclined(json.getInt("declined"));
            } catch (Exception ex) {
                Utils.log(ex);
            }
            try {
                alarm.setCommanders(json.getInt("commanders"));
            } catch (Exception ex) {
                Utils.log(ex);
            }
            try {
                alarm.setDrivers(json.getInt("drivers"));
            } catch (Exception ex) {
                Utils.log(ex);
            }
            try {
                alarm.setDriversCatC(json.getInt("driversCatC"));
            } catch (Exception ex) {
                Utils.log(ex);
            }
            try {
                alarm.setFirstAid(json.getInt("firstAid"));
            } catch (Exception ex) {
                Utils.log(ex);
            }

            /** zapisuję dotychczasową wiadomość chcąc zapisać nowe dane */
            try {
                // A failed save is only logged; the updated alarm is still forwarded below.
                DatabaseAdapter adapter = new DatabaseAdapter(this);
                adapter.saveAlarm(alarm);
            } catch (Exception ex) {
                Utils.log(ex);
            }

            // The service receives the refreshed alarm wrapped in a new SyncMessage, as if it had
            // come from a push.
            if (TerminalService.isRunning()) /** uruchamiam serwis w trybie statycznym */ {
                try {
                    Intent intent = new Intent(this, TerminalService.class);
                    intent.putExtra("sync", new SyncMessage(alarm));
                    startService(intent);
                } catch (Exception ex) {
                    Utils.log(ex);
                }
            }
        } catch (Exception ex) {
            Utils.log(ex, "Request: " + url);
        } finally {
            connection.close();
        }
    }

    /**
     * All four handlers are synchronized on the service instance, so two pushes handled at once do
     * not interleave their reads and writes of the same rows. The method returns false only for a
     * missing or invalid alarm or an other-unit alarm without unit ids; every handled case returns
     * true.
     */
    private synchronized boolean processAlarmRequest(SyncMessage message, User user) {
        Alarm alarm = message.getAlarm();
        // Returning false here prevents the message from being forwarded to TerminalService.
        if (alarm == null || !alarm.isValid())
            return false;

        // An alarm whose unit differs from the user's own is stored as delivered under the user's
        // unit id and, for new alarms only, shown through showCcNotification; it never triggers
        // sound, dialogs or a delivery report. Save and notification failures are logged and still
        // return true.
        if (!Utils.equals(alarm.getOuId(), config.getUserBsisOuId()))
        {
            if (config.getUserCcOrgId() == null || config.getUserBsisId() == null)
                return false;

            try {
                alarm.setStatus(AlarmNotificationStatus.DELIVERED);
                alarm.setBsisId(config.getUserBsisId()); /** bieżąca plac. z e-Remizy dowódcy */
                DatabaseAdapter adapter = new DatabaseAdapter(this);
                adapter.saveAlarm(alarm);

                if ((message.getSyncKind() == SyncKind.ALARM) && prefs.getBoolean(getString(R.string.SHOW_CC_ALARM_NOTIFICATIONS_SETTING), true))
                    showCcNotification(alarm);
            } catch (Exception ex) {
                Utils.log(ex);
            }

            return true;
        }

        /** jestem dotknięty tym alarmem */

        DatabaseAdapter adapter = new DatabaseAdapter(this);
        // This must be read before saveAlarm below, which would make every alarm look persisted;
        // it separates a first arrival from an update.
        boolean isAlarmPersisted = adapter.isAlarmPersisted(alarm);

        try {
            if (isAlarmPersisted) {
                // For a known alarm the local response and time cost are kept, so a server update
                // cannot overwrite what the user already answered.
                alarm.setStatus(adapter.getAlarmNotificationStatus(alarm.getId()));
                alarm.setTimeCost(adapter.getAlarmTimeCost(alarm.getId()));
            } else {
                alarm.setStatus(AlarmNotificationStatus.DELIVERED);
                // The travel time is estimated only on first arrival and only when both the alarm
                // and the device have coordinates; a failed estimate is logged and the alarm is
                // still saved.
                if (alarm.getLatLong() != null && currentLocation != null) {
                    try {
                        alarm.setTimeCost(new GeocoderCylator(user).getTimeCost(
                                alarm.getLatitude(), alarm.getLongitude(),
                                currentLocation.getLatitude(), currentLocation.getLongitude()));
                    } catch (Exception ex) {
                        Utils.log(ex);
                    }
                }
            }

            adapter.saveAlarm(alarm);
        } catch (Exception ex) {
            Utils.log(ex);
        }

        // Deleted, already known or expired alarms, and all alarms in car mode, take the quiet
        // branch with no alert sound; a new, live alarm on a personal device takes the alert
        // branch below.
        if (alarm.isDeleted() || isAlarmPersisted || config.getCarMode() ||
                ((alarm.getExpiration().getTime()) <= System.currentTimeMillis())) {
            // A status notification is an opt-in, defaulting to off, shown only for status pushes
            // on a personal device when the alarm belongs to the user's unit or the user confirmed
            // it.
            if ((message.getSyncKind() == SyncKind.ALARM_STATUS) && !config.getCarMode() &&
                    (Utils.equals(alarm.getBsisId(), config.getUserBsisId()) || (alarm.getStatus() == AlarmNotificationStatus.CONFIRMED)) &&
                    prefs.getBoolean(getString(R.string.SHOW_PARTICIPATION_NOTIFICATIONS_SETTING), false)) {
                showAlarmStatusNotification(alarm);
            } else if (!alarm.isDeleted() && !isAlarmPersisted && config.getCarMode()) { // pojazd
                if (!TerminalService.isRunning())
                    return true;

                // Auto navigation needs the setting, coordinates and an alarm that has not yet
                // expired by the time this check runs.
                if (config.getCarAutoNavigate() && alarm.getLatLong() != null && ((alarm.getExpiration().getTime()) > System.currentTimeMillis())) {
                    try {
                        Intent intent = new Intent(this, TerminalService.class);
                        intent.putExtra("alarm", alarm);
                        startService(intent);
                    } catch (Exception ex) {
                        Utils.log(ex);
                    }
                }
            }
        } else {
            // The alert path tries the full-screen alarm through TerminalService when the dialog
            // setting is on and overlays are allowed, then a notification, and finally plain sound
            // and vibration. When TerminalService is not running, the alarm is shown as a
            // notification if the channel and setting allow it; otherwise the method returns
            // without a delivery report.
            if (TerminalService.isRunning()) {
                if (config.getShowAlarmDialog() && Utils.canDrawOverlays(this)) // chciałbym otworzyć alarmowo Activity
                {
                    try {
                        Intent intent = new Intent(this, TerminalService.class);
                        intent.putExtra("alarm", alarm);
                        startService(intent);
                    } catch (Exception ex) {
                        Utils.log(ex);
                    }
                } else if (alarmNotificationsEnabled && prefs.getBoolean(getString(R.string.SHOW_ALARM_NOTIFICATIONS_SETTING), true)) // jeżeli brak overlay ale notyfikacje są, to wyświetlam
                    showAlarmNotification(alarm);
                else { // brak overlay i notyfikacji: odtwarzam dźwięk alarmu i wibruję
                    try {
                        /** Create a Ringtone */
                        String soundUriString;
                        // On Android 8+ the sound the user picked for the channel is used; older
                        // versions read the stored preference instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel channel = notificationManager.getNotificationChannel((alarm.getKind() == AlarmKind.COMBAT_TEST)
                                    ? "combat_test_raw" : "alarm_raw");
                            soundUriString = ((channel != null) && (channel.getSound() != null)) ? channel.getSound().toString() : null;
                        } else {
                            int settingId = (alarm.getKind() == AlarmKind.COMBAT_TEST) ? R.string.COMBAT_TEST_NOTIFICATION_SETTING : R.string.ALARM_NOTIFICATION_SETTING;
                            soundUriString = prefs.getString(getString(settingId), null);
                        }

                        Uri uri;
                        // Unlike showAlarmNotification, a "file" URI is played as it is here; only
                        // empty values and the two system default URIs map to the bundled alarm
                        // sound.
                        if (Utils.isStringNullOrEmpty(soundUriString) ||
                                Settings.System.DEFAULT_ALARM_ALERT_URI.toString().equals(soundUriString) ||
                                Settings.System.DEFAULT_NOTIFICATION_URI.toString().equals(soundUriString))
                            uri = Uri.parse("android.resource://pl.net.cylator.eremiza/raw/alarm");
                        else
                            uri = Uri.parse(soundUriString);

                        // Alarm usage makes the ringtone follow alarm volume; a failure, including
                        // a null ringtone, is caught and logged so vibration below still runs.
                        final Ringtone alarmRingtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                        alarmRingtone.setAudioAttributes(new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_ALARM).build());
                        // A main-looper handler stops the ringtone after 30 seconds if it is still
                        // playing, so it does not loop on.
                        alarmRingtone.play();

                        /** Stop the ringtone after 30 sec. */
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (alarmRingtone.isPlaying())
                                    alarmRingtone.stop();
                            }
                        }, 30 * 1000);
                    } catch (Exception ex) {
                        Utils.log(ex, "Błąd odtwarzania powiadomienia o alarmie: ");
                    }

                    /** alarmowe wibrowanie */
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibration also uses alarm attributes so it is treated like an alarm and not
                    // like a notification.
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build();
                    // The array alternates wait and vibrate times in milliseconds, starting with
                    // no delay; it gives two rounds of 500, 750 and 1000 ms buzzes with 500 ms
                    // pauses, about 7 seconds in all, and -1 plays it once without repeating.
                    final long[] pattern = {0, 500, 500, 750, 500, 1000, 500, 500, 500, 750, 500, 1000};
                    vibrator.vibrate(pattern, -1, audioAttributes);
                }
            } else if (!alarmNotificationsEnabled || !prefs.getBoolean(getString(R.string.SHOW_ALARM_NOTIFICATIONS_SETTING), true))
                return true;
            else
                showAlarmNotification(alarm);
        }

        // Only the first arrival is reported as delivered, and only with a unit id, an API path
        // and a network connection; the request runs on this handler's thread before it returns.
        if (!isAlarmPersisted && config.getUserBsisId() != null && !Utils.isStringNullOrEmpty(config.getApiPath()) && Connectivity.isConnected(this))
            sendAlarmDelivered(alarm);

        return true;
    }

    /**
     * Accepts only notes addressed to the user's unit. The server id is mapped to a local id, and
     * a null local id means a new note; the note is marked SENT and saved under the id the adapter
     * returns. A notification is opt-in, defaulting to off, and uses the fixed id 8, so the newest
     * note replaces the previous one.
     */
    private synchronized boolean processNoteRequest(SyncMessage message) {
        Note note = message.getNote();
        if (note == null || !note.isValid() || !Utils.equals(note.getBsisId(), config.getUserBsisId()))
            return false;

        boolean isNotePersisted = false;
        DatabaseAdapter adapter = new DatabaseAdapter(this);
        try {
            note.setId(adapter.getNoteId(note.getRemizaId()));
            note.setStatus(NoteStatus.SENT);
            // Must be computed between the lookup and saveNote, which reassigns the id and would
            // make every note look persisted.
            isNotePersisted = (note.getId() != null);
            note.setId(adapter.saveNote(note));

        } catch (Exception ex) {
            Utils.log(ex);
        }

        // Deleted notes are stored but never announced; the ticker tells apart a new note from an
        // update.
        if (!note.isDeleted() && prefs.getBoolean(getString(R.string.SHOW_NOTE_NOTIFICATIONS_SETTING), false)) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("user_option_args", 2);
            intent.putExtra("note", note);
            String ticker = isNotePersisted ? "Aktualizacja notatki" : "Nowa notatka";
            String title = note.getContent();
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode.getAndIncrement(),
                    intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "other")
                    .setTicker(ticker)
                    .setContentTitle(title)
                    .setContentText("Kliknij aby otworzyć")
                    .setSmallIcon(R.drawable.note_notification)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();

            notificationManager.notify(8, notification);
        }

        return true;
    }

    /**
     * Accepts only chat messages of the user's own unit and stores them under the local id looked
     * up by server id, keeping the locally stored read flag. Returns true once accepted, even if
     * saving fails or no notification is shown.
     */
    private synchronized boolean processChatMessageRequest(SyncMessage message) {
        ChatMessage chatMessage = message.getChatMessage();
        if (chatMessage == null || !chatMessage.isValid() || !Utils.equals(chatMessage.getOuId(), config.getUserBsisOuId()))
            return false;

        boolean isChatMessagePersisted = false;
        DatabaseAdapter adapter = new DatabaseAdapter(this);
        try {
            // The read flag is looked up by the local id just found, so an update does not mark an
            // already read message unread.
            chatMessage.setId(adapter.getChatMessageId(chatMessage.getRemizaId()));
            chatMessage.setRead(adapter.isChatMessageRead(chatMessage.getId()));
            chatMessage.setStatus(NoteStatus.SENT);
            isChatMessagePersisted = (chatMessage.getId() != null);
            chatMessage.setId(adapter.saveChatMessage(chatMessage));

        } catch (Exception ex) {
            Utils.log(ex);
        }

        // Notifications are skipped in car mode, for deleted messages and for messages acquired
        // over an hour ago (3,600,000 ms); one acquired 61 minutes earlier is stored silently.
        if (!config.getCarMode() && !chatMessage.isDeleted() &&
                (Calendar.getInstance().getTimeInMillis() - chatMessage.getAquired().getTime()) <= (60 * 60 * 1000) /* godzina czasu */) {
            if (prefs.getBoolean(getString(R.string.SHOW_CHAT_NOTIFICATIONS_SETTING), true)) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("user_option_args", 4);
                intent.putExtra("chat_message", chatMessage);
                String ticker = isChatMessagePersisted ? "Aktualizacja wiadomości" : "Nowa wiadomość";
                // The content is HTML, so tags are stripped before it is used as title and inbox
                // line.
                String title = Html.fromHtml(chatMessage.getContent(), Html.FROM_HTML_MODE_LEGACY).toString();

                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                style.setBigContentTitle("Nowe wiadomości");
                style.setSummaryText("Kliknij aby otworzyć");
                // Lines from the chat notification still on screen, id 7, are copied first so the
                // inbox keeps growing: two visible lines plus this message give three; once the
                // user dismisses it the list starts again from one line.
                for (StatusBarNotification tempNotification : notificationManager.getActiveNotifications()) {
                    if ((tempNotification.getId() == 7) && tempNotification.getNotification().extras.containsKey(NotificationCompat.EXTRA_TEXT_LINES)) {
                        CharSequence[] lines = tempNotification.getNotification().extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES);
                        if (lines != null && lines.length > 0) {
                            for (CharSequence line : lines)
                                style.addLine(line);
                        }
                    }
                }
                style.addLine(title);

                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode.getAndIncrement(),
                        intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "chat_message_raw")
                        .setTicker(ticker)
                        .setContentTitle(title)
                        .setContentText("Kliknij aby otworzyć")
                        .setStyle(style)
                        .setSmallIcon(R.drawable.chat_message_notification)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

                // Same sound rule as for status notifications, with the bundled chat sound as
                // fallback.
                String soundUriString = prefs.getString(getString(R.string.CHAT_MESSAGE_NOTIFICATION_SETTING), null);
                if ((soundUriString != null) && !Settings.System.DEFAULT_NOTIFICATION_URI.toString().equals(soundUriString) &&
                        !soundUriString.startsWith("file")) {
                    if (!soundUriString.isEmpty())
                        builder.setSound(Uri.parse(soundUriString));
                } else {
                    Uri uri = Uri.parse("android.resource://pl.net.cylator.eremiza/raw/chat_message");
                    builder.setSound(uri);
                }

                // Reusing id 7 replaces the earlier chat notification with the merged one.
                notificationManager.notify(7, builder.build());
            }
        }

        return true;
    }

    /**
     * Sets the administration warning flag with a synchronous commit before any notification, so
     * the flag is stored even when these notifications are turned off. Shows a notification with
     * the fixed id 6, so a later new-user push replaces the earlier one, and always returns true
     * for a valid user.
     */
    private synchronized boolean processNewUserRequest(SyncMessage message) {
        BaseUser newUser = message.getUser();
        if (newUser == null || !newUser.isValid())
            return false;

        /** Powiadomienie administracyjne ustawiam w czasie rzeczywistym */
        prefs.edit().putBoolean(getString(R.string.ADMIN_WARNING_SETTING), true).commit();

        if (prefs.getBoolean(getString(R.string.SHOW_ADMINISTRATION_NOTIFICATIONS_SETTING), true)) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("user_option_args", 5);
            intent.putExtra("new_user", newUser);
            // The title joins the user's name and organisation name; a user "Jan" from "OSP X"
            // gives a title ending "Jan z jednostki: OSP X".
            String title = "Nowy użytkownik e-Remiza: " + newUser.getName() + " z jednostki: " + newUser.getOrgName();
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode.getAndIncrement(),
                    intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "other")
                    .setTicker("Nowy użytkownik e-Remiza")
                    .setContentTitle(title)
                    .setContentText("Kliknij aby zautoryzować")
                    .setSmallIcon(R.drawable.new_user_notification)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();

            // Tapping opens LoginActivity with option 5 and the new user attached for approval.
            notificationManager.notify(6, notification);
        }

        return true;
    }
}
