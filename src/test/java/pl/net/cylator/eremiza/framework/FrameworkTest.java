/*
 * Checks the framework helpers directly: the HTTP wrapper against a local HttpServer, JWT signing
 * recomputed with the standard Mac API, configuration built from preferences, the listener list,
 * and database upgrades from older schema versions. The upgrade test builds the current schema,
 * removes tables and columns with raw SQLite, lowers the version number, and lets the next
 * DatabaseAdapter run the upgrade.
 */
package pl.net.cylator.eremiza.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.events.IShowTextListener;
import pl.net.cylator.eremiza.events.ShowTextEventObject;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.service.ipc.ServiceConfiguration;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    @Test
    public void httpConnectionSendsBodyAndHeadersAndReturnsAnErrorStatusAsItsCode() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the method, the JWT header and the body; "/ok" gets 200 and every other path
        // gets 409, both with the same body.
        server.createContext("/", exchange -> {
            received.set(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("JWT") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "konflikt".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 409, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HttpConnection connection = new HttpConnection();
            connection.open(base + "/ok", HttpConnection.RequestMethod.PUT);
            connection.setHeader("JWT", "token");
            // send reports true on a 200 answer, and the handler's record shows that the method,
            // header and body all arrived.
            assertTrue(connection.send("{\"a\":1}"));
            connection.close();
            assertEquals("PUT token {\"a\":1}", received.get());

            connection = new HttpConnection();
            connection.open(base + "/conflict", HttpConnection.RequestMethod.POST);
            // execute returns false on 409, yet the code and body are still readable from the
            // connection.
            assertFalse(connection.execute());
            assertEquals(409, connection.getResponseCode());
            assertEquals("konflikt", connection.getResponse());
            // A 409 code maps to the conflict status whatever the response body is, since the body
            // passed here is null.
            assertEquals(ApiSendStatus.API_CONFLICT, new ApiSendResponse(connection.getResponseCode(), null).getSendStatus());
            connection.close();
        } finally {
            // Stops at once even if an assertion failed, so the port is freed.
            server.stop(0);
        }
    }

    @Test
    public void jwtHeaderCarriesLoginAndTimeSignedWithThePasswordHash() throws Exception {
        // A JWT has three dot-separated parts: header, payload and signature.
        String[] parts = Utils.createJwtHeader("strazak", "abc123").split("\\.");
        assertEquals(3, parts.length);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("abc123".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signature is recomputed as HMAC-SHA256 over "header.payload", keyed with the bytes
        // of the second argument.
        byte[] signature = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(signature, Base64.decode(parts[2], Base64.URL_SAFE));
        JSONObject payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals("strazak", payload.getString("login"));
        // iat is in seconds, so current milliseconds are divided by 1000; up to 5 seconds of drift
        // is accepted.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - payload.getLong("iat")) < 5);
    }

    @Test
    public void createConfigEndsTheApiPathWithASlashAndFallsBackToTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With no API path setting, the default from resources is used unchanged.
        ServiceConfiguration config = Utils.createConfig(prefs, context.getResources(), "a", "h", null, 1L, 2L, true, false);
        assertEquals(context.getString(R.string.DEFAULT_API_PATH), config.getApiPath());

        prefs.edit().putString(context.getString(R.string.API_PATH_SETTING), "http://127.0.0.1:8080/api").commit();
        config = Utils.createConfig(prefs, context.getResources(), "a", "h", null, 1L, 2L, true, false);
        // A stored path without a trailing slash gets one, so "…/api" becomes "…/api/".
        assertEquals("http://127.0.0.1:8080/api/", config.getApiPath());
        assertTrue(config.getCarMode());
        // The 2L argument comes back as the bsis unit id.
        assertEquals(Long.valueOf(2L), config.getUserBsisOuId());
    }

    @Test
    public void eventListenerListKeepsPairsAndRemovesOnlyTheGivenListener() {
        // Listeners are stored as flat class/listener pairs, so two adds give four entries.
        EventListenerList list = new EventListenerList();
        IShowTextListener first = (ShowTextEventObject e) -> { };
        IShowTextListener second = (ShowTextEventObject e) -> { };
        list.add(IShowTextListener.class, first);
        list.add(IShowTextListener.class, second);
        Object[] before = list.getListenerList();
        // Removal drops only the pair holding this exact listener and keeps the other listener of
        // the same type.
        list.remove(IShowTextListener.class, first);
        assertArrayEquals(new Object[]{IShowTextListener.class, second}, list.getListenerList());
        assertEquals(4, before.length);
    }

    /** The app's database as an older version left it: the tables and columns (table.column) added since dropped. */
    private static void olderDatabase(Context context, int version, String... added) {
        // The first open creates the current schema, so every table and column to be dropped
        // exists.
        new DatabaseAdapter(context).getCurrentUser(); // the current schema
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("eremiza.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            for (String name : added) {
                // "users.permission_list" becomes "ALTER TABLE users DROP COLUMN permission_list",
                // while "media" becomes "DROP TABLE media".
                db.execSQL(name.contains(".") ? "ALTER TABLE " + name.replace(".", " DROP COLUMN ") : "DROP TABLE " + name);
            }
            // The lowered version makes the next adapter run every upgrade step above that number.
            db.setVersion(version);
        }
    }

    @Test
    public void olderDatabasesUpgradeToTheCurrentSchemaKeepingTheLoggedInUser() {
        Context context = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setLogin("strazak");
        user.setOrgName("OSP Dębina");
        user.setBsisKind(BsisKind.PERSON);
        user.setBsisName("Jan Kowalski");
        user.setBsisOuName("OSP Dębina");
        user.setPasswordHash("hash");
        user.setModified(new Date());
        user.setLoggedIn(true);
        new DatabaseAdapter(context).saveUser(user);
        // Columns added after version 15 are removed; the upgrade must add them back without
        // touching the stored user.
        olderDatabase(context, 15, "users.permission_list", "users.cc_org_id", "alarms.drivers_cat_c", "alarms.dispatched_bsis_name",
                "alarms.apartment", "alarms.ou_name", "alarms.loc_accuracy");
        assertEquals("strazak", new DatabaseAdapter(context).getCurrentUser().getLogin());

        // version 1: users rebuilt in step 2, media made in step 3 and rebuilt in step 4
        olderDatabase(context, 1, "media", "chat_messages", "alarms.notified", "alarms.confirmed", "alarms.commanders",
                "alarms.drivers", "alarms.status", "alarms.sub_kind", "alarms.description", "alarms.declined",
                "alarms.first_aid", "alarms.time_cost", "alarms.drivers_cat_c", "alarms.dispatched_bsis_name",
                "alarms.apartment", "alarms.ou_name", "alarms.loc_accuracy");
        assertNull(new DatabaseAdapter(context).getCurrentUser());
        assertTrue(new DatabaseAdapter(context).getMediaEntries(0, false).isEmpty());
    }
}
