/*
 * Holds one note record and makes it Parcelable. writeToParcel and the Parcel constructor must
 * handle the same fields in the same order: id, bsisId, aquired, title, content, status, remizaId,
 * modified, recVerNo, deleted. Adding a field means adding it at the same position in both.
 * Nullable Long ids travel as a sentinel, dates as epoch milliseconds, and the status as its enum
 * ordinal.
 */
package pl.net.cylator.eremiza.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import pl.net.cylator.eremiza.model.enums.NoteStatus;

public class Note implements Parcelable {
    /**
     * Transient, so Java serialization and Gson leave it out, but it is still written to the
     * parcel.
     */
    private transient Long id;
    private Long remizaId;
    private long bsisId;
    private Date aquired;
    private String title;
    private String content;
    private Date modified;
    private long recVerNo;
    private boolean deleted;
    /**
     * Transient like id. A new note, or one Gson builds through the no-arg constructor, starts as
     * NEW through this initializer.
     */
    private transient NoteStatus status = NoteStatus.NEW;

    public Note() {

    }

    public Note(Parcel in) {
        // Long.MIN_VALUE marks a null id in the parcel
        long _id = in.readLong();
        if (_id != Long.MIN_VALUE) {
            setId(_id);
        } else {
            setId(null);
        }

        setBsisId(in.readLong());
        setAquired(new Date(in.readLong()));
        setTitle(in.readString());
        setContent(in.readString());
        // Reads back the ordinal written by writeToParcel, so reordering the NoteStatus constants
        // changes what old parcels decode to.
        setStatus(NoteStatus.values()[in.readInt()]);

        long _remizaId = in.readLong();
        if (_remizaId != Long.MIN_VALUE) {
            setRemizaId(_remizaId);
        } else {
            setRemizaId(null);
        }

        setModified(new Date(in.readLong()));
        setRecVerNo(in.readLong());
        // Booleans travel as int 1 or 0, and any value other than 1 reads as false.
        setDeleted(in.readInt() == 1);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(getId() != null ? getId() : Long.MIN_VALUE);
        parcel.writeLong(getBsisId());
        // getTime() requires aquired, and below modified, to be non-null here; isValid checks
        // exactly those two.
        parcel.writeLong(getAquired().getTime());
        parcel.writeString(getTitle());
        parcel.writeString(getContent());
        parcel.writeInt(getStatus().ordinal());
        parcel.writeLong(getRemizaId() != null ? getRemizaId() : Long.MIN_VALUE);
        parcel.writeLong(getModified().getTime());
        parcel.writeLong(getRecVerNo());
        parcel.writeInt(isDeleted() ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRemizaId() {
        return remizaId;
    }

    public void setRemizaId(Long remizaId) {
        this.remizaId = remizaId;
    }

    public long getBsisId() {
        return bsisId;
    }

    public void setBsisId(long bsisId) {
        this.bsisId = bsisId;
    }

    public Date getAquired() {
        return aquired;
    }

    public void setAquired(Date aquired) {
        this.aquired = aquired;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public long getRecVerNo() {
        return recVerNo;
    }

    public void setRecVerNo(long recVerNo) {
        this.recVerNo = recVerNo;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public NoteStatus getStatus() {
        return status;
    }

    public void setStatus(NoteStatus status) {
        this.status = status;
    }

    /**
     * True only when both dates are set, the two fields writeToParcel dereferences; title, content
     * and the ids are not checked.
     */
    public boolean isValid() {
        return (getAquired() != null && getModified() != null);
    }
}
