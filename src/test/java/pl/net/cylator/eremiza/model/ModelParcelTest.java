/*
 * Checks that model objects keep their values across the boundaries they pass through: enum wire
 * numbers, Parcel write and read, Gson parsing of server JSON, and descriptions built from partial
 * data. Each parcel check writes, rewinds the parcel to position 0 and reads a copy through the
 * type's CREATOR.
 */
package pl.net.cylator.eremiza.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;

import com.google.gson.GsonBuilder;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.net.cylator.eremiza.model.enums.AlarmKind;
import pl.net.cylator.eremiza.model.enums.NoteStatus;
import pl.net.cylator.eremiza.model.enums.Permission;
import pl.net.cylator.eremiza.model.enums.StatusEvent;

@RunWith(RobolectricTestRunner.class)
public class ModelParcelTest {

    @Test
    public void enumsMapTheWireNumbersBothWays() {
        assertEquals(AlarmKind.COMBAT_TEST, AlarmKind.fromNumber(3));
        assertEquals(5, StatusEvent.fromNumber(5).getNumber());
        // An unknown number gives null rather than an exception.
        assertNull(AlarmKind.fromNumber(42));
    }

    @Test
    public void noteAndMediaCrossAParcelWithTheirNullIds() {
        Note note = new Note();
        note.setBsisId(7);
        note.setAquired(new Date(1000));
        note.setModified(new Date(2000));
        note.setTitle("Pożar");
        note.setContent("treść");
        note.setStatus(NoteStatus.SENT);

        Parcel parcel = Parcel.obtain();
        note.writeToParcel(parcel, 0);
        // Reading starts where writing ended unless the position is rewound.
        parcel.setDataPosition(0);
        Note copy = Note.CREATOR.createFromParcel(parcel);

        // Unset ids stay null after the round trip; they do not turn into 0.
        assertNull(copy.getId());
        assertNull(copy.getRemizaId());
        assertEquals(7, copy.getBsisId());
        assertEquals("Pożar", copy.getTitle());
        assertEquals(NoteStatus.SENT, copy.getStatus());
        assertEquals(2000, copy.getModified().getTime());

        MediaEntry media = new MediaEntry(); // not stored yet
        media.setFilePath("/zdjecie.jpg");
        parcel = Parcel.obtain();
        media.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MediaEntry mediaCopy = MediaEntry.CREATOR.createFromParcel(parcel);
        assertNull(mediaCopy.getId());
        assertEquals("/zdjecie.jpg", mediaCopy.getFilePath());
    }

    @Test
    public void usersReadFromServerJsonCrossAParcel() {
        String json = "{\"id\":4,\"login\":\"nowy\",\"firstName\":\"Adam\",\"lastName\":\"Nowak\",\"orgName\":\"OSP\","
                + "\"phoneNumber\":\"600\",\"authorized\":false,\"modified\":\"2026-12-10T18:00:00.000+0000\",\"bsisOuName\":\"JRG\"}";
        // The pattern's Z accepts offsets such as +0000 in the server's dates.
        GsonBuilder gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        User user = gson.create().fromJson(json, User.class);
        assertEquals("JRG", user.getBsisOuName());

        // a new user announced by a push, read from the server's JSON before anything asked for it
        SyncMessage message = gson.create().fromJson("{\"contentId\":4,\"syncKind\":5,\"content\":" + json + "}", SyncMessage.class);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(message, 0);
        parcel.setDataPosition(0);
        BaseUser copy = parcel.<SyncMessage>readParcelable(SyncMessage.class.getClassLoader()).getUser();

        assertEquals(4, copy.getId());
        // The display name is the first and last names joined with a space.
        assertEquals("Adam Nowak", copy.getName());
        assertEquals("600", copy.getPhoneNumber());
        assertEquals(user.getModified(), copy.getModified());
        assertTrue(copy.isValid());

        // the logged-in user with its unit and rights, without a modification date
        User admin = gson.create().fromJson("{\"id\":3,\"login\":\"admin\",\"orgId\":7,\"bsisOuName\":\"JRG\",\"permissionList\":[5011]}", User.class);
        parcel = Parcel.obtain();
        admin.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        User adminCopy = User.CREATOR.createFromParcel(parcel);
        assertEquals(7, adminCopy.getOrgId());
        assertEquals("JRG", adminCopy.getBsisOuName());
        assertTrue(adminCopy.hasPermission(Permission.ALARM_ADD_ALARM));
        assertNull(adminCopy.getModified());
    }

    @Test
    public void incompleteDataIsStillDescribed() {
        Gps gps = new Gps(); // a position without its GPS time
        gps.setLatitude(50.08);
        gps.setLongitude(19.89);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.09);
        here.setLongitude(19.89);
        // The points differ by 0.01° of latitude, about 1.11 km, shown to one decimal as 1.1km
        // even though the GPS time is missing.
        assertEquals("Odległość: 1.1km", gps.getDescription(here, new Date(), true));

        Alarm alarm = new Alarm();
        // Leading and doubled spaces are ignored; the first letters of the two words give "PB".
        alarm.setSubKind(" pożar  budynku");
        assertEquals("PB", alarm.getSubKindShortcut());

        HydrantDescription hydrant = new HydrantDescription(); // no kind, direction or distance
        // An icon is still produced when kind, direction and distance are all unset.
        assertNotNull(hydrant.getIcon(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void geoPosCrossesAParcelWithItsDescription() {
        Parcel parcel = Parcel.obtain();
        new GeoPos(52.2, 21.0, "Marszałkowska 1").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        GeoPos copy = GeoPos.CREATOR.createFromParcel(parcel);
        // A delta of 0 demands that the coordinates come back exactly.
        assertEquals(52.2, copy.getLatitude(), 0);
        assertEquals(21.0, copy.getLongitude(), 0);
        assertEquals("Marszałkowska 1", copy.getDescription());
    }
}
