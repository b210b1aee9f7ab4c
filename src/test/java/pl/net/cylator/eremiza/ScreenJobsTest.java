package pl.net.cylator.eremiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.service.ERemizaFirebaseMessagingService;

public class ScreenJobsTest extends AppTest {

    /** Picks a drawer row as the user would and returns the fragment it shows. */
    private static Fragment drawer(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.listViewDrawer);
        drawer.performItemClick(null, position, drawer.getAdapter().getItemId(position));
        return shown(main);
    }

    /** Adds n items to a server list, the i-th made from the JSON pattern (%1$d = 1..n, %2$s = a date i days ago). */
    private static void seed(List<JsonObject> list, int n, String pattern) {
        for (int i = 1; i <= n; i++) {
            list.add(JsonParser.parseString(String.format(Locale.ROOT, pattern, i, date(new Date(System.currentTimeMillis() - i * 86400000L)))).getAsJsonObject());
        }
    }

    private static String date(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(date);
    }

    private static String rowText(ListFragment fragment, int row, int id) {
        ListView list = fragment.getListView();
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** Picks an item of a list row's context menu, as the system does after a long-press. */
    private static void contextItem(MainActivity main, int row, int id) {
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, row, row);
            }
        });
    }

    /** Presses the positive button of a dialog (the latest one when null). */
    private static void positive(AlertDialog dialog) {
        (dialog != null ? dialog : (AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Integer tint(Button button) {
        return button.getBackgroundTintList() == null ? null : button.getBackgroundTintList().getDefaultColor();
    }

    @Test
    public void vehicleStatusIsSentColouredAndCleared() {
        MainActivity main = logIn("pojazd", "pojazd1");
        assertTrue(drawer(main, 1) instanceof StatusesFragment);
        Button exit = main.findViewById(R.id.buttonEvent2);
        exit.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonYes).performClick();
        assertEquals(Color.YELLOW, (int) tint(exit));
        assertFalse(exit.isEnabled());

        waitFor(() -> Integer.valueOf(Color.GREEN).equals(tint(exit)));
        assertEquals(1, server.statuses.size());
        assertEquals(2, server.statuses.get(0).get("statusEvent").getAsInt());
        assertEquals(21, server.statuses.get(0).get("bsisId").getAsInt());
        assertTrue(exit.isEnabled());

        shadowOf(main).clickMenuItem(R.id.action_clear_statuses);
        waitFor(() -> tint(exit) == null);
    }

    @Test
    public void chatListsMoreSendsTextAndTemplateAndShowsAPush() {
        seed(server.chatMessages, 12, "{remizaId:%1$d, ouId:100, bsisId:14, bsisName:'Tomasz Zieliński', content:'Wiadomość %1$d',"
                + " aquired:'%2$s', modified:'%2$s', recVerNo:1, deleted:false}");
        MainActivity main = logIn("strazak", "strazak1");
        DatabaseAdapter db = new DatabaseAdapter(app);
        waitFor(() -> db.getChatMessageList(100, 20, 0).size() == 10);
        main.findViewById(R.id.buttonChatOrStatuses).performClick();
        ListFragment chat = (ListFragment) shown(main);
        assertTrue(chat instanceof ChatMessagesFragment);
        assertEquals(10, chat.getListAdapter().getCount());
        assertEquals("Wiadomość 10", rowText(chat, 0, R.id.textViewContent));

        main.findViewById(R.id.buttonMore).performClick();
        waitFor(() -> chat.getListAdapter().getCount() == 12);
        assertEquals("Wiadomość 12", rowText(chat, 0, R.id.textViewContent));
        assertFalse(main.findViewById(R.id.buttonMore).isEnabled());

        ((EditText) main.findViewById(R.id.editTextContent)).setText("Będę za 5 minut");
        main.findViewById(R.id.buttonSend).performClick();
        waitFor(() -> chat.getListAdapter().getCount() == 13);
        JsonObject sent = server.chatMessages.get(12);
        assertEquals("Będę za 5 minut", sent.get("content").getAsString());
        assertEquals(11, sent.get("bsisId").getAsInt());
        assertEquals("Będę za 5 minut", rowText(chat, 12, R.id.textViewContent));

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_choose_template).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_choose_template);
        AlertDialog templates = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, shadowOf(templates).getItems().length); // only this unit's templates
        String template = shadowOf(templates).getItems()[0].toString();
        shadowOf(templates).clickOnItem(0);
        waitFor(() -> chat.getListAdapter().getCount() == 14);
        assertEquals(template, server.chatMessages.get(13).get("content").getAsString());

        String push = "{contentId:99, syncKind:3, content:{remizaId:99, ouId:100, bsisId:14, bsisName:'Tomasz Zieliński',"
                + " content:'Wyjazd o 10', aquired:'" + date(new Date()) + "', modified:'" + date(new Date()) + "', recVerNo:1}}";
        Robolectric.buildService(ERemizaFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("message", push)));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Wyjazd o 10", shadowOf(notifications).getNotification(7).extras.getString("android.title"));
        List<Intent> started = shadowOf(app).getAllStartedServices();
        service.get().onStartCommand(started.get(started.size() - 1), 0, 2);
        // the pushed message shows last (the list may be reloaded from the database meanwhile)
        waitFor(() -> "Wyjazd o 10".equals(rowText(chat, chat.getListAdapter().getCount() - 1, R.id.textViewContent)));
    }

    @Test
    public void notesListMoreNewWithTimeAndPeopleEditAndDelete() {
        seed(server.notes, 12, "{remizaId:%1$d, bsisId:11, content:'Notatka %1$d', aquired:'%2$s', modified:'%2$s', recVerNo:1, deleted:false}");
        MainActivity main = logIn("strazak", "strazak1");
        DatabaseAdapter db = new DatabaseAdapter(app);
        waitFor(() -> db.getNoteList(11, 20, 0).size() == 10);
        ListFragment notes = (ListFragment) drawer(main, 1);
        assertEquals(10, notes.getListAdapter().getCount());
        assertEquals("Notatka 1", rowText(notes, 0, R.id.text1));
        main.findViewById(R.id.buttonMore).performClick();
        waitFor(() -> notes.getListAdapter().getCount() == 12);
        assertEquals("Notatka 12", rowText(notes, 11, R.id.text1));

        main.findViewById(R.id.buttonNote).performClick();
        assertTrue(shown(main) instanceof NoteEditFragment);
        EditText content = main.findViewById(R.id.editTextContent);
        content.append("Ćwiczenia ");
        main.findViewById(R.id.buttonAddTime).performClick();
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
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
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bsisList) != null);
        ListView people = ShadowDialog.getLatestDialog().findViewById(R.id.bsisList);
        assertEquals(4, people.getAdapter().getCount());
        people.setItemChecked(0, true);
        people.setItemChecked(3, true);
        positive(null);
        String text = "Ćwiczenia od 14-03-2025 18:30 do 20:05, Jan Kowalski,\nTomasz Zieliński\n";
        assertEquals(text, content.getText().toString());

        main.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> shown(main) instanceof NotesFragment);
        ListFragment list = (ListFragment) shown(main);
        JsonObject saved = server.notes.get(12);
        assertEquals(text, saved.get("content").getAsString());
        assertEquals(11, saved.get("bsisId").getAsInt());
        assertEquals(text.replace('\n', ' '), rowText(list, 0, R.id.text1));

        contextItem(main, 0, R.id.action_edit);
        assertTrue(shown(main) instanceof NoteEditFragment);
        content = main.findViewById(R.id.editTextContent);
        assertEquals(text, content.getText().toString());
        content.setText("Ćwiczenia odwołane");
        main.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> shown(main) instanceof NotesFragment);
        assertEquals("Ćwiczenia odwołane", server.notes.get(12).get("content").getAsString());
        assertEquals(2, server.notes.get(12).get("recVerNo").getAsInt());

        ListFragment after = (ListFragment) shown(main);
        contextItem(main, 0, R.id.action_delete);
        waitFor(() -> "Notatka 1".equals(rowText(after, 0, R.id.text1)));
        assertTrue(server.notes.get(12).get("deleted").getAsBoolean());
    }

    @Test
    public void notificationsOfOtherUnitsListMoreMapAndNavigation() {
        seed(server.alarms, 6, "{id:10%1$d, ouId:200, ouName:'OSP Zalesie', bsisName:'SWD PSP', kind:1, description:'Zdarzenie %1$d', aquired:'%2$s',"
                + " expiration:'%2$s', modified:'%2$s', latitude:50.1%1$d, longitude:19.9%1$d, locAccuracy:9, recVerNo:1, deleted:false}");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.08);
        here.setLongitude(19.89);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        MainActivity main = logIn("strazak", "strazak1");
        DatabaseAdapter db = new DatabaseAdapter(app);
        waitFor(() -> db.getCcNotificationList(100, 11, 20, 0).size() == 5);
        ListFragment notifications = (ListFragment) drawer(main, 2);
        assertEquals(5, notifications.getListAdapter().getCount());
        assertEquals("Zdarzenie 1", rowText(notifications, 0, R.id.textDescription));
        main.findViewById(R.id.buttonMore).performClick();
        waitFor(() -> notifications.getListAdapter().getCount() == 7);
        assertEquals("Powalone drzewo na drodze", rowText(notifications, 6, R.id.textDescription));
        assertFalse(main.findViewById(R.id.buttonMore).isEnabled());

        ListView list = notifications.getListView();
        View mapButton = list.getAdapter().getView(0, null, list).findViewById(R.id.buttonMap);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the permission request at start
        mapButton.performLongClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent navigation = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.android.maps.MapsActivity", navigation.getComponent().getClassName());
        assertTrue(navigation.getDataString(), navigation.getDataString().startsWith("http://maps.google.com/maps?daddr=50.11,19.91"));

        mapButton.performClick();
        Fragment map = shown(main);
        assertTrue(map instanceof MapFragment);
        assertEquals(101L, (long) ((pl.net.cylator.eremiza.model.Alarm) map.getArguments().getParcelable("alarm")).getId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonAlarmNavigation).getVisibility());
    }

    @Test
    public void adminAuthorizesAndRejectsWaitingUsers() {
        JsonObject other = server.users.get(3).deepCopy();
        other.addProperty("id", 5);
        other.addProperty("login", "drugi");
        server.users.add(other);
        MainActivity main = logIn("admin", "admin1");
        ListFragment admin = (ListFragment) drawer(main, 3);
        assertTrue(admin instanceof AdminFragment);
        waitFor(() -> admin.getListAdapter() != null && admin.getListAdapter().getCount() == 2);
        assertEquals("Piotr Wiśniewski (nowy)", rowText(admin, 0, R.id.textViewUserName));

        ListView list = admin.getListView();
        list.getAdapter().getView(0, null, list).findViewById(R.id.buttonAuthorize).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonYes).performClick();
        waitFor(() -> admin.getListAdapter().getCount() == 1);
        assertTrue(server.users.get(3).get("authorized").getAsBoolean());
        assertFalse(server.users.get(3).get("deleted").getAsBoolean());
        assertTrue(prefs.getBoolean(app.getString(R.string.ADMIN_WARNING_SETTING), false));

        list.getAdapter().getView(0, null, list).findViewById(R.id.buttonReject).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonYes).performClick();
        waitFor(() -> admin.getListAdapter().getCount() == 0);
        assertTrue(other.get("deleted").getAsBoolean());
        assertFalse(other.get("authorized").getAsBoolean());
        assertFalse(prefs.getBoolean(app.getString(R.string.ADMIN_WARNING_SETTING), true));
    }
}
