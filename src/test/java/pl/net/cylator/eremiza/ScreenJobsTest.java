/*
 * Drives the app's screens end to end under Robolectric. Each test fills the server lists it
 * needs, logs in through the inherited helpers, and acts as a user would: it clicks buttons,
 * drawer rows, context menu items and dialogs. It then checks both the widgets and what the server
 * lists received. The helpers here turn gestures into calls: drawer picks a navigation row,
 * contextItem fakes a long-press menu choice, yes and positive confirm dialogs, and chatPush
 * routes a push through the messaging service into the terminal service. Outcomes that arrive
 * later are polled with waitFor rather than asserted at once.
 */
package pl.net.cylator.eremiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.service.ERemizaFirebaseMessagingService;

/**
 * Jobs of the existing screens (vehicle statuses, chat, notes, notifications of other units, admin) from the app's
 * start against the stand-in server, then the rules and branches they rest on.
 */
public class ScreenJobsTest extends AppTest {

    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), used to date seeded items whole days apart.
     */
    private static final long DAY = 86400000L;
    // Server items: %1$d = 1..n, %2$s = a date n days ago (see seed)
    private static final String NOTES = "{remizaId:%1$d, bsisId:11, content:'Notatka %1$d', aquired:'%2$s', modified:'%2$s', recVerNo:1}";
    private static final String CHAT = "{remizaId:%1$d, ouId:100, bsisId:14, bsisName:'Tomasz Zieliński', content:'Wiadomość %1$d',"
            + " aquired:'%2$s', modified:'%2$s', recVerNo:1}";
    /**
     * The id and coordinates are built by appending the index to fixed digits, so item 1 gets id
     * 101, latitude 50.11 and longitude 19.91. The navigation and map assertions below expect
     * exactly these values.
     */
    private static final String OTHER_UNIT_ALARMS = "{id:10%1$d, ouId:200, ouName:'OSP Zalesie', bsisName:'SWD PSP', kind:1,"
            + " description:'Zdarzenie %1$d', aquired:'%2$s', expiration:'%2$s', modified:'%2$s', latitude:50.1%1$d, longitude:19.9%1$d,"
            + " locAccuracy:9, recVerNo:1}";

    /** Adds n items made from the pattern to a server list, the i-th dated i days ago. */
    private static void seed(List<JsonObject> list, int n, String pattern) {
        // Items are numbered from 1, so item 1 is the newest (one day old) and item n the oldest.
        // The list tests rely on this order when they check which row shows which number.
        for (int i = 1; i <= n; i++) {
            // Locale.ROOT keeps the formatted digits and the date text independent of the device
            // locale. The same date fills every date field of the pattern.
            list.add(JsonParser.parseString(String.format(Locale.ROOT, pattern, i, date(new Date(System.currentTimeMillis() - i * DAY))))
                    .getAsJsonObject());
        }
    }

    /**
     * A new SimpleDateFormat is made on each call because the class is not thread-safe. The
     * trailing Z writes a numeric zone offset such as +0000.
     */
    private static String date(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(date);
    }

    /** Picks a drawer row as the user would and returns the fragment it shows. */
    private static Fragment drawer(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.listViewDrawer);
        // A null view is enough because the drawer's listener is only given the position and id.
        // The id comes from the adapter, as for a real tap.
        drawer.performItemClick(null, position, drawer.getAdapter().getItemId(position));
        return shown(main);
    }

    /**
     * Asks the adapter for a fresh view of the row rather than reading the on-screen child. This
     * works even for rows scrolled out of sight, and always reflects the adapter's current data.
     */
    private static View row(ListFragment fragment, int row, int id) {
        ListView list = fragment.getListView();
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    private static String rowText(ListFragment fragment, int row, int id) {
        return ((TextView) row(fragment, row, id)).getText().toString();
    }

    /** Picks an item of a list row's context menu, as the system does after a long-press. */
    private static void contextItem(MainActivity main, int row, int id) {
        // Calls the activity's menu handler directly with the context-menu feature id. The result
        // is the same as if the user had long-pressed a row and picked the item.
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Uses the row index as both position and id, so the fragment's handler finds the
                // item at that row of its adapter.
                return new AdapterView.AdapterContextMenuInfo(null, row, row);
            }
        });
    }

    /**
     * The confirmation dialogs use their own layout with a Yes button rather than the standard
     * positive button, so the view is looked up by id.
     */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonYes).performClick();
    }

    /** Presses the positive button of a dialog (the latest one when null). */
    private static void positive(AlertDialog dialog) {
        (dialog != null ? dialog : (AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main thread, such as the picker callbacks that
        // write into the parent dialog. Later steps then see the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when the button has no tint list, which the tests read as "no status colour".
     */
    private static Integer tint(Button button) {
        return button.getBackgroundTintList() == null ? null : button.getBackgroundTintList().getDefaultColor();
    }

    /**
     * Hands a chat message of another firefighter to the messaging service as the push service would, and the
     * service start it asks for to TerminalService as the system would.
     */
    private void chatPush(int remizaId, String content, Date aquired) {
        // Builds the push payload by hand. The content's modified time is now, so it is newer than
        // seeded items. When remizaId matches an existing message, the app is expected to replace
        // that message rather than add one.
        String push = "{contentId:" + remizaId + ", syncKind:3, content:{remizaId:" + remizaId + ", ouId:100, bsisId:14,"
                + " bsisName:'Tomasz Zieliński', content:'" + content + "', aquired:'" + date(aquired) + "', modified:'"
                + date(new Date()) + "', recVerNo:2}}";
        // The messaging service is created fresh for each push; only its message handler is
        // exercised.
        Robolectric.buildService(ERemizaFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("message", push)));
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The messaging service only asks for a service start, so the newest started intent is fed
        // to the terminal service by hand, as the system would deliver it.
        service.get().onStartCommand(started.get(started.size() - 1), 0, 2);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A vehicle login opens the statuses screen. One status is sent, and the test checks the
     * yellow, then green, then cleared button colours and the single record the server received.
     */
    @Test
    public void vehicleStatusIsSentColouredAndCleared() {
        MainActivity main = logIn("pojazd", "pojazd1");
        assertTrue(drawer(main, 1) instanceof StatusesFragment);
        Button exit = main.findViewById(R.id.buttonEvent2);
        // Button 2 sends status event 2, which the record's statusEvent field is later checked
        // against.
        exit.performClick();
        yes();
        // Yellow with the button disabled marks a status that was confirmed but not yet accepted
        // by the server.
        assertEquals(Color.YELLOW, (int) tint(exit));
        assertFalse(exit.isEnabled());

        waitFor(() -> Integer.valueOf(Color.GREEN).equals(tint(exit)));
        assertTrue(exit.isEnabled());
        assertEquals(1, server.statuses.size());
        assertEquals(2, server.statuses.get(0).get("statusEvent").getAsInt());
        assertEquals(21, server.statuses.get(0).get("bsisId").getAsInt());

        // Clearing through the toolbar menu removes the tint, so tint() returns null again.
        shadowOf(main).clickMenuItem(R.id.action_clear_statuses);
        waitFor(() -> tint(exit) == null);
    }

    /**
     * Covers paging, sending typed and template messages, and a push arriving while the chat is
     * open.
     */
    @Test
    public void chatListsMoreSendsTextAndTemplateAndShowsAPush() throws Exception {
        seed(server.chatMessages, 12, CHAT);
        MainActivity main = logIn("strazak", "strazak1");
        waitForSync();
        main.findViewById(R.id.buttonChatOrStatuses).performClick();
        ListFragment chat = (ListFragment) shown(main);
        assertTrue(chat instanceof ChatMessagesFragment);
        // Of the 12 seeded messages only 10 load at first. These are items 1 to 10, the newest,
        // and the oldest of them (10) is shown at the top.
        assertEquals(10, chat.getListAdapter().getCount());
        assertEquals("Wiadomość 10", rowText(chat, 0, R.id.textViewContent));

        main.findViewById(R.id.buttonMore).performClick();
        waitFor(() -> chat.getListAdapter().getCount() == 12);
        // After "more" the two older messages are added above, so row 0 is now item 12. The button
        // is disabled because nothing older remains.
        assertEquals("Wiadomość 12", rowText(chat, 0, R.id.textViewContent));
        assertFalse(main.findViewById(R.id.buttonMore).isEnabled());

        ((EditText) main.findViewById(R.id.editTextContent)).setText("Będę za 5 minut");
        main.findViewById(R.id.buttonSend).performClick();
        // A sent message goes to the bottom of the list (row 12 of 13) and is appended as the 13th
        // server item.
        waitFor(() -> chat.getListAdapter().getCount() == 13);
        assertEquals("Będę za 5 minut", rowText(chat, 12, R.id.textViewContent));
        assertEquals("Będę za 5 minut", server.chatMessages.get(12).get("content").getAsString());
        assertEquals(11, server.chatMessages.get(12).get("bsisId").getAsInt());

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_choose_template).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_choose_template);
        AlertDialog templates = ShadowAlertDialog.getLatestAlertDialog();
        // The template dialog lists 2 entries. The first one's text is later expected as the
        // content of the next server message.
        assertEquals(2, shadowOf(templates).getItems().length); // only this unit's templates
        String template = shadowOf(templates).getItems()[0].toString();
        shadowOf(templates).clickOnItem(0);
        waitFor(() -> chat.getListAdapter().getCount() == 14);
        assertEquals(template, server.chatMessages.get(13).get("content").getAsString());

        chatPush(99, "Wyjazd o 10", new Date());
        // The push raises notification 7, whose title is the message text.
        assertEquals("Wyjazd o 10", shadowOf(notifications()).getNotification(7).extras.getString(Notification.EXTRA_TITLE));
        // the pushed message shows last (the list may be reloaded from the database meanwhile)
        waitFor(() -> "Wyjazd o 10".equals(rowText(chat, chat.getListAdapter().getCount() - 1, R.id.textViewContent)));
    }

    @Test
    public void notesListMoreNewWithTimeAndPeopleEditAndDelete() throws Exception {
        seed(server.notes, 12, NOTES);
        MainActivity main = logIn("strazak", "strazak1");
        waitForSync();
        ListFragment notes = (ListFragment) drawer(main, 1);
        // The notes list is newest-first: 10 of 12 load, with item 1 at the top and, after "more",
        // item 12 at the bottom.
        assertEquals(10, notes.getListAdapter().getCount());
        assertEquals("Notatka 1", rowText(notes, 0, R.id.text1));
        main.findViewById(R.id.buttonMore).performClick();
        waitFor(() -> notes.getListAdapter().getCount() == 12);
        assertEquals("Notatka 12", rowText(notes, 11, R.id.text1));

        main.findViewById(R.id.buttonNote).performClick();
        assertTrue(shown(main) instanceof NoteEditFragment);
        EditText content = main.findViewById(R.id.editTextContent);
        content.append("Ćwiczenia ");
        // Cycles the activity through pause, stop, restart and resume, so typed text must survive
        // the activity leaving and returning to the foreground.
        mains.get(0).pause().stop().restart().resume(); // the user leaves the app and comes back
        assertEquals("Ćwiczenia ", content.getText().toString());
        main.findViewById(R.id.buttonAddTime).performClick();
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        // Sets the start date, start time and end time through the nested pickers. The month
        // argument is zero-based, so 2 is written as 03. Finally the time dialog itself is
        // confirmed.
        time.findViewById(R.id.buttonDateFrom).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2025, 2, 14);
        positive(null);
        time.findViewById(R.id.buttonTimeFrom).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(18, 30);
        positive(null);
        time.findViewById(R.id.buttonTimeTo).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(20, 5);
        positive(null);
        positive(time);
        assertEquals("Ćwiczenia od 14-03-2025 18:30 do 20:05", content.getText().toString());

        content.append(", ");
        main.findViewById(R.id.buttonAddPerson).performClick();
        // The person list appears only once it has loaded, so the test waits for the view to
        // exist.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bsisList) != null);
        ListView people = ShadowDialog.getLatestDialog().findViewById(R.id.bsisList);
        assertEquals(4, people.getAdapter().getCount()); // the unit's persons
        people.setItemChecked(0, true);
        people.setItemChecked(3, true);
        positive(null);
        // The checked persons (rows 0 and 3 of 4) are appended after the comma, each followed by a
        // comma and newline except the last, which ends with a newline.
        String text = "Ćwiczenia od 14-03-2025 18:30 do 20:05, Jan Kowalski,\nTomasz Zieliński\n";
        assertEquals(text, content.getText().toString());

        main.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> shown(main) instanceof NotesFragment);
        assertEquals(text, server.notes.get(12).get("content").getAsString());
        assertEquals(11, server.notes.get(12).get("bsisId").getAsInt());
        // The list row shows the note with newlines turned into spaces. The new note heads the
        // list because it is the newest.
        assertEquals(text.replace('\n', ' '), rowText((ListFragment) shown(main), 0, R.id.text1));

        contextItem(main, 0, R.id.action_edit);
        assertTrue(shown(main) instanceof NoteEditFragment);
        content = main.findViewById(R.id.editTextContent);
        assertEquals(text, content.getText().toString());
        content.setText("Ćwiczenia odwołane");
        main.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> shown(main) instanceof NotesFragment);
        assertEquals("Ćwiczenia odwołane", server.notes.get(12).get("content").getAsString());
        // Editing updates the same server item (index 12) and raises recVerNo from 1 to 2.
        assertEquals(2, server.notes.get(12).get("recVerNo").getAsInt());

        ListFragment list = (ListFragment) shown(main);
        contextItem(main, 0, R.id.action_delete);
        // Deleting marks the server item as deleted rather than removing it, and the list returns
        // to item 1 at the top.
        waitFor(() -> "Notatka 1".equals(rowText(list, 0, R.id.text1)));
        assertTrue(server.notes.get(12).get("deleted").getAsBoolean());
    }

    @Test
    public void notificationsOfOtherUnitsListMoreMapAndNavigation() throws Exception {
        seed(server.alarms, 6, OTHER_UNIT_ALARMS);
        locate(50.08, 19.89);
        MainActivity main = logIn("strazak", "strazak1");
        waitForSync();
        ListFragment notifications = (ListFragment) drawer(main, 2);
        // 6 notifications are seeded, but only 5 load at first. "More" brings the total to 7, so
        // one item beyond the seeded ones is listed last.
        assertEquals(5, notifications.getListAdapter().getCount());
        assertEquals("Zdarzenie 1", rowText(notifications, 0, R.id.textDescription));
        main.findViewById(R.id.buttonMore).performClick();
        waitFor(() -> notifications.getListAdapter().getCount() == 7);
        assertEquals("Powalone drzewo na drodze", rowText(notifications, 6, R.id.textDescription));
        assertFalse(main.findViewById(R.id.buttonMore).isEnabled());

        // The view is taken once and reused for both the long click and the normal click.
        View mapButton = row(notifications, 0, R.id.buttonMap);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the permission request at start
        // A long click on the map button starts external navigation to item 1's coordinates,
        // 50.11,19.91, rather than opening the in-app map.
        mapButton.performLongClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent navigation = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.android.maps.MapsActivity", navigation.getComponent().getClassName());
        assertTrue(navigation.getDataString().startsWith("http://maps.google.com/maps?daddr=50.11,19.91"));

        mapButton.performClick();
        Fragment map = shown(main);
        assertTrue(map instanceof MapFragment);
        // A plain click opens the map screen for the first row, whose id is 101 as the seed
        // pattern makes it.
        assertEquals(101L, (long) ((Alarm) map.getArguments().getParcelable("alarm")).getId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonAlarmNavigation).getVisibility());
    }

    /**
     * Adds a second waiting user copied from users[3] with its own id and login. One is then
     * authorized and the other rejected, and the test checks the server flags and the stored admin
     * warning setting.
     */
    @Test
    public void adminAuthorizesAndRejectsWaitingUsers() {
        JsonObject other = server.users.get(3).deepCopy();
        other.addProperty("id", 5);
        other.addProperty("login", "drugi");
        server.users.add(other);
        MainActivity main = logIn("admin", "admin1");
        ListFragment admin = (ListFragment) drawer(main, 3);
        assertTrue(admin instanceof AdminFragment);
        // The adapter is set only once the user list arrives, so the null check comes before the
        // count.
        waitFor(() -> admin.getListAdapter() != null && admin.getListAdapter().getCount() == 2);
        assertEquals("Piotr Wiśniewski (nowy)", rowText(admin, 0, R.id.textViewUserName));

        row(admin, 0, R.id.buttonAuthorize).performClick();
        yes();
        waitFor(() -> admin.getListAdapter().getCount() == 1);
        assertTrue(server.users.get(3).get("authorized").getAsBoolean());
        assertFalse(server.users.get(3).get("deleted").getAsBoolean());
        // While a user still waits, the admin warning setting stays true.
        assertTrue(prefs.getBoolean(app.getString(R.string.ADMIN_WARNING_SETTING), false));

        row(admin, 0, R.id.buttonReject).performClick();
        yes();
        waitFor(() -> admin.getListAdapter().getCount() == 0);
        assertFalse(other.get("authorized").getAsBoolean());
        assertTrue(other.get("deleted").getAsBoolean());
        assertFalse(prefs.getBoolean(app.getString(R.string.ADMIN_WARNING_SETTING), true)); // nobody waits any more
    }

    /**
     * Covers a declined confirmation, a status the server refuses, and the colours restored after
     * the screen is rebuilt.
     */
    @Test
    public void statusDeclinedOrRejectedIsNotSetAndTheScreenRestoresStoredStates() {
        MainActivity main = logIn("pojazd", "pojazd1");
        drawer(main, 1);
        Button arrival = main.findViewById(R.id.buttonEvent3);
        arrival.performClick();
        // Answering No sends nothing and leaves the button untinted.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonNo).performClick();
        assertNull(tint(arrival));

        // A changed password makes the server refuse the vehicle's request, so the status ends red
        // and the server list stays empty.
        server.users.get(1).addProperty("password", "zmienione"); // the server no longer accepts the vehicle
        arrival.performClick();
        yes();
        waitFor(() -> Integer.valueOf(Color.RED).equals(tint(arrival)));
        assertTrue(server.statuses.isEmpty());

        // Leaving and reopening the statuses screen rebuilds its buttons. The red state and the
        // label text must therefore come from stored state, and the untouched exit button must
        // stay untinted.
        drawer(main, 0);
        drawer(main, 1);
        Button again = main.findViewById(R.id.buttonEvent3);
        assertEquals(Color.RED, (int) tint(again));
        assertTrue(again.getText().toString().startsWith("Przybycie na miejsce\n\n"));
        assertNull(tint(main.findViewById(R.id.buttonEvent2)));
    }

    @Test
    public void offlineNoteAndMessageAreKeptAndSentWhenTheNetworkReturns() throws Exception {
        MainActivity main = logIn("strazak", "strazak1");
        waitForSync();
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The network is removed, and the test waits until Operations reports the loss before
        // saving anything.
        setNetwork(null);
        waitFor(() -> !Operations.getInstance().isConnected());

        drawer(main, 1);
        main.findViewById(R.id.buttonNote).performClick();
        shown(main);
        // The person picker is hidden while offline.
        assertEquals(View.GONE, main.findViewById(R.id.buttonAddPerson).getVisibility());
        ((EditText) main.findViewById(R.id.editTextContent)).setText("Notatka bez sieci");
        main.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> shown(main) instanceof NotesFragment);
        assertEquals("Notatka bez sieci", rowText((ListFragment) shown(main), 0, R.id.text1));

        drawer(main, 0);
        main.findViewById(R.id.buttonChatOrStatuses).performClick();
        ListFragment chat = (ListFragment) shown(main);
        ((EditText) main.findViewById(R.id.editTextContent)).setText("Wiadomość bez sieci");
        main.findViewById(R.id.buttonSend).performClick();
        waitFor(() -> chat.getListAdapter().getCount() == 1);
        // An unsent chat message shows "wysyłanie..." in place of its time, and nothing has
        // reached the server yet.
        assertEquals("wysyłanie...", rowText(chat, 0, R.id.textViewAquired));
        assertTrue(server.notes.isEmpty() && server.chatMessages.isEmpty());

        // Restoring the saved network info must be enough to send both the queued note and the
        // queued message.
        setNetwork(online);
        waitFor(() -> Operations.getInstance().isConnected());
        waitFor(() -> server.notes.size() == 1 && server.chatMessages.size() == 1);
        assertEquals("Notatka bez sieci", server.notes.get(0).get("content").getAsString());
        assertEquals("Wiadomość bez sieci", server.chatMessages.get(0).get("content").getAsString());
    }

    @Test
    public void tappedChatPushOpensTheChatAndLeavingItMarksMessagesRead() throws Exception {
        logIn("strazak", "strazak1");
        waitForSync();
        chatPush(99, "Zbiórka o 18", new Date());
        DatabaseAdapter db = new DatabaseAdapter(app);
        // The pushed message marks unit 100's chat as unread in the local database.
        assertTrue(db.isUnreadChatMessage(100));
        // The intent saved in the notification's PendingIntent is replayed into LoginActivity.
        // LoginActivity then starts MainActivity, which must show the chat.
        Intent tap = shadowOf(shadowOf(notifications()).getNotification(7).contentIntent).getSavedIntent();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap).setup().get();
        MainActivity main = openMain(shadowOf(login).getNextStartedActivity());
        ListFragment chat = (ListFragment) shown(main);
        assertTrue(chat instanceof ChatMessagesFragment);
        assertEquals("Zbiórka o 18", rowText(chat, 0, R.id.textViewContent));

        drawer(main, 0);
        // Leaving the chat removes notification 7 and clears the unread flag.
        assertNull(shadowOf(notifications()).getNotification(7));
        assertFalse(db.isUnreadChatMessage(100));
    }

    @Test
    public void noteAndMessageLoadedWithMoreKeepTheirDatabaseRows() throws Exception {
        seed(server.notes, 11, NOTES);
        seed(server.chatMessages, 11, CHAT);
        MainActivity main = logIn("strazak", "strazak1");
        waitForSync();
        ListFragment notes = (ListFragment) drawer(main, 1);
        main.findViewById(R.id.buttonMore).performClick();
        waitFor(() -> notes.getListAdapter().getCount() == 11);
        // Row 10 is the oldest note, loaded only through "more". Deleting it marks server item 10,
        // and the database read back holds 10 rows.
        contextItem(main, 10, R.id.action_delete);
        waitFor(() -> notes.getListAdapter().getCount() == 10);
        assertTrue(server.notes.get(10).get("deleted").getAsBoolean());
        assertEquals(10, new DatabaseAdapter(app).getNoteList(11, 20, 0).size()); // no stale copy of it left

        drawer(main, 0);
        main.findViewById(R.id.buttonChatOrStatuses).performClick();
        ListFragment chat = (ListFragment) shown(main);
        main.findViewById(R.id.buttonMore).performClick();
        waitFor(() -> chat.getListAdapter().getCount() == 11);
        // The push reuses message 11's remizaId and its date 11 days ago, so it must overwrite row
        // 0 in place.
        chatPush(11, "Wiadomość 11 poprawiona", new Date(System.currentTimeMillis() - 11 * DAY));
        waitFor(() -> rowText(chat, 0, R.id.textViewContent).equals("Wiadomość 11 poprawiona"));
        assertEquals(11, chat.getListAdapter().getCount()); // replaced, not added
    }

    @Test
    public void mainMenuOffersWaitingUsersAndAdminWhoLostTheRightIsSentBack() throws Exception {
        MainActivity main = logIn("admin", "admin1");
        waitForSync();
        // Lets a second of posted main-thread work run before the admin menu item's visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_admin).isVisible());

        // With orgAdmin cleared on the server, opening the admin screen fails and the app returns
        // to the main menu with an error toast.
        server.users.get(2).addProperty("orgAdmin", false);
        shadowOf(main).clickMenuItem(R.id.action_admin); // the admin screen asks for the list (409) and goes back
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(shown(main) instanceof MainMenuFragment);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Błąd pobierania listy użytkowników"));
    }

    /**
     * In landscape the main menu buttons must still carry their text labels.
     */
    @Test
    @Config(qualifiers = "land")
    public void mainMenuButtonsAreNamedInLandscapeToo() {
        MainActivity main = logIn("strazak", "strazak1");
        assertEquals("Wiadomości", ((Button) main.findViewById(R.id.buttonChatOrStatuses)).getText().toString());
        assertEquals("Zrób zdjęcie", ((Button) main.findViewById(R.id.buttonPictureOrNotesOrChat)).getText().toString());
    }

    @Test
    public void approximateNotificationWarnsAndNavigationWaitsForTheGps() throws Exception {
        seed(server.alarms, 1, OTHER_UNIT_ALARMS);
        // Lowers the seeded notification's accuracy to 6 so it counts as approximate. Index 3 is
        // the item seed appended, as the later coordinates 50.11,19.91 confirm.
        server.alarms.get(3).addProperty("locAccuracy", 6); // street
        locate(50.08, 19.89);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // With GPS off, navigation first shows the approximate-location warning and then asks to
        // turn GPS on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = logIn("strazak", "strazak1");
        waitForSync();
        ListFragment notifications = (ListFragment) drawer(main, 2);
        View mapButton = row(notifications, 0, R.id.buttonMap);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the permission request at start

        mapButton.performLongClick();
        positive(null); // the approximate location warning
        positive(null); // "GPS is off, turn it on?"
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is switched on before the settings screen returns. Navigation then starts even
        // though the result is RESULT_CANCELED.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("http://maps.google.com/maps?daddr=50.11,19.91"));

        // A plain click on an approximate notification stays on the list until the warning is
        // confirmed, and only then opens the map.
        mapButton.performClick();
        assertTrue(shown(main) instanceof NotificationsFragment);
        positive(null); // the warning again
        assertTrue(shown(main) instanceof MapFragment);
    }
}
