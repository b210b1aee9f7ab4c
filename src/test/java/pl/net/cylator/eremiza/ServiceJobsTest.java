/*
 * Drives the app's background jobs end to end against the local server that AppTest provides,
 * checking both what reaches the server and what lands in the local database. Positions are fed
 * through the shadow LocationManager, the camera through a started-activity result, and phone
 * calls and boot through direct receiver calls. The tests that simulate a process restart reset
 * the Operations singleton and the bound TerminalService by hand. They then step the main looper
 * with runUntil, so that any service start the app requests runs before queued tasks.
 */
package pl.net.cylator.eremiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.map.GeocoderCylator;
import pl.net.cylator.eremiza.model.GeoPos;
import pl.net.cylator.eremiza.model.enums.AdmLevel;
import pl.net.cylator.eremiza.model.enums.CatalogKind;
import pl.net.cylator.eremiza.service.ERemizaFirebaseMessagingService;
import pl.net.cylator.eremiza.service.PhoneStateBroadcastReceiver;
import pl.net.cylator.eremiza.service.StartAtBootBroadcastReceiver;
import pl.net.cylator.eremiza.service.TerminalService;

/**
 * The service jobs: location reporting and GPS info, photos and the media queue, background log-in, sync and
 * push-token registration, GPX recording.
 */
public class ServiceJobsTest extends AppTest {

    /**
     * Counts the fixes delivered in the current test, giving each fix a later elapsed time; JUnit
     * makes a new instance per test, so it starts at zero each time.
     */
    private long fixes;

    /** FileProvider keeps the first test's folders in a static cache, while each test's app has its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reflection reaches the private static map so that it can be emptied, and the roots are
        // then read again from the current test's app.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Simulates one fix from the given provider, then idles the main looper so listeners posted
     * there run before the caller's checks.
     */
    private void deliver(String provider, double lat, double lon, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // For example, the first fix gets 3.6e12 ns (one hour) and the second gets 7.2e12 ns (two
        // hours).
        location.setElapsedRealtimeNanos(++fixes * 3_600_000_000_000L); // fixes an hour apart pass any update interval
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that state changes posted by a click are stored before the preference is
     * read; a missing value reads as 0.
     */
    private int reportingState() {
        shadowOf(Looper.getMainLooper()).idle();
        return prefs.getInt(app.getString(R.string.LOCALIZE_STATE_SETTING), 0);
    }

    /**
     * Standby reporting is switched on before log-in, so the reporting button starts with the
     * standby label.
     */
    @Test
    public void gpsInfoTogglesReportingSendsPositionsAndFindsTheAddress() throws Exception {
        prefs.edit().putBoolean(app.getString(R.string.STANDBY_POSITION_REPORTING_SETTING), true).commit();
        MainActivity main = logIn("strazak", "strazak1");
        shown(main).getView().findViewById(R.id.buttonGpsInfo).performClick();
        assertTrue(shown(main) instanceof GpsInfoFragment);
        Button reporting = main.findViewById(R.id.buttonLocalizationReporting);
        assertEquals(app.getString(R.string.localization_reporting_standby), reporting.getText().toString());

        // 50.0811° is 50° plus 4.866', that is 4' plus 51.96", which is shown rounded to 52.0".
        deliver(LocationManager.NETWORK_PROVIDER, 50.0811, 19.8927, 40);
        assertEquals("50°4'52.0\"", ((TextView) main.findViewById(R.id.textViewLatitude)).getText().toString());

        // Each click moves the stored reporting state; here it goes to 2, then to 1, and a third
        // click further down gives 0.
        reporting.performClick();
        assertEquals(2, reportingState());
        reporting.performClick();
        assertEquals(1, reportingState());
        assertEquals(app.getString(R.string.localization_reporting_off), reporting.getText().toString());

        // A coarse 500 m fix comes first and a 5 m fix second; the check below holds only if the
        // accurate fix is the last position the server received.
        deliver(LocationManager.GPS_PROVIDER, 50.0812, 19.8928, 500);
        deliver(LocationManager.GPS_PROVIDER, 50.0813, 19.8929, 5);
        waitFor(() -> server.positions.stream().anyMatch(p -> p.get("bsisId").getAsInt() == 11));
        assertEquals(50.0813, server.positions.get(server.positions.size() - 1).get("latitude").getAsDouble(), 1e-6);

        // The address dialog appears off the main thread's timing, so the test polls for it
        // instead of asserting right away.
        main.findViewById(R.id.buttonFindAddress).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Leśna"));
        // Copies the fourth stored address, changes its city and appends it, so the lookup below
        // has an entry that only this city can match.
        JsonObject village = server.addresses.get(3).deepCopy();
        village.addProperty("city", "Nowa Wieś");
        server.addresses.add(village);
        // The geocoder is built with a null context and empty leading parts, so the match rests on
        // the city, street and house number alone.
        List<Address> found = new GeocoderCylator(null).getFromLocationName("", "", "", "Nowa Wieś", "Polna", "3");
        assertEquals("Nowa Wieś", found.get(0).getSubLocality());

        reporting.performClick();
        assertEquals(0, reportingState());
        // With reporting off and no track saved, the recordings button answers only with a toast.
        main.findViewById(R.id.buttonGpxRecordings).performClick();
        assertEquals("Brak zapisanych tras GPX", ShadowToast.getTextOfLatestToast());
    }

    /** Presses the picture button and returns a photo as the camera would. */
    private void takePicture(MainActivity main) throws Exception {
        // The click starts the camera for a result; the intent is taken from the shadow so the
        // test can play the camera's part.
        main.findViewById(R.id.buttonPictureOrNotesOrChat).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a 64×48 JPEG to the output URI the app put in the intent, where a real camera app
        // would store the picture.
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the app must read the photo from the URI it supplied.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photoIsQueuedListedClearedAndUploaded() throws Exception {
        MainActivity main = logIn("strazak", "strazak1");
        // Uploads need the file database address, so the test waits for it before the network is
        // cut.
        waitFor(() -> Operations.getInstance().isFileDbConfigured());
        // Keeps the active network so it can be restored after the offline part.
        NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        setNetwork(null);
        Thread.sleep(1000); // the media sender notices it between its half-second queue polls
        takePicture(main);

        // Opens the queue screen on its own, as the user would; it lists the one photo taken
        // offline.
        UploadingMediaListActivity queue = Robolectric.buildActivity(UploadingMediaListActivity.class).setup().get();
        ListView list = queue.findViewById(R.id.listViewMedia);
        assertEquals(1, list.getAdapter().getCount());
        // Clearing empties the queue and closes the screen, so the first photo is never sent.
        queue.findViewById(R.id.buttonClearMediaQueue).performClick();
        assertTrue(queue.isFinishing());
        assertEquals(0, new DatabaseAdapter(app).getMediaEntries(11, true).size());

        // Back online, only the second photo is uploaded: one media record and one stored file.
        setNetwork(network);
        takePicture(main);
        waitFor(() -> server.media.size() == 1);
        assertEquals(1, server.files.size());
        // The media record must point at the stored file's key, so the file is uploaded before its
        // record.
        assertEquals(server.files.keySet().iterator().next(), server.media.get(0).get("fileDbLink").getAsString());
        assertEquals(0, new DatabaseAdapter(app).getMediaEntries(11, true).size());
    }

    /**
     * Closing part shared by the server JSON built below: the time fields, a record version of 1
     * and the closing brace.
     */
    private static final String TIMES = ",\"aquired\":\"2025-03-21T10:00:00.000+0100\",\"modified\":\"2025-03-21T10:00:00.000+0100\",\"recVerNo\":1}";

    /** A chat message the server got after the device last synchronized. */
    private void newChatMessage(String content) {
        // remizaId grows with the list size, so the first message gets 601 and the second 602,
        // keeping server ids distinct.
        server.chatMessages.add(JsonParser.parseString("{\"remizaId\":" + (601 + server.chatMessages.size())
                + ",\"ouId\":100,\"bsisId\":14,\"content\":\"" + content + "\"" + TIMES).getAsJsonObject());
    }

    /**
     * Reads the local database through a fresh adapter, so the check sees what sync stored
     * whatever the screens show.
     */
    private boolean synced(String content) {
        return new DatabaseAdapter(app).getChatMessageList(100, 10, 0).stream().anyMatch(m -> content.equals(m.getContent()));
    }

    @Test
    public void logInSyncsTheDataAndRegistersThePushToken() {
        // The note and the first chat message exist before log-in, so only the initial sync can
        // bring them in.
        server.notes.add(JsonParser.parseString("{\"remizaId\":501,\"bsisId\":12,\"title\":\"Dyżur\",\"content\":\"Sobota\"" + TIMES).getAsJsonObject());
        newChatMessage("Zbiórka");
        logIn("admin", "admin1");
        // The test takes this admin flag as the point after which the synced catalogs, units,
        // alarms and messages are in place.
        waitFor(() -> prefs.getBoolean(app.getString(R.string.ADMIN_WARNING_SETTING), false));
        DatabaseAdapter db = new DatabaseAdapter(app);
        assertEquals(3, db.getCatalogValueList(CatalogKind.CHAT_MESSAGE_TEMPLATE).size());
        assertEquals("Dębina", db.getAdmList(AdmLevel.MUNICIPALITY, 1206L).get(0).getName());
        assertEquals(2, db.getAlarmList(100, 10, 0).size());
        // The file database address is the API path with "api" replaced, so ".../api/" becomes
        // ".../filedb/".
        assertEquals(server.getApiPath().replace("api", "filedb"), prefs.getString(app.getString(R.string.FILE_DB_ADDRESS_SETTING), ""));
        assertTrue(synced("Zbiórka"));
        assertEquals("Dyżur", db.getNoteList(12, 10, 0).get(0).getTitle());
        // A one-slot array lets the listener lambda hand the token out; the wait lasts until the
        // server holds that token.
        String[] token = new String[1];
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> token[0] = t);
        waitFor(() -> server.gcmIds.containsKey(token[0]));

        // The assertion that follows is not polled, so the new token must already be registered
        // when onNewToken returns.
        Robolectric.buildService(ERemizaFirebaseMessagingService.class).create().get().onNewToken("token-1");
        assertTrue(server.gcmIds.containsKey("token-1"));

        // A message posted while offline must be fetched once the network comes back.
        NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        setNetwork(null);
        newChatMessage("Wyjazd");
        setNetwork(network);
        waitFor(() -> synced("Wyjazd"));
    }

    /**
     * The process ends after an earlier log-in: the user stays stored as logged in, while Operations and the
     * service (created, not started) begin anew.
     */
    private void restartAfterLogIn() throws Exception {
        // The log-in runs its first sync, which must bring in the chat message the caller added,
        // before the process is torn down.
        logIn("strazak", "strazak1");
        waitFor(() -> synced("Zbiórka"));
        // Operations is closed and the old service destroyed before the singleton field is
        // cleared, so the next getInstance builds a fresh Operations.
        Operations.getInstance().close(true);
        service.destroy();
        Field instance = Operations.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The new service is only created, and binds to it return its binder, so any start has to
        // come from the app itself.
        service = Robolectric.buildService(TerminalService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TerminalService.class),
                new ComponentName(app, TerminalService.class), service.get().onBind(new Intent()));
        // Starts and activities left over from the first log-in are dropped, so runUntil and the
        // checks see only the new ones.
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();
        // Added after the first sync, so finding it locally proves that a second sync ran after
        // the restart.
        newChatMessage("Wyjazd");
    }

    /** Runs the main looper task by task; a service start the app asks for runs before anything else, as in the system. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 15 seconds; while the looper is idle, the sleeps let background threads
        // move on.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            Intent start = shadowOf(app).getNextStartedService(); // the host lists bindings here too
            if (start != null) {
                // A start is run when it carries extras or when the service is not yet running; a
                // plain request reaching a service that already runs is dropped.
                if (start.getExtras() != null || !TerminalService.isRunning()) {
                    service.withIntent(start).startCommand(0, 1);
                }
            } else if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else if (System.currentTimeMillis() < end) {
                Thread.sleep(20);
            } else {
                throw new AssertionError("condition not met in time");
            }
        }
    }

    /**
     * Sends one phone-state broadcast straight to the receiver, with a fixed caller number.
     */
    private void phone(String state) {
        new PhoneStateBroadcastReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+48555000222"));
    }

    /**
     * Auto-start is enabled only after the restart, so the boot receiver is the one that brings
     * the service up.
     */
    @Test
    public void bootLogsTheStoredUserInAndSyncs() throws Exception {
        newChatMessage("Zbiórka");
        restartAfterLogIn();
        prefs.edit().putBoolean(app.getString(R.string.AUTO_START_SETTING), true).commit();
        // The boot intent is handed to the receiver directly, and runUntil then carries out the
        // service starts it asks for.
        new StartAtBootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        runUntil(() -> synced("Wyjazd"));
        assertEquals("strazak", Operations.getInstance().getCurrentUser().getLogin());
        assertEquals("strazak", service.get().getConfig().getApiUserLogin());
        assertTrue(TerminalService.isRunning());
    }

    /**
     * The call goes from ringing to off-hook to idle, so it was answered; the test waits for sync
     * and for reporting state 3.
     */
    @Test
    public void answeredAlarmCallLogsInAndReportsThePosition() throws Exception {
        newChatMessage("Zbiórka");
        restartAfterLogIn();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        runUntil(() -> synced("Wyjazd") && Operations.getInstance().getLocationReportingState() == 3);
    }

    /**
     * The same answered call with no network must open the pass-through screen, and that screen
     * finishes once log-in succeeds.
     */
    @Test
    public void answeredAlarmCallOfflineAsksForTheNetworkAndLogsInOnceItIsBack() throws Exception {
        newChatMessage("Zbiórka");
        restartAfterLogIn();
        NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        setNetwork(null);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        // The activity the receiver started is taken from the shadow and then built from the same
        // intent, so it sees the receiver's extras.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PassThroughActivity.class.getName(), intent.getComponent().getClassName());
        PassThroughActivity passThrough = Robolectric.buildActivity(PassThroughActivity.class, intent).setup().get();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Wykryto alarm"));

        setNetwork(network);
        // Restoring the network is what lets log-in, sync and reporting go ahead.
        runUntil(() -> synced("Wyjazd") && Operations.getInstance().getLocationReportingState() == 3);
        assertTrue(passThrough.isFinishing());
    }
    /**
     * Automatic GPX saving is turned on so that ending the recording writes a file.
     */
    @Test
    public void gpxTrackIsRecordedThenListedSharedAndReadBack() throws Exception {
        prefs.edit().putBoolean(app.getString(R.string.AUTO_SAVE_GPX_SETTING), true).commit();
        MainActivity main = logIn("strazak", "strazak1");
        // The network fix comes before the recording starts, giving it a known position.
        deliver(LocationManager.NETWORK_PROVIDER, 50.0811, 19.8927, 5);
        View gps = main.findViewById(R.id.buttonGpsInfo);
        // A long click starts recording and a second long click stops it; the toast confirms the
        // save.
        gps.performLongClick();
        deliver(LocationManager.GPS_PROVIDER, 50.0821, 19.8937, 5);
        deliver(LocationManager.GPS_PROVIDER, 50.0831, 19.8947, 5);
        gps.performLongClick();
        assertEquals("Pomyślnie zapisano trasę GPX", ShadowToast.getTextOfLatestToast());

        gps.performClick();
        shown(main).getView().findViewById(R.id.buttonGpxRecordings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView files = dialog.getListView();
        // A long click on the first file shares it; the activity started is a chooser holding the
        // share intent in EXTRA_INTENT.
        files.getOnItemLongClickListener().onItemLongClick(files, null, 0, 0);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/gpx+xml", share.getType());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI comes from the FileProvider authority, which resolves only because the cached
        // roots were cleared.
        assertEquals("pl.net.cylator.eremiza.provider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith(".gpx"));

        // Clicking the file opens a fragment whose "gpx" argument holds the points read back from
        // the file.
        shadowOf(dialog).clickOnItem(0);
        List<GeoPos> points = shown(main).getArguments().getParcelableArrayList("gpx");
        // Three deliveries give three points, and the third point is the last GPS fix.
        assertEquals(3, points.size());
        assertEquals(50.0831, points.get(2).getLatitude(), 1e-4);
    }
}
