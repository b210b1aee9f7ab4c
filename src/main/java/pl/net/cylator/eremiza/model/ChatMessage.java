/*
 * Holds one chat message and carries it between Android components as a Parcelable. The Parcel
 * constructor reads fields in the exact order writeToParcel writes them. The three nullable ids
 * travel as Long.MIN_VALUE and come back as null, and the status enum travels by ordinal. The id,
 * read flag and status are marked transient but are still written to the parcel, so they survive
 * parcelling.
 */
package pl.net.cylator.eremiza.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import pl.net.cylator.eremiza.model.enums.NoteStatus;

public class ChatMessage implements Parcelable {

	/**
	 * Nullable; unlike Alarm's id, a null value here is parcelled through the Long.MIN_VALUE
	 * marker.
	 */
	private transient Long id;
	
	private Long remizaId;
	
	private long ouId;
	
	private Long bsisId;

	private String bsisName;
	
	private Date aquired;
	
	private String content;
	
	private transient boolean read;
	
	/**
	 * Starts as NEW for every message built with the default constructor; the Parcel constructor
	 * overwrites it with the parcelled value.
	 */
	private transient NoteStatus status = NoteStatus.NEW;
	
	private Date modified;
	
	private  long recVerNo;
	
	private boolean deleted;
	
	public ChatMessage() {
		super();
	}
	
	/**
	 * Reuses tmpid for each of the three nullable ids. ouId is a primitive and is read without the
	 * sentinel check.
	 */
	public ChatMessage(Parcel in) {
		super();
		
		long tmpid = in.readLong();
		if(tmpid != Long.MIN_VALUE)
			this.setId(tmpid);
		else
			this.setId(null);
		
		tmpid = in.readLong();
		if(tmpid != Long.MIN_VALUE)
			this.setRemizaId(tmpid);
		else
			this.setRemizaId(null);
		
		tmpid = in.readLong();
		if(tmpid != Long.MIN_VALUE)
			this.setBsisId(tmpid);
		else
			this.setBsisId(null);
		
		this.setOuId(in.readLong());

		this.setBsisName(in.readString());
		
		this.setAquired(new Date(in.readLong()));
		
		this.setContent(in.readString());

		// The read flag travels as int, 1 for true and 0 for false.
		this.setRead(in.readInt() == 1);
		
		// values()[ordinal] matches the ordinal written in writeToParcel, so reordering NoteStatus
		// constants changes how a parcel decodes.
		this.setStatus(NoteStatus.values()[in.readInt()]);
		
		this.setModified(new Date(in.readLong()));
		
		this.setRecVerNo(in.readLong());

		this.setDeleted(in.readInt() == 1);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * aquired, modified and status must be non-null here, since each is dereferenced. status
	 * starts as NEW, but setStatus accepts null.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.getId() != null ? this.getId() : Long.MIN_VALUE);
		dest.writeLong(this.getRemizaId() != null ? this.getRemizaId() : Long.MIN_VALUE);
		dest.writeLong(this.getBsisId() != null ? this.getBsisId() : Long.MIN_VALUE);
		dest.writeLong(this.getOuId());
		dest.writeString(this.getBsisName());
		dest.writeLong(this.getAquired().getTime());
		dest.writeString(this.getContent());
		dest.writeInt(this.isRead() ? 1 : 0);
		// The ordinal is written, not a code, to match the values()[...] lookup on reading.
		dest.writeInt(this.getStatus().ordinal());
		dest.writeLong(this.getModified().getTime());
		dest.writeLong(this.getRecVerNo());
		dest.writeInt(this.isDeleted() ? 1 : 0);
	}
	
	public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
		public ChatMessage createFromParcel(Parcel in) {
			return new ChatMessage(in);
		} 

		public ChatMessage[] newArray(int size) {
			return new ChatMessage[size];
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

	public long getOuId() {
		return ouId;
	}

	public void setOuId(long ouId) {
		this.ouId = ouId;
	}

	public Long getBsisId() {
		return bsisId;
	}

	public void setBsisId(Long bsisId) {
		this.bsisId = bsisId;
	}

	public String getBsisName() {
		return bsisName;
	}

	public void setBsisName(String bsisName) {
		this.bsisName = bsisName;
	}

	public Date getAquired() {
		return aquired;
	}

	public void setAquired(Date aquired) {
		this.aquired = aquired;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public NoteStatus getStatus() {
		return status;
	}

	/**
	 * No null check, unlike the initial value NEW; a null set here breaks writeToParcel.
	 */
	public void setStatus(NoteStatus status) {
		this.status = status;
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

	/**
	 * Checks the two dates that writeToParcel dereferences; status is not checked.
	 */
	public boolean isValid() {
		return getAquired() != null && getModified() != null;  
	}
}
