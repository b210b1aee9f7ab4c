/*
 * Carries the terminal service settings across processes: API address and login, file store
 * address, localisation and alarm options, user ids and display flags. writeToParcel and the
 * Parcel constructor form one fixed sequence of fourteen values. Any field added, removed or moved
 * must change both at the same position. Booleans travel as ints 1/0, and the three optional ids
 * as boxed values so null survives.
 */
package pl.net.cylator.eremiza.service.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Konfiguracja usługi terminala przekazywana przez AIDL.
 */
public class ServiceConfiguration implements Parcelable {

    private String apiPath;
    private String fileDbAddress;
    private boolean showErrors;
    /**
     * These defaults apply only to objects made with the no-argument constructor; the Parcel
     * constructor overwrites every field.
     */
    private boolean localize = true;
    /**
     * No range check anywhere in this class, so 0 or a negative interval passes through unchanged.
     */
    private int localizeInterval = 1;
    private boolean showAlarmDialog = true;
    private boolean carAutoNavigate = true;
    private String apiPasswordHash;
    private String apiUserLogin;
    /**
     * Boxed so "not set" is null, distinct from 0. writeValue and readValue carry a type tag,
     * which lets null cross the parcel.
     */
    private Long userCcOrgId;
    private Long userBsisId;
    private Long userBsisOuId;
    private boolean carMode;
    private boolean showDescription;

    public ServiceConfiguration() {
    }

    protected ServiceConfiguration(Parcel in) {
        apiPath = in.readString();
        fileDbAddress = in.readString();
        // Any int other than 1 reads as false, so only the 1 written for true restores true.
        showErrors = in.readInt() == 1;
        localize = in.readInt() == 1;
        localizeInterval = in.readInt();
        showAlarmDialog = in.readInt() == 1;
        carAutoNavigate = in.readInt() == 1;
        apiPasswordHash = in.readString();
        apiUserLogin = in.readString();
        // The cast relies on writeToParcel having put a Long or null at exactly this slot. A
        // shifted order would throw ClassCastException here.
        userCcOrgId = (Long) in.readValue(Long.class.getClassLoader());
        userBsisId = (Long) in.readValue(Long.class.getClassLoader());
        userBsisOuId = (Long) in.readValue(Long.class.getClassLoader());
        carMode = in.readInt() == 1;
        showDescription = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(apiPath);
        parcel.writeString(fileDbAddress);
        parcel.writeInt(showErrors ? 1 : 0);
        parcel.writeInt(localize ? 1 : 0);
        parcel.writeInt(localizeInterval);
        parcel.writeInt(showAlarmDialog ? 1 : 0);
        parcel.writeInt(carAutoNavigate ? 1 : 0);
        parcel.writeString(apiPasswordHash);
        parcel.writeString(apiUserLogin);
        parcel.writeValue(userCcOrgId);
        parcel.writeValue(userBsisId);
        parcel.writeValue(userBsisOuId);
        parcel.writeInt(carMode ? 1 : 0);
        parcel.writeInt(showDescription ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable contract requires a public static field with exactly this name; Android looks
     * it up when unparcelling.
     */
    public static final Creator<ServiceConfiguration> CREATOR = new Creator<ServiceConfiguration>() {
        public ServiceConfiguration createFromParcel(Parcel in) {
            return new ServiceConfiguration(in);
        }

        public ServiceConfiguration[] newArray(int size) {
            return new ServiceConfiguration[size];
        }
    };

    public String getApiPath() { return apiPath; }

    public void setApiPath(String apiPath) { this.apiPath = apiPath; }

    public String getFileDbAddress() { return fileDbAddress; }

    public void setFileDbAddress(String fileDbAddress) { this.fileDbAddress = fileDbAddress; }

    public boolean getShowErrors() { return showErrors; }

    public void setShowErrors(boolean showErrors) { this.showErrors = showErrors; }

    public boolean getLocalize() { return localize; }

    public void setLocalize(boolean localize) { this.localize = localize; }

    public int getLocalizeInterval() { return localizeInterval; }

    public void setLocalizeInterval(int localizeInterval) { this.localizeInterval = localizeInterval; }

    public boolean getShowAlarmDialog() { return showAlarmDialog; }

    public void setShowAlarmDialog(boolean showAlarmDialog) { this.showAlarmDialog = showAlarmDialog; }

    public boolean getCarAutoNavigate() { return carAutoNavigate; }

    public void setCarAutoNavigate(boolean carAutoNavigate) { this.carAutoNavigate = carAutoNavigate; }

    public String getApiPasswordHash() { return apiPasswordHash; }

    public void setApiPasswordHash(String apiPasswordHash) { this.apiPasswordHash = apiPasswordHash; }

    public String getApiUserLogin() { return apiUserLogin; }

    public void setApiUserLogin(String apiUserLogin) { this.apiUserLogin = apiUserLogin; }

    public Long getUserCcOrgId() { return userCcOrgId; }

    public void setUserCcOrgId(Long userCcOrgId) { this.userCcOrgId = userCcOrgId; }

    public Long getUserBsisId() { return userBsisId; }

    public void setUserBsisId(Long userBsisId) { this.userBsisId = userBsisId; }

    public Long getUserBsisOuId() { return userBsisOuId; }

    public void setUserBsisOuId(Long userBsisOuId) { this.userBsisOuId = userBsisOuId; }

    public boolean getCarMode() { return carMode; }

    public void setCarMode(boolean carMode) { this.carMode = carMode; }

    public boolean getShowDescription() { return showDescription; }

    public void setShowDescription(boolean showDescription) { this.showDescription = showDescription; }
}
