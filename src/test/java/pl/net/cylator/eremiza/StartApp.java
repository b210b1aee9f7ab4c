/*
 * Starts the app as its launcher would and prints what the user would see. It resolves the
 * launcher activity from the package manager rather than naming a class, logs in through the
 * log-in screen's fields, and waits for the activity that log-in starts. It builds that activity
 * from the captured intent, waits until a fragment fills its container, then prints the user, the
 * screen title, six main buttons and every drawer entry.
 */
package pl.net.cylator.eremiza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.net.cylator.eremiza.framework.Operations;

/**
 * The start of the app (README), not a test: the stand-in server and the app in its host, Robolectric. Opens the
 * launcher activity named in the manifest, logs in with the data file's user and prints what the main screen shows.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("Serwer: " + server.getApiPath());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The activity class is looked up at run time, so this keeps working if the manifest names
        // a different launcher.
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(app, info.activityInfo.name);
        Activity login = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();
        ((EditText) login.findViewById(R.id.editTextLogin)).setText("strazak");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("strazak1");
        login.findViewById(R.id.buttonLogin).performClick();
        // Log-in finishes off the main thread, so the test polls until the next activity has been
        // requested.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The main activity gets the very intent log-in started, with whatever extras log-in
        // added.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // The screen counts as ready only once a fragment sits in the container.
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.container) != null);

        System.out.println("Zalogowano: " + Operations.getInstance().getCurrentUser().getName() + ", "
                + ((TextView) main.findViewById(R.id.textViewPassChangeDays)).getText());
        System.out.println("Ekran: " + main.getTitle());
        for (int id : new int[]{R.id.buttonMap, R.id.buttonHydrants, R.id.buttonAlarms, R.id.buttonChatOrStatuses,
                R.id.buttonGpsInfo, R.id.buttonPictureOrNotesOrChat}) {
            System.out.println("  [" + ((Button) main.findViewById(id)).getText() + "]");
        }
        ListView drawer = main.findViewById(R.id.listViewDrawer);
        // Prints each drawer item through its adapter, so the output shows the menu as built for
        // this user.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            System.out.println("  menu: " + drawer.getAdapter().getItem(i));
        }
    }
}
