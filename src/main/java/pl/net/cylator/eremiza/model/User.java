/*
 * Extends BaseUser with organisation, bsis and account settings plus a permission list, and
 * extends its Parcelable form. The parcel constructor first lets BaseUser read its part. It then
 * reads the User fields in exactly the order writeToParcel writes them after super.writeToParcel,
 * so the two must change together. passwordHash and loggedIn are transient and not parcelled, so
 * they come back with default values after a round trip. hasPermission checks a permission against
 * the stored list of numbers.
 */
package pl.net.cylator.eremiza.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.model.enums.Permission;

public class User extends BaseUser {
    /**
     * User declares its own CREATOR so that unparcelling a User runs the constructor below and
     * restores the User fields, not only the BaseUser part.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    private long orgId;
    private Long ccOrgId;
    private long bsisId;
    private Integer bsisKind;
    /**
     * Transient cache of the enum for bsisKind, resolved lazily by getBsisKind.
     */
    private transient BsisKind bsisKindEnum;
    private long bsisOuId;
    private String bsisName;
    private String bsisOuName;
    private Double bsisOuLatitude;
    private Double bsisOuLongitude;
    /**
     * Transient and absent from the parcel, so it exists only in this in-memory object.
     */
    private transient String passwordHash;

    private boolean mobileAccess;
    private boolean orgAdmin;
    private boolean orgEnabled;
    private boolean passMustChange;
    private Integer passChangeDays;

    /**
     * Holds permission numbers that hasPermission compares with Permission.getNumber(); it may be
     * null.
     */
    private List<Integer> permissionList;

    private transient boolean loggedIn;

    public User() {
    }

    public User(Parcel in) {
        // Must run first, because BaseUser's fields sit at the start of the parcel.
        super(in);
        orgId = in.readLong();
        // Nullable boxed fields use readValue and writeValue, which store a type tag and so carry
        // null without a sentinel, unlike the MIN_VALUE markers in Note and Status.
        ccOrgId = (Long) in.readValue(Long.class.getClassLoader());
        bsisId = in.readLong();
        // bsisKind travels as its stored number, not an ordinal, so it survives a reordering of
        // the BsisKind constants.
        bsisKind = (Integer) in.readValue(Integer.class.getClassLoader());
        bsisOuId = in.readLong();
        bsisName = in.readString();
        bsisOuName = in.readString();
        bsisOuLatitude = (Double) in.readValue(Double.class.getClassLoader());
        bsisOuLongitude = (Double) in.readValue(Double.class.getClassLoader());
        // Each boolean is written as 1 or 0 and read back as true only for 1.
        mobileAccess = in.readInt() == 1;
        orgAdmin = in.readInt() == 1;
        orgEnabled = in.readInt() == 1;
        passMustChange = in.readInt() == 1;
        passChangeDays = (Integer) in.readValue(Integer.class.getClassLoader());
        // readArrayList rebuilds the list written by writeList as an ArrayList, and a null list
        // reads back as null.
        permissionList = in.readArrayList(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeLong(orgId);
        parcel.writeValue(ccOrgId);
        parcel.writeLong(bsisId);
        parcel.writeValue(bsisKind);
        parcel.writeLong(bsisOuId);
        parcel.writeString(bsisName);
        parcel.writeString(bsisOuName);
        parcel.writeValue(bsisOuLatitude);
        parcel.writeValue(bsisOuLongitude);
        parcel.writeInt(mobileAccess ? 1 : 0);
        parcel.writeInt(orgAdmin ? 1 : 0);
        parcel.writeInt(orgEnabled ? 1 : 0);
        parcel.writeInt(passMustChange ? 1 : 0);
        parcel.writeValue(passChangeDays);
        parcel.writeList(permissionList);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Long getCcOrgId() {
        return ccOrgId;
    }

    public void setCcOrgId(Long ccOrgId) {
        this.ccOrgId = ccOrgId;
    }

    public long getBsisId() {
        return bsisId;
    }

    public void setBsisId(long bsisId) {
        this.bsisId = bsisId;
    }

    public BsisKind getBsisKind() {
        // If bsisKind matches no enum, the cache stays null and the lookup repeats on later calls.
        if (bsisKindEnum == null && bsisKind != null) {
            bsisKindEnum = BsisKind.fromNumber(bsisKind);
        }

        return bsisKindEnum;
    }

    public void setBsisKind(BsisKind bsisKind) {
        bsisKindEnum = bsisKind;
        this.bsisKind = (bsisKind != null) ? bsisKind.getNumber() : null;
    }

    public long getBsisOuId() {
        return bsisOuId;
    }

    public void setBsisOuId(long bsisOuId) {
        this.bsisOuId = bsisOuId;
    }

    public String getBsisName() {
        return bsisName;
    }

    public void setBsisName(String bsisName) {
        this.bsisName = bsisName;
    }

    @Override
    public String getBsisOuName() {
        return bsisOuName;
    }

    @Override
    public void setBsisOuName(String bsisOuName) {
        this.bsisOuName = bsisOuName;
    }

    public Double getBsisOuLatitude() {
        return bsisOuLatitude;
    }

    public void setBsisOuLatitude(Double bsisOuLatitude) {
        this.bsisOuLatitude = bsisOuLatitude;
    }

    public Double getBsisOuLongitude() {
        return bsisOuLongitude;
    }

    public void setBsisOuLongitude(Double bsisOuLongitude) {
        this.bsisOuLongitude = bsisOuLongitude;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public boolean getMobileAccess() {
        return mobileAccess;
    }

    public void setMobileAccess(boolean mobileAccess) {
        this.mobileAccess = mobileAccess;
    }

    public boolean getOrgAdmin() {
        return orgAdmin;
    }

    public void setOrgAdmin(boolean orgAdmin) {
        this.orgAdmin = orgAdmin;
    }

    public boolean getOrgEnabled() {
        return orgEnabled;
    }

    public void setOrgEnabled(boolean orgEnabled) {
        this.orgEnabled = orgEnabled;
    }

    public boolean getPassMustChange() {
        return passMustChange;
    }

    public void setPassMustChange(boolean passMustChange) {
        this.passMustChange = passMustChange;
    }

    public Integer getPassChangeDays() {
        return passChangeDays;
    }

    public void setPassChangeDays(Integer passChangeDays) {
        this.passChangeDays = passChangeDays;
    }

    public List<Integer> getPermissionList() {
        return permissionList;
    }

    public void setPermissionList(List<Integer> permissionList) {
        this.permissionList = permissionList;
    }

    public boolean getLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * Scans the list for an entry equal to the permission's number, and a null or empty list gives
     * false. With permissionList [3, 7], a permission numbered 7 returns true and one numbered 5
     * returns false.
     */
    public boolean hasPermission(Permission permission) {
        if (permissionList != null && permissionList.size() > 0) {
            for (Integer permInt : permissionList) {
                if (permInt.equals(permission.getNumber())) {
                    return true;
                }
            }
        }

        return false;
    }
}
