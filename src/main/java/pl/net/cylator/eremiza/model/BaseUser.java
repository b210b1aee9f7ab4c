/*
 * Holds a user record that moves between components as a Parcelable and, according to its field
 * comment, is mapped with Gson. The parcel constructor and writeToParcel must handle the same
 * fields in the same order: id, login, first name, last name, organization name, phone number,
 * authorized flag, modification time, deleted flag. bsisOuName is neither parcelled nor serialized
 * by Gson, so it is lost on both paths.
 */
package pl.net.cylator.eremiza.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BaseUser implements Parcelable {
    /**
     * Android rebuilds instances from a parcel through this CREATOR.
     */
    public static final Creator<BaseUser> CREATOR = new Creator<BaseUser>() {
        public BaseUser createFromParcel(Parcel in) {
            return new BaseUser(in);
        }

        public BaseUser[] newArray(int size) {
            return new BaseUser[size];
        }
    };

    private long id;
    private String login;
    private String firstName;
    private String lastName;
    private String orgName;
    private String phoneNumber;
    private boolean authorized;
    private Date modified;
    private boolean deleted;
    // transient: User ma własne pole bsisOuName (Gson nie dopuszcza dwóch pól o tej samej nazwie)
    private transient String bsisOuName;

    public BaseUser() {
    }

    /**
     * The read order must match writeToParcel exactly. phoneNumber is assigned directly because it
     * has no setter.
     */
    protected BaseUser(Parcel in) {
        setId(in.readLong());
        setLogin(in.readString());
        setFirstName(in.readString());
        setLastName(in.readString());
        setOrgName(in.readString());
        phoneNumber = in.readString();
        // Booleans travel as ints, where 1 means true and any other value means false.
        setAuthorized(in.readInt() == 1);
        long modified = in.readLong();
        // Long.MIN_VALUE is the marker that writeToParcel uses for a null modification date.
        setModified(modified != Long.MIN_VALUE ? new Date(modified) : null);
        setDeleted(in.readInt() == 1);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(getId());
        parcel.writeString(getLogin());
        parcel.writeString(getFirstName());
        parcel.writeString(getLastName());
        parcel.writeString(getOrgName());
        parcel.writeString(getPhoneNumber());
        parcel.writeInt(getAuthorized() ? 1 : 0);
        // A null date is written as the Long.MIN_VALUE marker and read back as null.
        parcel.writeLong(getModified() != null ? getModified().getTime() : Long.MIN_VALUE);
        parcel.writeInt(isDeleted() ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * @return Imię i nazwisko użytkownika
     */
    public String getName() {
        // Missing parts become empty strings, and trim removes the separating space. With a first
        // name of "A" and no last name the result is "A", and with both missing it is "".
        return ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean getAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getBsisOuName() {
        return bsisOuName;
    }

    public void setBsisOuName(String bsisOuName) {
        this.bsisOuName = bsisOuName;
    }

    public boolean isValid() {
        // Only login and modification time are required; all other fields may be null or default.
        return getLogin() != null && getModified() != null;
    }
}
