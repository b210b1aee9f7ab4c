/*
 * Logs in through AppTest's helpers, opens the map from MainActivity in several ways and checks
 * what it does: alarm and unit markers, distance and travel time, pickers started for a result, a
 * recorded track, vehicle statuses sent to the server, navigation handed to another app, alarms
 * raised by a long press, messages shown when a place is missing, and tiles fetched online or
 * drawn from an offline file. Helpers read the map's layers and wait for started activities,
 * toasts and drawn frames, so each test keeps in step with the app's background threads.
 */
package pl.net.cylator.eremiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pl.galnovex.common.api.model.RoadPoint;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.map.InfoMarker;
import pl.net.cylator.eremiza.map.MapNearestHydrantsActivity;
import pl.net.cylator.eremiza.map.MapSisPositionActivity;
import pl.net.cylator.eremiza.map.NavigationOverlay;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.Status;
import pl.net.cylator.eremiza.model.enums.StatusState;
import stub.automapa.AutomapaApi;
import stub.server.ERemizaServer;

/** The map's jobs through MapFragment as MainActivity opens it, its tiles from the stand-in tile server. */
public class MapJobsTest extends AppTest {

    /**
     * Looks the map view up in whatever fragment the container shows at the moment, so each call
     * sees the current fragment's view.
     */
    private static MapView mapView(MainActivity main) {
        return shown(main).getView().findViewById(R.id.mapView);
    }

    /**
     * After the click, shown idles the main looper, so any work the click posted has run before
     * the test goes on.
     */
    private static void click(MainActivity main, int button) {
        shown(main).getView().findViewById(button).performClick();
        shown(main);
    }

    private static void assertCentre(MainActivity main, double lat, double lon) {
        waitFor(() -> near(mapView(main).getModel().mapViewPosition.getCenter(), lat, lon));
    }

    /**
     * Equal to within 1e-4 degrees on both axes, about ten metres of latitude, enough for
     * coordinates that went through the map's projection.
     */
    private static boolean near(LatLong a, double lat, double lon) {
        return Math.abs(a.latitude - lat) < 1e-4 && Math.abs(a.longitude - lon) < 1e-4;
    }

    /** The next activity the app starts that is wanted, past the log-in's and the permission request. */
    private static Intent started(MainActivity main, Predicate<Intent> wanted) {
        // Intents that don't match are taken off the queue as they appear, so an earlier unwanted
        // start can't block the wait; the loop ends with the wanted intent at the head, which the
        // last line takes.
        waitFor(() -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            if (next != null && !wanted.test(next)) {
                shadowOf(main).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        return shadowOf(main).getNextStartedActivity();
    }

    /** Picks a row of the list the map started for a result (the map pauses meanwhile) and hands the result back. */
    private static String pick(MainActivity main, Class<? extends Activity> type, int row) {
        Intent request = started(main, i -> new ComponentName(main, type).equals(i.getComponent()));
        // The map is paused by hand before the picker starts and resumed after the result arrives,
        // the order it sees when another activity covers it and returns a result.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        // The picker is built from the very intent the map started, so it gets the map's extras.
        Activity list = Robolectric.buildActivity(type, request).setup().get();
        ListView listView = list.findViewById(R.id.listView);
        View view = listView.getAdapter().getView(row, null, listView);
        listView.performItemClick(view, row, row);
        // The result code and data the row click set on the picker are delivered back to the main
        // activity for the original request.
        shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "result"));
        // Returns the text of the row view the click used, so the test can check which entry was
        // picked.
        return ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
    }

    /** The index-th map layer of the type (a plain Polyline is the GPX track, not the navigation line). */
    private static <T> T layer(MainActivity main, Class<T> type, int index) {
        int n = 0;
        for (Layer layer : mapView(main).getLayerManager().getLayers()) {
            // For Polyline the class must match exactly, so subclasses are skipped; for any other
            // type subclasses count too. The index counts only matching layers, in the layer
            // manager's order.
            if (layer.getClass() == type || type != Polyline.class && type.isInstance(layer)) {
                if (n++ == index) return type.cast(layer);
            }
        }
        return null;
    }

    /** Draws the map frame after frame, as the display would, until a frame shows what is wanted. */
    private static void waitForFrame(MapView view, Predicate<Bitmap> shows) {
        // One bitmap the size of the view is reused; each round redraws the map into it while
        // waitFor idles the looper, until the predicate accepts the frame.
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            view.draw(new Canvas(frame));
            return shows.test(frame);
        });
    }

    /** Presses the map a second long, once the display has shown a frame of it; returns the pressed place. */
    private static LatLong longPress(MainActivity main) {
        MapView view = mapView(main);
        // The press goes a quarter of the way in from the top-left corner on each axis.
        float x = view.getWidth() / 4f, y = view.getHeight() / 4f;
        // The wait ends once the projection can map that pixel to a place, which needs a drawn
        // frame.
        waitForFrame(view, frame -> view.getMapViewProjection().fromPixels(x, y) != null);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the main looper for a second between down and up lets the long-press timeout fire
        // while the finger is still down.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        return view.getMapViewProjection().fromPixels(x, y);
    }

    /** A synchronised alarm of the unit, with or without a place. */
    private Alarm storedAlarm(boolean placed) {
        // A one-element array carries the result out of the lambda; each pass reads the list and
        // keeps the last alarm whose having a place equals placed, repeating until synchronised
        // alarms are stored.
        Alarm[] found = new Alarm[1];
        waitFor(() -> {
            for (Alarm a : new DatabaseAdapter(app).getAlarmList(100, 10, 0)) {
                if ((a.getLatLong() != null) == placed) found[0] = a;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void alarmOnTheMapWithItsMarkerDistanceAndTravelTime() {
        MainActivity main = logIn("strazak", "strazak1");
        // The distance field stays empty until the device has a fix.
        main.onShowMapFragment(storedAlarm(true), null);
        TextView distance = shown(main).getView().findViewById(R.id.textViewAlarmDistance);
        assertEquals("", distance.getText().toString());
        locate(50.10, 19.95);
        waitFor(() -> distance.getText().toString().contains("min."));
        // From the fix at 50.10, 19.95 to the alarm the text gives kilometres with two decimals
        // and whole minutes on a second line.
        assertEquals("4.60km\n5 min.", distance.getText().toString());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the map centres on the alarm
        InfoMarker marker = layer(main, InfoMarker.class, 0);
        assertEquals("Dębina, Leśna 12", marker.getTitle());
        assertTrue(near(marker.getLatLong(), 50.0811, 19.8927));
        assertTrue(marker.isInfoWindowVisible());
        assertCentre(main, 50.0811, 19.8927);

        // both location providers off: navigation waits for one to come on, and leaving the map stops that
        LocationManager locations = app.getSystemService(LocationManager.class);
        // With both providers off the NavigationOverlay must still be listening for updates;
        // drawer row 0 replaces the map with the main menu and must remove that listener.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().stream().anyMatch(l -> l instanceof NavigationOverlay));
        main.onNavigationDrawerItemSelected(0, true, null);
        assertTrue(shown(main) instanceof MainMenuFragment);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().stream().anyMatch(l -> l instanceof NavigationOverlay));
    }

    @Test
    public void sisPositionsAsMarkersAndPickingOneCentresTheMapOnIt() {
        MainActivity main = logIn("strazak", "strazak1");
        click(main, R.id.buttonMap);
        locate(50.08, 19.89);
        click(main, R.id.buttonSisPosition);
        assertToast("Odświeżono pozycje SiS"); // the refresh asked for, after the one the map started with
        // Markers come in the order of the positions; the null at index 3 shows there are exactly
        // three.
        assertEquals("GBA 2,5/16", layer(main, InfoMarker.class, 0).getTitle());
        assertEquals("Tomasz Zieliński", layer(main, InfoMarker.class, 1).getTitle());
        assertEquals("GCBA 5/32", layer(main, InfoMarker.class, 2).getTitle());
        assertEquals(null, layer(main, InfoMarker.class, 3));
        // A second click on the button opens the picker list; picking row 1 centres the map on
        // that position and opens its marker's bubble.
        click(main, R.id.buttonSisPosition);
        assertEquals("Tomasz Zieliński", pick(main, MapSisPositionActivity.class, 1));
        assertCentre(main, 50.0851, 19.901);
        assertTrue(layer(main, InfoMarker.class, 1).isInfoWindowVisible());

        // a marker given its picture when made: its bubble closes back to the picture
        InfoMarker marker = new InfoMarker(main, new LatLong(50.08, 19.89), layer(main, InfoMarker.class, 0).getBitmap(), 0, 0);
        marker.showInfoWindow();
        marker.hideInfoWindow();
        assertFalse(marker.isInfoWindowVisible());
    }

    @Test
    public void nearestHydrantsListedAndPickingOneMovesTheMapThere() {
        // The fix is set before log-in, so the location is known when the hydrants button is
        // pressed.
        locate(50.08, 19.89);
        MainActivity main = logIn("strazak", "strazak1");
        click(main, R.id.buttonHydrants);
        // Row 2 of the hydrant list shows the type and the address on two lines; picking it
        // centres the map there and zooms to 17.
        assertEquals("Naścienny DN52\nSzkoła, ul. Główna 8", pick(main, MapNearestHydrantsActivity.class, 2));
        assertCentre(main, 50.0821, 19.8889);
        assertEquals(17, mapView(main).getModel().mapViewPosition.getZoomLevel());
    }

    @Test
    public void recordedGpxTrackDrawn() throws Exception {
        // Writes a track of two points into the recordings directory before log-in, so the
        // recordings dialog lists it.
        Files.writeString(new File(Utils.getGpxDirPath(), "20260101_120000_000.gpx").toPath(),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>"
                + "<trkpt lat=\"50.081\" lon=\"19.891\"><time>2026-01-01T12:00:00Z</time></trkpt><trkpt lat=\"50.082\" lon=\"19.893\"></trkpt>"
                + "</trkseg></trk></gpx>");
        MainActivity main = logIn("strazak", "strazak1");
        click(main, R.id.buttonGpsInfo);
        shown(main).getView().findViewById(R.id.buttonGpxRecordings).performClick();
        // The first dialog item is the file written above.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Polyline track = layer(main, Polyline.class, 0);
        // Both points of the file become the track's points, and once the looper has run the map
        // centres on the first point.
        assertEquals(2, track.getLatLongs().size());
        assertTrue(near(track.getLatLongs().get(1), 50.082, 19.893));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertCentre(main, 50.081, 19.891);
    }

    @Test
    public void vehicleStatusesSentFromTheMapDrawer() {
        MainActivity main = logIn("pojazd", "pojazd1");
        click(main, R.id.buttonMap);
        // Each of the four event buttons asks for confirmation, stays disabled while its status is
        // pending and is enabled again once the server holds one more status.
        int[] buttons = {R.id.buttonEvent2, R.id.buttonEvent3, R.id.buttonEvent4, R.id.buttonEvent5};
        for (int i = 0; i < buttons.length; i++) {
            View button = shown(main).getView().findViewById(buttons[i]);
            button.performClick();
            ShadowAlertDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
            assertFalse(button.isEnabled()); // pending
            // A copy of i the lambda may capture, since i changes.
            int n = i + 1;
            waitFor(() -> server.statuses.size() == n && button.isEnabled());
            // Button i sends event i + 2 with the unit id 21, the same id the statuses are read
            // back under.
            assertEquals(i + 2, server.statuses.get(i).get("statusEvent").getAsInt());
            assertEquals(21, server.statuses.get(i).get("bsisId").getAsInt());
        }
        // After all four, the database holds four statuses for 21, each in state SET.
        List<Status> saved = new DatabaseAdapter(app).getStatuses(21);
        assertEquals(4, saved.size());
        for (Status status : saved) {
            assertEquals(StatusState.SET, status.getState());
        }
    }

    @Test
    public void alarmNavigationOpensGoogleMapsDirections() {
        locate(50.10, 19.95);
        MainActivity main = logIn("strazak", "strazak1");
        main.onShowMapFragment(storedAlarm(true), null);
        // AppTest declares AutomapaApi's action unbindable, so the long press falls to a VIEW
        // intent, which started picks out past the earlier starts.
        shown(main).getView().findViewById(R.id.buttonAlarmNavigation).performLongClick();
        Intent intent = started(main, i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("com.google.android.maps.MapsActivity", intent.getComponent().getClassName());
        // The destination carries the alarm's coordinates and its place name, URL-encoded.
        assertEquals("http://maps.google.com/maps?daddr=50.0811,19.8927 (D%C4%99bina%2C%20Le%C5%9Bna%2012)", intent.getDataString());
    }

    /**
     * AutoMapa's API_V2 service bindable for the app's intent (in place of AppTest's unbindable declaration), its
     * launcher activity declared as installing AutoMapa would, and its process running, as the system would have them
     * once the app binds it.
     */
    private AutomapaApi automapa() {
        AutomapaApi automapa = new AutomapaApi();
        // Taking the action off the unbindable list lets the bind reach the AutomapaApi object
        // registered on the next line.
        shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().remove(AutomapaApi.ACTION);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AutomapaApi.ACTION).setPackage(AutomapaApi.PACKAGE),
                new ComponentName(AutomapaApi.PACKAGE, AutomapaApi.class.getName()), automapa);
        ActivityManager activityManager = app.getSystemService(ActivityManager.class);
        // The running processes are copied and one is added for the package, so a check for its
        // process finds it running.
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>(activityManager.getRunningAppProcesses());
        processes.add(new ActivityManager.RunningAppProcessInfo(AutomapaApi.PACKAGE, /* pid */ 2,
                new String[] {AutomapaApi.PACKAGE}));
        shadowOf(activityManager).setProcesses(processes);
        automapa.running = true;
        // A launcher activity with a MAIN and LAUNCHER filter is registered so the package manager
        // can resolve a launch intent for the package.
        ComponentName launcher = new ComponentName(AutomapaApi.PACKAGE, AutomapaApi.PACKAGE + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
        launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, launcherFilter);
        ShadowSettings.setCanDrawOverlays(true); // the user let the app draw over other apps
        return automapa;
    }

    /** The floating status button TerminalService shows over the navigation app, if shown. */
    private Button statusButton() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View view : windowManager.getViews()) {
            // The button is recognised by its exact text, spaces included, among all views the
            // window manager holds.
            if (view instanceof Button && " e-Remiza ".equals(((Button) view).getText().toString())) {
                return (Button) view;
            }
        }
        return null;
    }

    private static void assertRoadPoint(RoadPoint point, int type, double lat, double lon) {
        assertEquals(type, point.getRoadPointType());
        assertEquals(lat, point.getGeoPoint().getLatitude(), 1e-6);
        assertEquals(lon, point.getGeoPoint().getLongitude(), 1e-6);
    }

    @Test
    public void alarmNavigationThroughAutomapa() {
        AutomapaApi automapa = automapa();
        locate(50.10, 19.95);
        MainActivity main = logIn("strazak", "strazak1");
        main.onShowMapFragment(storedAlarm(true), null);
        shown(main).getView().findViewById(R.id.buttonAlarmNavigation).performLongClick();
        // The floating button appears once the route has been handed over, so waiting for it waits
        // for the whole exchange.
        waitFor(() -> statusButton() != null);
        // The old road is deleted first, then the start and end points are set and the road
        // calculated, in that order.
        assertEquals(Arrays.asList("deleteRoad", "setRoadPoint", "setRoadPoint", "calculateRoad"), automapa.calls);
        // The start is the device's fix and the end the alarm's place.
        assertRoadPoint(automapa.roadPoints.get(0), RoadPoint.ROAD_START, 50.10, 19.95);
        assertRoadPoint(automapa.roadPoints.get(1), RoadPoint.ROAD_END, 50.0811, 19.8927);
        // placed for AutoMapa (bottom right), not for Google Maps (top right)
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT,
                ((WindowManager.LayoutParams) statusButton().getLayoutParams()).gravity);
        boolean automapaShown = false;
        // Every activity the application started is drained: none may be a VIEW intent or aimed at
        // the maps package, and one must be the launcher intent of AutomapaApi's package.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            String pkg = started.getComponent() != null
                    ? started.getComponent().getPackageName() : started.getPackage();
            assertFalse("Google Maps started: " + started, Intent.ACTION_VIEW.equals(started.getAction())
                    || "com.google.android.apps.maps".equals(pkg));
            automapaShown |= AutomapaApi.PACKAGE.equals(pkg) && started.hasCategory(Intent.CATEGORY_LAUNCHER);
        }
        assertTrue("AutoMapa's launch intent not started", automapaShown);
    }

    @Test
    public void longPressAlarmHereCreatesTheAlarm() {
        MainActivity main = logIn("strazak", "strazak1");
        click(main, R.id.buttonMap);
        LatLong pressed = longPress(main);
        // The count before the press marks where the new alarm lands in the server's list.
        int before = server.alarms.size();
        // The first item of the dialog the long press opened raises the alarm, after which the app
        // shows the alarms list.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        waitFor(() -> shown(main) instanceof AlarmsFragment);
        assertEquals(before + 1, server.alarms.size());
        // The server received kind 0 and the pressed place, within 1e-4 degrees.
        assertEquals(0, server.alarms.get(before).get("kind").getAsInt());
        assertTrue(near(new LatLong(server.alarms.get(before).get("latitude").getAsDouble(),
                server.alarms.get(before).get("longitude").getAsDouble()), pressed.latitude, pressed.longitude));
    }

    private static void assertToast(String text) {
        // Waits until the latest toast has exactly this text, so an earlier toast with other text
        // doesn't end the wait.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void missingPlacesAreToldInsteadOfDrawn() {
        MainActivity main = logIn("strazak", "strazak1");
        // Without a fix the hydrants button only shows a message.
        click(main, R.id.buttonHydrants);
        assertToast("Brak lokalizacji. Proszę spróbować za chwilę");
        // An alarm with no place opens the map with a message and no marker, and a long press on
        // navigation then shows the missing-location message.
        main.onShowMapFragment(storedAlarm(false), null);
        assertToast("Alarm nie posiada lokalizacji.\nNawigacja jest niemożliwa!");
        assertEquals(null, layer(main, InfoMarker.class, 0));
        shown(main).getView().findViewById(R.id.buttonAlarmNavigation).performLongClick();
        assertToast("Brak lokalizacji.\nProszę spróbować za chwilę");
    }

    @Test
    public void hydrantsNoneNearOrGeoServiceDown() {
        // From this fix the hydrant search finds nothing and the message names the 5 km radius.
        locate(50.5, 20.5);
        MainActivity main = logIn("strazak", "strazak1");
        click(main, R.id.buttonHydrants);
        assertToast("Brak hydrantów w pobliżu 5 km");
        // Pointing the geo service at port 1 on the loopback address makes the next hydrant
        // request fail, which gives the download-error message.
        prefs.edit().putString(app.getString(R.string.GEO_SERVICE_URL_SETTING), "http://127.0.0.1:1/").commit();
        click(main, R.id.buttonHydrantPosition);
        assertToast("Błąd pobierania listy hydrantów");
    }

    @Test
    public void vehicleSeesVehiclesOfItsUnitAndRaisesNoAlarmOnTheMap() {
        // A vehicle sees one marker only, and a long press on its map opens no dialog, so no alarm
        // can be raised from there.
        MainActivity main = logIn("pojazd", "pojazd1");
        click(main, R.id.buttonMap);
        locate(50.08, 19.89);
        click(main, R.id.buttonSisPosition);
        assertToast("Odświeżono pozycje SiS");
        assertEquals("GBA 2,5/16", layer(main, InfoMarker.class, 0).getTitle());
        assertEquals(null, layer(main, InfoMarker.class, 1));
        longPress(main);
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
    }

    /** Zoom, x and y of the tile under the map's centre, as TmsTileSource writes them. */
    private static int[] centreTile(MainActivity main) {
        // The centre's latitude and longitude become tile numbers at the current zoom through
        // Mercator projection.
        MapPosition at = mapView(main).getModel().mapViewPosition.getMapPosition();
        return new int[]{at.zoomLevel, MercatorProjection.longitudeToTileX(at.latLong.longitude, at.zoomLevel),
                MercatorProjection.latitudeToTileY(at.latLong.latitude, at.zoomLevel)};
    }

    @Test
    public void mapAsksTheTileServerForTheTilesAroundItAndDrawsTheBase() {
        MainActivity main = logIn("strazak", "strazak1");
        click(main, R.id.buttonMap);
        int[] t = centreTile(main);
        // The path is zoom/x/y.png with the key query as the app sends it; both the base and
        // emergency layers must be asked for the centre tile.
        String tile = t[0] + "/" + t[1] + "/" + t[2] + ".png?KeyID=YOUR_KEY_ID";
        waitFor(() -> server.tiles.containsAll(List.of("/tiles/base/" + tile, "/tiles/emergency/" + tile)));
        // The pixel a quarter in from the corner must come out in the server's base tile colour.
        waitForFrame(mapView(main), frame -> frame.getPixel(frame.getWidth() / 4, frame.getHeight() / 4) == ERemizaServer.BASE_TILE_COLOR);
    }

    @Test
    public void alternativeWmsMapAsksForGetMapWithItsLayerAndTheTilesBoundingBox() {
        // Turning the default WMS off and naming a path and layer sends the map's tile requests as
        // GetMap calls to the server's wms path.
        prefs.edit().putBoolean(app.getString(R.string.MAP_USE_DEFAULT_WMS_SETTING), false)
                .putString(app.getString(R.string.MAP_ALT_WMS_PATH_SETTING), server.getTilesPath() + "tiles/wms")
                .putString(app.getString(R.string.MAP_ALT_WMS_LAYER_SETTING), "ortofoto").commit();
        MainActivity main = logIn("strazak", "strazak1");
        click(main, R.id.buttonMap);
        int[] t = centreTile(main);
        // n is the number of tiles per axis and s half the world's width in metres; y grows
        // southward, so the lower y bound uses tile y + 1. At zoom 1, tile x 1, y 0 gives the box
        // 0, 0, s, s.
        double n = 1 << t[0], s = 20037508.342789244; // EPSG:3857 metres: linear in the tile numbers
        String bbox = String.format(Locale.US, "&bbox=%f,%f,%f,%f",
                (2 * t[1] / n - 1) * s, (1 - 2 * (t[2] + 1) / n) * s, (2 * (t[1] + 1) / n - 1) * s, (1 - 2 * t[2] / n) * s);
        // The request must name the layer and end with the bounding box of the centre tile.
        waitFor(() -> server.tiles.stream().anyMatch(r -> r.startsWith("/tiles/wms?service=WMS&request=GetMap")
                && r.contains("&layers=ortofoto&") && r.endsWith(bbox)));
    }

    /** A .map of the zoom-14 tile 9097/5550 (interval 14-14) with one road along 50.08° N, 19.886° E to 19.907° E. */
    private static byte[] roadMap() throws Exception {
        ByteArrayOutputStream way = new ByteArrayOutputStream();
        way.write(new byte[] {(byte) 0xFF, (byte) 0xFF, 0x51, 0, 0, 1, 2}); // all sub-tiles, layer 0, tag 0; 1 block of 2 nodes
        // Offsets of the road's start from the tile's corner in microdegrees; the road runs 21000
        // east, since 19.907 - 19.886 = 0.021.
        int lat = (int) Math.round((50.08 - MercatorProjection.tileYToLatitude(5550, (byte) 14)) * 1e6);
        int lon = (int) Math.round((19.886 - MercatorProjection.tileXToLongitude(9097, (byte) 14)) * 1e6);
        for (int v : new int[] {lat, lon, 0, 21000}) { // VBE-S
            int m = Math.abs(v);
            // Every byte but the last carries seven bits with 0x80 set; the last keeps six bits
            // plus 0x40 when the value is negative. 21000 gives 0x88, 0xA4, 0x01.
            for (; m > 0x3F; m >>>= 7) way.write(m & 0x7F | 0x80);
            way.write(m | (v < 0 ? 0x40 : 0));
        }
        byte[] tile = way.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeBytes("mapsforge binary OSM");
        // 88 is the 112 header bytes written here less the 20-byte text and this 4-byte int.
        out.writeInt(88);
        out.writeInt(3);
        // The file's length: the 112 header bytes, 9 bytes of tile index and the tile's bytes.
        out.writeLong(112 + 9 + tile.length);
        out.writeLong(System.currentTimeMillis());
        // The bounding box in microdegrees, around the road.
        for (int c : new int[] {50079000, 19886000, 50090000, 19907000}) out.writeInt(c);
        out.writeShort(256);
        out.writeByte(8);
        out.writeBytes("Mercator");
        out.write(new byte[] {0, 0, 0, 0, 1, 15}); // no flags, no POI tags, one way tag
        out.writeBytes("highway=primary");
        out.write(new byte[] {1, 14, 14, 14});
        // The block starts right after the header, at byte 112, and holds 9 + tile.length bytes.
        out.writeLong(112);
        out.writeLong(9 + tile.length);
        out.write(new byte[] {0, 0, 0, 0, 5, 0, 1, 0, (byte) tile.length}); // tile index; 0 POIs, 1 way, first way at +0
        out.write(tile);
        return file.toByteArray();
    }

    @Test
    public void offlineMapDrawnWithTheAppRenderTheme() throws Exception {
        // The file goes into the map directory under the app's main path, and the offline setting
        // is turned on before log-in.
        File dir = new File(Utils.getMainFilepath() + "map/");
        dir.mkdirs();
        Files.write(new File(dir, "poland.map").toPath(), roadMap());
        prefs.edit().putBoolean(app.getString(R.string.MAP_USE_OFFLINE_SETTING), true).commit();
        MainActivity main = logIn("strazak", "strazak1");
        click(main, R.id.buttonMap);
        // The offline map is drawn by a TileRendererLayer.
        assertTrue(layer(main, TileRendererLayer.class, 0) != null);
        MapView view = mapView(main);
        // Waits until the pixel on the road at 19.888 degrees east has the colour 0xFFFFA200.
        waitForFrame(view, frame -> {
            Point road = view.getMapViewProjection().toPixels(new LatLong(50.08, 19.888));
            return road != null && frame.getPixel((int) road.x, (int) road.y) == 0xFFFFA200;
        });
        // The fragment's style menu is read by reflection; its default layer must list exactly
        // these four categories.
        XmlRenderThemeStyleMenu menu = ReflectionHelpers.getField(shown(main), "renderThemeStyleMenu");
        assertEquals(Set.of("lad", "woda", "drogi", "budynki"), menu.getLayer(menu.getDefaultValue()).getCategories());
    }
}
