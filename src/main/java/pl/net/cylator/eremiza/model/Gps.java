/*
 * Holds one reported position of a unit or person: its coordinates, optional speed, course and
 * accuracy, and identifying data about the reporting entity. Kind and alarm status are stored as
 * numeric codes and turned into enums lazily on first get, while the setters update both forms
 * together. The description methods build multi-line display text from the unit name, cryptonym
 * and age of the fix, and optionally the distance from a given location, which goes through
 * createLocation. Parcel support writes every field in a fixed order, using sentinel values for
 * missing numbers, and the private constructor must read them back in exactly that order.
 */
package pl.net.cylator.eremiza.model;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;
import pl.net.cylator.eremiza.model.enums.BsisKind;

public class Gps implements Parcelable {
    private Date gpsTime;
    private double latitude;
    private double longitude;
    /**
     * Speed, course and accuracy are nullable. createLocation puts 0 in place of a missing value,
     * and the parcel code puts a MIN_VALUE marker in its place.
     */
    private Double speed;
    private Integer course;
    private Integer accuracy;
    private Long bsisId;
    private String bsisName;
    private String bsisOuName;
    /**
     * Numeric code of the kind as stored here; getBsisKind maps it to the enum through fromNumber,
     * while the parcel format carries the enum's ordinal instead.
     */
    private Integer bsisKind;
    private String bsisCryptonym;
    private Integer alarmStatus;
    private boolean commander;
    private boolean driver;

    /**
     * Cached enum forms of bsisKind and alarmStatus. They are transient, so only the numeric codes
     * take part in Java serialization, and the getters rebuild them on demand.
     */
    private transient BsisKind bsisKindEnum;
    private transient AlarmNotificationStatus alarmStatusEnum;

    public Gps(){

    }

    public Date getGpsTime() {
        return gpsTime;
    }

    public void setGpsTime(Date gpsTime) {
        this.gpsTime = gpsTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public Integer getCourse() {
        return course;
    }

    public void setCourse(Integer course) {
        this.course = course;
    }

    public Integer getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Integer accuracy) {
        this.accuracy = accuracy;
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

    public String getBsisOuName() {
        return bsisOuName;
    }

    public void setBsisOuName(String bsisOuName) {
        this.bsisOuName = bsisOuName;
    }

    public BsisKind getBsisKind() {
        // Converts the code on the first call and caches the result; while the code is null this
        // returns null on every call.
        if (bsisKindEnum == null){
            if (bsisKind != null)
                bsisKindEnum = BsisKind.fromNumber(bsisKind);
        }
        return bsisKindEnum;
    }

    public void setBsisKind(BsisKind bsisKind) {
        this.bsisKindEnum = bsisKind;
        // Keeps the numeric code in step with the cached enum so both forms agree; passing null
        // clears both.
        this.bsisKind = bsisKind != null ? bsisKind.getNumber() : null;
    }

    public String getBsisCryptonym() {
        return bsisCryptonym;
    }

    public void setBsisCryptonym(String bsisCryptonym) {
        this.bsisCryptonym = bsisCryptonym;
    }

    public AlarmNotificationStatus getAlarmStatus() {
        if (alarmStatusEnum == null){
            if (alarmStatus != null)
                alarmStatusEnum = AlarmNotificationStatus.fromNumber(alarmStatus);
        }
        return alarmStatusEnum;
    }

    public void setAlarmStatus(AlarmNotificationStatus alarmStatus) {
        // Same pairing as setBsisKind: the enum cache and the numeric code are always set
        // together.
        this.alarmStatusEnum = alarmStatus;
        this.alarmStatus = alarmStatus != null ? alarmStatus.getNumber() : null;
    }

    public boolean isCommander() {
        return commander;
    }

    public void setCommander(boolean commander) {
        this.commander = commander;
    }

    public boolean isDriver() {
        return driver;
    }

    public void setDriver(boolean driver) {
        this.driver = driver;
    }

    /**
     * Each part is preceded by a newline only when earlier text exists, so absent parts leave no
     * blank lines. currentGpsTime must be non-null whenever gpsTime is set, because its time is
     * read unchecked.
     */
    public String getDescription(Date currentGpsTime, boolean showCommanderAndDriverAsTag){
        String description = "";
        if (!Utils.isStringNullOrEmpty(bsisOuName)){
            description += bsisOuName;
        }
        if (!Utils.isStringNullOrEmpty(bsisCryptonym)){
            if (!Utils.isStringNullOrEmpty(description))
                description += "\n";
            // When showCommanderAndDriverAsTag is true the "Kryptonim: " label is dropped and only
            // the cryptonym itself is appended.
            description += (!showCommanderAndDriverAsTag ? "Kryptonim: " : "") + bsisCryptonym;
        }
        if (gpsTime != null) {
            if (!Utils.isStringNullOrEmpty(description))
                description += "\n";
            // Age is measured in whole minutes and shown in hours once it reaches 60. For example,
            // 135 minutes gives hours = 2 and "Pozycja: 2h temu", while 45 minutes gives hours = 0
            // and "Pozycja: 45min temu".
            long diff = currentGpsTime.getTime() - gpsTime.getTime();
            diff = TimeUnit.MILLISECONDS.toMinutes(diff);
            long hours = diff / 60;
            description += "Pozycja: "
                    + (hours > 0 ? hours + "h" : diff + "min")
                    + " temu";
        }
        return description;
    }

    /**
     * Adds a distance line to the two-argument description, but only when currentLocation is
     * given.
     */
    public String getDescription(Location currentLocation, Date currentGpsTime, boolean showCommanderAndDriverAsTag){
        String description = getDescription(currentGpsTime, showCommanderAndDriverAsTag);
        if (currentLocation != null) {
            if (!Utils.isStringNullOrEmpty(description))
                description += "\n";
            // Distance in metres from Location.distanceTo, truncated to int. Above 1000 it
            // switches to km: 1534 becomes 1.534 and is passed to Utils.round with 1. Exactly 1000
            // still prints "1000m".
            int distance = (int) currentLocation.distanceTo(createLocation());
            if (distance>1000)
                description += "Odległość: "+ Utils.round(distance/1000.0, 1) +"km";
            else
                description += "Odległość: "+ distance +"m";
        }
        return description;
    }

    /**
     * Short label for a map marker. For a vehicle it is the last two characters of the cryptonym
     * ("ABC12" gives "12"), or null if the cryptonym is shorter than two. For a person it is a
     * letter code from the commander and driver flags, with both flags checked first. Any other
     * kind, or no kind, gives null.
     */
    public String getMarkerShortDescription(){
        if (getBsisKind() == BsisKind.VEHICLE){
            if (getBsisCryptonym() != null && getBsisCryptonym().length() >= 2)
                return getBsisCryptonym().substring(getBsisCryptonym().length() - 2);
            else
                return null;
        } else if (getBsisKind() == BsisKind.PERSON){
            if (isDriver() && isCommander())
                return "KD";
            else if (isCommander())
                return "D";
            else if (isDriver())
                return "K";
            else
                return "R";
        }
        return null;
    }

    public Location createLocation(){
        // Builds a fresh Location tagged with the GPS provider. A missing time, speed, course or
        // accuracy becomes 0, so callers cannot tell an absent value from a zero.
        Location location = new Location(LocationManager.GPS_PROVIDER);

        location.setLongitude(this.longitude);
        location.setLatitude(this.latitude);
        location.setTime(gpsTime != null ? gpsTime.getTime() : 0);
        location.setSpeed(this.speed != null ? this.speed.floatValue() : 0);
        location.setBearing(this.course != null ? this.course.intValue() : 0);
        location.setAccuracy(this.accuracy != null ? this.accuracy.intValue() : 0);

        return location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly. A null gpsTime is
        // written as the current time, so the unparcelled copy always has a non-null date.
        dest.writeLong(getGpsTime() != null ? getGpsTime().getTime() : Calendar.getInstance().getTimeInMillis());
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
        // Double.MIN_VALUE is the smallest positive double, not a negative number. It and the
        // Integer and Long MIN_VALUE values below act as markers for null, and the reader turns
        // them back into null.
        dest.writeDouble(getSpeed() != null ? getSpeed() : Double.MIN_VALUE);
        dest.writeInt(getCourse() != null ? getCourse() : Integer.MIN_VALUE);
        dest.writeInt(getAccuracy() != null ? getAccuracy() : Integer.MIN_VALUE);
        dest.writeLong(getBsisId() != null ? getBsisId() : Long.MIN_VALUE);
        dest.writeString(getBsisName());
        dest.writeString(getBsisOuName());
        // Enums are written as their ordinal, and the reader indexes values() with it. Reordering
        // the enum constants changes how an ordinal written earlier is read.
        dest.writeInt(getBsisKind() != null ? getBsisKind().ordinal() : Integer.MIN_VALUE);
        dest.writeString(getBsisCryptonym());
        dest.writeInt(getAlarmStatus() != null ? getAlarmStatus().ordinal() : Integer.MIN_VALUE);
        // Booleans travel as 1 or 0; the reader treats only 1 as true.
        dest.writeInt(isCommander() ? 1 : 0);
        dest.writeInt(isDriver() ? 1 : 0);
    }

    public static final Parcelable.Creator<Gps> CREATOR
            = new Parcelable.Creator<Gps>() {
        public Gps createFromParcel(Parcel in) {
            return new Gps(in);
        }

        public Gps[] newArray(int size) {
            return new Gps[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel wrote them, going through the setters so
     * each enum and its numeric code are set together.
     */
    private Gps(Parcel in) {
        setGpsTime(new Date(in.readLong()));
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        double speed = in.readDouble();
        if (speed != Double.MIN_VALUE)
            setSpeed(speed);
        else
            setSpeed(null);
        int course = in.readInt();
        if (course != Integer.MIN_VALUE)
            setCourse(course);
        else
            setCourse(null);
        int accuracy = in.readInt();
        if (accuracy != Integer.MIN_VALUE)
            setAccuracy(accuracy);
        else
            setAccuracy(null);
        long bsisId = in.readLong();
        if (bsisId != Long.MIN_VALUE)
            setBsisId(bsisId);
        else
            setBsisId(null);
        setBsisName(in.readString());
        setBsisOuName(in.readString());
        int bsisKind = in.readInt();
        if (bsisKind != Integer.MIN_VALUE)
            setBsisKind(BsisKind.values()[bsisKind]);
        else
            setBsisKind(null);
        setBsisCryptonym(in.readString());
        int alarmStatus = in.readInt();
        if (alarmStatus != Integer.MIN_VALUE)
            setAlarmStatus(AlarmNotificationStatus.values()[alarmStatus]);
        else
            setAlarmStatus(null);
        setCommander(in.readInt() == 1);
        setDriver(in.readInt() == 1);
    }
}
