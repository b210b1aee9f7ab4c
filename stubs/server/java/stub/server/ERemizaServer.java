/*
 * Zastępnik serwera e-Remiza, jego magazynu plików (FileDB), usługi geo (geoapi) i serwera kafelków mapy (TMS i WMS
 * GetMap: jednolite kafelki PNG), napisany na podstawie wywołań aplikacji; to nie jest kod producenta. Stan w pamięci,
 * wczytany z stubs/server/data.json.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ERemizaServer
{
    /** Czas ważności nowego alarmu (tyle samo przyjmuje aplikacja, gdy serwer go nie poda). */
    private static final long ALARM_TIME = 5 * 60 * 1000;
    /** Kolor kafelków podkładu (ARGB); nakładki są przezroczyste. */
    public static final int BASE_TILE_COLOR = 0xFF00FF00;

    private interface Api
    {
        Object call(Map<String, String> q, JsonObject me, JsonObject body) throws Exception;
    }

    /** Błąd HTTP zwracany aplikacji. */
    private static class Http extends RuntimeException
    {
        final int code;

        Http(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    // Stan serwera (dane z data.json i to, co przysłała aplikacja)
    public final List<JsonObject> users, units, bsis, alarms, alarmStatuses, notes, chatMessages, catalogValues, adms,
            positions, addresses, hydrants, statuses, media;
    /** Token FCM → ustawienia powiadomień. */
    public final Map<String, JsonObject> gcmIds = new ConcurrentHashMap<>();
    /** Komunikaty SyncMessage (JSON), które serwer wysłałby przez FCM. */
    public final List<String> pushes = new CopyOnWriteArrayList<>();
    /** Link FileDB → zawartość pliku. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Set<String> fileTokens = ConcurrentHashMap.newKeySet();
    /** Żądania kafelków (ścieżka z zapytaniem), o które prosiła aplikacja. */
    public final List<String> tiles = new CopyOnWriteArrayList<>();

    private final Map<String, Api> api = new HashMap<>();
    private final HttpServer server;
    private long nextId = 1000;

    public static void main(String[] args) throws Exception
    {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getApiPath());
    }

    public static ERemizaServer start(int port) throws IOException
    {
        return new ERemizaServer(port);
    }

    private ERemizaServer(int port) throws IOException
    {
        final JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/server/data.json"))).getAsJsonObject();
        users = list(data, "users");
        units = list(data, "units");
        bsis = list(data, "bsis");
        alarms = list(data, "alarms");
        alarmStatuses = list(data, "alarmStatuses");
        notes = list(data, "notes");
        chatMessages = list(data, "chatMessages");
        catalogValues = list(data, "catalogValues");
        adms = list(data, "adms");
        positions = list(data, "positions");
        addresses = list(data, "addresses");
        hydrants = list(data, "hydrants");
        statuses = list(data, "statuses");
        media = list(data, "media");

        api.put("GET User/GetUser", (q, me, b) -> {
            final JsonObject user = me.deepCopy();
            user.remove("password");
            return user;
        });
        api.put("GET User/GetUnauthorizedUserList", (q, me, b) -> arr(orgUsers(me).filter(u -> !is(u, "authorized"))
                .map(u -> pick(u, "id", "login", "firstName", "lastName", "orgName", "phoneNumber", "authorized", "modified", "deleted"))));
        api.put("POST User/SetUserAuthorized", (q, me, b) -> setUser(me, q.get("userId"), true));
        api.put("POST User/SetUserUnAuthorized", (q, me, b) -> setUser(me, q.get("userId"), false));
        api.put("GET Synchronization/GetAdmList", (q, me, b) -> arr(since(adms.stream(), q)));
        api.put("GET Synchronization/GetCatalogValueList", (q, me, b) -> arr(since(catalogValues.stream(), q)
                .filter(c -> q.get("kind").equals(s(c, "kind")))));
        api.put("GET Alarm/GetAlarmList", (q, me, b) -> arr(page(alarms.stream().filter(a -> q.get("ouId").equals(s(a, "ouId"))), q)
                .map(a -> alarm(a, s(me, "bsisId")))));
        api.put("GET Commune/GetNotificationList", (q, me, b) -> {
            final String commune = commune(me, q);
            return arr(page(alarms.stream().filter(a -> commune.equals(s(find(units, "id", s(a, "ouId")), "ccOrgId"))
                    && !q.get("ouId").equals(s(a, "ouId"))), q).map(a -> alarm(a, null)));
        });
        api.put("GET Alarm/GetAlarmedPersonList", (q, me, b) -> alarmedPersons(alarm(q.get("alarmId"))));
        api.put("PUT Alarm/Create", (q, me, b) -> {
            final long now = System.currentTimeMillis();
            b.addProperty("id", nextId++);
            b.add("ouName", find(units, "id", s(b, "ouId")).get("name"));
            b.addProperty("expiration", date(now + ALARM_TIME));
            b.addProperty("modified", date(now));
            b.addProperty("recVerNo", 1);
            b.addProperty("deleted", false);
            alarms.add(b);
            final JsonObject result = alarm(b, null);
            push(b, 0, result);
            return result;
        });
        api.put("POST Alarm/Status", (q, me, b) -> alarmStatus(alarm(q.get("alarmId")), q));
        api.put("GET Note/GetNoteList", (q, me, b) -> arr(page(notes.stream().filter(n -> q.get("bsisId").equals(s(n, "bsisId"))), q)));
        api.put("PUT Note/Create", (q, me, b) -> save(notes, b, false));
        api.put("POST Note/Edit", (q, me, b) -> save(notes, b, true));
        api.put("GET ChatMessage/GetChatMessageList", (q, me, b) -> arr(page(chatMessages.stream().filter(m -> q.get("ouId").equals(s(m, "ouId"))), q)));
        api.put("PUT ChatMessage/Create", (q, me, b) -> {
            final JsonObject result = save(chatMessages, b, false);
            push(result, 3, b);
            return result;
        });
        api.put("POST ChatMessage/Edit", (q, me, b) -> save(chatMessages, b, true));
        api.put("GET Bsis/GetSimpleBsisList", (q, me, b) -> arr(bsis.stream().filter(x -> q.get("ouId").equals(s(x, "ouId")) && q.get("kind").equals(s(x, "kind")))
                .map(x -> pick(x, "id", "name", "kind", "cryptonym"))));
        api.put("GET Commune/GetSisPosList", (q, me, b) -> sisPositions(q, "ccOrgId", commune(me, q)));
        api.put("GET Terminal/GetSisPosList", (q, me, b) -> sisPositions(q, "id", s(me, "bsisOuId")));
        api.put("PUT Terminal/CreateStatus", (q, me, b) -> own(statuses, me, b));
        api.put("PUT Terminal/CreateGPS", (q, me, b) -> {
            positions.removeIf(p -> s(me, "bsisId").equals(s(p, "bsisId")));
            return own(positions, me, b);
        });
        api.put("PUT Terminal/CreateMedia", (q, me, b) -> own(media, me, b));
        api.put("POST Terminal/RegisterGcmId", (q, me, b) -> {
            gcmIds.put(q.get("gcmId"), b);
            return null;
        });
        api.put("GET Terminal/GetFileDbAddress", (q, me, b) -> fileDbPath());
        api.put("GET Terminal/GetFileDbToken", (q, me, b) -> {
            final byte[] token = new byte[18];
            new SecureRandom().nextBytes(token);
            final String result = Base64.getEncoder().encodeToString(token);
            fileTokens.add(result);
            return result;
        });

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public String getApiPath()
    {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    public String getGeoPath()
    {
        return "http://127.0.0.1:" + getPort() + "/geo/";
    }

    public String getTilesPath()
    {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    private String fileDbPath()
    {
        return "http://127.0.0.1:" + getPort() + "/filedb/";
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        int code = 200;
        Object result;
        try
        {
            result = route(exchange);
        }
        catch (Http e)
        {
            code = e.code;
            result = e.getMessage();
        }
        catch (Exception e)
        {
            code = 500;
            result = e.toString();
        }
        final byte[] body = result instanceof byte[] ? (byte[]) result : result != null ? result.toString().getBytes(UTF_8) : null;
        exchange.getResponseHeaders().set("Content-Type", result instanceof JsonElement ? "application/json; charset=utf-8"
                : exchange.getRequestURI().getPath().startsWith("/geo/") && code == 200 ? "text/xml; charset=utf-8"
                : exchange.getRequestURI().getPath().startsWith("/tiles/") && code == 200 ? "image/png"
                : result instanceof byte[] ? "application/octet-stream" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null)
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        exchange.close();
    }

    private synchronized Object route(HttpExchange exchange) throws Exception
    {
        final String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
        final Map<String, String> q = new HashMap<>();
        if (exchange.getRequestURI().getRawQuery() != null)
            for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
            {
                final int i = pair.indexOf('=');
                if (i > 0)
                    q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        final byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.startsWith("/geo/geoapi/") && method.equals("GET"))
        {
            final String xml = GeoService.answer(path.substring(12), q, addresses, hydrants);
            if (xml != null)
                return xml;
        }
        else if (path.equals("/filedb/UploadFile") && method.equals("PUT"))
        {
            if (!fileTokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Token"))))
                throw new Http(403, "Nieprawidłowy token");
            final String link = fileDbPath() + (files.size() + 1) + "/" + q.get("fileName");
            files.put(link, body);
            return link;
        }
        else if (path.startsWith("/filedb/") && method.equals("GET") && files.containsKey("http://127.0.0.1:" + getPort() + path))
            return files.get("http://127.0.0.1:" + getPort() + path);
        else if (method.equals("GET") && (path.matches("/tiles/(base|psp-regions|emergency)/\\d+/\\d+/\\d+\\.png")
                || path.equals("/tiles/wms") && "GetMap".equals(q.get("request"))))
        {
            tiles.add(exchange.getRequestURI().toString());
            // A WMS GetMap request always gets a 256×256 PNG in the base colour here, whatever its
            // WIDTH, HEIGHT, FORMAT, BBOX and LAYERS say. Under the WMS standard the server
            // renders the requested box and layers at the requested size and format.
            return tile(path.startsWith("/tiles/base/") || path.equals("/tiles/wms") ? BASE_TILE_COLOR : 0);
        }
        else if (path.startsWith("/api/"))
        {
            final String action = path.substring(5);
            final Api call = api.get(method + " " + action);
            if (call == null)
                throw new Http(api.keySet().stream().anyMatch(k -> k.endsWith(" " + action)) ? 405 : 404, "Nieobsługiwane żądanie");
            final String json = new String(body, UTF_8);
            return call.call(q, authorize(exchange.getRequestHeaders().getFirst("JWT")),
                    json.isBlank() ? null : JsonParser.parseString(json).getAsJsonObject());
        }
        throw new Http(404, "Nie znaleziono");
    }

    /** Jednolity kafelek PNG 256×256 w kolorze ARGB (0: przezroczysty), jak z renderera kafelków. */
    private static byte[] tile(int argb) throws IOException
    {
        final BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        final int[] pixels = new int[256 * 256];
        Arrays.fill(pixels, argb);
        image.setRGB(0, 0, 256, 256, pixels, 0, 256);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Sprawdza nagłówek JWT i zwraca użytkownika, który go podpisał. */
    private JsonObject authorize(String jwt)
    {
        JsonObject user = null;
        long iat = 0;
        try
        {
            final String[] parts = jwt.split("\\.");
            final JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), UTF_8)).getAsJsonObject();
            iat = payload.get("iat").getAsLong();
            for (JsonObject u : users)
                if (payload.get("login").getAsString().equals(s(u, "login")) && !is(u, "deleted"))
                    user = u;
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sha256(s(user, "password")).getBytes(UTF_8), "HmacSHA256"));
            final byte[] signature = mac.doFinal((parts[0] + "." + parts[1]).getBytes(UTF_8));
            if (parts.length != 3 || !MessageDigest.isEqual(signature, Base64.getUrlDecoder().decode(parts[2])))
                user = null;
        }
        catch (Exception e)
        {
            user = null;
        }
        if (user == null)
            throw new Http(401, "Nieprawidłowy login lub hasło");
        if (Math.abs(System.currentTimeMillis() / 1000 - iat) > 300)
            throw new Http(412, "Nieprawidłowy czas");
        return user;
    }

    private static String sha256(String text) throws Exception
    {
        final StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private Stream<JsonObject> orgUsers(JsonObject me)
    {
        if (!is(me, "orgAdmin"))
            throw new Http(409, "Użytkownik nie jest administratorem");
        return users.stream().filter(u -> s(me, "orgId").equals(s(u, "orgId")) && !is(u, "deleted"));
    }

    private Object setUser(JsonObject me, String userId, boolean authorized)
    {
        final JsonObject user = orgUsers(me).filter(u -> s(u, "id").equals(userId)).findFirst()
                .orElseThrow(() -> new Http(409, "Nieznany użytkownik"));
        user.addProperty("authorized", authorized);
        user.addProperty("deleted", !authorized);
        user.addProperty("modified", date(System.currentTimeMillis()));
        return null;
    }

    /** Zwraca orgId gminy z zapytania, jeśli to gmina użytkownika. */
    private static String commune(JsonObject me, Map<String, String> q)
    {
        if (!q.get("orgId").equals(s(me, "ccOrgId")))
            throw new Http(403, "Brak dostępu do gminy");
        return q.get("orgId");
    }

    private JsonObject alarm(String id)
    {
        final JsonObject alarm = find(alarms, "id", id);
        if (alarm == null)
            throw new Http(409, "Nieznany alarm");
        return alarm;
    }

    /** Alarm z licznikami wyliczonymi ze statusów osób i (gdy podano bsisId) ze statusem tej osoby. */
    private JsonObject alarm(JsonObject alarm, String bsisId)
    {
        final JsonObject result = alarm.deepCopy();
        final int[] c = new int[7];
        for (JsonObject r : alarmStatuses)
        {
            final JsonObject person = find(bsis, "id", s(r, "bsisId"));
            if (!s(alarm, "id").equals(s(r, "alarmId")) || !"1".equals(s(person, "kind")))
                continue;
            final int status = r.get("status").getAsInt();
            c[0] += status != 0 ? 1 : 0;
            c[1] += status == 1 ? 1 : 0;
            c[2] += status == 2 ? 1 : 0;
            if (status == 1)
            {
                c[3] += is(person, "commander") ? 1 : 0;
                c[4] += is(person, "driver") ? 1 : 0;
                c[5] += is(person, "catC") ? 1 : 0;
                c[6] += is(person, "firstAid") ? 1 : 0;
            }
        }
        final String[] names = { "notified", "confirmed", "declined", "commanders", "drivers", "driversCatC", "firstAid" };
        for (int i = 0; i < names.length; i++)
            result.addProperty(names[i], c[i]);
        result.remove("status");
        if (bsisId != null)
        {
            final JsonObject r = record(s(alarm, "id"), bsisId);
            result.addProperty("status", r != null ? r.get("status").getAsInt() : 0);
        }
        return result;
    }

    private JsonObject record(String alarmId, String bsisId)
    {
        for (JsonObject r : alarmStatuses)
            if (alarmId.equals(s(r, "alarmId")) && bsisId.equals(s(r, "bsisId")))
                return r;
        return null;
    }

    /** Zapisuje status osoby dla alarmu; "dostarczono" nie nadpisuje potwierdzenia ani odmowy. */
    private JsonObject alarmStatus(JsonObject alarm, Map<String, String> q)
    {
        final int status = Integer.parseInt(q.get("status"));
        final String now = date(System.currentTimeMillis());
        JsonObject r = record(s(alarm, "id"), q.get("bsisId"));
        final boolean changed = r == null || status != 3;
        if (r == null)
        {
            r = new JsonObject();
            r.add("alarmId", alarm.get("id"));
            r.addProperty("bsisId", Long.parseLong(q.get("bsisId")));
            r.addProperty("mobileDelivered", now);
            alarmStatuses.add(r);
        }
        if (changed)
        {
            r.addProperty("status", status);
            r.addProperty("aquired", now);
            if (q.containsKey("latitude"))
            {
                r.addProperty("latitude", Double.parseDouble(q.get("latitude")));
                r.addProperty("longitude", Double.parseDouble(q.get("longitude")));
            }
        }
        final JsonObject result = alarm(alarm, null);
        if (changed)
            push(alarm, status == 3 ? 4 : 2, result);
        return result;
    }

    private JsonArray alarmedPersons(JsonObject alarm)
    {
        return arr(bsis.stream().filter(b -> s(alarm, "ouId").equals(s(b, "ouId")) && "1".equals(s(b, "kind"))).map(b -> {
            final JsonObject person = new JsonObject(), r = record(s(alarm, "id"), s(b, "id"));
            person.add("bsisId", b.get("id"));
            person.add("bsisName", b.get("name"));
            person.addProperty("commander", is(b, "commander"));
            person.addProperty("driver", is(b, "driver"));
            person.addProperty("alarmMethod", 1);
            person.addProperty("status", r != null ? r.get("status").getAsInt() : 0);
            if (r != null)
            {
                person.add("aquired", r.get("aquired"));
                person.add("mobileDelivered", r.get("mobileDelivered"));
            }
            return person;
        }));
    }

    /** Pozycje SiS (uzupełnione o dane z BSIS i jednostki) jednostek o podanej wartości pola, w zasięgu i rodzaju z zapytania. */
    private JsonArray sisPositions(Map<String, String> q, String unitField, String unitValue)
    {
        final double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
        return arr(positions.stream().filter(p -> {
            final JsonObject b = find(bsis, "id", s(p, "bsisId"));
            return unitValue.equals(s(find(units, "id", s(b, "ouId")), unitField)) && (!q.containsKey("kind") || q.get("kind").equals(s(b, "kind")))
                    && GeoService.distance(lat, lon, p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble()) <= Double.parseDouble(q.get("distance"));
        }).map(p -> {
            final JsonObject result = p.deepCopy(), b = find(bsis, "id", s(p, "bsisId"));
            result.add("bsisName", b.get("name"));
            result.add("bsisOuName", find(units, "id", s(b, "ouId")).get("name"));
            result.add("bsisKind", b.get("kind"));
            result.add("bsisCryptonym", b.get("cryptonym"));
            result.addProperty("commander", is(b, "commander"));
            result.addProperty("driver", is(b, "driver"));
            // Status osoby w ostatnim trwającym alarmie
            for (JsonObject r : alarmStatuses)
                if (s(b, "id").equals(s(r, "bsisId")) && time(find(alarms, "id", s(r, "alarmId")), "expiration") > System.currentTimeMillis())
                    result.add("alarmStatus", r.get("status"));
            return result;
        }));
    }

    /** Zapisuje nową (lub zmienioną) notatkę albo wiadomość i zwraca odpowiedź z jej id. */
    private JsonObject save(List<JsonObject> list, JsonObject item, boolean edit)
    {
        final JsonObject old = edit ? find(list, "remizaId", s(item, "remizaId")) : null;
        if (edit && old == null)
            throw new Http(409, "Nieznany wpis");
        item.addProperty("remizaId", edit ? old.get("remizaId").getAsLong() : nextId++);
        item.addProperty("recVerNo", edit ? old.get("recVerNo").getAsLong() + 1 : 1);
        item.addProperty("modified", date(System.currentTimeMillis()));
        if (edit)
            list.set(list.indexOf(old), item);
        else
            list.add(item);
        final JsonObject result = pick(item, "recVerNo", "modified");
        result.add("id", item.get("remizaId"));
        return result;
    }

    /** Zapisuje to, co przysłała aplikacja, z bsisId nadawcy. */
    private static Object own(List<JsonObject> list, JsonObject me, JsonObject item)
    {
        item.add("bsisId", me.get("bsisId"));
        list.add(item);
        return null;
    }

    private void push(JsonObject withId, int syncKind, JsonObject content)
    {
        final JsonObject message = new JsonObject();
        message.add("contentId", withId.get("id"));
        message.addProperty("syncKind", syncKind);
        message.add("content", content);
        pushes.add(message.toString());
    }

    /** Wpisy zmienione po lastModified z zapytania (gdy podano). */
    private static Stream<JsonObject> since(Stream<JsonObject> items, Map<String, String> q)
    {
        return q.containsKey("lastModified") ? items.filter(i -> time(i, "modified") > time(q.get("lastModified"))) : items;
    }

    /** Nieusunięte wpisy od najnowszego, stronicowane jak w zapytaniu. */
    private static Stream<JsonObject> page(Stream<JsonObject> items, Map<String, String> q)
    {
        return items.filter(i -> !is(i, "deleted")).sorted(Comparator.comparingLong((JsonObject i) -> time(i, "aquired")).reversed())
                .skip(Long.parseLong(q.get("offset"))).limit(Long.parseLong(q.get("count")));
    }

    private static JsonArray arr(Stream<JsonObject> items)
    {
        return items.collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
    }

    private static JsonObject pick(JsonObject o, String... fields)
    {
        final JsonObject result = new JsonObject();
        for (String f : fields)
            if (o.has(f))
                result.add(f, o.get(f));
        return result;
    }

    private static List<JsonObject> list(JsonObject data, String name)
    {
        final List<JsonObject> result = new CopyOnWriteArrayList<>();
        if (data.has(name))
            data.getAsJsonArray(name).forEach(e -> result.add(e.getAsJsonObject()));
        return result;
    }

    private static JsonObject find(List<JsonObject> list, String field, String value)
    {
        for (JsonObject o : list)
            if (String.valueOf(value).equals(s(o, field)))
                return o;
        return null;
    }

    static String s(JsonObject o, String field)
    {
        final JsonElement e = o != null ? o.get(field) : null;
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean is(JsonObject o, String field)
    {
        return "true".equals(s(o, field));
    }

    private static SimpleDateFormat dateFormat()
    {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String date(long time)
    {
        return dateFormat().format(time);
    }

    private static long time(String date)
    {
        try
        {
            return dateFormat().parse(date).getTime();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    private static long time(JsonObject o, String field)
    {
        return time(s(o, field));
    }
}
