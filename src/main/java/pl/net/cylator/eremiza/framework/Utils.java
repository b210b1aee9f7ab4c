/*
 * Static helpers shared across the app, grouped by region. They cover logging under one tag, text
 * and array checks, coordinate formatting and conversion of locations, building the service
 * configuration and the JWT header for API requests, file paths under an external directory,
 * copying of files and EXIF data, marker bitmaps, the map tile cache, dialogs and notification
 * channels, and flattening GPX tracks. The only mutable state is the external files directory.
 * setExternalFilesDir must be called before any path method, because those methods build on it.
 */
package pl.net.cylator.eremiza.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Button;

import androidx.exifinterface.media.ExifInterface;

import com.codebutchery.androidgpx.data.GPXDocument;
import com.codebutchery.androidgpx.data.GPXSegment;
import com.codebutchery.androidgpx.data.GPXTrack;
import com.codebutchery.androidgpx.data.GPXTrackPoint;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.map.SynchronizedTwoLevelTileCache;
import pl.net.cylator.eremiza.model.GeoPos;
import pl.net.cylator.eremiza.model.Gps;
import pl.net.cylator.eremiza.model.UserNotification;
import pl.net.cylator.eremiza.service.ipc.ServiceConfiguration;

/**
 * Metody pomocnicze używane w całej aplikacji.
 */
public class Utils {

    private static final String TAG = "eRemiza";

    /**
     * Set through setExternalFilesDir. getMainFilepath dereferences it directly, so calling a path
     * method before it is set throws NullPointerException.
     */
    private static String externalFilesDir;

    //region Logowanie

    public static void log(Throwable e) {
        // All three log overloads write at error level under TAG, whatever the severity. This one
        // passes an empty message.
        Log.e(TAG, "", e);
    }

    public static void log(Throwable e, String message) {
        Log.e(TAG, message, e);
    }

    public static void log(String message) {
        Log.e(TAG, message);
    }

    //endregion

    //region Teksty i porównania

    public static boolean isStringNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isStringNullOrEmptyOrWhitespace(String text) {
        // trim removes every character up to and including the space character, so a string of
        // only tabs and spaces counts as empty.
        return text == null || text.trim().isEmpty();
    }

    public static boolean equals(Long first, Long second) {
        // Null-safe comparison of boxed values. Two nulls are equal, and null against a number is
        // not. It uses equals rather than ==, which would compare object identity for boxed Longs.
        return first == null ? second == null : first.equals(second);
    }

    @SafeVarargs
    public static <T> T[] concatArrays(T[] first, T[]... rest) {
        // The first pass adds up the total length. copyOf then gives a result with the runtime
        // element type of first, and each of the remaining arrays is copied in at a running
        // offset. Example: [a, b] + [c] + [d, e] gives length 5, with c at offset 2 and d, e at
        // offset 3.
        int length = first.length;
        for (T[] array : rest) {
            length += array.length;
        }
        T[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    public static boolean isUrlCorrect(String url) {
        // A null URL gives false. Otherwise the text must match the WEB_URL pattern and must also
        // parse to a non-empty host.
        return url != null && Patterns.WEB_URL.matcher(url).matches() && !isStringNullOrEmpty(Uri.parse(url).getHost());
    }

    //endregion

    //region Liczby i położenie

    public static double round(double value, int places) {
        double factor = Math.pow(10, places);
        // Example: round(12.345, 1) uses factor 10, Math.round(123.45) = 123, and the result is
        // 12.3. A negative places value rounds to tens, hundreds and so on. The result is a
        // double, so it may not be an exact decimal.
        return Math.round(value * factor) / factor;
    }

    /**
     * Współrzędna w stopniach, minutach i sekundach, np. 52°03'49.2".
     */
    public static String coordinatesDoubleToString(double coordinate) {
        // The absolute value is converted and the sign is added back at the front. Example:
        // -52.0637 is split at the colons into degrees, minutes and seconds, the seconds 49.32 are
        // printed as 49.3, and a minus is put in front.
        String text = Location.convert(Math.abs(coordinate), Location.FORMAT_SECONDS);
        String[] parts = text.split(":");
        // The comma is replaced so that a locale decimal separator in the seconds part still
        // parses. Formatting with Locale.US always prints a dot.
        return (coordinate < 0 ? "-" : "") + parts[0] + "°" + parts[1] + "'"
                + String.format(Locale.US, "%.1f", Double.parseDouble(parts[2].replace(',', '.'))) + "\"";
    }

    /**
     * @return Odległość w metrach.
     */
    public static int calculateDistance(LatLong from, LatLong to) {
        // The cast truncates toward zero, so 99.9 m becomes 99.
        return (int) from.sphericalDistance(to);
    }

    /**
     * Pozycja jest dokładna (< 250 m) i świeża (< 30 s).
     */
    public static boolean isLocationAccurate(Location location) {
        // Both limits are strict. A fix with no accuracy value is never accurate. Age is the wall
        // clock minus the fix's own time.
        return location != null && location.hasAccuracy() && location.getAccuracy() < 250.0F
                && System.currentTimeMillis() - location.getTime() < 30000L;
    }

    public static Gps locationToGps(Location location) {
        Gps gps = new Gps();
        gps.setGpsTime(new Date(location.getTime()));
        gps.setLatitude(location.getLatitude());
        gps.setLongitude(location.getLongitude());
        // Each optional value stays null when the fix does not have it, which keeps a missing
        // value apart from zero. Course and accuracy are truncated to whole numbers.
        gps.setSpeed(location.hasSpeed() ? (double) location.getSpeed() : null);
        gps.setCourse(location.hasBearing() ? (int) location.getBearing() : null);
        gps.setAccuracy(location.hasAccuracy() ? (int) location.getAccuracy() : null);
        return gps;
    }

    //endregion

    //region Konfiguracja i API

    public static ServiceConfiguration createConfig(SharedPreferences preferences, Resources resources, String login, String passwordHash,
                                                    Long ccOrgId, Long bsisId, Long bsisOuId, boolean carMode, boolean showDescription) {
        ServiceConfiguration config = new ServiceConfiguration();
        // A trailing slash is added if missing, so relative API paths can be appended directly.
        String apiPath = preferences.getString(resources.getString(R.string.API_PATH_SETTING), resources.getString(R.string.DEFAULT_API_PATH));
        if (!apiPath.endsWith("/")) {
            apiPath += "/";
        }
        String fileDbAddress = preferences.getString(resources.getString(R.string.FILE_DB_ADDRESS_SETTING), "");
        // An empty file database address stays empty instead of becoming "/".
        if (!isStringNullOrEmpty(fileDbAddress) && !fileDbAddress.endsWith("/")) {
            fileDbAddress += "/";
        }
        config.setApiPath(apiPath);
        config.setFileDbAddress(fileDbAddress);
        // Defaults when a preference is absent: errors hidden, localization on with interval 1,
        // alarm dialog shown, car auto-navigation on.
        config.setShowErrors(preferences.getBoolean(resources.getString(R.string.SHOW_ERRORS_SETTING), false));
        config.setLocalize(preferences.getBoolean(resources.getString(R.string.LOCALIZE_SETTING), true));
        config.setLocalizeInterval(preferences.getInt(resources.getString(R.string.LOCALIZE_INTERVAL_SETTING), 1));
        config.setShowAlarmDialog(preferences.getBoolean(resources.getString(R.string.SHOW_ALARM_DIALOG_SETTING), true));
        config.setCarAutoNavigate(preferences.getBoolean(resources.getString(R.string.CAR_AUTO_NAVIGATE_SETTING), true));
        config.setApiUserLogin(login);
        config.setApiPasswordHash(passwordHash);
        config.setUserCcOrgId(ccOrgId);
        config.setUserBsisId(bsisId);
        config.setUserBsisOuId(bsisOuId);
        config.setCarMode(carMode);
        config.setShowDescription(showDescription);
        return config;
    }

    /**
     * Nagłówek JWT wysyłany z każdym żądaniem do API: token HS256 z loginem i czasem wystawienia,
     * podpisany skrótem hasła.
     */
    public static String createJwtHeader(String login, String passwordHash) {
        try {
            String header = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
            // Backslashes are escaped before quotes, so the backslashes added for quotes are not
            // doubled, and the login stays a valid JSON string. iat is in whole seconds since the
            // epoch.
            String payload = base64Url(("{\"login\":\"" + login.replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\",\"iat\":" + System.currentTimeMillis() / 1000 + "}").getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            // The HMAC key is the UTF-8 bytes of the hash string. A null login or hash throws
            // inside the try block and, like the crypto exceptions, comes out as
            // IllegalStateException.
            mac.init(new SecretKeySpec(passwordHash.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = base64Url(mac.doFinal((header + "." + payload).getBytes(StandardCharsets.UTF_8)));
            return header + "." + payload + "." + signature;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(byte[] data) {
        // The JWT form of Base64: URL-safe alphabet (- and _), no trailing "=" padding, and no
        // line breaks.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Ustawienia powiadomień wysyłane do API: serwer przesyła wszystkie powiadomienia,
     * a aplikacja pokazuje je według swoich ustawień.
     */
    public static UserNotification createUserNotificationConfig() {
        UserNotification config = new UserNotification();
        config.setSendByNotification(true);
        config.setSendAlarm(true);
        config.setSendAlarmStatus(true);
        config.setSendCcAlarm(true);
        config.setSendCcAlarmStatus(true);
        config.setSendChat(true);
        config.setSendNote(true);
        config.setSendAdmin(true);
        return config;
    }

    //endregion

    //region Pliki

    public static void setExternalFilesDir(String path) {
        externalFilesDir = path;
    }

    public static String getMainFilepath() {
        // Adds a trailing slash only when it is missing, so paths are built by plain
        // concatenation.
        return externalFilesDir.endsWith("/") ? externalFilesDir : externalFilesDir + "/";
    }

    public static File getGpxDirPath() {
        File dir = new File(getMainFilepath() + "gpx/");
        // Creates the directory if it is missing. A creation failure is not reported here and only
        // shows up when a file is written.
        dir.mkdirs();
        return dir;
    }

    private static String getTimestamp() {
        // Includes milliseconds, so names created within the same second still differ. A new
        // formatter is made on each call, so no SimpleDateFormat instance is shared.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    public static String getNewGpxPath() {
        return new File(getGpxDirPath(), getTimestamp() + ".gpx").getAbsolutePath();
    }

    public static String getNewImageName() {
        return "IMG_" + getTimestamp() + ".jpg";
    }

    public static String getNewImagePath() {
        File dir = new File(getMainFilepath() + "images/");
        dir.mkdirs();
        return new File(dir, getNewImageName()).getAbsolutePath();
    }

    public static String getRealPathFromURI(Uri uri, Activity activity) {
        // A file URI maps straight to its path. Other URIs are queried through the content
        // resolver for the DATA column, and the result is null when no row comes back.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Throws IllegalArgumentException if the provider's cursor has no DATA column.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        }
        return null;
    }

    public static void copyFile(File source, File destination) throws IOException {
        // The destination is truncated and overwritten, and both streams are closed even when the
        // copy fails.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Kopiuje znaczniki EXIF zdjęcia (wszystkie, które ExifInterface definiuje jako TAG_*).
     */
    public static void copyExif(ExifInterface from, ExifInterface to) {
        // Reflection treats every public String field whose name starts with TAG_ as a tag name.
        // Tags missing from the source are skipped, so their values in the destination are kept. A
        // failure on one tag is logged and the loop goes on. Changes stay in memory until
        // saveAttributes is called on the destination.
        for (Field field : ExifInterface.class.getFields()) {
            if (field.getName().startsWith("TAG_") && field.getType() == String.class) {
                try {
                    String tag = (String) field.get(null);
                    String value = from.getAttribute(tag);
                    if (value != null) {
                        to.setAttribute(tag, value);
                    }
                } catch (Exception e) {
                    log(e);
                }
            }
        }
    }

    //endregion

    //region Bitmapy i znaczniki

    public static Bitmap rotateBitmap(Resources resources, Integer degrees, int drawableResId) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableResId);
        Matrix matrix = new Matrix();
        // A null angle means no rotation. For angles that are not multiples of 90, the rotated
        // bitmap's bounding box is larger than the source.
        matrix.postRotate(degrees != null ? degrees : 0);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Znacznik SiS: kolorowe koło, strzałka kierunku ruchu i krótki opis.
     */
    public static Drawable getMarkerIcon(Resources resources, Integer course, int markerDrawableResId, String label) {
        Bitmap marker = BitmapFactory.decodeResource(resources, markerDrawableResId);
        // The mutable ARGB_8888 result has the marker's size. Layers are drawn in order: marker,
        // then arrow, then label.
        Bitmap result = Bitmap.createBitmap(marker.getWidth(), marker.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(marker, 0, 0, null);
        if (course != null) {
            Bitmap arrow = rotateBitmap(resources, course, R.drawable.arrow);
            // The rotated arrow is scaled back to the marker's size, because rotation can enlarge
            // it, so it stays aligned at 0,0.
            canvas.drawBitmap(Bitmap.createScaledBitmap(arrow, marker.getWidth(), marker.getHeight(), true), 0, 0, null);
        }
        if (label != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(true);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(marker.getHeight() / 2f);
            // Text size is half the marker height, and the baseline at (height + size) / 2 roughly
            // centers the text vertically. Example: a 64 px marker gives size 32 and baseline 48,
            // horizontally centered at x = 32 through Align.CENTER.
            canvas.drawText(label, marker.getWidth() / 2f, (marker.getHeight() + paint.getTextSize()) / 2f, paint);
        }
        return new BitmapDrawable(resources, result);
    }

    /**
     * Pamięć podręczna kafelków: w pamięci i w katalogu o nazwie id.
     */
    public static TileCache createTileCache(Context context, String id, int tileSize, float screenRatio, double overdrawFactor) {
        // The memory level is sized by AndroidUtil for the tile size, overdraw and screen ratio.
        // The disk level holds 1024 tiles in a folder named by id, under the external cache
        // directory when it exists and the internal cache otherwise.
        int memoryCacheSize = AndroidUtil.getMinimumCacheSize(context, tileSize, overdrawFactor, screenRatio);
        File cacheDirectory = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), id);
        cacheDirectory.mkdirs();
        return new SynchronizedTwoLevelTileCache(new InMemoryTileCache(memoryCacheSize),
                new FileSystemTileCache(1024, cacheDirectory, AndroidGraphicFactory.INSTANCE));
    }

    //endregion

    //region Ekran, okna, dialogi i powiadomienia

    public static void changeButtonColor(Button button, Integer color) {
        // A null color removes the tint, so the button shows its default background.
        button.setBackgroundTintList(color != null ? ColorStateList.valueOf(color) : null);
    }

    public static void showDialogGpsDisabled(final Fragment fragment, final int requestCode) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle("GPS wyłączony")
                .setMessage("GPS jest wyłączony. Czy chcesz go włączyć?")
                .setPositiveButton(R.string.yes, (dialog, which) ->
                        fragment.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static boolean isLandscape(Context context, WindowManager windowManager) {
        int rotation = windowManager.getDefaultDisplay().getRotation();
        boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        // Uses display metrics first. Only a square screen falls back to rotation: 1080 × 1080 at
        // ROTATION_90 counts as landscape.
        return width > height || (width == height && rotated);
    }

    /**
     * Tworzy brakujące kanały powiadomień.
     */
    public static void checkNotificationChannels(NotificationManager notificationManager) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        createChannel(notificationManager, "service", "Usługa", NotificationManager.IMPORTANCE_LOW, null);
        createChannel(notificationManager, "alarm_raw", "Alarmy", NotificationManager.IMPORTANCE_HIGH, "alarm");
        createChannel(notificationManager, "combat_test_raw", "Testy gotowości", NotificationManager.IMPORTANCE_HIGH, "alarm");
        createChannel(notificationManager, "cc_alarm", "Alarmy innych jednostek", NotificationManager.IMPORTANCE_HIGH, null);
        createChannel(notificationManager, "alarm_status_raw", "Statusy alarmów", NotificationManager.IMPORTANCE_DEFAULT, "status");
        createChannel(notificationManager, "chat_message_raw", "Wiadomości", NotificationManager.IMPORTANCE_DEFAULT, "chat_message");
        createChannel(notificationManager, "other", "Inne", NotificationManager.IMPORTANCE_DEFAULT, null);
    }

    private static void createChannel(NotificationManager notificationManager, String id, String name, int importance, String rawSound) {
        // An existing channel is left untouched, so a change to its name, importance or sound here
        // does not reach devices where it already exists.
        if (notificationManager.getNotificationChannel(id) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        if (rawSound != null) {
            // The sound comes from a raw resource of the given name in the app package. Only
            // "alarm" uses alarm audio usage; the other sounds use notification usage.
            channel.setSound(Uri.parse("android.resource://pl.net.cylator.eremiza/raw/" + rawSound),
                    new AudioAttributes.Builder()
                            .setUsage("alarm".equals(rawSound) ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION)
                            .build());
        }
        notificationManager.createNotificationChannel(channel);
    }

    public static boolean isGoogleMapsRunning(Context context) {
        return isPackageRunning(context, "com.google.android.apps.maps");
    }

    public static boolean isAutomapaRunning(Context context) {
        return isPackageRunning(context, "pl.galnovex.automapa");
    }

    private static boolean isPackageRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Compares the whole process name exactly. A null process list counts as not
                // running.
                if (process.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    //endregion

    //region GPX

    public static List<GeoPos> convertGpxDocument(GPXDocument document) {
        if (document == null) {
            // A null document gives null, not an empty list.
            return null;
        }
        List<GeoPos> points = new ArrayList<GeoPos>();
        // Points are flattened in track, segment and point order into one list, with elevation and
        // time dropped.
        for (GPXTrack track : document.getTracks()) {
            for (GPXSegment segment : track.getSegments()) {
                for (GPXTrackPoint point : segment.getTrackPoints()) {
                    points.add(new GeoPos(point.getLatitude(), point.getLongitude()));
                }
            }
        }
        return points;
    }

    //endregion
}
