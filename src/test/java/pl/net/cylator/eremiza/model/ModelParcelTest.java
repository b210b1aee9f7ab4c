package pl.net.cylator.eremiza.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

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
}
