/*
 * Zastępnik usługi geo (geoapi) serwera e-Remiza, napisany na podstawie map/GeocoderCylator.java; to nie jest kod
 * producenta. Adresy i hydranty pochodzą z stubs/server/data.json, odległości liczone po ortodromie.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static stub.server.ERemizaServer.s;

final class GeoService
{
    /** Zakładana średnia prędkość dojazdu [km/h]. */
    static final double SPEED = 50;

    /** Odpowiedź XML dla funkcji geoapi albo null, gdy funkcja jest nieznana. */
    static String answer(String function, Map<String, String> q, List<JsonObject> addresses, List<JsonObject> hydrants)
    {
        final List<JsonObject> rows = new ArrayList<>();
        final String tag;
        switch (function)
        {
            case "revgeocode":
                tag = "revgeocode";
                rows.addAll(near(addresses, "latitude", "longitude", d(q, "lat"), d(q, "lon"), d(q, "distance"), Integer.MAX_VALUE));
                break;
            case "geocode":
                tag = "geocode";
                for (JsonObject a : addresses)
                    if (match(a, "voivodship", q.get("state")) && match(a, "district", q.get("district")) && match(a, "borough", q.get("commune"))
                            && match(a, "city", q.get("city")) && match(a, "street", q.get("street")) && match(a, "housenumber", q.get("number")))
                        rows.add(a);
                break;
            case "nearesthydrant":
                tag = "nearestHydrant";
                final double lat = d(q, "inpLat"), lon = d(q, "inpLon");
                for (JsonObject h : near(hydrants, "lat", "lon", lat, lon, d(q, "inpDist"), Integer.parseInt(q.get("inpLimit"))))
                {
                    final JsonObject row = h.deepCopy();
                    row.addProperty("direction", Math.round(bearing(lat, lon, d(h, "lat"), d(h, "lon"))) % 360);
                    row.addProperty("distance", Math.round(distance(lat, lon, d(h, "lat"), d(h, "lon"))));
                    rows.add(row);
                }
                break;
            case "quickestroute":
                tag = "quickestRoute";
                final JsonObject row = new JsonObject();
                row.addProperty("time_cost", distance(d(q, "start_lat"), d(q, "start_lon"), d(q, "stop_lat"), d(q, "stop_lon")) / 1000 / SPEED);
                rows.add(row);
                break;
            default:
                return null;
        }
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><" + tag + ">");
        for (JsonObject row : rows)
        {
            xml.append("<row>");
            for (Map.Entry<String, JsonElement> e : row.entrySet())
                xml.append('<').append(e.getKey()).append('>')
                        .append(e.getValue().getAsString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                        .append("</").append(e.getKey()).append('>');
            xml.append("</row>");
        }
        return xml.append("</").append(tag).append("></response>").toString();
    }

    /** Punkty nie dalej niż max metrów, od najbliższego, co najwyżej limit. */
    private static List<JsonObject> near(List<JsonObject> points, String latField, String lonField, double lat, double lon, double max, int limit)
    {
        return points.stream().filter(p -> distance(lat, lon, d(p, latField), d(p, lonField)) <= max)
                .sorted(Comparator.comparingDouble(p -> distance(lat, lon, d(p, latField), d(p, lonField))))
                .limit(limit).collect(Collectors.toList());
    }

    private static boolean match(JsonObject address, String field, String value)
    {
        return value == null || value.isEmpty() || value.equalsIgnoreCase(s(address, field));
    }

    private static double d(Map<String, String> q, String name)
    {
        return Double.parseDouble(q.get(name));
    }

    private static double d(JsonObject o, String field)
    {
        return o.get(field).getAsDouble();
    }

    /** Odległość w metrach (wzór haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2)
    {
        final double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        final double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Kierunek (azymut w stopniach) z pierwszego punktu do drugiego. */
    private static double bearing(double lat1, double lon1, double lat2, double lon2)
    {
        final double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2), dLon = Math.toRadians(lon2 - lon1);
        return (Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(f2), Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dLon))) + 360) % 360;
    }
}
