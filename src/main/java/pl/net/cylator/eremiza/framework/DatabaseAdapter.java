/*
 * Keeps the app's local SQLite store for users, administrative units, catalog values, alarms,
 * notes, media entries, statuses and chat messages, turning each table row into a model object and
 * each model object back into a row. Most public methods are synchronized, open the database
 * through the one DatabaseHelper, run a single query or write and close the helper again in a
 * finally block, so calls on one instance never overlap and no call leaves the database open.
 * Readers walk a cursor row by row, turn 0/1 integers into booleans, epoch milliseconds into Date
 * and stored numbers into enums, and keep SQL NULL as null for nullable fields. Most writers
 * insert-or-replace on _id, while statuses and media choose between update and insert themselves.
 * DatabaseHelper builds the schema from the DB_CREATE_* strings, fills the adm table from an asset
 * file and migrates an older database one step at a time in onUpgrade.
 */
package pl.net.cylator.eremiza.framework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pl.net.cylator.eremiza.model.Adm;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.CatalogValue;
import pl.net.cylator.eremiza.model.ChatMessage;
import pl.net.cylator.eremiza.model.MediaEntry;
import pl.net.cylator.eremiza.model.Note;
import pl.net.cylator.eremiza.model.Status;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.AdmLevel;
import pl.net.cylator.eremiza.model.enums.AlarmKind;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;
import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.model.enums.CatalogKind;
import pl.net.cylator.eremiza.model.enums.LocationAccuracy;
import pl.net.cylator.eremiza.model.enums.NoteStatus;
import pl.net.cylator.eremiza.model.enums.StatusEvent;
import pl.net.cylator.eremiza.model.enums.StatusState;

/**
 * Adapter do obsługi lokalnej bazy danych
 */
public class DatabaseAdapter {

    /**
     * File name handed to SQLiteOpenHelper, which keeps the database under this name in the app's
     * own database directory, so every adapter instance built with any Context of the app opens
     * the same file.
     */
    private static final String DB_NAME = "eremiza.db";
    /**
     * Schema number handed to SQLiteOpenHelper: when the stored database reports a lower number,
     * onUpgrade runs with both numbers, and when no file exists onCreate builds the schema
     * straight from the DB_CREATE_* strings. Raising it therefore needs a matching step at the end
     * of onUpgrade, and the DB_CREATE_* strings must already hold the final columns, because fresh
     * installs never run the upgrade steps.
     */
    private static final int DB_VERSION = 22;

    /**
     * Table names shared by the queries, the CREATE strings and onUpgrade; renaming one here does
     * not rename the table in an existing database, since onUpgrade only performs the steps it
     * lists.
     */
    private static final String DB_TABLE_USERS = "users";
    private static final String DB_TABLE_ADM = "adm";
    private static final String DB_TABLE_ALARMS = "alarms";
    private static final String DB_TABLE_NOTES = "notes";
    private static final String DB_TABLE_MEDIA = "media";
    private static final String DB_TABLE_CATALOG_VALUES = "catalog_values";
    private static final String DB_TABLE_STATUSES = "statuses";
    private static final String DB_TABLE_CHAT_MESSAGES = "chat_messages";

    // Pola wspólne dla wszystkich tabel
    public static final String COL_ID = "_id";
    /**
     * Record version number copied as-is from and to the models with getRecVerNo/setRecVerNo; only
     * alarms, notes and chat_messages have this column, and it is declared NOT NULL in all three.
     */
    public static final String COL_REC_VER_NO = "rec_ver_no";
    /**
     * Epoch milliseconds from Date.getTime(); getLastAdmModified and getLastCatalogValueModified
     * take its MAX, and it is NOT NULL wherever it exists, so every save needs a non-null modified
     * Date.
     */
    public static final String COL_MODIFIED = "modified";
    /**
     * Soft-delete flag stored as 0/1: most list queries keep only rows with f_deleted = 0, so a
     * deleted row stays in the table but disappears from the lists; statuses and media have no
     * such column.
     */
    public static final String COL_DELETED = "f_deleted";

    // Pola tabeli user
    public static final String COL_USER_ORG_ID = "org_id";
    /**
     * Nullable, unlike org_id; readers check isNull and give null rather than 0, and the column
     * reaches old databases through step 16 or step 21 of onUpgrade.
     */
    public static final String COL_USER_CC_ORG_ID = "cc_org_id";
    public static final String COL_USER_ORG_NAME = "org_name";
    public static final String COL_USER_BSIS_ID = "bsis_id";
    public static final String COL_USER_BSIS_KIND = "bsis_kind";
    public static final String COL_USER_BSIS_OU_ID = "bsis_ou_id";
    public static final String COL_USER_BSIS_NAME = "bsis_name";
    public static final String COL_USER_BSIS_OU_NAME = "bsis_ou_name";
    /**
     * Nullable REAL columns; readers check isNull first so a missing position comes back as null
     * instead of 0.0.
     */
    public static final String COL_USER_BSIS_OU_LATITUDE = "bsis_ou_latitude";
    public static final String COL_USER_BSIS_OU_LONGITUDE = "bsis_ou_longitude";
    public static final String COL_USER_LOGIN = "login";
    public static final String COL_USER_FIRST_NAME = "first_name";
    public static final String COL_USER_LAST_NAME = "last_name";
    /**
     * Written and read back as plain text; getUser returns the row by login alone and never
     * compares this value with anything.
     */
    public static final String COL_USER_PASSWORD_HASH = "password_hash";
    /**
     * The five f_* user flags are 0/1 integers with DEFAULT 0 and are read back with "== 1", so
     * any stored value other than 1 counts as false.
     */
    public static final String COL_USER_AUTHORIZED = "f_authorized";
    public static final String COL_USER_MOBILE_ACCESS = "f_mobile_access";
    public static final String COL_USER_ORG_ADMIN = "f_org_admin";
    public static final String COL_USER_ORG_ENABLED = "f_org_enabled";
    /**
     * Marks the row that getCurrentUser returns; saveUser clears it on every other row before
     * writing, and logoutUser clears it on one row without deleting anything.
     */
    public static final String COL_USER_LOGGED_IN = "f_logged_in";
    /**
     * Comma-separated integers written by the static saveUser, e.g. a permission list [3, 7]
     * becomes "3,7"; a null or empty list is stored as the empty string.
     */
    public static final String COL_USER_PERMISSION_LIST = "permission_list";

    // Pola tabeli adm
    public static final String COL_ADM_PARENT_ID = "parent_id";
    public static final String COL_ADM_NAME = "name";
    public static final String COL_ADM_LEVEL = "level";
    /**
     * Text code compared by prefix in getAdmPath: its first 2 characters identify the voivodeship
     * row and its first 4 the district row.
     */
    public static final String COL_ADM_TERYT = "teryt";

    // Pola tabeli catalog_values
    public static final String COL_CATALOG_VALUES_NAME = "name";
    /**
     * Optional code; getCatalogValueList filters on it only when a non-empty code is passed and
     * always sorts by it first.
     */
    public static final String COL_CATALOG_VALUES_CODE = "code";
    /**
     * Stored as CatalogKind.getNumber(), read back with CatalogKind.fromNumber, so the stored
     * value follows the enum's number rather than its declaration order.
     */
    public static final String COL_CATALOG_VALUES_KIND = "kind";

    // Pola tabeli alarms
    public static final String COL_ALARM_OU_ID = "ou_id";
    public static final String COL_ALARM_OU_NAME = "ou_name";
    public static final String COL_ALARM_BSIS_ID = "bsis_id";
    public static final String COL_ALARM_BSIS_NAME = "bsis_name";
    public static final String COL_ALARM_DISPATCHED_BSIS_NAME = "dispatched_bsis_name";
    /**
     * Stored as AlarmKind.getNumber(); the date-bounded getAlarmList leaves out rows whose kind
     * equals COMBAT_TEST's number.
     */
    public static final String COL_ALARM_KIND = "kind";
    public static final String COL_ALARM_SUB_KIND = "sub_kind";
    public static final String COL_ALARM_DESCRIPTION = "description";
    /**
     * Acquisition time in epoch milliseconds; every alarm list is ordered by it descending, and
     * the date-bounded list keeps rows at or after the given time.
     */
    public static final String COL_ALARM_AQUIRED = "aquired";
    /**
     * Expiration in epoch milliseconds; isOngoingAlarm treats an alarm as current while this value
     * is greater than or equal to the device clock.
     */
    public static final String COL_ALARM_EXPIRATION = "expiration";
    public static final String COL_ALARM_LATITUDE = "latitude";
    public static final String COL_ALARM_LONGITUDE = "longitude";
    public static final String COL_ALARM_ADM_TERYT = "adm_teryt";
    public static final String COL_ALARM_LOCALITY = "locality";
    public static final String COL_ALARM_STREET = "street";
    public static final String COL_ALARM_ADDR_POINT = "addr_point";
    public static final String COL_ALARM_APARTMENT = "apartment";
    /**
     * The Java constant is named DELIVERED but the stored column is "notified"; SQL text and
     * onUpgrade must use the column string, not the constant name.
     */
    public static final String COL_ALARM_DELIVERED = "notified";
    public static final String COL_ALARM_CONFIRMED = "confirmed";
    public static final String COL_ALARM_DECLINED = "declined";
    /**
     * The counters (commanders, drivers, drivers_cat_c, first_aid) are plain integers with DEFAULT
     * 0, read with getInt and written from the model's getters unchanged.
     */
    public static final String COL_ALARM_COMMANDERS = "commanders";
    public static final String COL_ALARM_DRIVERS = "drivers";
    public static final String COL_ALARM_DRIVERS_CAT_C = "drivers_cat_c";
    public static final String COL_ALARM_FIRST_AID = "first_aid";
    /**
     * Stored as AlarmNotificationStatus.getNumber(); getAlarmNotificationStatus reads this single
     * column to avoid loading the whole alarm.
     */
    public static final String COL_ALARM_STATUS = "status";
    public static final String COL_ALARM_LOC_ACCURACY = "loc_accuracy";
    /**
     * Nullable; getAlarmTimeCost returns null for SQL NULL as well as for zero or negative values,
     * because longForQuery reads NULL as 0.
     */
    public static final String COL_ALARM_TIME_COST = "time_cost";

    // Pola tabeli notes
    public static final String COL_NOTE_BSIS_ID = "bsis_id";
    public static final String COL_NOTE_AQUIRED = "aquired";
    public static final String COL_NOTE_TITLE = "title";
    public static final String COL_NOTE_CONTENT = "content";
    public static final String COL_NOTE_STATUS = "status";
    /**
     * Remote identifier shared by notes and chat_messages; getNoteId and getChatMessageId map it
     * back to the local _id, and it stays NULL for rows that have none.
     */
    public static final String COL_REMIZA_ID = "remiza_id";

    // Pola tabeli media
    public static final String COL_MEDIA_BSIS_ID = "bsis_id";
    public static final String COL_MEDIA_ALARM_ID = "alarm_id";
    public static final String COL_MEDIA_FILE_PATH = "file_path";
    public static final String COL_MEDIA_AQUIRE_TIME = "aquire_time";
    public static final String COL_MEDIA_CONTENT_TYPE = "content_type";
    /**
     * The media flags are 0/1 integers declared NOT NULL without a default, so saveMediaEntry
     * always writes all four of them.
     */
    public static final String COL_MEDIA_SENT_FILE_DB = "f_sent_file_db";
    public static final String COL_MEDIA_SENT_API = "f_sent_api";
    public static final String COL_MEDIA_CANCELLED = "f_cancelled";
    public static final String COL_MEDIA_SHOW_IN_KM_KP = "f_show_in_km_kp";
    public static final String COL_MEDIA_FILE_DB_LINK = "file_db_link";
    public static final String COL_MEDIA_LATITUDE = "latitude";
    public static final String COL_MEDIA_LONGITUDE = "longitude";
    /**
     * Nullable epoch milliseconds; saveMediaEntry writes NULL when the entry has no token time,
     * and getMediaEntries then leaves the model's value untouched.
     */
    public static final String COL_MEDIA_TOKEN_TIME = "token_time";
    public static final String COL_MEDIA_TOKEN_BASE64 = "token_base64";

    // Pola tabeli statuses
    public static final String COL_STATUS_BSIS_ID = "bsis_id";
    public static final String COL_STATUS_AQUIRE_TIME = "aquire_time";
    /**
     * Event and state are stored as enum ordinal() values, not as getNumber(), so reordering
     * StatusEvent or StatusState constants would change what existing rows mean.
     */
    public static final String COL_STATUS_EVENT = "status_event";
    public static final String COL_STATUS_STATE = "status_state";

    // Pola tabeli chat_messages
    public static final String COL_CHAT_MESSAGE_OU_ID = "ou_id";
    public static final String COL_CHAT_MESSAGE_BSIS_ID = "bsis_id";
    /**
     * Column string is "bsis_n" even though the constant says BSIS_NAME; raw SQL must use the
     * string.
     */
    public static final String COL_CHAT_MESSAGE_BSIS_NAME = "bsis_n";
    public static final String COL_CHAT_MESSAGE_AQUIRED = "aquired";
    public static final String COL_CHAT_MESSAGE_CONTENT = "content";
    /**
     * 0/1 read flag; isUnreadChatMessage looks for 0, setChatMessagesRead turns 0 into 1, and
     * isChatMessageRead compares with 1.
     */
    public static final String COL_CHAT_MESSAGE_READ = "f_read";
    /**
     * Chat message status uses NoteStatus ordinals, the same as the notes table, so the
     * synchronize query filters both tables with NoteStatus.NEW and NoteStatus.CHANGED.
     */
    public static final String COL_CHAT_MESSAGE_STATUS = "status";

    /**
     * _id is a plain INTEGER PRIMARY KEY filled from User.getId(), so saving the same id replaces
     * that row; onUpgrade steps 2 and 16 rebuild the table from this string, which is why later
     * ALTER steps for users skip databases that passed through those rebuilds.
     */
    private static final String DB_CREATE_USERS =
            "CREATE TABLE " + DB_TABLE_USERS + " (" +
                    COL_ID + " INTEGER PRIMARY KEY, " +
                    COL_USER_ORG_ID + " INTEGER NOT NULL, " +
                    COL_USER_CC_ORG_ID + " INTEGER, " +
                    COL_USER_ORG_NAME + " TEXT NOT NULL, " +
                    COL_USER_BSIS_ID + " INTEGER NOT NULL, " +
                    COL_USER_BSIS_KIND + " INTEGER NOT NULL, " +
                    COL_USER_BSIS_OU_ID + " INTEGER NOT NULL, " +
                    COL_USER_BSIS_NAME + " TEXT NOT NULL, " +
                    COL_USER_BSIS_OU_NAME + " TEXT NOT NULL, " +
                    COL_USER_BSIS_OU_LATITUDE + " REAL, " +
                    COL_USER_BSIS_OU_LONGITUDE + " REAL, " +
                    COL_USER_LOGIN + " TEXT NOT NULL, " +
                    COL_USER_FIRST_NAME + " TEXT, " +
                    COL_USER_LAST_NAME + " TEXT, " +
                    COL_USER_PASSWORD_HASH + " TEXT NOT NULL, " +
                    COL_USER_PERMISSION_LIST + " TEXT, " +
                    COL_USER_AUTHORIZED + " INTEGER NOT NULL DEFAULT 0, " +
                    COL_USER_MOBILE_ACCESS + " INTEGER NOT NULL DEFAULT 0, " +
                    COL_USER_ORG_ADMIN + " INTEGER NOT NULL DEFAULT 0, " +
                    COL_USER_ORG_ENABLED + " INTEGER NOT NULL DEFAULT 0, " +
                    COL_USER_LOGGED_IN + " INTEGER NOT NULL DEFAULT 0, " +
                    COL_MODIFIED + " INTEGER NOT NULL, " +
                    COL_DELETED + " INTEGER NOT NULL DEFAULT 0" +
                    ");";

    /**
     * Column order here is relied on by insertAdm, which inserts positional VALUES lists and
     * appends only f_deleted, so each asset line must give _id, parent_id, name, level, teryt and
     * modified in exactly this order.
     */
    private static final String DB_CREATE_ADM =
            "CREATE TABLE " + DB_TABLE_ADM + " (" +
                    COL_ID + " INTEGER PRIMARY KEY, " +
                    COL_ADM_PARENT_ID + " INTEGER, " +
                    COL_ADM_NAME + " TEXT NOT NULL, " +
                    COL_ADM_LEVEL + " INTEGER NOT NULL, " +
                    COL_ADM_TERYT + " TEXT NOT NULL, " +
                    COL_MODIFIED + " INTEGER NOT NULL, " +
                    COL_DELETED + " INTEGER NOT NULL DEFAULT 0" +
                    ");";

    /**
     * Local rows with AUTOINCREMENT ids and no modified or deleted columns; saveStatus keeps at
     * most one row per event and account by updating an existing one.
     */
    private static final String DB_CREATE_STATUSES =
            "CREATE TABLE " + DB_TABLE_STATUSES + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_STATUS_BSIS_ID + " INTEGER NOT NULL, " +
                    COL_STATUS_AQUIRE_TIME + " INTEGER NOT NULL, " +
                    COL_STATUS_EVENT + " INTEGER NOT NULL, " +
                    COL_STATUS_STATE + " INTEGER NOT NULL" +
                    ");";

    /**
     * _id comes from CatalogValue.getId() and is replaced whole by saveCatalogValue; code is the
     * only optional column.
     */
    private static final String DB_CREATE_CATALOG_VALUES =
            "CREATE TABLE " + DB_TABLE_CATALOG_VALUES + " (" +
                    COL_ID + " INTEGER PRIMARY KEY, " +
                    COL_CATALOG_VALUES_NAME + " TEXT NOT NULL, " +
                    COL_CATALOG_VALUES_CODE + " TEXT, " +
                    COL_CATALOG_VALUES_KIND + " INTEGER NOT NULL, " +
                    COL_MODIFIED + " INTEGER NOT NULL, " +
                    COL_DELETED + " INTEGER NOT NULL DEFAULT 0" +
                    ");";

    /**
     * The alarms table is never dropped in onUpgrade, so every column added to this string must
     * also be added by an ALTER TABLE step, or upgraded databases would miss it and queries naming
     * the column would fail.
     */
    private static final String DB_CREATE_ALARMS =
            "CREATE TABLE " + DB_TABLE_ALARMS + " (" +
                    COL_ID + " INTEGER PRIMARY KEY, " +
                    COL_ALARM_OU_ID + " INTEGER NOT NULL, " +
                    COL_ALARM_OU_NAME + " TEXT, " +
                    COL_ALARM_BSIS_ID + " INTEGER, " +
                    COL_ALARM_BSIS_NAME + " TEXT NOT NULL, " +
                    COL_ALARM_DISPATCHED_BSIS_NAME + " TEXT, " +
                    COL_ALARM_KIND + " INTEGER NOT NULL, " +
                    COL_ALARM_SUB_KIND + " TEXT, " +
                    COL_ALARM_DESCRIPTION + " TEXT, " +
                    COL_ALARM_AQUIRED + " INTEGER NOT NULL, " +
                    COL_ALARM_EXPIRATION + " INTEGER NOT NULL, " +
                    COL_ALARM_LATITUDE + " REAL, " +
                    COL_ALARM_LONGITUDE + " REAL, " +
                    COL_ALARM_ADM_TERYT + " TEXT, " +
                    COL_ALARM_LOCALITY + " TEXT, " +
                    COL_ALARM_STREET + " TEXT, " +
                    COL_ALARM_ADDR_POINT + " TEXT, " +
                    COL_ALARM_APARTMENT + " TEXT, " +
                    COL_ALARM_DELIVERED + " INTEGER NOT NULL DEFAULT 0, " +
                    COL_ALARM_CONFIRMED + " INTEGER NOT NULL DEFAULT 0, " +
                    COL_ALARM_DECLINED + " INTEGER NOT NULL DEFAULT 0, " +
                    COL_ALARM_COMMANDERS + " INTEGER NOT NULL DEFAULT 0, " +
                    COL_ALARM_DRIVERS + " INTEGER NOT NULL DEFAULT 0, " +
                    COL_ALARM_DRIVERS_CAT_C + " INTEGER NOT NULL DEFAULT 0, " +
                    COL_ALARM_FIRST_AID + " INTEGER NOT NULL DEFAULT 0, " +
                    COL_ALARM_STATUS + " INTEGER NOT NULL DEFAULT 0, " +
                    COL_ALARM_LOC_ACCURACY + " INTEGER NOT NULL DEFAULT 0, " +
                    COL_ALARM_TIME_COST + " INTEGER, " +
                    COL_MODIFIED + " INTEGER NOT NULL, " +
                    COL_REC_VER_NO + " INTEGER NOT NULL, " +
                    COL_DELETED + " INTEGER NOT NULL DEFAULT 0" +
                    ");";

    /**
     * AUTOINCREMENT lets SQLite pick the _id when saveNote passes a null id and keeps freed ids
     * from being reused; remiza_id links a local note to its remote copy.
     */
    private static final String DB_CREATE_NOTES =
            "CREATE TABLE " + DB_TABLE_NOTES + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_NOTE_BSIS_ID + " INTEGER NOT NULL, " +
                    COL_NOTE_AQUIRED + " INTEGER NOT NULL, " +
                    COL_NOTE_TITLE + " TEXT, " +
                    COL_NOTE_CONTENT + " TEXT NOT NULL, " +
                    COL_NOTE_STATUS + " INTEGER NOT NULL, " +
                    COL_REMIZA_ID + " INTEGER, " +
                    COL_MODIFIED + " INTEGER NOT NULL, " +
                    COL_REC_VER_NO + " INTEGER NOT NULL, " +
                    COL_DELETED + " INTEGER NOT NULL DEFAULT 0" +
                    ");";

    /**
     * Same layout as notes plus ou_id, bsis_n and f_read; ids are local AUTOINCREMENT values
     * unless the caller supplies one.
     */
    private static final String DB_CREATE_CHAT_MESSAGES =
            "CREATE TABLE " + DB_TABLE_CHAT_MESSAGES + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_CHAT_MESSAGE_OU_ID + " INTEGER NOT NULL, " + // Identyfikator jednostki, z którą jest powiązana wiadomość
                    COL_CHAT_MESSAGE_BSIS_ID + " INTEGER, " +
                    COL_CHAT_MESSAGE_BSIS_NAME + " TEXT, " + // Nazwa konta, z którego wysłano wiadomość
                    COL_CHAT_MESSAGE_AQUIRED + " INTEGER NOT NULL, " +
                    COL_CHAT_MESSAGE_CONTENT + " TEXT NOT NULL, " +
                    COL_CHAT_MESSAGE_READ + " INTEGER NOT NULL, " +
                    COL_CHAT_MESSAGE_STATUS + " INTEGER NOT NULL, " +
                    COL_REMIZA_ID + " INTEGER, " +
                    COL_MODIFIED + " INTEGER NOT NULL, " +
                    COL_REC_VER_NO + " INTEGER NOT NULL, " +
                    COL_DELETED + " INTEGER NOT NULL DEFAULT 0" +
                    ");";

    /**
     * Media rows carry no modified, version or deleted columns; _id is assigned by SQLite on
     * insert and saveMediaEntry never writes it, only uses it in the update's WHERE.
     */
    private static final String DB_CREATE_MEDIA =
            "CREATE TABLE " + DB_TABLE_MEDIA + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_MEDIA_ALARM_ID + " INTEGER, " +
                    COL_MEDIA_BSIS_ID + " INTEGER NOT NULL, " +
                    COL_MEDIA_FILE_PATH + " TEXT NOT NULL, " +
                    COL_MEDIA_AQUIRE_TIME + " INTEGER NOT NULL, " +
                    COL_MEDIA_CONTENT_TYPE + " TEXT NOT NULL, " +
                    COL_MEDIA_SENT_FILE_DB + " INTEGER NOT NULL, " +
                    COL_MEDIA_SENT_API + " INTEGER NOT NULL, " +
                    COL_MEDIA_CANCELLED + " INTEGER NOT NULL, " +
                    COL_MEDIA_SHOW_IN_KM_KP + " INTEGER NOT NULL, " +
                    COL_MEDIA_FILE_DB_LINK + " TEXT, " +
                    COL_MEDIA_LATITUDE + " REAL, " +
                    COL_MEDIA_LONGITUDE + " REAL, " +
                    COL_MEDIA_TOKEN_TIME + " INTEGER, " +
                    COL_MEDIA_TOKEN_BASE64 + " TEXT" +
                    ");";

    /**
     * Single helper shared by every call on this instance; each public method opens a database
     * through it and closes it in finally, and the synchronized methods keep one call from closing
     * it under another.
     */
    private DatabaseHelper dbHelper;

    /**
     * Konstruktor
     * @param context Kontekst aplikacji
     */
    public DatabaseAdapter(Context context) {
        // Builds the helper without opening anything; the file is created or upgraded only on the
        // first getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Pobiera użytkownika o podanym loginie (ignorowana jest wielkość liter). Metoda działa bez sprawdzenia poprawności hasła.
     * @param login Login użytkownika
     * @return Użytkownik o podanym loginie. Wartość null, gdy brak użytkownika
     */
    public synchronized User getUser(String login) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Matches case-insensitively by lowering both sides, with the login passed as a bound
            // argument; login must not be null because toLowerCase is called on it before the
            // query.
            cursor = db.query(DB_TABLE_USERS,
                    new String[] {
                            COL_ID,
                            COL_USER_ORG_ID,
                            COL_USER_ORG_NAME,
                            COL_USER_CC_ORG_ID,
                            COL_USER_BSIS_ID,
                            COL_USER_BSIS_KIND,
                            COL_USER_BSIS_OU_ID,
                            COL_USER_BSIS_NAME,
                            COL_USER_BSIS_OU_NAME,
                            COL_USER_BSIS_OU_LATITUDE,
                            COL_USER_BSIS_OU_LONGITUDE,
                            COL_USER_LOGIN,
                            COL_USER_FIRST_NAME,
                            COL_USER_LAST_NAME,
                            COL_USER_PASSWORD_HASH,
                            COL_USER_PERMISSION_LIST,
                            COL_USER_AUTHORIZED,
                            COL_USER_MOBILE_ACCESS,
                            COL_USER_ORG_ADMIN,
                            COL_USER_ORG_ENABLED,
                            COL_USER_LOGGED_IN,
                            COL_MODIFIED,
                            COL_DELETED
                    },"LOWER(" + COL_USER_LOGIN + ") = ?", new String[] { login.toLowerCase() }, null, null, null);
            // On an empty result moveToFirst fails and isAfterLast reports true, so a missing
            // login gives null; if several rows match, only the first is turned into a User.
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return null;
            } else {
                User user = new User();
                user.setId(cursor.getLong(cursor.getColumnIndex(COL_ID)));
                user.setOrgId(cursor.getLong(cursor.getColumnIndex(COL_USER_ORG_ID)));
                // Nullable columns go through isNull first, because getLong on SQL NULL returns 0
                // and would turn a missing value into a real id of 0.
                if (!cursor.isNull(cursor.getColumnIndex(COL_USER_CC_ORG_ID)))
                    user.setCcOrgId(cursor.getLong(cursor.getColumnIndex(COL_USER_CC_ORG_ID)));
                else
                    user.setCcOrgId(null);
                user.setOrgName(cursor.getString(cursor.getColumnIndex(COL_USER_ORG_NAME)));
                user.setBsisId(cursor.getLong(cursor.getColumnIndex(COL_USER_BSIS_ID)));
                user.setBsisKind(BsisKind.fromNumber(cursor.getInt(cursor.getColumnIndex(COL_USER_BSIS_KIND))));
                user.setBsisOuId(cursor.getLong(cursor.getColumnIndex(COL_USER_BSIS_OU_ID)));
                user.setBsisName(cursor.getString(cursor.getColumnIndex(COL_USER_BSIS_NAME)));
                user.setBsisOuName(cursor.getString(cursor.getColumnIndex(COL_USER_BSIS_OU_NAME)));
                if (!cursor.isNull(cursor.getColumnIndex(COL_USER_BSIS_OU_LATITUDE)))
                    user.setBsisOuLatitude(cursor.getDouble(cursor.getColumnIndex(COL_USER_BSIS_OU_LATITUDE)));
                else
                    user.setBsisOuLatitude(null);
                if (!cursor.isNull(cursor.getColumnIndex(COL_USER_BSIS_OU_LONGITUDE)))
                    user.setBsisOuLongitude(cursor.getDouble(cursor.getColumnIndex(COL_USER_BSIS_OU_LONGITUDE)));
                else
                    user.setBsisOuLongitude(null);
                user.setLogin(cursor.getString(cursor.getColumnIndex(COL_USER_LOGIN)));
                user.setFirstName(cursor.getString(cursor.getColumnIndex(COL_USER_FIRST_NAME)));
                user.setLastName(cursor.getString(cursor.getColumnIndex(COL_USER_LAST_NAME)));
                user.setPasswordHash(cursor.getString(cursor.getColumnIndex(COL_USER_PASSWORD_HASH)));
                // Flags count as set only when the stored value is exactly 1.
                user.setAuthorized(cursor.getInt(cursor.getColumnIndex(COL_USER_AUTHORIZED)) == 1);
                user.setMobileAccess(cursor.getInt(cursor.getColumnIndex(COL_USER_MOBILE_ACCESS)) == 1);
                user.setOrgAdmin(cursor.getInt(cursor.getColumnIndex(COL_USER_ORG_ADMIN)) == 1);
                user.setOrgEnabled(cursor.getInt(cursor.getColumnIndex(COL_USER_ORG_ENABLED)) == 1);
                user.setLoggedIn(cursor.getInt(cursor.getColumnIndex(COL_USER_LOGGED_IN)) == 1);
                user.setModified(new Date(cursor.getLong(cursor.getColumnIndex(COL_MODIFIED))));
                user.setDeleted(cursor.getInt(cursor.getColumnIndex(COL_DELETED)) == 1);
                // Splits the stored list on commas and parses each part, e.g. "3,7,12" gives [3,
                // 7, 12]; an empty or null string leaves setPermissionList uncalled, and a part
                // that is not a number throws NumberFormatException after the finally block has
                // closed the cursor and helper.
                String list = cursor.getString(cursor.getColumnIndex(COL_USER_PERMISSION_LIST));
                if (!Utils.isStringNullOrEmpty(list)) {
                    List<Integer> permissionList = new ArrayList<Integer>();
                    for (String p: list.split(","))
                        permissionList.add(Integer.parseInt(p));
                    user.setPermissionList(permissionList);
                }
                return user;
            }
        } finally {
            // Closes the cursor before the helper; the cursor is still null if the query itself
            // threw, hence the check.
            if (cursor != null)
                cursor.close();
            dbHelper.close();
        }
    }

    /**
     * Pobiera użytkownika, który jest aktualnie zalogowany
     * @return Użytkownik zalogowany. Wartość null, gdy żaden użytkownik nie jest zalogowany
     */
    public synchronized User getCurrentUser() {
        // The public wrapper owns the helper and closes it, while the static overload only uses
        // the database it is given, so onUpgrade can call the static one without reopening the
        // helper.
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            return getCurrentUser(db);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Zapisuje dane użytkownika. Automatycznie wysłogowuje innych użytkowników.
     * @param user Użytkownik
     */
    public synchronized void saveUser(User user) {
        try {
            // Both writes below run on the same open database, and the helper is closed only after
            // both.
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Wyloguj innych użytkowników
            ContentValues values = new ContentValues();
            values.put(COL_USER_LOGGED_IN, 0);
            // Clears the logged-in flag on every row except this user's id; e.g. with user 5
            // logged in, saving user 9 with loggedIn true leaves 5 at 0 and 9 at 1, so only one
            // row is marked afterwards.
            db.update(DB_TABLE_USERS, values, COL_ID + " != " + user.getId(), null);

            // Zapis danych użytkownika
            saveUser(user, db);

        } finally {
            dbHelper.close();
        }
    }

    /**
     * Usuwa dane użytkownika z bazy danych
     * @param id Id użytkownika
     */
    public synchronized void clearUser(long id) {
        try {
            // A hard delete of the row, unlike the f_deleted flag used elsewhere, so getUser and
            // getCurrentUser no longer find this id at all.
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Usunięcie danych
            db.delete(DB_TABLE_USERS, COL_ID + " = " + id, null);

        } finally {
            dbHelper.close();
        }
    }

    /**
     * Wylogowuje użytkownika
     * @param id Id użytkownika
     */
    public synchronized void logoutUser(long id) {
        try {
            // Clears only the logged-in flag: the row, password hash and permissions stay, so
            // getUser still finds the login while getCurrentUser returns null if no other row is
            // flagged.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COL_USER_LOGGED_IN, 0);
            db.update(DB_TABLE_USERS, values, COL_ID + " = " + id, null);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Zwraca jednostkę podziału administracyjnego z bazy
     * @param id Id jednostki podziału administracyjnego
     * @return Jednostka podziału administracyjnego
     */
    public synchronized Adm getAdm(long id) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Looks up by id only, with no f_deleted filter, so a deleted unit is still returned,
            // with isDeleted true.
            cursor = db.query(DB_TABLE_ADM, new String[] { COL_ID, COL_ADM_PARENT_ID, COL_ADM_NAME, COL_ADM_LEVEL, COL_ADM_TERYT, COL_MODIFIED, COL_DELETED },
                    COL_ID + " = " + id, null, null, null, null);
            // A missing id leaves the cursor empty, so null is returned.
            cursor.moveToFirst();
            if (cursor.isAfterLast())
                return null;
            else {
                Adm adm = new Adm();
                adm.setId(cursor.getLong(cursor.getColumnIndex(COL_ID)));
                if (!cursor.isNull(cursor.getColumnIndex(COL_ADM_PARENT_ID)))
                    adm.setParentId(cursor.getLong(cursor.getColumnIndex(COL_ADM_PARENT_ID)));
                else
                    adm.setParentId(null);
                adm.setName(cursor.getString(cursor.getColumnIndex(COL_ADM_NAME)));
                adm.setLevel(AdmLevel.fromNumber(cursor.getInt(cursor.getColumnIndex(COL_ADM_LEVEL))));
                adm.setTeryt(cursor.getString(cursor.getColumnIndex(COL_ADM_TERYT)));
                adm.setModified(new Date(cursor.getLong(cursor.getColumnIndex(COL_MODIFIED))));
                adm.setDeleted(cursor.getInt(cursor.getColumnIndex(COL_DELETED)) == 1);
                return adm;
            }
        } finally {
            if (cursor != null)
                cursor.close();
            dbHelper.close();
        }
    }

    /**
     * Pobiera nazwę jednostki podziału administracyjnego wraz ze ścieżką z województwem i powiatem. Jeśli nie uda się znaleźć ścieżki, zwracana jest tylko nazwa miejscowości.
     * @param adm Jednostka podziału administracyjnego, na którą trzeba wygenerować ścieżkę
     * @return Nazwa miejscowości wraz ze ścieżką z województwem i powiatem. Zwracany jest pusty ciąg znaków, jeśli przekazana jednotka jest null'em
     */
    public synchronized String getAdmPath(Adm adm) {
        // A null unit gives the empty string and never touches the database; a teryt that is null
        // or shorter than 6 characters gives only the unit's name, because the prefixes below
        // could not be cut.
        if (adm == null)
            return "";
        else if (adm.getTeryt() == null || adm.getTeryt().length() < 6)
            return adm.getName();
        else {
            String result = "";
            // Builds one query for two parent rows: the voivodeship whose teryt equals the first 2
            // characters and the district whose teryt equals the first 4; e.g. teryt "123456"
            // looks for voivodeship "12" and district "1234".
            String where = "(" +
                    COL_ADM_LEVEL + " = " + AdmLevel.VOIVODESHIP.getNumber() + " AND " + COL_ADM_TERYT + " = '" + adm.getTeryt().substring(0, 2) + "') OR (" +
                    COL_ADM_LEVEL + " = " + AdmLevel.DISTRICT.getNumber() + " AND " + COL_ADM_TERYT + " = '" + adm.getTeryt().substring(0, 4) + "')";
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // Sorting on the level number puts the two parents in ascending level order before
                // the unit's own name is added.
                cursor = db.query(DB_TABLE_ADM, new String[] { COL_ADM_NAME }, where, null, null, null, COL_ADM_LEVEL);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Each parent name is followed by "/", e.g. parents "A" and "B" for unit "C"
                    // give "A/B/C"; if neither parent row exists, the result is just "C".
                    result += cursor.getString(cursor.getColumnIndex(COL_ADM_NAME)) + "/";
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null)
                    cursor.close();
                dbHelper.close();
            }

            // The name is appended after the finally block, so the database is already closed at
            // this point and the result needs only the Adm object.
            result += adm.getName();

            return result;
        }
    }

    /**
     * Zwraca listę jednostek podziału administracyjnego danego szczebla, poprzez podanie rodzica (opcjonalne)
     * @param level Szczebel podziału, który jest wyszukiwany
     * @param parentId Identyfikator rodzica (może być null)
     * @return Lista jednostek podziału administracyjnego
     */
    public synchronized List<Adm> getAdmList(AdmLevel level, Long parentId) {
        List<Adm> admList = new ArrayList<Adm>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Keeps non-deleted units of one level, adding a parent_id filter only when parentId
            // is not null, so null means any parent; names are sorted with the LOCALIZED collation
            // so local letters sort by the device locale.
            cursor = db.query(DB_TABLE_ADM, new String[] { COL_ID, COL_ADM_PARENT_ID, COL_ADM_NAME, COL_ADM_LEVEL, COL_ADM_TERYT, COL_MODIFIED },
                    COL_DELETED + " = 0 AND " + COL_ADM_LEVEL + " = " + level.getNumber() + (parentId != null ? " AND " + COL_ADM_PARENT_ID + " = " + parentId : ""), null, null, null, COL_ADM_NAME + " COLLATE LOCALIZED ASC");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Adm adm = new Adm();
                adm.setId(cursor.getLong(cursor.getColumnIndex(COL_ID)));
                // parent_id is nullable, so it is checked before getLong to keep null distinct
                // from 0.
                if (!cursor.isNull(cursor.getColumnIndex(COL_ADM_PARENT_ID)))
                    adm.setParentId(cursor.getLong(cursor.getColumnIndex(COL_ADM_PARENT_ID)));
                else
                    adm.setParentId(null);
                adm.setName(cursor.getString(cursor.getColumnIndex(COL_ADM_NAME)));
                adm.setLevel(AdmLevel.fromNumber(cursor.getInt(cursor.getColumnIndex(COL_ADM_LEVEL))));
                adm.setTeryt(cursor.getString(cursor.getColumnIndex(COL_ADM_TERYT)));
                adm.setModified(new Date(cursor.getLong(cursor.getColumnIndex(COL_MODIFIED))));
                admList.add(adm);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
            dbHelper.close();
        }
        return admList;
    }

    /**
     * Zwraca (lub null) datę modyfikacji ostatniej jednostki podziału administracyjnego zapisanej w bazie
     * @return Data ostatniej modyfikacji. Wartość null, gdy brak danych lub wystąpił wyjątek
     */
    public synchronized Date getLastAdmModified() {
        try {
            // MAX over the table returns NULL when it is empty, which longForQuery reads as 0, so
            // an empty table gives null; deleted rows are counted too, since no f_deleted filter
            // is applied.
            long result = DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), "SELECT MAX(" + COL_MODIFIED + ") FROM " + DB_TABLE_ADM, null);
            if (result > 0)
                return new Date(result);
            else
                return null;
        } catch (Exception e) {
            return null;
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Zapisuje wpis danej jednostki podziału administracyjnego
     * @param adm Jednostka podziału administracyjnego
     */
    public synchronized void saveAdm(Adm adm) {
        try {
            // Level and modified are dereferenced here, so both must be set on the Adm before
            // saving.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COL_ID, adm.getId());
            values.put(COL_ADM_PARENT_ID, adm.getParentId());
            values.put(COL_ADM_NAME, adm.getName());
            values.put(COL_ADM_LEVEL, adm.getLevel().getNumber());
            values.put(COL_ADM_TERYT, adm.getTeryt());
            values.put(COL_MODIFIED, adm.getModified().getTime());
            values.put(COL_DELETED, adm.isDeleted() ? 1 : 0);
            // CONFLICT_REPLACE removes any row with the same _id and inserts this one, so the save
            // acts as an upsert keyed on the unit's id.
            db.insertWithOnConflict(DB_TABLE_ADM, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Zwraca listę wartości słownikowych danego rodzaju
     * @param catalogKind Rodzaj wartości słownikowych
     * @return Lista wartości słownikowych
     */
    public synchronized List<CatalogValue> getCatalogValueList(CatalogKind catalogKind) {
        // A null code makes the two-argument version skip the code filter, so every non-deleted
        // value of the kind is returned.
        return getCatalogValueList(catalogKind, null);
    }

    /**
     * Zwraca listę wartości słownikowych danego rodzaju z konkretnym kodem
     * @param catalogKind Rodzaj wartości słownikowych
     * @param code Kod, po którym filtrowane są wartości
     * @return Lista wartości słownikowych
     */
    public synchronized List<CatalogValue> getCatalogValueList(CatalogKind catalogKind, String code) {
        List<CatalogValue> catalogValueList = new ArrayList<CatalogValue>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Adds the code condition and its bound argument together and only for a non-empty
            // code, so the placeholder count always matches the argument array; rows sort by code,
            // where NULL codes come first, then by name with the LOCALIZED collation.
            cursor = db.query(DB_TABLE_CATALOG_VALUES,
                    new String[] { COL_ID, COL_CATALOG_VALUES_NAME, COL_CATALOG_VALUES_CODE, COL_CATALOG_VALUES_KIND, COL_MODIFIED }, COL_DELETED + " = 0 AND " + COL_CATALOG_VALUES_KIND + " = " + catalogKind.getNumber() +
                            (Utils.isStringNullOrEmpty(code) ? "" : " AND " + COL_CATALOG_VALUES_CODE + " = ?"),
                    Utils.isStringNullOrEmpty(code) ? null : new String[] { code }, null, null,
                    COL_CATALOG_VALUES_CODE + ", " + COL_CATALOG_VALUES_NAME + " COLLATE LOCALIZED ASC");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CatalogValue catalogValue = new CatalogValue();
                catalogValue.setId(cursor.getLong(cursor.getColumnIndex(COL_ID)));
                catalogValue.setName(cursor.getString(cursor.getColumnIndex(COL_CATALOG_VALUES_NAME)));
                catalogValue.setCode(cursor.getString(cursor.getColumnIndex(COL_CATALOG_VALUES_CODE)));
                catalogValue.setKind(CatalogKind.fromNumber(cursor.getInt(cursor.getColumnIndex(COL_CATALOG_VALUES_KIND))));
                catalogValue.setModified(new Date(cursor.getLong(cursor.getColumnIndex(COL_MODIFIED))));
                catalogValueList.add(catalogValue);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
            dbHelper.close();
        }
        return catalogValueList;
    }

    /**
     * Zwraca (lub null) datę modyfikacji ostatniej wartości słownikowej zapisanej w bazie
     * @param catalogKind Rodzaj wartości słownikowych
     * @return Data ostatniej modyfikacji. Wartość null, gdy brak danych lub wystąpił wyjątek
     */
    public synchronized Date getLastCatalogValueModified(CatalogKind catalogKind) {
        try {
            // Same NULL-to-0-to-null rule as getLastAdmModified, but limited to one catalog kind,
            // so each kind has its own latest modification time.
            long result = DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), "SELECT MAX(" + COL_MODIFIED + ") FROM " + DB_TABLE_CATALOG_VALUES + " WHERE " + COL_CATALOG_VALUES_KIND + " = " + catalogKind.getNumber(), null);
            if (result > 0)
                return new Date(result);
            else
                return null;
        } catch (Exception e) {
            return null;
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Zapisuje wpis danej wartości słownikowej
     * @param catalogValue Wartość słownikowa
     */
    public synchronized void saveCatalogValue(CatalogValue catalogValue) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Kind and modified are dereferenced, so both must be present; CONFLICT_REPLACE makes
            // this an upsert keyed on the value's id.
            ContentValues values = new ContentValues();
            values.put(COL_ID, catalogValue.getId());
            values.put(COL_CATALOG_VALUES_NAME, catalogValue.getName());
            values.put(COL_CATALOG_VALUES_CODE, catalogValue.getCode());
            values.put(COL_CATALOG_VALUES_KIND, catalogValue.getKind().getNumber());
            values.put(COL_MODIFIED, catalogValue.getModified().getTime());
            values.put(COL_DELETED, catalogValue.isDeleted() ? 1 : 0);
            db.insertWithOnConflict(DB_TABLE_CATALOG_VALUES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Pobiera statusy o podanym bsisId (identyfikator konta, w kontekście którego są wykonywane operacje na danych)
     * @param bsisId Identyfikator konta, w kontekście którego są wykonywane operacje na danych
     * @return Lista statusów o podanym bsisId (pusta, gdy brak statusów)
     */
    public synchronized List<Status> getStatuses(long bsisId) {
        ArrayList<Status> statuses=new ArrayList<>();
        Cursor cursor = null;
        Status status;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Returns every status row of one account in no particular order, since no ORDER BY is
            // given; an account with no rows gives an empty list.
            cursor = db.query(
                    DB_TABLE_STATUSES,
                    new String[] { COL_STATUS_AQUIRE_TIME, COL_STATUS_EVENT, COL_STATUS_STATE},
                    COL_STATUS_BSIS_ID + " = " + bsisId, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                status = new Status();
                // Enums are rebuilt by ordinal index, so a stored number outside the enum's range
                // throws ArrayIndexOutOfBoundsException.
                status.setAquireTime(new Date(cursor.getLong(cursor.getColumnIndex(COL_STATUS_AQUIRE_TIME))));
                status.setStatusEvent(StatusEvent.values()[cursor.getInt(cursor.getColumnIndex(COL_STATUS_EVENT))]);
                status.setState(StatusState.values()[cursor.getInt(cursor.getColumnIndex(COL_STATUS_STATE))]);
                statuses.add(status);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
            dbHelper.close();
        }
        return statuses;
    }

    /**
     * Zapisuje status o podanym statusEvent. Istniejący wpis danego rodzaju jest aktualizowany, w przeciwnym razie dodawany jest nowy.
     * @param bsisId Identyfikator konta, w kontekście którego są wykonywane operacje na danych
     * @param statusEvent Rodzaj statusu do zapisania
     * @param aquireTime Czas odebrania statusu
     * @param statusState Potwierdzenie lub oczkiwanie na potwierdzenie przez serwer API
     */
    public synchronized void saveStatus(long bsisId, StatusEvent statusEvent, Date aquireTime, StatusState statusState) {
        Cursor cursor = null;
        Long statusId = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Looks for an existing row of the same event and account using the event's ordinal,
            // the same encoding the values below use.
            cursor = db.query(DB_TABLE_STATUSES, new String[] { COL_ID }, COL_STATUS_EVENT + " = " + statusEvent.ordinal() + " AND " + COL_STATUS_BSIS_ID + " = " + bsisId, null, null, null, null);
            // If more than one row matches, only the first id is taken, so only that row is
            // updated.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                statusId = cursor.getLong(0);
            }
            ContentValues values = new ContentValues();
            values.put(COL_STATUS_AQUIRE_TIME, aquireTime.getTime());
            values.put(COL_STATUS_EVENT, statusEvent.ordinal());
            values.put(COL_STATUS_STATE, statusState.ordinal());
            values.put(COL_STATUS_BSIS_ID, bsisId);
            // Updating the found row keeps one row per event and account; e.g. saving the same
            // event twice for account 5 leaves one row holding the second time and state.
            if (statusId != null) {
                db.update(DB_TABLE_STATUSES, values, COL_ID + " = " + statusId, null);
            } else {
                db.insert(DB_TABLE_STATUSES, null, values);
            }
        } finally {
            if (cursor != null)
                cursor.close();
            dbHelper.close();
        }
    }

    /**
     * Oznacza wszystkie statusy powiązane z podanym bsisId jako nowe
     * @param bsisId Identyfikator konta, w kontekście którego są wykonywane operacje na danych
     */
    public synchronized void clearStatuses(long bsisId) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Resets every status of the account to NEW whatever its current state, unlike
            // clearPendingStatuses, which touches only PENDING rows.
            values.put(COL_STATUS_STATE, StatusState.NEW.ordinal());
            db.update(DB_TABLE_STATUSES, values, COL_STATUS_BSIS_ID + " = " + bsisId, null);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Usuwa statusy oczekujące na potwierdzenie przez API oznaczając je jako nowe
     * @param bsisId Identyfikator konta, w kontekście którego są wykonywane operacje na danych
     */
    public synchronized void clearPendingStatuses(long bsisId) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COL_STATUS_STATE, StatusState.NEW.ordinal());
            // Only rows in PENDING become NEW; other states, and rows of other accounts, keep
            // their values.
            db.update(DB_TABLE_STATUSES, values, COL_STATUS_STATE + " = " + StatusState.PENDING.ordinal() + " AND " + COL_STATUS_BSIS_ID + " = " + bsisId, null);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Zwraca listę alarmów z danej jednostki. Lista pominie usunięte alarmy
     * @param ouId Identyfikator jednostki organizacyjnej, z którą jest powiązany alarm
     * @param limit Maksymalna liczba elementów
     * @param offset Liczba elementów, które mają się pominąć
     * @return Lista alarmów
     */
    public synchronized List<Alarm> getAlarmList(long ouId, int limit, int offset) {
        List<Alarm> alarms = new ArrayList<Alarm>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The limit string "offset, limit" follows SQLite's LIMIT skip, count form; e.g.
            // offset 20 and limit 10 give the 21st to 30th newest non-deleted alarms of the unit.
            cursor = db.query(DB_TABLE_ALARMS, new String[] { COL_ID, COL_ALARM_OU_ID, COL_ALARM_OU_NAME, COL_ALARM_BSIS_ID, COL_ALARM_BSIS_NAME, COL_ALARM_DISPATCHED_BSIS_NAME, COL_ALARM_KIND, COL_ALARM_SUB_KIND,
                            COL_ALARM_DESCRIPTION, COL_ALARM_AQUIRED, COL_ALARM_EXPIRATION, COL_ALARM_LATITUDE, COL_ALARM_LONGITUDE, COL_ALARM_ADM_TERYT, COL_ALARM_LOCALITY, COL_ALARM_STREET, COL_ALARM_ADDR_POINT, COL_ALARM_APARTMENT, COL_ALARM_DELIVERED,
                            COL_ALARM_CONFIRMED, COL_ALARM_DECLINED, COL_ALARM_STATUS, COL_ALARM_LOC_ACCURACY, COL_ALARM_COMMANDERS, COL_ALARM_DRIVERS, COL_ALARM_DRIVERS_CAT_C, COL_ALARM_FIRST_AID, COL_ALARM_TIME_COST, COL_REC_VER_NO, COL_MODIFIED },
                    COL_ALARM_OU_ID + " = " + ouId + " AND " + COL_DELETED + " = 0", null, null, null, COL_ALARM_AQUIRED + " DESC", offset + ", " + limit);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Alarm alarm = new Alarm();
                alarm.setId(cursor.getLong(cursor.getColumnIndex(COL_ID)));
                alarm.setOuId(cursor.getLong(cursor.getColumnIndex(COL_ALARM_OU_ID)));
                alarm.setOuName(cursor.getString(cursor.getColumnIndex(COL_ALARM_OU_NAME)));
                // bsis_id is nullable in alarms, so isNull keeps a missing account as null rather
                // than 0.
                if (!cursor.isNull(cursor.getColumnIndex(COL_ALARM_BSIS_ID)))
                    alarm.setBsisId(cursor.getLong(cursor.getColumnIndex(COL_ALARM_BSIS_ID)));
                else
                    alarm.setBsisId(null);
                alarm.setBsisName(cursor.getString(cursor.getColumnIndex(COL_ALARM_BSIS_NAME)));
                alarm.setDispatchedBsisName(cursor.getString(cursor.getColumnIndex(COL_ALARM_DISPATCHED_BSIS_NAME)));
                alarm.setKind(AlarmKind.fromNumber(cursor.getInt(cursor.getColumnIndex(COL_ALARM_KIND))));
                alarm.setSubKind(cursor.getString(cursor.getColumnIndex(COL_ALARM_SUB_KIND)));
                alarm.setDescription(cursor.getString(cursor.getColumnIndex(COL_ALARM_DESCRIPTION)));
                alarm.setAquired(new Date(cursor.getLong(cursor.getColumnIndex(COL_ALARM_AQUIRED))));
                alarm.setExpiration(new Date(cursor.getLong(cursor.getColumnIndex(COL_ALARM_EXPIRATION))));
                if (!cursor.isNull(cursor.getColumnIndex(COL_ALARM_LATITUDE)))
                    alarm.setLatitude(cursor.getDouble(cursor.getColumnIndex(COL_ALARM_LATITUDE)));
                else
                    alarm.setLatitude(null);
                if (!cursor.isNull(cursor.getColumnIndex(COL_ALARM_LONGITUDE)))
                    alarm.setLongitude(cursor.getDouble(cursor.getColumnIndex(COL_ALARM_LONGITUDE)));
                else
                    alarm.setLongitude(null);
                alarm.setAdmTeryt(cursor.getString(cursor.getColumnIndex(COL_ALARM_ADM_TERYT)));
                alarm.setLocality(cursor.getString(cursor.getColumnIndex(COL_ALARM_LOCALITY)));
                alarm.setStreet(cursor.getString(cursor.getColumnIndex(COL_ALARM_STREET)));
                alarm.setAddrPoint(cursor.getString(cursor.getColumnIndex(COL_ALARM_ADDR_POINT)));
                alarm.setApartment(cursor.getString(cursor.getColumnIndex(COL_ALARM_APARTMENT)));
                // The counters are copied as integers without change.
                alarm.setDelivered(cursor.getInt(cursor.getColumnIndex(COL_ALARM_DELIVERED)));
                alarm.setConfirmed(cursor.getInt(cursor.getColumnIndex(COL_ALARM_CONFIRMED)));
                alarm.setDeclined(cursor.getInt(cursor.getColumnIndex(COL_ALARM_DECLINED)));
                alarm.setCommanders(cursor.getInt(cursor.getColumnIndex(COL_ALARM_COMMANDERS)));
                alarm.setDrivers(cursor.getInt(cursor.getColumnIndex(COL_ALARM_DRIVERS)));
                alarm.setDriversCatC(cursor.getInt(cursor.getColumnIndex(COL_ALARM_DRIVERS_CAT_C)));
                alarm.setFirstAid(cursor.getInt(cursor.getColumnIndex(COL_ALARM_FIRST_AID)));
                // Status and location accuracy go through fromNumber, so they follow the enum
                // numbers rather than ordinals.
                alarm.setStatus(AlarmNotificationStatus.fromNumber(cursor.getInt(cursor.getColumnIndex(COL_ALARM_STATUS))));
                alarm.setLocAccuracy(LocationAccuracy.fromNumber(cursor.getInt(cursor.getColumnIndex(COL_ALARM_LOC_ACCURACY))));
                // time_cost is nullable; NULL stays null here, while getAlarmTimeCost also treats
                // non-positive values as absent.
                if (!cursor.isNull(cursor.getColumnIndex(COL_ALARM_TIME_COST)))
                    alarm.setTimeCost(cursor.getLong(cursor.getColumnIndex(COL_ALARM_TIME_COST)));
                else
                    alarm.setTimeCost(null);
                alarm.setRecVerNo(cursor.getLong(cursor.getColumnIndex(COL_REC_VER_NO)));
                alarm.setModified(new Date(cursor.getLong(cursor.getColumnIndex(COL_MODIFIED))));
                alarms.add(alarm);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
            dbHelper.close();
        }
        return alarms;
    }

    /**
     * Zwraca listę alarmów z danej jednostki od podanej daty (bez alarmów rodzaju COMBAT_TEST) (pominie usunięte alarmy)
     * @param ouId Identyfikator jednostki organizacyjnej, z którą jest powiązany alarm
     * @param since Data, od której zwracane są alarmy (zwracane są alarmy nie starsze od niej)
     * @return Lista alarmów
     */
    public synchronized List<Alarm> getAlarmList(long ouId, Date since) {
        List<Alarm> alarms = new ArrayList<Alarm>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Keeps the unit's non-deleted alarms acquired at or after since, leaving out
            // COMBAT_TEST, newest first and without a limit; since must not be null because
            // getTime is called on it.
            cursor = db.query(DB_TABLE_ALARMS, new String[] { COL_ID, COL_ALARM_OU_ID, COL_ALARM_OU_NAME, COL_ALARM_BSIS_ID, COL_ALARM_BSIS_NAME, COL_ALARM_DISPATCHED_BSIS_NAME, COL_ALARM_KIND, COL_ALARM_SUB_KIND,
                            COL_ALARM_DESCRIPTION, COL_ALARM_AQUIRED, COL_ALARM_EXPIRATION, COL_ALARM_LATITUDE, COL_ALARM_LONGITUDE, COL_ALARM_ADM_TERYT, COL_ALARM_LOCALITY, COL_ALARM_STREET, COL_ALARM_ADDR_POINT, COL_ALARM_APARTMENT, COL_ALARM_DELIVERED,
                            COL_ALARM_CONFIRMED, COL_ALARM_DECLINED, COL_ALARM_STATUS, COL_ALARM_LOC_ACCURACY, COL_ALARM_COMMANDERS, COL_ALARM_DRIVERS, COL_ALARM_DRIVERS_CAT_C, COL_ALARM_FIRST_AID, COL_ALARM_TIME_COST, COL_REC_VER_NO, COL_MODIFIED },
                    COL_ALARM_OU_ID + " = " + ouId + " AND " + COL_ALARM_KIND + " != " + AlarmKind.COMBAT_TEST.getNumber() + " AND " + COL_DELETED + " = 0 AND " + COL_ALARM_AQUIRED + " >= " + since.getTime(), null, null, null, COL_ALARM_AQUIRED + " DESC", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Alarm alarm = new Alarm();
                alarm.setId(cursor.getLong(cursor.getColumnIndex(COL_ID)));
                alarm.setOuId(cursor.getLong(cursor.getColumnIndex(COL_ALARM_OU_ID)));
                alarm.setOuName(cursor.getString(cursor.getColumnIndex(COL_ALARM_OU_NAME)));
                if (!cursor.isNull(cursor.getColumnIndex(COL_ALARM_BSIS_ID)))
                    alarm.setBsisId(cursor.getLong(cursor.getColumnIndex(COL_ALARM_BSIS_ID)));
                else
                    alarm.setBsisId(null);
                alarm.setBsisName(cursor.getString(cursor.getColumnIndex(COL_ALARM_BSIS_NAME)));
                alarm.setDispatchedBsisName(cursor.getString(cursor.getColumnIndex(COL_ALARM_DISPATCHED_BSIS_NAME)));
                alarm.setKind(AlarmKind.fromNumber(cursor.getInt(cursor.getColumnIndex(COL_ALARM_KIND))));
                alarm.setSubKind(cursor.getString(cursor.getColumnIndex(COL_ALARM_SUB_KIND)));
                alarm.setDescription(cursor.getString(cursor.getColumnIndex(COL_ALARM_DESCRIPTION)));
                alarm.setAquired(new Date(cursor.getLong(cursor.getColumnIndex(COL_ALARM_AQUIRED))));
                alarm.setExpiration(new Date(cursor.getLong(cursor.getColumnIndex(COL_ALARM_EXPIRATION))));
                if (!cursor.isNull(cursor.getColumnIndex(COL_ALARM_LATITUDE)))
                    alarm.setLatitude(cursor.getDouble(cursor.getColumnIndex(COL_ALARM_LATITUDE)));
                else
                    alarm.setLatitude(null);
                if (!cursor.isNull(cursor.getColumnIndex(COL_ALARM_LONGITUDE)))
                    alarm.setLongitude(cursor.getDouble(cursor.getColumnIndex(COL_ALARM_LONGITUDE)));
                else
                    alarm.setLongitude(null);
                alarm.setAdmTeryt(cursor.getString(cursor.getColumnIndex(COL_ALARM_ADM_TERYT)));
                alarm.setLocality(cursor.getString(cursor.getColumnIndex(COL_ALARM_LOCALITY)));
                alarm.setStreet(cursor.getString(cursor.getColumnIndex(COL_ALARM_STREET)));
                alarm.setAddrPoint(cursor.getString(cursor.getColumnIndex(COL_ALARM_ADDR_POINT)));
                alarm.setApartment(cursor.getString(cursor.getColumnIndex(COL_ALARM_APARTMENT)));
                alarm.setDelivered(cursor.getInt(cursor.getColumnIndex(COL_ALARM_DELIVERED)));
                alarm.setConfirmed(cursor.getInt(cursor.getColumnIndex(COL_ALARM_CONFIRMED)));
                alarm.setDeclined(cursor.getInt(cursor.getColumnIndex(COL_ALARM_DECLINED)));
                alarm.setCommanders(cursor.getInt(cursor.getColumnIndex(COL_ALARM_COMMANDERS)));
                alarm.setDrivers(cursor.getInt(cursor.getColumnIndex(COL_ALARM_DRIVERS)));
                alarm.setDriversCatC(cursor.getInt(cursor.getColumnIndex(COL_ALARM_DRIVERS_CAT_C)));
                alarm.setFirstAid(cursor.getInt(cursor.getColumnIndex(COL_ALARM_FIRST_AID)));
                alarm.setStatus(AlarmNotificationStatus.fromNumber(cursor.getInt(cursor.getColumnIndex(COL_ALARM_STATUS))));
                alarm.setLocAccuracy(LocationAccuracy.fromNumber(cursor.getInt(cursor.getColumnIndex(COL_ALARM_LOC_ACCURACY))));
                if (!cursor.isNull(cursor.getColumnIndex(COL_ALARM_TIME_COST)))
                    alarm.setTimeCost(cursor.getLong(cursor.getColumnIndex(COL_ALARM_TIME_COST)));
                else
                    alarm.setTimeCost(null);
                alarm.setRecVerNo(cursor.getLong(cursor.getColumnIndex(COL_REC_VER_NO)));
                alarm.setModified(new Date(cursor.getLong(cursor.getColumnIndex(COL_MODIFIED))));
                alarms.add(alarm);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
            dbHelper.close();
        }
        return alarms;
    }

    /**
     * Zwraca listę alarmów powiązanych z podanym kontem z innych jednostek niż podana (nie zawiera alarmów bieżącej jednostki)
     * @param ouId Identyfikator jednostki organizacyjnej, której alarmy są pomijane
     * @param bsisId Identyfikator konta, z którym są powiązane alarmy
     * @param limit Maksymalna liczba elementów
     * @param offset Liczba elementów, które mają się pominąć
     * @return Lista alarmów
     */
    public synchronized List<Alarm> getCcNotificationList(long ouId, long bsisId, int limit, int offset) {
        List<Alarm> alarms = new ArrayList<Alarm>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Selects alarms tied to the account but belonging to any other unit, newest first and
            // paged like getAlarmList; rows whose bsis_id is NULL never match the equality.
            cursor = db.query(DB_TABLE_ALARMS, new String[] { COL_ID, COL_ALARM_OU_ID, COL_ALARM_OU_NAME, COL_ALARM_BSIS_ID, COL_ALARM_BSIS_NAME, COL_ALARM_DISPATCHED_BSIS_NAME, COL_ALARM_KIND, COL_ALARM_SUB_KIND,
                            COL_ALARM_DESCRIPTION, COL_ALARM_AQUIRED, COL_ALARM_EXPIRATION, COL_ALARM_LATITUDE, COL_ALARM_LONGITUDE, COL_ALARM_ADM_TERYT, COL_ALARM_LOCALITY, COL_ALARM_STREET, COL_ALARM_ADDR_POINT, COL_ALARM_APARTMENT, COL_ALARM_DELIVERED,
                            COL_ALARM_CONFIRMED, COL_ALARM_DECLINED, COL_ALARM_STATUS, COL_ALARM_LOC_ACCURACY, COL_ALARM_COMMANDERS, COL_ALARM_DRIVERS, COL_ALARM_DRIVERS_CAT_C, COL_ALARM_FIRST_AID, COL_ALARM_TIME_COST, COL_REC_VER_NO, COL_MODIFIED },
                    COL_ALARM_BSIS_ID + " = " + bsisId + " AND " + COL_ALARM_OU_ID + " != " + ouId + " AND " + COL_DELETED + " = 0", null, null, null, COL_ALARM_AQUIRED + " DESC", offset + ", " + limit);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Alarm alarm = new Alarm();
                alarm.setId(cursor.getLong(cursor.getColumnIndex(COL_ID)));
                alarm.setOuId(cursor.getLong(cursor.getColumnIndex(COL_ALARM_OU_ID)));
                alarm.setOuName(cursor.getString(cursor.getColumnIndex(COL_ALARM_OU_NAME)));
                if (!cursor.isNull(cursor.getColumnIndex(COL_ALARM_BSIS_ID)))
                    alarm.setBsisId(cursor.getLong(cursor.getColumnIndex(COL_ALARM_BSIS_ID)));
                else
                    alarm.setBsisId(null);
                alarm.setBsisName(cursor.getString(cursor.getColumnIndex(COL_ALARM_BSIS_NAME)));
                alarm.setDispatchedBsisName(cursor.getString(cursor.getColumnIndex(COL_ALARM_DISPATCHED_BSIS_NAME)));
                alarm.setKind(AlarmKind.fromNumber(cursor.getInt(cursor.getColumnIndex(COL_ALARM_KIND))));
                alarm.setSubKind(cursor.getString(cursor.getColumnIndex(COL_ALARM_SUB_KIND)));
                alarm.setDescription(cursor.getString(cursor.getColumnIndex(COL_ALARM_DESCRIPTION)));
                alarm.setAquired(new Date(cursor.getLong(cursor.getColumnIndex(COL_ALARM_AQUIRED))));
                alarm.setExpiration(new Date(cursor.getLong(cursor.getColumnIndex(COL_ALARM_EXPIRATION))));
                if (!cursor.isNull(cursor.getColumnIndex(COL_ALARM_LATITUDE)))
                    alarm.setLatitude(cursor.getDouble(cursor.getColumnIndex(COL_ALARM_LATITUDE)));
                else
                    alarm.setLatitude(null);
                if (!cursor.isNull(cursor.getColumnIndex(COL_ALARM_LONGITUDE)))
                    alarm.setLongitude(cursor.getDouble(cursor.getColumnIndex(COL_ALARM_LONGITUDE)));
                else
                    alarm.setLongitude(null);
                alarm.setAdmTeryt(cursor.getString(cursor.getColumnIndex(COL_ALARM_ADM_TERYT)));
                alarm.setLocality(cursor.getString(cursor.getColumnIndex(COL_ALARM_LOCALITY)));
                alarm.setStreet(cursor.getString(cursor.getColumnIndex(COL_ALARM_STREET)));
                alarm.setAddrPoint(cursor.getString(cursor.getColumnIndex(COL_ALARM_ADDR_POINT)));
                alarm.setApartment(cursor.getString(cursor.getColumnIndex(COL_ALARM_APARTMENT)));
                alarm.setDelivered(cursor.getInt(cursor.getColumnIndex(COL_ALARM_DELIVERED)));
                alarm.setConfirmed(cursor.getInt(cursor.getColumnIndex(COL_ALARM_CONFIRMED)));
                alarm.setDeclined(cursor.getInt(cursor.getColumnIndex(COL_ALARM_DECLINED)));
                alarm.setCommanders(cursor.getInt(cursor.getColumnIndex(COL_ALARM_COMMANDERS)));
                alarm.setDrivers(cursor.getInt(cursor.getColumnIndex(COL_ALARM_DRIVERS)));
                alarm.setDriversCatC(cursor.getInt(cursor.getColumnIndex(COL_ALARM_DRIVERS_CAT_C)));
                alarm.setFirstAid(cursor.getInt(cursor.getColumnIndex(COL_ALARM_FIRST_AID)));
                alarm.setStatus(AlarmNotificationStatus.fromNumber(cursor.getInt(cursor.getColumnIndex(COL_ALARM_STATUS))));
                alarm.setLocAccuracy(LocationAccuracy.fromNumber(cursor.getInt(cursor.getColumnIndex(COL_ALARM_LOC_ACCURACY))));
                if (!cursor.isNull(cursor.getColumnIndex(COL_ALARM_TIME_COST)))
                    alarm.setTimeCost(cursor.getLong(cursor.getColumnIndex(COL_ALARM_TIME_COST)));
                else
                    alarm.setTimeCost(null);
                alarm.setRecVerNo(cursor.getLong(cursor.getColumnIndex(COL_REC_VER_NO)));
                alarm.setModified(new Date(cursor.getLong(cursor.getColumnIndex(COL_MODIFIED))));
                alarms.add(alarm);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
            dbHelper.close();
        }
        return alarms;
    }

    /**
     * Sprawdza, czy alarm o podanym identyfikatorze istnieje w bazie danych aplikacji
     * @param alarm Alarm
     * @return Prawda, gdy w bazie danych istnieje objekt alarm
     */
    public synchronized boolean isAlarmPersisted(Alarm alarm) {
        try {
            // longForQuery throws when the query returns no row, so reaching the next line means
            // the id exists; any exception, including a missing row, yields false, and deleted
            // rows still count as present.
            DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), "SELECT " + COL_ID +
                            " FROM " + DB_TABLE_ALARMS + " WHERE " + COL_ID + " = " + alarm.getId(),
                    null);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Sprawdza, czy istnieje aktualny (nie wygasł) alarm dla danej jednostki
     * @param ouId Identyfikator jednostki organizacyjnej, z którą jest powiązany alarm
     * @return Prawda, gdy istnieje aktualny (nie wygasł) alarm dla danej jednostki
     */
    public synchronized boolean isOngoingAlarm(long ouId) {
        try {
            // True when at least one non-deleted alarm of the unit has an expiration not earlier
            // than the current device time; with no such row longForQuery throws and the catch
            // gives false.
            DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), "SELECT " + COL_ID +
                            " FROM " + DB_TABLE_ALARMS + " WHERE " +
                            COL_ALARM_OU_ID + " = " + ouId + " AND " + COL_DELETED + " = 0 AND " + COL_ALARM_EXPIRATION + " >= " + Calendar.getInstance().getTimeInMillis(),
                    null);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Zwraca status powiadomienia dla danego alarmu
     * @param alarmId Identyfikator alarmu
     * @return Status powiadomienia dla danego alarmu. DELIVERED, gdy nie ma powiadomienia dla alarmu
     */
    public synchronized AlarmNotificationStatus getAlarmNotificationStatus(Long alarmId) {
        try {
            // A null id, a missing row or any other exception all give DELIVERED; otherwise the
            // stored number is narrowed to int and passed to fromNumber.
            if (alarmId != null) {
                long result = DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), "SELECT " + COL_ALARM_STATUS + " FROM " + DB_TABLE_ALARMS + " WHERE " + COL_ID + " = " + alarmId, null);
                return AlarmNotificationStatus.fromNumber((int) result);
            } else
                return AlarmNotificationStatus.DELIVERED;
        } catch (Exception e) {
            return AlarmNotificationStatus.DELIVERED;
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Zwraca wartość time_cost dla danego alarmu
     * @param alarmId Identyfikator alarmu
     * @return Wartość time_cost dla danego alarmu. Wartość null, gdy nie ma takiego alarmu, wartość nie jest dodatnia lub wystąpił wyjątek
     */
    public synchronized Long getAlarmTimeCost(Long alarmId) {
        if (alarmId != null) {
            try {
                // time_cost NULL reads as 0, so the positive check turns NULL, zero and negative
                // values into null; e.g. a stored 1500 returns 1500 and 0 returns null.
                long result = DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), "SELECT " + COL_ALARM_TIME_COST + " FROM " + DB_TABLE_ALARMS + " WHERE " + COL_ID + " = " + alarmId, null);
                if (result > 0)
                    return result;
                else
                    return null;
            } catch (Exception e) {
                return null;
            } finally {
                dbHelper.close();
            }
        } else {
            // A null id returns null without running any query.
            dbHelper.close();
            return null;
        }
    }

    /**
     * Zapisuje wpis danego alarmu
     * @param alarm Alarm
     * @return Identyfikator zapisanego objektu
     */
    public synchronized long saveAlarm(Alarm alarm) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // If the alarm has no id, SQLite assigns a new _id for the INTEGER PRIMARY KEY; kind,
            // aquired, expiration, status, locAccuracy and modified are dereferenced and must be
            // set.
            values.put(COL_ID, alarm.getId());
            values.put(COL_ALARM_OU_ID, alarm.getOuId());
            values.put(COL_ALARM_OU_NAME, alarm.getOuName());
            values.put(COL_ALARM_BSIS_ID, alarm.getBsisId());
            values.put(COL_ALARM_BSIS_NAME, alarm.getBsisName());
            values.put(COL_ALARM_DISPATCHED_BSIS_NAME, alarm.getDispatchedBsisName());
            values.put(COL_ALARM_KIND, alarm.getKind().getNumber());
            values.put(COL_ALARM_SUB_KIND, alarm.getSubKind());
            values.put(COL_ALARM_DESCRIPTION, alarm.getDescription());
            values.put(COL_ALARM_AQUIRED, alarm.getAquired().getTime());
            values.put(COL_ALARM_EXPIRATION, alarm.getExpiration().getTime());
            values.put(COL_ALARM_LATITUDE, alarm.getLatitude());
            values.put(COL_ALARM_LONGITUDE, alarm.getLongitude());
            values.put(COL_ALARM_ADM_TERYT, alarm.getAdmTeryt());
            values.put(COL_ALARM_LOCALITY, alarm.getLocality());
            values.put(COL_ALARM_STREET, alarm.getStreet());
            values.put(COL_ALARM_ADDR_POINT, alarm.getAddrPoint());
            values.put(COL_ALARM_APARTMENT, alarm.getApartment());
            values.put(COL_ALARM_DELIVERED, alarm.getDelivered());
            values.put(COL_ALARM_CONFIRMED, alarm.getConfirmed());
            values.put(COL_ALARM_DECLINED, alarm.getDeclined());
            values.put(COL_ALARM_COMMANDERS, alarm.getCommanders());
            values.put(COL_ALARM_DRIVERS, alarm.getDrivers());
            values.put(COL_ALARM_DRIVERS_CAT_C, alarm.getDriversCatC());
            values.put(COL_ALARM_FIRST_AID, alarm.getFirstAid());
            values.put(COL_ALARM_STATUS, alarm.getStatus().getNumber());
            values.put(COL_ALARM_LOC_ACCURACY, alarm.getLocAccuracy().getNumber());
            values.put(COL_ALARM_TIME_COST, alarm.getTimeCost());
            values.put(COL_MODIFIED, alarm.getModified().getTime());
            values.put(COL_REC_VER_NO, alarm.getRecVerNo());
            values.put(COL_DELETED, alarm.isDeleted() ? 1 : 0);
            // CONFLICT_REPLACE makes this an upsert on _id and returns the row id, which equals
            // the alarm's id when one was given.
            return db.insertWithOnConflict(DB_TABLE_ALARMS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Zwraca listę notatek dla danego konta (nie zwraca notatek usuniętych)
     * @param bsisId Identyfikator konta, w kontekście którego są wykonywane operacje na danych
     * @param limit Maksymalna liczba elementów
     * @param offset Liczba elementów, które mają się pominąć
     * @return Lista notatek
     */
    public synchronized List<Note> getNoteList(long bsisId, int limit, int offset) {
        List<Note> notes = new ArrayList<Note>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Pages the account's non-deleted notes newest first, with the same "offset, limit"
            // form as the alarm lists.
            cursor = db.query(DB_TABLE_NOTES, new String[] { COL_ID, COL_NOTE_BSIS_ID, COL_NOTE_AQUIRED, COL_NOTE_TITLE, COL_NOTE_CONTENT, COL_NOTE_STATUS, COL_REMIZA_ID, COL_REC_VER_NO, COL_MODIFIED },
                    COL_NOTE_BSIS_ID + " = " + bsisId + " AND " + COL_DELETED + " = 0", null, null, null, COL_NOTE_AQUIRED + " DESC", offset + ", " + limit);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Note note = new Note();
                note.setId(cursor.getLong(cursor.getColumnIndex(COL_ID)));
                note.setBsisId(cursor.getLong(cursor.getColumnIndex(COL_NOTE_BSIS_ID)));
                note.setAquired(new Date(cursor.getLong(cursor.getColumnIndex(COL_NOTE_AQUIRED))));
                note.setTitle(cursor.getString(cursor.getColumnIndex(COL_NOTE_TITLE)));
                note.setContent(cursor.getString(cursor.getColumnIndex(COL_NOTE_CONTENT)));
                // Note status is rebuilt from its ordinal, matching saveNote, which writes
                // ordinal().
                note.setStatus(NoteStatus.values()[cursor.getInt(cursor.getColumnIndex(COL_NOTE_STATUS))]);
                if (!cursor.isNull(cursor.getColumnIndex(COL_REMIZA_ID)))
                    note.setRemizaId(cursor.getLong(cursor.getColumnIndex(COL_REMIZA_ID)));
                else
                    note.setRemizaId(null);
                note.setRecVerNo(cursor.getLong(cursor.getColumnIndex(COL_REC_VER_NO)));
                note.setModified(new Date(cursor.getLong(cursor.getColumnIndex(COL_MODIFIED))));
                notes.add(note);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
            dbHelper.close();
        }
        return notes;
    }

    /**
     * Zwraca listę notatek dla danego konta, które zostały utworzone lub zmodyfikowane w aplikacji i należy je wysłać do serwera
     * @param bsisId Identyfikator konta, w kontekście którego są wykonywane operacje na danych
     * @return Lista notatek do zapisania na serwerze
     */
    public synchronized List<Note> getNoteToSynchronizeList(long bsisId) {
        List<Note> notes = new ArrayList<Note>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Picks the account's notes in NEW or CHANGED state without an f_deleted filter, so a
            // note marked deleted is still returned when its status is NEW or CHANGED.
            cursor = db.query(DB_TABLE_NOTES, new String[] { COL_ID, COL_NOTE_BSIS_ID, COL_NOTE_AQUIRED, COL_NOTE_TITLE, COL_NOTE_CONTENT, COL_NOTE_STATUS, COL_REMIZA_ID, COL_REC_VER_NO, COL_MODIFIED, COL_DELETED },
                    COL_NOTE_BSIS_ID + " = " + bsisId + " AND " + COL_NOTE_STATUS + " IN (" + NoteStatus.NEW.ordinal() + ", " + NoteStatus.CHANGED.ordinal() + ")", null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Note note = new Note();
                note.setId(cursor.getLong(cursor.getColumnIndex(COL_ID)));
                note.setBsisId(cursor.getLong(cursor.getColumnIndex(COL_NOTE_BSIS_ID)));
                note.setAquired(new Date(cursor.getLong(cursor.getColumnIndex(COL_NOTE_AQUIRED))));
                note.setTitle(cursor.getString(cursor.getColumnIndex(COL_NOTE_TITLE)));
                note.setContent(cursor.getString(cursor.getColumnIndex(COL_NOTE_CONTENT)));
                note.setStatus(NoteStatus.values()[cursor.getInt(cursor.getColumnIndex(COL_NOTE_STATUS))]);
                if (!cursor.isNull(cursor.getColumnIndex(COL_REMIZA_ID)))
                    note.setRemizaId(cursor.getLong(cursor.getColumnIndex(COL_REMIZA_ID)));
                else
                    note.setRemizaId(null);
                note.setRecVerNo(cursor.getLong(cursor.getColumnIndex(COL_REC_VER_NO)));
                note.setModified(new Date(cursor.getLong(cursor.getColumnIndex(COL_MODIFIED))));
                // Unlike getNoteList, this reader copies the deletion flag, so a returned note
                // shows whether it was deleted locally.
                note.setDeleted(cursor.getInt(cursor.getColumnIndex(COL_DELETED)) == 1);
                notes.add(note);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
            dbHelper.close();
        }
        return notes;
    }

    /**
     * Zwraca identyfikator notatki w bazie. Jeśli nie ma takiej notatki, zwraca null.
     * @param remizaId Identyfikator serwera iREMIZA
     * @return Identyfikator notatki w bazie. Null w przypadku braku takiej notatki
     */
    public synchronized Long getNoteId(Long remizaId) {
        if (remizaId != null) {
            try {
                // Returns the _id of the first note with this remote id; with no match
                // longForQuery throws and the catch gives null, and a null remote id returns null
                // without a query.
                return DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), "SELECT " + COL_ID + " FROM " + DB_TABLE_NOTES + " WHERE " + COL_REMIZA_ID + " = " + remizaId, null);
            } catch (Exception e) {
                return null;
            } finally {
                dbHelper.close();
            }
        } else {
            dbHelper.close();
            return null;
        }
    }

    /**
     * Zapisuje wpis danej notatki
     * @param note Notatka
     * @return Id zapisanej notatki
     */
    public synchronized long saveNote(Note note) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // When the note has no id, SQLite generates one through AUTOINCREMENT and returns it
            // below; with an id, the existing row is replaced.
            values.put(COL_ID, note.getId());
            values.put(COL_NOTE_BSIS_ID, note.getBsisId());
            values.put(COL_NOTE_AQUIRED, note.getAquired().getTime());
            values.put(COL_NOTE_TITLE, note.getTitle());
            values.put(COL_NOTE_CONTENT, note.getContent());
            values.put(COL_NOTE_STATUS, note.getStatus().ordinal());
            values.put(COL_REMIZA_ID, note.getRemizaId());
            values.put(COL_MODIFIED, note.getModified().getTime());
            values.put(COL_REC_VER_NO, note.getRecVerNo());
            values.put(COL_DELETED, note.isDeleted() ? 1 : 0);
            // The returned value is the row id, so a caller saving a new note learns its local id
            // from it.
            return db.insertWithOnConflict(DB_TABLE_NOTES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Zwraca listę zdjęć powiązaną z podanym bsisId (identyfikator konta, w kontekście którego są wykonywane operacje na danych)
     * (uwzględniane są również anulowane zdjęcia, o ile pendingOnly jest fałszem)
     * @param bsisId Identyfikator konta, w kontekście którego są wykonywane operacje na danych
     * @param pendingOnly False, gdy mają być wszystkie zdjęcia. True, gdy mają być tylko nieanulowane zdjęcia, które nie zostały jeszcze wysłane do bazy plików lub do API
     * @return Lista zdjęć dla podanego bsisId
     */
    public synchronized List<MediaEntry> getMediaEntries(long bsisId, boolean pendingOnly) {
        ArrayList<MediaEntry> mediaEntries = new ArrayList<MediaEntry>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // With pendingOnly the query keeps entries that are not cancelled and still lack at
            // least one upload, e.g. sent to the file store but not to the API; without it every
            // entry of the account is returned, cancelled or not.
            cursor = db.query(
                    DB_TABLE_MEDIA,
                    new String[] {
                            COL_ID,
                            COL_MEDIA_ALARM_ID,
                            COL_MEDIA_BSIS_ID,
                            COL_MEDIA_FILE_PATH,
                            COL_MEDIA_AQUIRE_TIME,
                            COL_MEDIA_CONTENT_TYPE,
                            COL_MEDIA_SENT_FILE_DB,
                            COL_MEDIA_SENT_API,
                            COL_MEDIA_CANCELLED,
                            COL_MEDIA_FILE_DB_LINK,
                            COL_MEDIA_LATITUDE,
                            COL_MEDIA_LONGITUDE,
                            COL_MEDIA_SHOW_IN_KM_KP,
                            COL_MEDIA_TOKEN_TIME,
                            COL_MEDIA_TOKEN_BASE64,
                    }, pendingOnly ? COL_MEDIA_CANCELLED + " = 0 AND (" + COL_MEDIA_SENT_FILE_DB + " = 0 OR " + COL_MEDIA_SENT_API + " = 0) AND " + COL_MEDIA_BSIS_ID + " = " + bsisId : COL_MEDIA_BSIS_ID + " = " + bsisId, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MediaEntry mediaEntry = new MediaEntry();
                mediaEntry.setId(cursor.getLong(cursor.getColumnIndex(COL_ID)));
                // Here NULL alarm_id, latitude, longitude and token_time are skipped instead of
                // set to null, so those fields keep whatever a new MediaEntry starts with.
                if (!cursor.isNull(cursor.getColumnIndex(COL_MEDIA_ALARM_ID)))
                    mediaEntry.setAlarmId(cursor.getLong(cursor.getColumnIndex(COL_MEDIA_ALARM_ID)));
                mediaEntry.setBsisId(cursor.getLong(cursor.getColumnIndex(COL_MEDIA_BSIS_ID)));
                mediaEntry.setFilePath(cursor.getString(cursor.getColumnIndex(COL_MEDIA_FILE_PATH)));
                mediaEntry.setAquireTime(new Date(cursor.getLong(cursor.getColumnIndex(COL_MEDIA_AQUIRE_TIME))));
                mediaEntry.setContentType(cursor.getString(cursor.getColumnIndex(COL_MEDIA_CONTENT_TYPE)));
                mediaEntry.setSentToFileDB(cursor.getInt(cursor.getColumnIndex(COL_MEDIA_SENT_FILE_DB)) == 1);
                mediaEntry.setSentToApi(cursor.getInt(cursor.getColumnIndex(COL_MEDIA_SENT_API)) == 1);
                mediaEntry.setCancelled(cursor.getInt(cursor.getColumnIndex(COL_MEDIA_CANCELLED)) == 1);
                mediaEntry.setFileDbLink(cursor.getString(cursor.getColumnIndex(COL_MEDIA_FILE_DB_LINK)));
                mediaEntry.setShowInKmKp(cursor.getInt(cursor.getColumnIndex(COL_MEDIA_SHOW_IN_KM_KP)) == 1);

                if (!cursor.isNull(cursor.getColumnIndex(COL_MEDIA_LATITUDE)))
                    mediaEntry.setLatitude(cursor.getDouble(cursor.getColumnIndex(COL_MEDIA_LATITUDE)));

                if (!cursor.isNull(cursor.getColumnIndex(COL_MEDIA_LONGITUDE)))
                    mediaEntry.setLongitude(cursor.getDouble(cursor.getColumnIndex(COL_MEDIA_LONGITUDE)));

                if (!cursor.isNull(cursor.getColumnIndex(COL_MEDIA_TOKEN_TIME)))
                    mediaEntry.setTokenTime(new Date(cursor.getLong(cursor.getColumnIndex(COL_MEDIA_TOKEN_TIME))));
                // token_base64 is read with getString, which gives null for SQL NULL, so no isNull
                // check is needed.
                mediaEntry.setTokenBase64(cursor.getString(cursor.getColumnIndex(COL_MEDIA_TOKEN_BASE64)));

                mediaEntries.add(mediaEntry);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
            dbHelper.close();
        }
        return mediaEntries;
    }

    /**
     * Zapisuje wpis danego zdjęcia
     * @param mediaEntry Informacja o zdjęciu
     */
    public synchronized void saveMediaEntry(MediaEntry mediaEntry) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // _id is not put into the values, so an update never changes the id and an insert
            // always lets SQLite choose it.
            values.put(COL_MEDIA_ALARM_ID, mediaEntry.getAlarmId());
            values.put(COL_MEDIA_BSIS_ID, mediaEntry.getBsisId());
            values.put(COL_MEDIA_FILE_PATH, mediaEntry.getFilePath());
            values.put(COL_MEDIA_AQUIRE_TIME, mediaEntry.getAquireTime().getTime());
            values.put(COL_MEDIA_CONTENT_TYPE, mediaEntry.getContentType());
            values.put(COL_MEDIA_SENT_FILE_DB, mediaEntry.isSentToFileDB() ? 1 : 0);
            values.put(COL_MEDIA_SENT_API, mediaEntry.isSentToApi() ? 1 : 0);
            values.put(COL_MEDIA_CANCELLED, mediaEntry.isCancelled() ? 1 : 0);
            values.put(COL_MEDIA_SHOW_IN_KM_KP, mediaEntry.isShowInKmKp() ? 1 : 0);
            values.put(COL_MEDIA_FILE_DB_LINK, mediaEntry.getFileDbLink());
            values.put(COL_MEDIA_LATITUDE, mediaEntry.getLatitude());
            values.put(COL_MEDIA_LONGITUDE, mediaEntry.getLongitude());
            // A null token time is stored as SQL NULL rather than dereferenced; getMediaEntries
            // then skips it on the way back.
            Long tokenTime = null;
            if (mediaEntry.getTokenTime() != null)
                tokenTime = mediaEntry.getTokenTime().getTime();
            values.put(COL_MEDIA_TOKEN_TIME, tokenTime);
            values.put(COL_MEDIA_TOKEN_BASE64, mediaEntry.getTokenBase64());
            // A non-null id updates that row in place; a null id inserts a new row.
            if (mediaEntry.getId() != null) {
                db.update(DB_TABLE_MEDIA, values, COL_ID + " = " + mediaEntry.getId(), null);
            } else {
                long id = db.insert(DB_TABLE_MEDIA, null, values);
                // Writes the generated id back into the entry, so saving the same object again
                // updates its row instead of inserting a copy.
                mediaEntry.setId(id);
            }
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Zwraca listę wiadomości czatu dla danej jednostki (nie wskazuje usuniętych wiadomości z bazy)
     * @param ouId Identyfikator jednostki powiązanej z wiadomościami
     * @param limit Maksymalna liczba elementów
     * @param offset Liczba elementów, które mają się pominąć
     * @return Lista wiadomości czatu powiązanych z daną jednostką
     */
    public synchronized List<ChatMessage> getChatMessageList(long ouId, int limit, int offset) {
        List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Pages the unit's non-deleted messages newest first, with the same "offset, limit"
            // form as the other lists.
            cursor = db.query(DB_TABLE_CHAT_MESSAGES, new String[] { COL_ID, COL_CHAT_MESSAGE_OU_ID, COL_CHAT_MESSAGE_BSIS_ID, COL_CHAT_MESSAGE_BSIS_NAME, COL_CHAT_MESSAGE_AQUIRED, COL_CHAT_MESSAGE_CONTENT, COL_CHAT_MESSAGE_READ, COL_CHAT_MESSAGE_STATUS, COL_REMIZA_ID, COL_REC_VER_NO, COL_MODIFIED },
                    COL_CHAT_MESSAGE_OU_ID + " = " + ouId + " AND " + COL_DELETED + " = 0", null, null, null, COL_CHAT_MESSAGE_AQUIRED + " DESC", offset + ", " + limit);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setId(cursor.getLong(cursor.getColumnIndex(COL_ID)));
                chatMessage.setOuId(cursor.getLong(cursor.getColumnIndex(COL_CHAT_MESSAGE_OU_ID)));
                if (!cursor.isNull(cursor.getColumnIndex(COL_CHAT_MESSAGE_BSIS_ID)))
                    chatMessage.setBsisId(cursor.getLong(cursor.getColumnIndex(COL_CHAT_MESSAGE_BSIS_ID)));
                else
                    chatMessage.setBsisId(null);
                chatMessage.setBsisName(cursor.getString(cursor.getColumnIndex(COL_CHAT_MESSAGE_BSIS_NAME)));
                chatMessage.setAquired(new Date(cursor.getLong(cursor.getColumnIndex(COL_CHAT_MESSAGE_AQUIRED))));
                chatMessage.setContent(cursor.getString(cursor.getColumnIndex(COL_CHAT_MESSAGE_CONTENT)));
                chatMessage.setRead(cursor.getInt(cursor.getColumnIndex(COL_CHAT_MESSAGE_READ)) == 1);
                // Chat status is rebuilt from a NoteStatus ordinal, matching saveChatMessage,
                // which writes ordinal().
                chatMessage.setStatus(NoteStatus.values()[cursor.getInt(cursor.getColumnIndex(COL_CHAT_MESSAGE_STATUS))]);
                if (!cursor.isNull(cursor.getColumnIndex(COL_REMIZA_ID)))
                    chatMessage.setRemizaId(cursor.getLong(cursor.getColumnIndex(COL_REMIZA_ID)));
                else
                    chatMessage.setRemizaId(null);
                chatMessage.setRecVerNo(cursor.getLong(cursor.getColumnIndex(COL_REC_VER_NO)));
                chatMessage.setModified(new Date(cursor.getLong(cursor.getColumnIndex(COL_MODIFIED))));
                chatMessages.add(chatMessage);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
            dbHelper.close();
        }
        return chatMessages;
    }

    /**
     * Zwraca listę wiadomości czatu powiązanych z danym kontem, które zostały utworzone lub zmodyfikowane w aplikacji i należy je wysłać do serwera
     * @param bsisId Identyfikator konta, w kontekście którego są wykonywane operacje na danych
     * @return Lista wiadomości czatu do zapisania na serwerze
     */
    public synchronized List<ChatMessage> getChatMessageToSynchronizeList(long bsisId) {
        List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Selects by account, not by unit, and keeps NEW or CHANGED rows without an f_deleted
            // filter, so deleted messages in those states are returned with their deletion flag.
            cursor = db.query(DB_TABLE_CHAT_MESSAGES, new String[] { COL_ID, COL_CHAT_MESSAGE_OU_ID, COL_CHAT_MESSAGE_BSIS_ID, COL_CHAT_MESSAGE_BSIS_NAME, COL_CHAT_MESSAGE_AQUIRED, COL_CHAT_MESSAGE_CONTENT, COL_CHAT_MESSAGE_READ, COL_CHAT_MESSAGE_STATUS, COL_REMIZA_ID, COL_REC_VER_NO, COL_MODIFIED, COL_DELETED },
                    COL_CHAT_MESSAGE_BSIS_ID + " = " + bsisId + " AND " + COL_CHAT_MESSAGE_STATUS + " IN (" + NoteStatus.NEW.ordinal() + ", " + NoteStatus.CHANGED.ordinal() + ")", null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setId(cursor.getLong(cursor.getColumnIndex(COL_ID)));
                chatMessage.setOuId(cursor.getLong(cursor.getColumnIndex(COL_CHAT_MESSAGE_OU_ID)));
                if (!cursor.isNull(cursor.getColumnIndex(COL_CHAT_MESSAGE_BSIS_ID)))
                    chatMessage.setBsisId(cursor.getLong(cursor.getColumnIndex(COL_CHAT_MESSAGE_BSIS_ID)));
                else
                    chatMessage.setBsisId(null);
                chatMessage.setBsisName(cursor.getString(cursor.getColumnIndex(COL_CHAT_MESSAGE_BSIS_NAME)));
                chatMessage.setAquired(new Date(cursor.getLong(cursor.getColumnIndex(COL_CHAT_MESSAGE_AQUIRED))));
                chatMessage.setContent(cursor.getString(cursor.getColumnIndex(COL_CHAT_MESSAGE_CONTENT)));
                chatMessage.setRead(cursor.getInt(cursor.getColumnIndex(COL_CHAT_MESSAGE_READ)) == 1);
                chatMessage.setStatus(NoteStatus.values()[cursor.getInt(cursor.getColumnIndex(COL_CHAT_MESSAGE_STATUS))]);
                if (!cursor.isNull(cursor.getColumnIndex(COL_REMIZA_ID)))
                    chatMessage.setRemizaId(cursor.getLong(cursor.getColumnIndex(COL_REMIZA_ID)));
                else
                    chatMessage.setRemizaId(null);
                chatMessage.setRecVerNo(cursor.getLong(cursor.getColumnIndex(COL_REC_VER_NO)));
                chatMessage.setModified(new Date(cursor.getLong(cursor.getColumnIndex(COL_MODIFIED))));
                chatMessage.setDeleted(cursor.getInt(cursor.getColumnIndex(COL_DELETED)) == 1);
                chatMessages.add(chatMessage);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
            dbHelper.close();
        }
        return chatMessages;
    }

    /**
     * Zwraca identyfikator wiadomości w bazie. Jeśli nie ma takiej wiadomości, zwraca null.
     * @param remizaId Identyfikator serwera iREMIZA
     * @return Identyfikator wiadomości w bazie. Null w przypadku braku takiej wiadomości
     */
    public synchronized Long getChatMessageId(Long remizaId) {
        if (remizaId != null) {
            try {
                // Same lookup as getNoteId on the chat table: the first matching _id, or null when
                // nothing matches or the remote id is null.
                return DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), "SELECT " + COL_ID + " FROM " + DB_TABLE_CHAT_MESSAGES + " WHERE " + COL_REMIZA_ID + " = " + remizaId, null);
            } catch (Exception e) {
                return null;
            } finally {
                dbHelper.close();
            }
        } else {
            dbHelper.close();
            return null;
        }
    }

    /**
     * Sprawdza, czy są nieprzeczytane wiadomości dla danej jednostki
     * @param ouId Identyfikator jednostki organizacyjnej, z którą jest powiązany czat
     * @return Prawda, gdy istnieją nieprzeczytane wiadomości dla danej jednostki
     */
    public synchronized boolean isUnreadChatMessage(long ouId) {
        try {
            // True as soon as one non-deleted message of the unit has f_read 0; with no such row
            // longForQuery throws and the catch gives false.
            DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), "SELECT " + COL_ID +
                            " FROM " + DB_TABLE_CHAT_MESSAGES + " WHERE " +
                            COL_CHAT_MESSAGE_OU_ID + " = " + ouId + " AND " + COL_DELETED + " = 0 AND " + COL_CHAT_MESSAGE_READ + " = 0",
                    null);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Zwraca wartość pola "f_read" dla podanego identyfikatora wiadomości
     * @param id Identyfikator wiadomości
     * @return Przeczytanie wiadomości czatu
     */
    public synchronized boolean isChatMessageRead(Long id) {
        // A null id gives false without opening the database; a missing row throws inside
        // longForQuery and also gives false.
        if (id != null) {
            try {
                return DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(), "SELECT " + COL_CHAT_MESSAGE_READ + " FROM " + DB_TABLE_CHAT_MESSAGES + " WHERE " + COL_ID + " = " + id, null) == 1;
            } catch (Exception e) {
                return false;
            } finally {
                dbHelper.close();
            }
        } else
            return false;
    }

    /**
     * Oznacza nieprzeczytane wiadomości dla danej jednostki jako przeczytane
     * @param ouId Identyfikator jednostki organizacyjnej, z którą jest powiązany czat
     */
    public synchronized void setChatMessagesRead(long ouId) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COL_CHAT_MESSAGE_READ, 1);
            // Marks every unread message of the unit as read, deleted ones included, since no
            // f_deleted condition is applied.
            db.update(DB_TABLE_CHAT_MESSAGES, values, COL_CHAT_MESSAGE_OU_ID + " = " + ouId + " AND " + COL_CHAT_MESSAGE_READ + " = 0", null);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Zapisuje daną wiadomość czatu.
     * @param chatMessage Wiadomość czatu
     * @return Identyfikator zapisanej wiadomości
     */
    public synchronized long saveChatMessage(ChatMessage chatMessage) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // A null id lets SQLite assign one, and CONFLICT_REPLACE replaces an existing row with
            // the same id; aquired, status and modified are dereferenced and must be set.
            values.put(COL_ID, chatMessage.getId());
            values.put(COL_CHAT_MESSAGE_OU_ID, chatMessage.getOuId());
            values.put(COL_CHAT_MESSAGE_BSIS_ID, chatMessage.getBsisId());
            values.put(COL_CHAT_MESSAGE_BSIS_NAME, chatMessage.getBsisName());
            values.put(COL_CHAT_MESSAGE_AQUIRED, chatMessage.getAquired().getTime());
            values.put(COL_CHAT_MESSAGE_CONTENT, chatMessage.getContent());
            values.put(COL_CHAT_MESSAGE_READ, chatMessage.isRead() ? 1 : 0);
            values.put(COL_CHAT_MESSAGE_STATUS, chatMessage.getStatus().ordinal());
            values.put(COL_REMIZA_ID, chatMessage.getRemizaId());
            values.put(COL_MODIFIED, chatMessage.getModified().getTime());
            values.put(COL_REC_VER_NO, chatMessage.getRecVerNo());
            values.put(COL_DELETED, chatMessage.isDeleted() ? 1 : 0);
            return db.insertWithOnConflict(DB_TABLE_CHAT_MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Pobiera użytkownika, który jest zalogowany
     * @param db Zainicjalizowane połącznie do bazy danych
     * @return Użytkownik zalogowany. Wartość null, gdy żaden użytkownik nie jest zalogowany
     */
    private static User getCurrentUser(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // Selects every current users column, so each one must exist in the table being read;
            // this is why step 16 of onUpgrade adds the newer columns before calling it.
            cursor = db.query(DB_TABLE_USERS,
                    new String[] {
                            COL_ID,
                            COL_USER_ORG_ID,
                            COL_USER_ORG_NAME,
                            COL_USER_CC_ORG_ID,
                            COL_USER_BSIS_ID,
                            COL_USER_BSIS_KIND,
                            COL_USER_BSIS_OU_ID,
                            COL_USER_BSIS_NAME,
                            COL_USER_BSIS_OU_NAME,
                            COL_USER_BSIS_OU_LATITUDE,
                            COL_USER_BSIS_OU_LONGITUDE,
                            COL_USER_LOGIN,
                            COL_USER_FIRST_NAME,
                            COL_USER_LAST_NAME,
                            COL_USER_PASSWORD_HASH,
                            COL_USER_PERMISSION_LIST,
                            COL_USER_AUTHORIZED,
                            COL_USER_MOBILE_ACCESS,
                            COL_USER_ORG_ADMIN,
                            COL_USER_ORG_ENABLED,
                            COL_USER_LOGGED_IN,
                            COL_MODIFIED,
                            COL_DELETED
                    }, COL_USER_LOGGED_IN + " = 1", null, null, null, null);
            // Takes the first row flagged as logged in; with none flagged it returns null.
            cursor.moveToFirst();
            if (cursor.isAfterLast())
                return null;
            else {
                User user = new User();
                user.setId(cursor.getLong(cursor.getColumnIndex(COL_ID)));
                user.setOrgId(cursor.getLong(cursor.getColumnIndex(COL_USER_ORG_ID)));
                if (!cursor.isNull(cursor.getColumnIndex(COL_USER_CC_ORG_ID)))
                    user.setCcOrgId(cursor.getLong(cursor.getColumnIndex(COL_USER_CC_ORG_ID)));
                else
                    user.setCcOrgId(null);
                user.setOrgName(cursor.getString(cursor.getColumnIndex(COL_USER_ORG_NAME)));
                user.setBsisId(cursor.getLong(cursor.getColumnIndex(COL_USER_BSIS_ID)));
                user.setBsisKind(BsisKind.fromNumber(cursor.getInt(cursor.getColumnIndex(COL_USER_BSIS_KIND))));
                user.setBsisOuId(cursor.getLong(cursor.getColumnIndex(COL_USER_BSIS_OU_ID)));
                user.setBsisName(cursor.getString(cursor.getColumnIndex(COL_USER_BSIS_NAME)));
                user.setBsisOuName(cursor.getString(cursor.getColumnIndex(COL_USER_BSIS_OU_NAME)));
                if (!cursor.isNull(cursor.getColumnIndex(COL_USER_BSIS_OU_LATITUDE)))
                    user.setBsisOuLatitude(cursor.getDouble(cursor.getColumnIndex(COL_USER_BSIS_OU_LATITUDE)));
                else
                    user.setBsisOuLatitude(null);
                if (!cursor.isNull(cursor.getColumnIndex(COL_USER_BSIS_OU_LONGITUDE)))
                    user.setBsisOuLongitude(cursor.getDouble(cursor.getColumnIndex(COL_USER_BSIS_OU_LONGITUDE)));
                else
                    user.setBsisOuLongitude(null);
                user.setLogin(cursor.getString(cursor.getColumnIndex(COL_USER_LOGIN)));
                user.setFirstName(cursor.getString(cursor.getColumnIndex(COL_USER_FIRST_NAME)));
                user.setLastName(cursor.getString(cursor.getColumnIndex(COL_USER_LAST_NAME)));
                user.setPasswordHash(cursor.getString(cursor.getColumnIndex(COL_USER_PASSWORD_HASH)));
                user.setAuthorized(cursor.getInt(cursor.getColumnIndex(COL_USER_AUTHORIZED)) == 1);
                user.setMobileAccess(cursor.getInt(cursor.getColumnIndex(COL_USER_MOBILE_ACCESS)) == 1);
                user.setOrgAdmin(cursor.getInt(cursor.getColumnIndex(COL_USER_ORG_ADMIN)) == 1);
                user.setOrgEnabled(cursor.getInt(cursor.getColumnIndex(COL_USER_ORG_ENABLED)) == 1);
                user.setLoggedIn(cursor.getInt(cursor.getColumnIndex(COL_USER_LOGGED_IN)) == 1);
                user.setModified(new Date(cursor.getLong(cursor.getColumnIndex(COL_MODIFIED))));
                user.setDeleted(cursor.getInt(cursor.getColumnIndex(COL_DELETED)) == 1);
                // Parses the permission list the same way getUser does, e.g. "3,7" gives [3, 7],
                // and leaves it unset for an empty value.
                String list = cursor.getString(cursor.getColumnIndex(COL_USER_PERMISSION_LIST));
                if (!Utils.isStringNullOrEmpty(list)) {
                    List<Integer> permissionList = new ArrayList<Integer>();
                    for (String p: list.split(","))
                        permissionList.add(Integer.parseInt(p));
                    user.setPermissionList(permissionList);
                }
                return user;
            }

        } finally {
            // Only the cursor is closed; the database belongs to the caller, which is the public
            // wrapper or onUpgrade.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Zapisuje dane użytkownika
     * @param user Użytkownik
     * @param db Zainicjalizowane połączenie do bazy danych
     */
    private static void saveUser(User user, SQLiteDatabase db) {
        // Writes every users column from the User on the given database without opening or closing
        // anything, so onUpgrade can reuse it on the database it is upgrading.
        ContentValues values = new ContentValues();
        values.put(COL_ID, user.getId());
        values.put(COL_USER_ORG_ID, user.getOrgId());
        values.put(COL_USER_CC_ORG_ID, user.getCcOrgId());
        values.put(COL_USER_ORG_NAME, user.getOrgName());
        values.put(COL_USER_BSIS_ID, user.getBsisId());
        values.put(COL_USER_BSIS_KIND, user.getBsisKind().getNumber());
        values.put(COL_USER_BSIS_OU_ID, user.getBsisOuId());
        values.put(COL_USER_BSIS_NAME, user.getBsisName());
        values.put(COL_USER_BSIS_OU_NAME, user.getBsisOuName());
        values.put(COL_USER_BSIS_OU_LATITUDE, user.getBsisOuLatitude());
        values.put(COL_USER_BSIS_OU_LONGITUDE, user.getBsisOuLongitude());
        values.put(COL_USER_LOGIN, user.getLogin());
        values.put(COL_USER_FIRST_NAME, user.getFirstName());
        values.put(COL_USER_LAST_NAME, user.getLastName());
        values.put(COL_USER_PASSWORD_HASH, user.getPasswordHash());
        values.put(COL_USER_AUTHORIZED, user.getAuthorized() ? 1 : 0);
        values.put(COL_USER_MOBILE_ACCESS, user.getMobileAccess() ? 1 : 0);
        values.put(COL_USER_ORG_ADMIN, user.getOrgAdmin() ? 1 : 0);
        values.put(COL_USER_ORG_ENABLED, user.getOrgEnabled() ? 1 : 0);
        values.put(COL_USER_LOGGED_IN, user.getLoggedIn() ? 1 : 0);
        values.put(COL_MODIFIED, user.getModified().getTime());
        values.put(COL_DELETED, user.isDeleted() ? 1 : 0);
        // Joins the permissions with commas and no trailing separator, e.g. [3, 7, 12] becomes
        // "3,7,12"; a null or empty list becomes "".
        String list = "";
        if (user.getPermissionList() != null && user.getPermissionList().size() > 0) {
            for (int i = 0; i < user.getPermissionList().size(); i++) {
                if (i > 0)
                    list += ",";
                list += String.valueOf(user.getPermissionList().get(i));
            }
        }
        values.put(COL_USER_PERMISSION_LIST, list);
        // CONFLICT_REPLACE makes this an upsert keyed on the user id.
        db.insertWithOnConflict(DB_TABLE_USERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Klasa wewnętrzna do zarządzania bazą danych
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Kept only so insertAdm can open the asset file while the schema is being created.
         */
        private Context context;

        /**
         * Konstruktor
         *
         * @param context Kontekst aplikacji
         * @param dbName Nazwa bazy
         * @param cursorFactory Obiekt do tworzenia kursorów
         * @param dbVersion Wersja bazy
         */
        public DatabaseHelper(Context context, String dbName, SQLiteDatabase.CursorFactory cursorFactory, int dbVersion) {
            // The SQLiteOpenHelper constructor opens nothing; the file is created or upgraded on
            // the first get...Database call.
            super(context, dbName, cursorFactory, dbVersion);
            this.context = context;
        }

        /* (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates all eight tables straight from the current CREATE strings, so a fresh
            // install never passes through the onUpgrade steps.
            db.execSQL(DB_CREATE_USERS);
            db.execSQL(DB_CREATE_ADM);
            db.execSQL(DB_CREATE_STATUSES);
            db.execSQL(DB_CREATE_CATALOG_VALUES);
            db.execSQL(DB_CREATE_ALARMS);
            db.execSQL(DB_CREATE_NOTES);
            db.execSQL(DB_CREATE_MEDIA);
            db.execSQL(DB_CREATE_CHAT_MESSAGES);
            // The adm table is filled only here, after it exists; upgraded databases keep whatever
            // adm rows they already had.
            insertAdm(db);
        }

        /* (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each step runs when oldVersion is at most one below its number and newVersion
            // reaches it, so an old database runs every later step in order; e.g. going from 5 to
            // 22 runs steps 6 through 22. Rebuilding users and statuses from the current strings
            // gives them every later column at once.
            if (oldVersion == 1 && newVersion >= 2) {
                // Zmiana DB_CREATE_USERS, DB_CREATE_STATUSES
                db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_USERS);
                db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_STATUSES);
                db.execSQL(DB_CREATE_USERS);
                db.execSQL(DB_CREATE_STATUSES);
            }

            // Creates media from the current string; step 4 runs right after for the same
            // databases and rebuilds it again.
            if (oldVersion <= 2 && newVersion >= 3) {
                // Dodano DB_CREATE_MEDIA
                db.execSQL(DB_CREATE_MEDIA);
            }

            // Dropping media and statuses discards their rows; the rebuilt media table already has
            // all later media columns, which is why steps 13 and 15 skip databases older than 4.
            if (oldVersion <= 3 && newVersion >= 4) {
                // Odtworzenie tabel media i statuses
                db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_MEDIA);
                db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_STATUSES);
                db.execSQL(DB_CREATE_MEDIA);
                db.execSQL(DB_CREATE_STATUSES);
            }

            // NOT NULL columns added by ALTER TABLE need the DEFAULT 0 so existing rows get a
            // value.
            if (oldVersion <= 4 && newVersion >= 5) {
                // Dodano nowe pola DB_CREATE_ALARMS
                db.execSQL("ALTER TABLE " + DB_TABLE_ALARMS + " ADD COLUMN " + COL_ALARM_DELIVERED + " INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE " + DB_TABLE_ALARMS + " ADD COLUMN " + COL_ALARM_CONFIRMED + " INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE " + DB_TABLE_ALARMS + " ADD COLUMN " + COL_ALARM_COMMANDERS + " INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE " + DB_TABLE_ALARMS + " ADD COLUMN " + COL_ALARM_DRIVERS + " INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE " + DB_TABLE_ALARMS + " ADD COLUMN " + COL_ALARM_STATUS + " INTEGER NOT NULL DEFAULT 0");
                // Every alarm already stored at this point gets the DECLINED status number,
                // overriding the column default just added.
                db.execSQL("UPDATE " + DB_TABLE_ALARMS + " SET " + COL_ALARM_STATUS + " = " + AlarmNotificationStatus.DECLINED.getNumber());
            }

            // Nullable TEXT columns, so existing alarms get NULL for both.
            if (oldVersion <= 5 && newVersion >= 6) {
                // Dodano nowe pola DB_CREATE_ALARMS
                db.execSQL("ALTER TABLE " + DB_TABLE_ALARMS + " ADD COLUMN " + COL_ALARM_SUB_KIND + " TEXT");
                db.execSQL("ALTER TABLE " + DB_TABLE_ALARMS + " ADD COLUMN " + COL_ALARM_DESCRIPTION + " TEXT");
            }

            // The declined counter is added for every old version, since the alarms table is never
            // rebuilt.
            if (oldVersion <= 6 && newVersion >= 7) {
                // Dodano nowe pola DB_CREATE_ALARMS, DB_CREATE_USERS
                db.execSQL("ALTER TABLE " + DB_TABLE_ALARMS + " ADD COLUMN " + COL_ALARM_DECLINED + " INTEGER NOT NULL DEFAULT 0");
                if (oldVersion > 1) { // Z wersji 1 tabela użytkowników odtworzona w kroku 2 ma już nowe pola
                    db.execSQL("ALTER TABLE " + DB_TABLE_USERS + " ADD COLUMN " + COL_USER_LOGGED_IN + " INTEGER NOT NULL DEFAULT 0");
                    // Every existing user row is marked logged in, so getCurrentUser still finds a
                    // user after the column appears.
                    db.execSQL("UPDATE " + DB_TABLE_USERS + " SET " + COL_USER_LOGGED_IN + " = 1");
                }
            }

            // The users coordinates are nullable REAL, so existing users read back null positions.
            if (oldVersion > 1 && oldVersion <= 7 && newVersion >= 8) {
                // Dodano nowe pola DB_CREATE_USERS (z wersji 1 tabela odtworzona w kroku 2 już je ma)
                db.execSQL("ALTER TABLE " + DB_TABLE_USERS + " ADD COLUMN " + COL_USER_BSIS_OU_LATITUDE + " REAL");
                db.execSQL("ALTER TABLE " + DB_TABLE_USERS + " ADD COLUMN " + COL_USER_BSIS_OU_LONGITUDE + " REAL");
            }

            // NOT NULL with DEFAULT 0, like the other counters.
            if (oldVersion <= 8 && newVersion >= 9) {
                // Dodano nowe pola DB_CREATE_ALARMS
                db.execSQL("ALTER TABLE " + DB_TABLE_ALARMS + " ADD COLUMN " + COL_ALARM_FIRST_AID + " INTEGER NOT NULL DEFAULT 0");
            }

            // Creates chat_messages from the current string, so it already holds every chat column
            // and no later step alters it.
            if (oldVersion <= 9 && newVersion >= 10) {
                // Dodano DB_CREATE_CHAT_MESSAGES
                db.execSQL(DB_CREATE_CHAT_MESSAGES);
            }

            // Existing users start with the org admin flag at 0.
            if (oldVersion > 1 && oldVersion <= 10 && newVersion >= 11) {
                // Dodano nowe pola DB_CREATE_USERS (z wersji 1 tabela odtworzona w kroku 2 już je ma)
                db.execSQL("ALTER TABLE " + DB_TABLE_USERS + " ADD COLUMN " + COL_USER_ORG_ADMIN + " INTEGER NOT NULL DEFAULT 0");
            }

            // Skipped for versions up to 3, which got a fresh media table in step 4.
            if (oldVersion > 3 && oldVersion <= 12 && newVersion >= 13) {
                // Dodano nowe pola DB_CREATE_MEDIA (do wersji 3 tabela odtworzona w kroku 4 już je ma)
                db.execSQL("ALTER TABLE " + DB_TABLE_MEDIA + " ADD COLUMN " + COL_MEDIA_SHOW_IN_KM_KP + " INTEGER NOT NULL DEFAULT 0");
            }

            // Nullable, so existing alarms read back null time costs.
            if (oldVersion <= 13 && newVersion >= 14) {
                // Dodano nowe pola DB_CREATE_ALARMS
                db.execSQL("ALTER TABLE " + DB_TABLE_ALARMS + " ADD COLUMN " + COL_ALARM_TIME_COST + " INTEGER");
            }

            if (oldVersion <= 14 && newVersion >= 15) {
                // Dodano nowe pola DB_CREATE_USERS, DB_CREATE_MEDIA
                if (oldVersion > 1)
                    db.execSQL("ALTER TABLE " + DB_TABLE_USERS + " ADD COLUMN " + COL_USER_ORG_ENABLED + " INTEGER NOT NULL DEFAULT 0");
                // Media rebuilt in step 4 already has alarm_id, so only databases from version 4
                // on receive it here.
                if (oldVersion > 3)
                    db.execSQL("ALTER TABLE " + DB_TABLE_MEDIA + " ADD COLUMN " + COL_MEDIA_ALARM_ID + " INTEGER");
            }

            if (oldVersion <= 15 && newVersion >= 16) {
                // Dodano pole listy uprawnień, odtworzenie tabeli użytkowników z zachowaniem zalogowanego użytkownika
                // oraz pole z kroku 21, które odczytuje getCurrentUser (z wersji 1 tabela odtworzona w kroku 2 ma już oba)
                if (oldVersion > 1) {
                    // The newer users columns are added first so the getCurrentUser query below
                    // can read them; after the rebuild the table follows the current string
                    // anyway.
                    db.execSQL("ALTER TABLE " + DB_TABLE_USERS + " ADD COLUMN " + COL_USER_PERMISSION_LIST + " TEXT");
                    db.execSQL("ALTER TABLE " + DB_TABLE_USERS + " ADD COLUMN " + COL_USER_CC_ORG_ID + " INTEGER");
                }

                // The logged-in user is read before the drop, because the drop discards every
                // users row; only this one row is written back, and other stored users are lost.
                User user = DatabaseAdapter.getCurrentUser(db);
                db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_USERS);
                db.execSQL(DB_CREATE_USERS);
                // With no logged-in user the rebuilt table stays empty.
                if (user != null)
                    DatabaseAdapter.saveUser(user, db);
            }

            if (oldVersion <= 16 && newVersion >= 17) {
                // Dodano nowe pola DB_CREATE_ALARMS
                db.execSQL("ALTER TABLE " + DB_TABLE_ALARMS + " ADD COLUMN " + COL_ALARM_DRIVERS_CAT_C + " INTEGER NOT NULL DEFAULT 0");
                // Copies each alarm's drivers count into the new category C counter, so old alarms
                // start with the same value instead of 0.
                db.execSQL("UPDATE " + DB_TABLE_ALARMS + " SET " + COL_ALARM_DRIVERS_CAT_C + " = " + COL_ALARM_DRIVERS);
            }

            // Nullable TEXT, so existing alarms read back null.
            if (oldVersion <= 17 && newVersion >= 18) {
                // Dodano nowe pola DB_CREATE_ALARMS
                db.execSQL("ALTER TABLE " + DB_TABLE_ALARMS + " ADD COLUMN " + COL_ALARM_DISPATCHED_BSIS_NAME + " TEXT");
            }

            // Nullable TEXT, so existing alarms read back null.
            if (oldVersion <= 18 && newVersion >= 19) {
                // Dodano nowe pola DB_CREATE_ALARMS
                db.execSQL("ALTER TABLE " + DB_TABLE_ALARMS + " ADD COLUMN " + COL_ALARM_APARTMENT + " TEXT");
            }

            if (oldVersion <= 19 && newVersion >= 20) {
                // Oznacz jako anulowane media starsze niż jeden dzień
                Calendar cal = Calendar.getInstance(); cal.add(Calendar.DAY_OF_MONTH, -1); // Wczoraj
                // Calendar.add moves back one calendar day in local time, so the cutoff is the
                // same clock time yesterday; e.g. an upgrade at 10:00 cancels every entry acquired
                // before 10:00 the previous day, whether sent or not.
                db.execSQL("UPDATE " + DB_TABLE_MEDIA + " SET " + COL_MEDIA_CANCELLED + " = 1 WHERE " + COL_MEDIA_AQUIRE_TIME + " < " + cal.getTimeInMillis());
            }

            if (oldVersion <= 20 && newVersion >= 21) {
                // Dodano nowe pola DB_CREATE_ALARMS oraz DB_CREATE_USERS
                db.execSQL("ALTER TABLE " + DB_TABLE_ALARMS + " ADD COLUMN " + COL_ALARM_OU_NAME + " TEXT");
                // Databases up to version 15 already got cc_org_id from the users rebuild in step
                // 16, so only newer ones receive it here.
                if (oldVersion > 15) // Do wersji 15 tabela użytkowników odtworzona w kroku 16 ma już to pole
                    db.execSQL("ALTER TABLE " + DB_TABLE_USERS + " ADD COLUMN " + COL_USER_CC_ORG_ID + " INTEGER");
            }

            // NOT NULL with DEFAULT 0, so existing alarms take the location accuracy number 0.
            if (oldVersion <= 21 && newVersion >= 22) {
                // Dodano nowe pola DB_CREATE_ALARMS
                db.execSQL("ALTER TABLE " + DB_TABLE_ALARMS + " ADD COLUMN " + COL_ALARM_LOC_ACCURACY + " INTEGER NOT NULL DEFAULT 0");
            }
        }

        /**
         * Wstawia do bazy spis jednostek podziału administracyjnego z pliku adm.sql
         * @param db Baza danych
         */
        private void insertAdm(SQLiteDatabase db) {
            InputStream is = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            // Reads the asset as UTF-8 text, one SQL value list per line.
            try {
                is = context.getAssets().open("adm.sql");
                isr = new InputStreamReader(is, "UTF-8");
                br = new BufferedReader(isr);

                String line;
                // Each line becomes its own INSERT, with ",0" appended for f_deleted, so a line
                // must give the six other adm columns in table order; a failing line is logged and
                // the loop goes on with the next one.
                while ((line = br.readLine()) != null) {
                    try {
                        db.execSQL("INSERT INTO " + DB_TABLE_ADM + " VALUES(" + line + ",0);");
                    } catch (Exception ex) {
                        Utils.log(ex); // Wiersz, którego nie udało się wstawić, jest pomijany
                    }
                }
            } catch (Exception ex) {
                // A missing or unreadable asset is logged and not rethrown, so onCreate still
                // finishes, leaving adm with whatever rows were inserted, possibly none.
                Utils.log(ex);
            } finally {
                // Each stream is closed on its own with its own catch, so a failure while closing
                // the reader still lets the next stream close.
                if (br != null)
                    try {
                        br.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                if (isr != null)
                    try {
                        isr.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
            }
        }
    }
}
