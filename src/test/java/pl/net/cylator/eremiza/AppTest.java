package pl.net.cylator.eremiza;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.service.ERemizaFirebaseMessagingService;
import pl.net.cylator.eremiza.service.TerminalService;
import stub.automapa.AutomapaApi;
import stub.server.ERemizaServer;

/**
 * The app in its host: the stand-in server on a free port, the settings pointing at it, and TerminalService
 * running and bindable as the system would have it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    protected ERemizaServer server;
    protected Application app;
    protected SharedPreferences prefs;
    protected ServiceController<TerminalService> service;
    /** The main screens a test opened: closed after it, so their timers don't reach the next test's Operations. */
    protected final List<ActivityController<MainActivity>> mains = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        // Port 0 picks a free port. The server's API, geo and tile paths go into the settings
        // before any screen reads them.
        server = ERemizaServer.start(0);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString(app.getString(R.string.API_PATH_SETTING), server.getApiPath())
                .putString(app.getString(R.string.GEO_SERVICE_URL_SETTING), server.getGeoPath())
                .putString(app.getString(R.string.TILE_SERVER_URL_SETTING), server.getTilesPath()).commit();
        // Clears the Operations singleton so each test gets a new one. The service is created only
        // after this reset.
        Field instance = Operations.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        service = Robolectric.buildService(TerminalService.class).create().startCommand(0, 1);
        // Binding TerminalService returns the binder of this running service rather than creating
        // another instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TerminalService.class),
                new ComponentName(app, TerminalService.class), service.get().onBind(new Intent()));
        // Binding to AutoMapa's action fails unless a test lifts this declaration.
        shadowOf(app).declareActionUnbindable(AutomapaApi.ACTION);
    }

    @After
    public void stopHost() {
        // Main screens close first so their timers stop before Operations and the service are
        // closed. The server stops last.
        mains.forEach(main -> main.pause().stop().destroy());
        Operations.getInstance().close(true);
        service.destroy();
        server.stop();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitFor(BooleanSupplier condition) {
        // 15 s deadline. Each round drains the main looper, then sleeps 20 ms so background
        // threads can make progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the last step posted to the main looper after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens MainActivity with the intent LoginActivity started. */
    protected MainActivity openMain(Intent intent) {
        // Kept in mains so stopHost can close it.
        mains.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        return mains.get(mains.size() - 1).get();
    }

    /** Types the login and password into LoginActivity and presses the button. */
    protected LoginActivity typeLogin(String login, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
        return activity;
    }

    /** Logs in from LoginActivity and starts the MainActivity it opens. */
    protected MainActivity logIn(String login, String password) {
        LoginActivity activity = typeLogin(login, password);
        // Login finishes asynchronously. This waits for the started activity, then for the first
        // fragment in the container.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        MainActivity main = openMain(intent);
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    /** The device gets a fresh GPS fix, as the location provider would deliver it. */
    protected void locate(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        // Stamped with the current time and 5 m accuracy, so the fix is fresh and precise.
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the active network (null = none) and broadcasts the change, as the system does. */
    protected void setNetwork(NetworkInfo network) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the sync after log-in ends (the app skips pushes meanwhile). */
    protected static void waitForSync() throws Exception {
        // A private static flag read by reflection; the wait ends when it turns true.
        Field canProcess = ERemizaFirebaseMessagingService.class.getDeclaredField("canProcessFCM");
        canProcess.setAccessible(true);
        waitFor(() -> {
            try {
                return canProcess.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    protected static Fragment shown(MainActivity main) {
        // Idles first so pending fragment transactions are applied. Fails if the container holds
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = main.getFragmentManager().findFragmentById(R.id.container);
        assertNotNull(fragment);
        return fragment;
    }
}
