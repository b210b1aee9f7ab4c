package pl.net.cylator.eremiza;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import pl.net.cylator.eremiza.events.ExceptionEventObject;
import pl.net.cylator.eremiza.events.IExceptionOccuredListener;
import pl.net.cylator.eremiza.events.IShowTextListener;
import pl.net.cylator.eremiza.events.ShowTextEventObject;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.BaseUser;
import pl.net.cylator.eremiza.model.ChatMessage;
import pl.net.cylator.eremiza.model.GeoPos;
import pl.net.cylator.eremiza.model.Note;
import pl.net.cylator.eremiza.service.BackgroundLoginTask;
import pl.net.cylator.eremiza.service.TerminalService;

/**
 * Główna aktywność: szuflada nawigacji i fragmenty programu.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        AlarmsFragment.AlarmCallbacks, NotesFragment.NotesCallbacks, NotificationsFragment.NotificationsCallbacks,
        GpsInfoFragment.GpsInfoCallbacks, ChatMessagesFragment.ChatMessageCallbacks {

    private NavigationDrawerFragment navigationDrawerFragment;
    private int currentPosition, previousPosition;

    /**
     * Events are posted to the UI thread, so the toast is shown there whatever thread raises the
     * event.
     */
    private final IShowTextListener showTextListener = new IShowTextListener() {
        @Override
        public void onShowText(final ShowTextEventObject event) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, event.getTextToShow(), Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    private final IExceptionOccuredListener exceptionOccuredListener = new IExceptionOccuredListener() {
        @Override
        public void onExceptionOccured(final ExceptionEventObject event) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null custom message or a null exception adds nothing to the text, so
                    // either part can be missing.
                    String message = (event.getCustomMessage() != null ? event.getCustomMessage() : "")
                            + (event.getException() != null ? event.getException().getMessage() : "");
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Operations.getInstance().getCurrentUser() == null) {
            // Np. po ponownym uruchomieniu procesu przez usługę: najpierw logowanie
            Intent intent = new Intent(this, LoginActivity.class);
            // Forwarding the extras keeps the requested target (user_option_args and the rest) on
            // the new intent.
            intent.putExtras(getIntent());
            startActivity(intent);
            finish();
            // Without this return, the layout and Operations setup would run for an activity that
            // is finishing with no user.
            return;
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setUp(R.id.navigation_drawer, toolbar, (DrawerLayout) findViewById(R.id.drawer_layout));

        // These listeners are removed again in onDestroy, so each activity instance adds exactly
        // one pair.
        Operations.getInstance().addShowTextListener(showTextListener);
        Operations.getInstance().addExceptionOccuredListener(exceptionOccuredListener);
        // Operations is started only once. A later activity instance only replaces the activity
        // reference.
        if (Operations.getInstance().isStarted()) {
            Operations.getInstance().setMainActivity(this);
        } else {
            Operations.getInstance().start(this);
        }
        // The token arrives asynchronously. sendFcmId runs only on success, and a failed token
        // request sends nothing.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> Operations.getInstance().sendFcmId(token));
        // Passing true lets the check actually request the missing permissions.
        onCheckPermissions(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // navigationDrawerFragment stays null when onCreate left early for login. With saved
        // state, the fragments are restored, so the extras are not applied a second time after
        // recreation.
        if (navigationDrawerFragment != null && savedInstanceState == null) {
            showFromExtras(getIntent().getExtras());
        }
    }

    @Override
    protected void onDestroy() {
        Operations.getInstance().removeShowTextListener(showTextListener);
        Operations.getInstance().removeExceptionOccuredListener(exceptionOccuredListener);
        super.onDestroy();
    }

    /**
     * Otwiera fragment wskazany przez parametry z powiadomień i usługi (user_option_args, user_sub_option_args).
     */
    private void showFromExtras(Bundle extras) {
        // Extras without user_option_args open nothing.
        if (extras == null || !extras.containsKey("user_option_args")) {
            return;
        }
        Integer subOption = extras.containsKey("user_sub_option_args") ? extras.getInt("user_sub_option_args") : null;
        // 1 opens the alarm map, 2 the note editor, 3 the alarm list with an optional sub-option,
        // 4 chat, 5 admin with a new user, and 6 notifications. Any other value is ignored.
        switch (extras.getInt("user_option_args")) {
            case 1:
                onShowMapFragment((Alarm) extras.getParcelable("alarm"), null);
                break;
            case 2:
                onShowNote((Note) extras.getParcelable("note"), null);
                break;
            case 3:
                Bundle args = new Bundle();
                args.putParcelable("alarm", extras.getParcelable("alarm"));
                if (subOption != null) {
                    args.putInt("user_sub_option_args", subOption);
                }
                showSection(R.string.title_section_alarms, args);
                break;
            case 4:
                onShowChatMessage((ChatMessage) extras.getParcelable("chat_message"), null);
                break;
            case 5:
                onShowNewUser((BaseUser) extras.getParcelable("new_user"), null);
                break;
            case 6:
                onShowNotification((Alarm) extras.getParcelable("notification"), null);
                break;
        }
    }

    private void showSection(int titleId, Bundle args) {
        showFragment(onGetFragmentPosition(titleId), args);
    }

    private void showFragment(int position, Bundle args) {
        navigationDrawerFragment.selectItem(position, null);
        showFragment(navigationDrawerFragment.getContainer().getFragment(position),
                navigationDrawerFragment.getContainer().getFragmentName(position), args);
        // Reselecting the current position keeps the history unchanged, so "previous" never points
        // at the screen being shown. Math.max turns the -1 set by onShowNote into 0. For example,
        // going from the note editor to position 3 gives previousPosition 0.
        if (position != currentPosition) {
            previousPosition = Math.max(currentPosition, 0);
            currentPosition = position;
        }
    }

    /**
     * Pokazuje fragment z dodanymi parametrami; pokazywany już fragment jest odtwarzany, aby je odczytał.
     */
    private void showFragment(Fragment fragment, String title, Bundle args) {
        // Arguments are merged into the existing bundle, so keys from earlier calls stay until
        // overwritten or removed.
        if (args != null) {
            if (fragment.getArguments() == null) {
                fragment.setArguments(new Bundle());
            }
            fragment.getArguments().putAll(args);
        }
        if (fragment.isAdded()) {
            // Detach and attach rebuild the view of an already added fragment so it rereads the
            // merged arguments. replace would not recreate it.
            getFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
        } else {
            getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
        setTitle(title);
    }

    /**
     * A null value still creates the key, mapped to null. onShowNewUser avoids this by passing no
     * bundle at all.
     */
    private static Bundle bundle(String key, android.os.Parcelable value) {
        Bundle args = new Bundle();
        args.putParcelable(key, value);
        return args;
    }

    //region NavigationDrawerCallbacks

    @Override
    public void onShowAboutDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage("Wersja " + BuildConfig.VERSION_NAME)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void onCloseApplication() {
        Operations.getInstance().close(true);
        stopService(new Intent(this, TerminalService.class));
        finish();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, boolean userAction, Integer recordId) {
        // The record id reaches the fragment under user_sub_option_args, the same key that
        // notification extras use.
        Bundle args = null;
        if (recordId != null) {
            args = new Bundle();
            args.putInt("user_sub_option_args", recordId);
        }
        showFragment(position, args);
    }

    @Override
    public void onShowNewUser(BaseUser physicalUser, Integer orgId) {
        showSection(R.string.title_section_admin, physicalUser != null ? bundle("new_user", physicalUser) : null);
    }

    @Override
    public void onShowPreviousFragment() {
        // previousPosition starts at 0, so going back with no history shows position 0.
        showFragment(previousPosition, null);
    }

    @Override
    public int onGetFragmentPosition(int titleId) {
        // The lookup uses the section title text, so drawer entries must carry exactly these
        // string resources.
        return navigationDrawerFragment.getContainer().getFragmentPosition(getString(titleId));
    }

    @Override
    public void onCheckPermissions(boolean allowable) {
        List<String> missing = new ArrayList<String>();
        List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.READ_CALL_LOG);
        // POST_NOTIFICATIONS exists only from API 33. Older versions need no runtime grant for
        // notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (allowable && !missing.isEmpty()) {
            // Only missing permissions are requested, under request code 1. Nothing is asked when
            // all are granted.
            requestPermissions(missing.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onSynchronizeTask() {
        new BackgroundLoginTask(this, PreferenceManager.getDefaultSharedPreferences(this), true, false).startSync();
    }

    //endregion

    //region Wywołania fragmentów

    @Override
    public void onShowAlarm(Alarm alarm, Integer tabOnReturn) {
        showSection(R.string.title_section_alarms, bundle("alarm", alarm));
    }

    @Override
    public void onShowMapFragment(Alarm alarm, Integer tabOnReturn) {
        showSection(R.string.title_section_map, bundle("alarm", alarm));
    }

    @Override
    public void onShowMapFragment(File fileGpx, Integer mapType) {
        Bundle args = new Bundle();
        // readGpx returns an empty list, never null, when the file cannot be read.
        args.putParcelableArrayList("gpx", readGpx(fileGpx));
        showSection(R.string.title_section_map, args);
    }

    @Override
    public void onShowNotification(Alarm notification, Integer bsisId) {
        showSection(R.string.title_section_notifications, bundle("notification", notification));
    }

    @Override
    public void onShowChatMessage(ChatMessage chatMessage, Integer notificationId) {
        showSection(R.string.title_section_chat_messages, bundle("chat_message", chatMessage));
    }

    @Override
    public void onShowNote(Note note, Integer prevPos) {
        NavigationDrawerFragment.NavigationFragmentContainer container = navigationDrawerFragment.getContainer();
        Fragment noteEdit = container.getNoteEditFragment() != null ? container.getNoteEditFragment() : new NoteEditFragment();
        navigationDrawerFragment.selectItem(container.getNoteEditName(), noteEdit);
        // A reused editor keeps its old arguments. The stale note is removed so that opening with
        // a null note does not show the previous one.
        noteEdit.getArguments().remove("note");
        showFragment(noteEdit, container.getNoteEditName(), note != null ? bundle("note", note) : null);
        // Po zapisaniu notatki powrót do listy notatek
        previousPosition = container.getFragmentPosition(container.getNoteEditName());
        // -1 marks that no drawer position is current, so any later showFragment is counted as a
        // change.
        currentPosition = -1;
    }

    //endregion

    /**
     * Odczytuje punkty trasy z pliku GPX.
     */
    private static ArrayList<GeoPos> readGpx(File file) {
        ArrayList<GeoPos> points = new ArrayList<GeoPos>();
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Only trkpt start tags are read. Waypoints and route points are skipped.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "trkpt".equals(parser.getName())) {
                    points.add(new GeoPos(Double.parseDouble(parser.getAttributeValue(null, "lat")),
                            Double.parseDouble(parser.getAttributeValue(null, "lon"))));
                }
            }
        } catch (Exception e) {
            // A missing lat or lon attribute, or a parse error, ends reading. Points parsed before
            // the error are still returned.
            Utils.log(e, "Błąd odczytu trasy GPX: ");
        }
        return points;
    }
}
