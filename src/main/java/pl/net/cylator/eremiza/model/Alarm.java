/*
 * Holds one alarm record and carries it between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor must list fields in the same order: fixed-width values first, then
 * the ten strings. Nullable numbers are written as a MIN_VALUE sentinel and turned back into null
 * on reading. Enum-typed properties are stored as Integer codes with a cached enum beside them:
 * setters update both forms, getters decode the code lazily, and the status and location-accuracy
 * getters fill in a default when no code is set. The remaining helpers derive display text and map
 * coordinates from these fields.
 */
package pl.net.cylator.eremiza.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.mapsforge.core.model.LatLong;

import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.enums.AlarmKind;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;
import pl.net.cylator.eremiza.model.enums.LocationAccuracy;

public class Alarm implements Parcelable {
    
	/**
	 * Nullable box, but writeToParcel unboxes it, so an alarm must have an id before it is
	 * parcelled.
	 */
	private Long id;
	
	private long ouId;
	
	private String ouName;
	
	/**
	 * Null when the alarm has no bsis; it is parcelled as Long.MIN_VALUE and read back as null.
	 */
	private Long bsisId;
	
	private String bsisName;
	
	private String dispatchedBsisName;
	
	/**
	 * Cached decoding of kind. setKind keeps both in step, and getKind fills this from kind on
	 * first use when only the number is set.
	 */
	private transient AlarmKind kindEnum;
	
	private Integer kind;
	
	private String subKind;
	
	private String description;
	
	private Date aquired;
	
	private Date expiration;
	
	/**
	 * Latitude and longitude are null when unknown; getGeoPos and getLatLong also treat zero as no
	 * position.
	 */
	private Double latitude;
	
	private Double longitude;
	
	private String admTeryt;
	
	private String locality;
	
	private String street;
	
	private String addrPoint;
	
	private String apartment;
	
	/**
	 * This count is read and written through getDelivered and setDelivered.
	 */
	private int notified;
	
	private int confirmed;
	
	private int declined;
	
	private int commanders;
	
	private int drivers;
	
	private int driversCatC;
	
	private int firstAid;
	
	private transient AlarmNotificationStatus statusEnum;
	
	private Integer status;
	
	private transient LocationAccuracy locAccuracyEnum;
	
	private Integer locAccuracy;
	
	/**
	 * Unlike the other Alarm fields, this one is transient, yet it is still carried through the
	 * parcel with the Long.MIN_VALUE null marker. getTimeCostString reads it as seconds.
	 */
	private transient Long timeCost;
	
	private Date modified;
	
	private long recVerNo;
	
	private  boolean deleted;
	
	public Alarm() {
		super();
	}

	/**
	 * Reads in exactly the order writeToParcel writes; adding or moving a field on one side only
	 * shifts every later read. Enums come back by ordinal, so reordering the constants of
	 * AlarmKind, AlarmNotificationStatus or LocationAccuracy changes what a parcel decodes to.
	 */
	public Alarm(Parcel in) {
		super();
		this.setId(in.readLong());
		this.setOuId(in.readLong());
		
		// Long.MIN_VALUE is the marker writeToParcel uses for a null bsisId.
		long bsisId = in.readLong();
		if(bsisId != Long.MIN_VALUE)
			this.setBsisId(bsisId);
		else
			this.setBsisId(null);

		this.setKind(AlarmKind.values()[in.readInt()]);
		
		this.setAquired(new Date(in.readLong()));
		this.setExpiration(new Date(in.readLong()));
		
		double latitude = in.readDouble();
		// Double.MIN_VALUE, the smallest positive double, marks a null coordinate; exact
		// comparison works because writeToParcel writes the same constant.
		if(latitude != Double.MIN_VALUE)
			this.setLatitude(latitude);
		else
			this.setLatitude(null);
		
		double longitude = in.readDouble();
		if(longitude != Double.MIN_VALUE)
			this.setLongitude(longitude);
		else
			this.setLongitude(null);
		
		this.setDelivered(in.readInt());
		this.setConfirmed(in.readInt());
		this.setDeclined(in.readInt());
		this.setCommanders(in.readInt());
		this.setDrivers(in.readInt());
		this.setDriversCatC(in.readInt());
		this.setFirstAid(in.readInt());
		this.setStatus(AlarmNotificationStatus.values()[in.readInt()]);
		this.setLocAccuracy(LocationAccuracy.values()[in.readInt()]);
		
		// Same Long.MIN_VALUE null marker as bsisId, here for the transient time cost.
		long timeCost = in.readLong();
		if(timeCost != Long.MIN_VALUE)
			this.setTimeCost(timeCost);
		else
			this.setTimeCost(null);
		
		this.setModified(new Date(in.readLong()));
		this.setRecVerNo(in.readLong());
		// Booleans travel as int, 1 for true and 0 for false.
		this.setDeleted(in.readInt() == 1);

		this.setOuName(in.readString());
		this.setBsisName(in.readString());
		this.setDispatchedBsisName(in.readString());
		this.setLocality(in.readString());
		this.setStreet(in.readString());
		this.setAddrPoint(in.readString());
		this.setApartment(in.readString());
		this.setAdmTeryt(in.readString());
		this.setSubKind(in.readString());
		this.setDescription(in.readString());
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * id, kind, aquired, expiration and modified must be non-null here, because each is unboxed or
	 * dereferenced. status and locAccuracy are safe when unset because their getters assign
	 * defaults.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.getId());
		dest.writeLong(this.getOuId());
		dest.writeLong(this.getBsisId() != null ? this.getBsisId() : Long.MIN_VALUE);
		// The ordinal, not getNumber, is written, matching the values()[...] lookup in the Parcel
		// constructor.
		dest.writeInt(this.getKind().ordinal());
		dest.writeLong(this.getAquired().getTime());
		dest.writeLong(this.getExpiration().getTime());
		dest.writeDouble(this.getLatitude() != null ? this.getLatitude() : Double.MIN_VALUE);
		dest.writeDouble(this.getLongitude() != null ? this.getLongitude() : Double.MIN_VALUE);
		dest.writeInt(this.getDelivered());
		dest.writeInt(this.getConfirmed());
		dest.writeInt(this.getDeclined());
		dest.writeInt(this.getCommanders());
		dest.writeInt(this.getDrivers());
		dest.writeInt(this.getDriversCatC());
		dest.writeInt(this.getFirstAid());
		dest.writeInt(this.getStatus().ordinal());
		dest.writeInt(this.getLocAccuracy().ordinal());
		dest.writeLong(this.getTimeCost() != null ? this.getTimeCost() : Long.MIN_VALUE);
		dest.writeLong(this.getModified().getTime());
		dest.writeLong(this.getRecVerNo());
		dest.writeInt(this.isDeleted() ? 1 : 0);
		dest.writeString(this.getOuName());
		dest.writeString(this.getBsisName());
		dest.writeString(this.getDispatchedBsisName());
		dest.writeString(this.getLocality());
		dest.writeString(this.getStreet());
		dest.writeString(this.getAddrPoint());
		dest.writeString(this.getApartment());
		dest.writeString(this.getAdmTeryt());
		dest.writeString(this.getSubKind());
		dest.writeString(this.getDescription());
	}

	public static final Creator<Alarm> CREATOR = new Creator<Alarm>() {
		public Alarm createFromParcel(Parcel in) {
			return new Alarm(in);
		} 

		public Alarm[] newArray(int size) {
			return new Alarm[size];
		}
	};
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public long getOuId() {
		return ouId;
	}

	public void setOuId(long ouId) {
		this.ouId = ouId;
	}

	public String getOuName() {
		return ouName;
	}

	public void setOuName(String ouName) {
		this.ouName = ouName;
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

	public String getDispatchedBsisName() {
		return dispatchedBsisName;
	}

	public void setDispatchedBsisName(String dispatchedBsisName) {
		this.dispatchedBsisName = dispatchedBsisName;
	}

	/**
	 * Decodes the stored number once and caches it; returns null when no kind number is set.
	 */
	public AlarmKind getKind() {
		if(this.kindEnum == null && this.kind != null) {
			this.kindEnum = AlarmKind.fromNumber(kind);
		}
		return kindEnum;
	}

	/**
	 * Passing null clears both the enum and its number.
	 */
	public void setKind(AlarmKind kind) {
		this.kindEnum = kind;
		this.kind = this.kindEnum != null ? this.kindEnum.getNumber() : null;
	}

	public String getSubKind() {
		return subKind;
	}

	public void setSubKind(String subKind) {
		this.subKind = subKind;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getAquired() {
		return aquired;
	}

	public void setAquired(Date aquired) {
		this.aquired = aquired;
	}

	public Date getExpiration() {
		return expiration;
	}

	public void setExpiration(Date expiration) {
		this.expiration = expiration;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public String getAdmTeryt() {
		return admTeryt;
	}

	public void setAdmTeryt(String admTeryt) {
		this.admTeryt = admTeryt;
	}

	public String getLocality() {
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getAddrPoint() {
		return addrPoint;
	}

	public void setAddrPoint(String addrPoint) {
		this.addrPoint = addrPoint;
	}

	public String getApartment() {
		return apartment;
	}

	public void setApartment(String apartment) {
		this.apartment = apartment;
	}

	public int getDelivered() {
		return notified;
	}

	public void setDelivered(int notified) {
		this.notified = notified;
	}

	public int getConfirmed() {
		return confirmed;
	}

	public void setConfirmed(int confirmed) {
		this.confirmed = confirmed;
	}

	public int getDeclined() {
		return declined;
	}

	public void setDeclined(int declined) {
		this.declined = declined;
	}

	public int getCommanders() {
		return commanders;
	}

	public void setCommanders(int commanders) {
		this.commanders = commanders;
	}

	public int getDrivers() {
		return drivers;
	}

	public void setDrivers(int drivers) {
		this.drivers = drivers;
	}

	public int getDriversCatC() {
		return driversCatC;
	}

	public void setDriversCatC(int driversCatC) {
		this.driversCatC = driversCatC;
	}

	public int getFirstAid() {
		return firstAid;
	}

	public void setFirstAid(int firstAid) {
		this.firstAid = firstAid;
	}

	public Long getTimeCost() {
		return timeCost;
	}

	public void setTimeCost(Long timeCost) {
		this.timeCost = timeCost;
	}

	/**
	 * This getter has a side effect: with no code set, it assigns DELIVERED through setStatus. The
	 * number field is then set too, so later reads return the same value.
	 */
	public AlarmNotificationStatus getStatus() {
		if(statusEnum == null) {
			if(this.status != null)
				statusEnum = AlarmNotificationStatus.fromNumber(this.status);
			else
				this.setStatus(AlarmNotificationStatus.DELIVERED); // default
		}
			
		return statusEnum;
	}

	public void setStatus(AlarmNotificationStatus status) {
		this.statusEnum = status;
		this.status = this.statusEnum != null ? this.statusEnum.getNumber() : null;
	}
	
	/**
	 * Works like getStatus, but the default is UNKNOWN, which also passes the coordinate checks in
	 * getGeoPos and getLatLong.
	 */
	public LocationAccuracy getLocAccuracy() {
		if(locAccuracyEnum == null) {
			if(this.locAccuracy != null)
				locAccuracyEnum = LocationAccuracy.fromNumber(this.locAccuracy);
			else
				this.setLocAccuracy(LocationAccuracy.UNKNOWN); // default
		}
			
		return locAccuracyEnum;
	}

	public void setLocAccuracy(LocationAccuracy locAccuracy) {
		this.locAccuracyEnum = locAccuracy;
		this.locAccuracy = this.locAccuracyEnum != null ? this.locAccuracyEnum.getNumber() : null;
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
	 * Checks kind and the three dates, the non-id values that writeToParcel dereferences and that
	 * have no getter default.
	 */
	public boolean isValid() {
		return getKind() != null && getAquired() != null && getExpiration() != null && getModified() != null;  
	}

	/**
	 * Splits seconds into hours and minutes. For example, 4500 gives 4500/60 = 75, which is not
	 * under 60, so the result is 4500/3600 = 1 and (4500%3600)/60 = 15, giving "1 godz. 15 min.".
	 * 300 gives "5 min.". Null or non-positive values give an empty string.
	 */
	public String getTimeCostString() {
		if(timeCost != null && timeCost > 0) {
			// Below one hour only minutes are shown, so any value from 1 to 59 seconds gives "0
			// min.".
			if(timeCost/60 < 60)
				return timeCost/60 + " min.";
			else
				return Long.toString(timeCost/3600) + " godz. " + Long.toString((timeCost%3600)/60) + " min.";
		}
		else
			return "";
	}
	
	/**
	 * Builds initials from the space-separated words of subKind; for example "pożar  lokalny"
	 * splits into "pożar", "" and "lokalny", and the empty token is skipped, giving "PL". When the
	 * helper reports subKind as null or empty, subKind itself is returned unchanged.
	 */
	public String getSubKindShortcut() {
		if(!Utils.isStringNullOrEmpty(subKind)) {
			String ret = "";
			for(String tmp : subKind.split(" ")) {
				if(!tmp.isEmpty())
					ret += Character.toUpperCase(tmp.charAt(0));
			}
			
			return ret;	
		}
		
		return subKind;
	}
	
	public String getAddress() {
		return internalGetAddress(", ");
	}
	
	public String getAddressNewLine() {
		return internalGetAddress("\n");
	}
	
	/**
	 * Returns a position only for non-null, non-zero coordinates whose accuracy is not COUNTRY,
	 * VOIVODESHIP, DISTRICT or MUNICIPALITY; otherwise it returns null. The label is getAddress.
	 */
	public GeoPos getGeoPos() {
		if(latitude != null  && latitude != 0 
				&& longitude != null  && longitude != 0 
				&& getLocAccuracy() != LocationAccuracy.COUNTRY
				&& getLocAccuracy() != LocationAccuracy.VOIVODESHIP
				&& getLocAccuracy() != LocationAccuracy.DISTRICT
				&& getLocAccuracy() != LocationAccuracy.MUNICIPALITY)
			return new GeoPos(latitude, longitude, getAddress());
		else
			return null;
	}

	/**
	 * Applies the same test as getGeoPos, but returns a mapsforge LatLong without the address.
	 */
	public LatLong getLatLong() {
		if(latitude != null  && latitude != 0 
				&& longitude != null  && longitude != 0 
				&& getLocAccuracy() != LocationAccuracy.COUNTRY
				&& getLocAccuracy() != LocationAccuracy.VOIVODESHIP
				&& getLocAccuracy() != LocationAccuracy.DISTRICT
				&& getLocAccuracy() != LocationAccuracy.MUNICIPALITY)
			return new LatLong(latitude, longitude);
		else
			return null;
	}
	
	/**
	 * Joins locality, street and address point, adding the apartment only when an address point is
	 * present. For example, "Kraków", "Długa", "5", "3" with ", " gives "Kraków, Długa 5/3". With
	 * an empty locality but a street set, the result begins with the separator.
	 */
	protected String internalGetAddress(final String separator) {
		return (!Utils.isStringNullOrEmpty(locality) ? locality : "") + 
				(!Utils.isStringNullOrEmpty(street) ? separator + street : "") + 
				(!Utils.isStringNullOrEmpty(addrPoint) ? " " + addrPoint + (!Utils.isStringNullOrEmpty(apartment) ? "/" + apartment : "") : "");
	}
}
