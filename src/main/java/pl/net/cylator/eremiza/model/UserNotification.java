/*
 * Holds eight independent boolean flags with plain getters and setters, and has no logic or
 * Parcelable support. Nothing here links the flags, so each one is read and written on its own.
 */
package pl.net.cylator.eremiza.model;

public class UserNotification {
    /**
     * No constructor or initializer sets the flags, so every getter returns false on a new
     * instance until its setter is called.
     */
    private boolean sendByNotification;
    private boolean sendAlarm;
    private boolean sendAlarmStatus;
    private boolean sendCcAlarm;
    private boolean sendCcAlarmStatus;
    private boolean sendChat;
    private boolean sendNote;
    private boolean sendAdmin;

    public boolean getSendByNotification() {
        return sendByNotification;
    }

    public void setSendByNotification(boolean sendByNotification) {
        this.sendByNotification = sendByNotification;
    }

    public boolean getSendAlarm() {
        return sendAlarm;
    }

    public void setSendAlarm(boolean sendAlarm) {
        this.sendAlarm = sendAlarm;
    }

    public boolean getSendAlarmStatus() {
        return sendAlarmStatus;
    }

    public void setSendAlarmStatus(boolean sendAlarmStatus) {
        this.sendAlarmStatus = sendAlarmStatus;
    }

    public boolean getSendCcAlarm() {
        return sendCcAlarm;
    }

    public void setSendCcAlarm(boolean sendCcAlarm) {
        this.sendCcAlarm = sendCcAlarm;
    }

    public boolean getSendCcAlarmStatus() {
        return sendCcAlarmStatus;
    }

    public void setSendCcAlarmStatus(boolean sendCcAlarmStatus) {
        this.sendCcAlarmStatus = sendCcAlarmStatus;
    }

    public boolean getSendChat() {
        return sendChat;
    }

    public void setSendChat(boolean sendChat) {
        this.sendChat = sendChat;
    }

    public boolean getSendNote() {
        return sendNote;
    }

    public void setSendNote(boolean sendNote) {
        this.sendNote = sendNote;
    }

    public boolean getSendAdmin() {
        return sendAdmin;
    }

    public void setSendAdmin(boolean sendAdmin) {
        this.sendAdmin = sendAdmin;
    }
}
