package pl.net.cylator.eremiza.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.GsonBuilder;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.net.cylator.eremiza.model.enums.AlarmKind;
import pl.net.cylator.eremiza.model.enums.NoteStatus;
import pl.net.cylator.eremiza.model.enums.StatusEvent;

@RunWith(RobolectricTestRunner.class)
public class ModelParcelTest {

    @Test
    public void enumsMapTheWireNumbersBothWays() {
        assertEquals(AlarmKind.COMBAT_TEST, AlarmKind.fromNumber(3));
        assertEquals(5, StatusEvent.fromNumber(5).getNumber());
        assertNull(AlarmKind.fromNumber(42));
    }

    @Test
    public void noteCrossesAParcelWithItsNullIds() {
        Note note = new Note();
        note.setBsisId(7);
        note.setAquired(new Date(1000));
        note.setModified(new Date(2000));
        note.setTitle("Pożar");
        note.setContent("treść");
        note.setStatus(NoteStatus.SENT);

        Parcel parcel = Parcel.obtain();
        note.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Note copy = Note.CREATOR.createFromParcel(parcel);

        assertNull(copy.getId());
        assertNull(copy.getRemizaId());
        assertEquals(7, copy.getBsisId());
        assertEquals("Pożar", copy.getTitle());
        assertEquals(NoteStatus.SENT, copy.getStatus());
        assertEquals(2000, copy.getModified().getTime());
    }

    @Test
    public void usersReadFromServerJsonAndABaseUserCrossesAParcel() {
        String json = "{\"id\":4,\"login\":\"nowy\",\"firstName\":\"Adam\",\"lastName\":\"Nowak\",\"orgName\":\"OSP\","
                + "\"phoneNumber\":\"600\",\"authorized\":false,\"modified\":\"2026-12-10T18:00:00.000+0000\",\"bsisOuName\":\"JRG\"}";
        GsonBuilder gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        User user = gson.create().fromJson(json, User.class);
        assertEquals("JRG", user.getBsisOuName());
        BaseUser baseUser = gson.create().fromJson(json, BaseUser.class);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(baseUser, 0);
        parcel.setDataPosition(0);
        BaseUser copy = parcel.readParcelable(BaseUser.class.getClassLoader());

        assertEquals(4, copy.getId());
        assertEquals("Adam Nowak", copy.getName());
        assertEquals("600", copy.getPhoneNumber());
        assertEquals(baseUser.getModified(), copy.getModified());
        assertTrue(copy.isValid());
    }

    @Test
    public void geoPosCrossesAParcelWithItsDescription() {
        Parcel parcel = Parcel.obtain();
        new GeoPos(52.2, 21.0, "Marszałkowska 1").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        GeoPos copy = GeoPos.CREATOR.createFromParcel(parcel);
        assertEquals(52.2, copy.getLatitude(), 0);
        assertEquals(21.0, copy.getLongitude(), 0);
        assertEquals("Marszałkowska 1", copy.getDescription());
    }
}
