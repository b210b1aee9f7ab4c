/*
 * Holds a captured media item: its link, coordinates, display flag, alarm id, acquisition time and
 * content type, plus local bookkeeping in transient fields. The transient fields, such as id, file
 * path, token and the sent and cancelled flags, are left out of Java serialization. The parcel
 * methods still write and read every one of them, so passing an entry through a Parcel keeps its
 * full state. writeToParcel and the private constructor must keep the same field order, with
 * MIN_VALUE markers for absent numbers.
 */
package pl.net.cylator.eremiza.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class MediaEntry implements Parcelable {
    private String fileDbLink;
    private Double latitude;
    private Double longitude;
    private boolean showInKmKp;
    private Long alarmId;
    private Date aquireTime;
    private String contentType;

    /**
     * Transient marks this as local state outside Java serialization. bsisId is a primitive long,
     * so it defaults to 0 rather than null and is parcelled without a marker.
     */
    private transient long bsisId;
    private transient Long id;
    private transient String filePath;
    private transient boolean sentToFileDB;
    private transient Date tokenTime;
    private transient String tokenBase64;
    private transient boolean sentToApi;
    private transient boolean cancelled;

    public MediaEntry(){

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getBsisId() {
        return bsisId;
    }

    public void setBsisId(long bsisId) {
        this.bsisId = bsisId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Long getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(Long alarmId) {
        this.alarmId = alarmId;
    }

    public Date getAquireTime() {
        return aquireTime;
    }

    public void setAquireTime(Date aquireTime) {
        this.aquireTime = aquireTime;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isSentToFileDB() {
        return sentToFileDB;
    }

    public void setSentToFileDB(boolean sentToFileDB) {
        this.sentToFileDB = sentToFileDB;
    }

    public boolean isSentToApi() {
        return sentToApi;
    }

    public void setSentToApi(boolean sentToApi) {
        this.sentToApi = sentToApi;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public String getFileDbLink() {
        return fileDbLink;
    }

    public void setFileDbLink(String fileDbLink) {
        this.fileDbLink = fileDbLink;
    }

    public Date getTokenTime() {
        return tokenTime;
    }

    public void setTokenTime(Date tokenTime) {
        this.tokenTime = tokenTime;
    }

    public String getTokenBase64() {
        return tokenBase64;
    }

    public void setTokenBase64(String tokenBase64) {
        this.tokenBase64 = tokenBase64;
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

    public boolean isShowInKmKp() {
        return showInKmKp;
    }

    public void setShowInKmKp(boolean showInKmKp) {
        this.showInKmKp = showInKmKp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor. A missing id is written as
        // Long.MIN_VALUE.
        dest.writeLong(getId() != null ? getId() : Long.MIN_VALUE);
        dest.writeLong(getBsisId());
        dest.writeString(getFilePath());
        // A null acquisition time is written as the current time, so the copy always has a
        // non-null date.
        dest.writeLong(getAquireTime() != null ? getAquireTime().getTime() : Calendar.getInstance().getTimeInMillis());
        dest.writeString(getContentType());
        // The four flags travel as 1 or 0, and the reader counts only 1 as true.
        dest.writeInt(isSentToFileDB() ? 1 : 0);
        dest.writeInt(isSentToApi() ? 1 : 0);
        dest.writeInt(isCancelled() ? 1 : 0);
        dest.writeInt(isShowInKmKp() ? 1 : 0);
        dest.writeLong(getAlarmId() != null ? getAlarmId() : Long.MIN_VALUE);
        dest.writeDouble(getLatitude() != null ? getLatitude() : Double.MIN_VALUE);
        dest.writeDouble(getLongitude() != null ? getLongitude() : Double.MIN_VALUE);
        // Token time and token text travel only as a pair. If either is missing, just the
        // Long.MIN_VALUE marker is written and no string follows, and the reader relies on this to
        // stay aligned.
        if (getTokenTime() != null && getTokenBase64() != null) {
            dest.writeLong(getTokenTime().getTime());
            dest.writeString(getTokenBase64());
        } else {
            dest.writeLong(Long.MIN_VALUE);
        }
        dest.writeString(getFileDbLink());
    }

    public static final Parcelable.Creator<MediaEntry> CREATOR
            = new Parcelable.Creator<MediaEntry>() {
        public MediaEntry createFromParcel(Parcel in) {
            return new MediaEntry(in);
        }

        public MediaEntry[] newArray(int size) {
            return new MediaEntry[size];
        }
    };

    private MediaEntry(Parcel in) {
        long id = in.readLong();
        // Long.MIN_VALUE marks a missing id and is turned back into null.
        setId(id != Long.MIN_VALUE ? id : null);
        setBsisId(in.readLong());
        setFilePath(in.readString());
        setAquireTime(new Date(in.readLong()));
        setContentType(in.readString());
        setSentToFileDB(in.readInt() == 1);
        setSentToApi(in.readInt() == 1);
        setCancelled(in.readInt() == 1);
        setShowInKmKp(in.readInt() == 1);
        long alarmId = in.readLong();
        if (alarmId != Long.MIN_VALUE)
            setAlarmId(alarmId);
        else
            setAlarmId(null);
        double latitude = in.readDouble();
        // Double.MIN_VALUE is the smallest positive double, so a coordinate exactly equal to it
        // comes back as null.
        if (latitude != Double.MIN_VALUE)
            setLatitude(latitude);
        else
            setLatitude(null);
        double longitude = in.readDouble();
        if (longitude != Double.MIN_VALUE)
            setLongitude(longitude);
        else
            setLongitude(null);
        long tokenTime =  in.readLong();
        // When the marker is found, no token string is read and tokenBase64 keeps its default
        // null. A token text stored without a time therefore comes back as null.
        if (tokenTime != Long.MIN_VALUE) {
            setTokenTime(new Date(tokenTime));
            setTokenBase64(in.readString());
        } else {
            setTokenTime(null);
        }
        // Read last, after the optional token string, matching the write order.
        setFileDbLink(in.readString());
    }
}
