/*
 * Robolectric tests of alarm handling against the test server from AppTest. They cover alarms
 * raised by holding buttons, alarm pushes being stored and notified, answers sent from a
 * notification action or a list row, and when location reporting starts. Helpers act as a second
 * user by sending requests to the server with an admin JWT and then passing the newest recorded
 * push to the messaging service. The tests drive the UI through touch events, list rows and
 * dialogs, and advance the main looper by hand. Pushes are only sent after login and sync have
 * finished.
 */
package pl.net.cylator.eremiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.ListFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.HttpConnection;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;
import pl.net.cylator.eremiza.service.ERemizaFirebaseMessagingService;

public class AlarmJobsTest extends AppTest {

    /**
     * Naciska przycisk z paskiem postępu: przytrzymuje go do końca animacji (klatka po klatce, każda trwa też w czasie
     * rzeczywistym, bo aplikacja mierzy przytrzymanie zegarem systemu) albo puszcza po pierwszej klatce.
     */
    private static void press(View button, View bar, boolean hold) throws Exception {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Animation progress = bar.getAnimation();
        // Runs at most 500 frames, about 10 s of sleeping. With hold the press lasts until the
        // animation ends; without it, the press ends as soon as the animation has started.
        for (int i = 0; i < 500 && !progress.hasEnded() && (hold || !progress.hasStarted()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(20);
        }
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Drains the main looper, so click and touch handlers run before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loguje strażaka i czeka na koniec synchronizacji po zalogowaniu (w jej trakcie aplikacja pomija pushe). */
    private MainActivity logInAndSync() throws Exception {
        MainActivity main = logIn("strazak", "strazak1");
        waitForSync();
        return main;
    }

    /** Żądanie innego użytkownika jednostki (admin) do serwera; push, który serwer wtedy wysyła, trafia do aplikacji. */
    private void byAdmin(HttpConnection.RequestMethod method, String path, String body) throws Exception {
        HttpConnection connection = new HttpConnection();
        connection.open(server.getApiPath() + path, method);
        // The key is the SHA-256 of the password as 64 lowercase hex digits. %064x restores
        // leading zeros that BigInteger drops, so the hash has the same form the app signs with.
        connection.setHeader("JWT", Utils.createJwtHeader("admin", String.format("%064x",
                new BigInteger(1, MessageDigest.getInstance("SHA-256").digest("admin1".getBytes(StandardCharsets.UTF_8))))));
        if (body != null)
            connection.send(body);
        else
            connection.execute();
        // Wraps the newest recorded push under the "message" key and hands it to a newly created
        // messaging service, as if it had been delivered. This expects the request to have
        // produced a push.
        Robolectric.buildService(ERemizaFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("message", server.pushes.get(server.pushes.size() - 1))));
    }

    private long pushAlarmOfAdmin(int kind) throws Exception {
        byAdmin(HttpConnection.RequestMethod.PUT, "Alarm/Create", "{\"ouId\":100,\"bsisId\":12,\"bsisName\":\"Anna Nowak\",\"kind\":" + kind
                + ",\"aquired\":\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()) + "\"}");
        // The id of the alarm just created is read from the last alarm the server stored.
        return server.alarms.get(server.alarms.size() - 1).get("id").getAsLong();
    }

    /** Otwiera ekran alarmów krótkim naciśnięciem przycisku alarmu w menu. */
    private static Fragment openAlarms(MainActivity main) throws Exception {
        View menu = shown(main).getView();
        press(menu.findViewById(R.id.buttonAlarms), menu.findViewById(R.id.buttonProgressBar), false);
        return shown(main);
    }

    /** Naciska "Jadę" w wierszu listy alarmów i "Tak" w oknie potwierdzenia. */
    private static void confirm(Fragment alarms, int position) {
        row(alarms, position).findViewById(R.id.buttonConfirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        waitForSent();
    }

    private Integer serverStatus(long alarmId) {
        // Returns the status the server recorded on that alarm for bsisId 11, or null if there is
        // none.
        for (JsonObject r : server.alarmStatuses)
            if (r.get("alarmId").getAsLong() == alarmId && r.get("bsisId").getAsLong() == 11)
                return r.get("status").getAsInt();
        return null;
    }

    /** Czeka, aż zniknie okno "Wysyłanie..." AlarmManagera. */
    private static void waitForSent() {
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Wiersz listy alarmów (od najnowszego). */
    private static View row(Fragment alarms, int position) {
        ListView list = ((ListFragment) alarms).getListView();
        // Builds a new row view from the adapter, so it reflects the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void holdingTheAlarmButtonsCreatesAlarmsShownInTheList() throws Exception {
        // A set position lets the alarms raised here carry coordinates and an address.
        locate(50.0811, 19.8927);
        MainActivity main = logIn("strazak", "strazak1");
        View menu = shown(main).getView();
        press(menu.findViewById(R.id.buttonAlarms), menu.findViewById(R.id.buttonProgressBar), true);
        waitForSent();
        Fragment alarms = openAlarms(main);
        View view = alarms.getView();
        press(view.findViewById(R.id.buttonAlarm), view.findViewById(R.id.buttonProgressBar), true);
        waitForSent();
        press(view.findViewById(R.id.buttonCombatAlarm), view.findViewById(R.id.buttonCombatProgressBar), true);
        waitForSent();

        // Alarmy z pozycją i adresem z usługi geo, test gotowości bez pozycji
        assertEquals(6, server.alarms.size());
        // The server list ends with the three alarms raised here, at indices 3 to 5. The readiness
        // test, kind 3, has no latitude and comes first in the list as the newest.
        assertEquals("Leśna", server.alarms.get(3).get("street").getAsString());
        assertEquals(0, server.alarms.get(4).get("kind").getAsInt());
        assertEquals(3, server.alarms.get(5).get("kind").getAsInt());
        assertNull(server.alarms.get(5).get("latitude"));
        assertEquals(5, ((ListFragment) alarms).getListAdapter().getCount());
        assertEquals("Potwierdzam gotowość", text(row(alarms, 0), R.id.buttonConfirm));
        assertEquals("Jadę", text(row(alarms, 1), R.id.buttonConfirm));
        assertEquals("Dębina, Leśna 12", text(row(alarms, 2), R.id.textInfo2));
    }

    @Test
    public void anAlarmPushIsStoredNotifiedAndMarkedDelivered() throws Exception {
        logInAndSync();
        long id = pushAlarmOfAdmin(0);
        Alarm stored = new DatabaseAdapter(app).getAlarmList(100, 1, 0).get(0);
        assertEquals(id, (long) stored.getId());
        assertEquals(AlarmNotificationStatus.DELIVERED, stored.getStatus());
        // The notification is tagged with the alarm id and uses id 3.
        assertEquals("alarm_raw", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(String.valueOf(id), 3).getChannelId());
        // Delivery is reported to the server as status 3.
        assertEquals(Integer.valueOf(3), serverStatus(id));
    }

    @Test
    public void answersFromTheNotificationAndTheRowReachTheServer() throws Exception {
        logInAndSync();
        // Dwa powiadomienia w tej samej sekundzie: każde niesie własne intencje
        long alarm = pushAlarmOfAdmin(0), test = pushAlarmOfAdmin(3);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(String.valueOf(test), 3);
        assertEquals("combat_test_raw", notification.getChannelId());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(notification.actions[1].actionIntent).getSavedIntent()).setup().get();
        MainActivity main = openMain(shadowOf(login).getNextStartedActivity());
        waitForSent();
        assertEquals(Integer.valueOf(2), serverStatus(test));
        // Answering the readiness test sends status 2 and does not start location reporting.
        assertEquals(0, Operations.getInstance().getLocationReportingState());
        Fragment alarms = shown(main);
        assertEquals(View.GONE, row(alarms, 0).findViewById(R.id.layoutConfirmation).getVisibility());

        confirm(alarms, 1);
        assertEquals(Integer.valueOf(1), serverStatus(alarm));
        assertEquals("1", text(row(alarms, 1), R.id.textConfirmed));
        // Confirming the alarm in row 1 sends status 1, raises the confirmed count to 1, and sets
        // reporting state 3.
        assertEquals(3, Operations.getInstance().getLocationReportingState());
    }

    @Test
    public void reportingFollowsTheSettingAndOnlyASentAnswerWhichOutlivesOthersAnswers() throws Exception {
        // Automatic position reporting is off, so the first confirmation must leave the reporting
        // state at 0.
        prefs.edit().putBoolean(app.getString(R.string.AUTO_POSITION_REPORTING_SETTING), false).commit();
        MainActivity main = logInAndSync();
        long first = pushAlarmOfAdmin(0), second = pushAlarmOfAdmin(0);
        Fragment alarms = openAlarms(main);
        confirm(alarms, 1);
        assertEquals(Integer.valueOf(1), serverStatus(first));
        assertEquals(0, Operations.getInstance().getLocationReportingState());

        // Inny strażak potwierdza ten sam alarm: push ze statusem zmienia liczniki, ale nie moją odpowiedź
        byAdmin(HttpConnection.RequestMethod.POST, "Alarm/Status?bsisId=12&alarmId=" + first + "&status=1", null);
        Alarm stored = new DatabaseAdapter(app).getAlarmList(100, 2, 0).get(1);
        assertEquals(AlarmNotificationStatus.CONFIRMED, stored.getStatus());
        // The other user's status push raises the stored count to 2, while this user's own status
        // stays CONFIRMED.
        assertEquals(2, stored.getConfirmed());

        // Serwer nie zna już alarmu: błąd, bez raportowania, odpowiedź nadal do wybrania
        prefs.edit().putBoolean(app.getString(R.string.AUTO_POSITION_REPORTING_SETTING), true).commit();
        // Removing the second alarm from the server makes the next confirmation fail.
        server.alarms.removeIf(a -> a.get("id").getAsLong() == second);
        confirm(alarms, 0);
        assertEquals("Błąd wysyłania statusu alarmu!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Operations.getInstance().getLocationReportingState());
        // After the failure the confirmation controls stay visible, so the answer can be sent
        // again.
        assertEquals(View.VISIBLE, row(alarms, 0).findViewById(R.id.layoutConfirmation).getVisibility());
    }
}
