/*
 * Wraps one synchronization message: a content id, a kind, and either a raw JSON object or a typed
 * payload (alarm, note, chat message or user). The getters build payloads lazily from content with
 * Gson, pick them by the kind, and cache them in transient fields. When parcelled, a message with
 * a kind carries only the typed payload and drops the raw JSON; the payload is taken through its
 * getter, so the JSON is parsed first. A message without a kind carries the JSON as a string
 * instead.
 */
package pl.net.cylator.eremiza.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.enums.SyncKind;

public class SyncMessage implements Parcelable {
    private long contentId;
    private JsonObject content;
    /**
     * Stored as the kind's number; syncKindEnum is a transient cache that getSyncKind resolves on
     * first use.
     */
    private Integer syncKind;
    private transient SyncKind syncKindEnum;
    private transient Alarm alarm;
    private transient Note note;
    private transient ChatMessage chatMessage;
    private transient BaseUser user;

    public SyncMessage(SyncKind syncKind) {
        setSyncKind(syncKind);
    }

    /**
     * Sets the kind to ALARM and the payload directly, so getAlarm returns it without needing
     * content.
     */
    public SyncMessage(Alarm alarm) {
        this(SyncKind.ALARM);
        this.alarm = alarm;
    }

    private SyncMessage(Parcel in) {
        setContentId(in.readLong());

        int _syncKind = in.readInt();
        // Any index outside the enum, including the -1 written for a missing kind, selects the
        // JSON-string branch below.
        if (_syncKind >= 0 && _syncKind < SyncKind.values().length) {
            SyncKind syncKind = SyncKind.values()[_syncKind];
            setSyncKind(syncKind);

            // Kinds not listed here read no payload, matching writeToParcel, which writes none for
            // them.
            switch (syncKind) {
                case NOTE:
                    note = in.readParcelable(Note.class.getClassLoader());
                    break;
                case ALARM:
                case ALARM_STATUS:
                case ALARM_DELIVERY:
                    alarm = in.readParcelable(Alarm.class.getClassLoader());
                    break;
                case CHAT_MESSAGE:
                    chatMessage = in.readParcelable(ChatMessage.class.getClassLoader());
                    break;
                case NEW_USER:
                    user = in.readParcelable(BaseUser.class.getClassLoader());
                    break;
            }
        } else {
            String _content = in.readString();
            if (!Utils.isStringNullOrEmpty(_content)) {
                // Parses the string written by content.toString(); getAsJsonObject throws if the
                // parsed value is not a JSON object.
                setContent(new JsonParser().parse(_content).getAsJsonObject());
            } else {
                setContent(null);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(getContentId());
        if (getSyncKind() != null) {
            parcel.writeInt(getSyncKind().ordinal());
            // The kind is written as its ordinal while the field stores its number; the reader
            // maps the ordinal back through values().
            switch (getSyncKind()) {
                case NOTE:
                    parcel.writeParcelable(getNote(), i);
                    break;
                case ALARM:
                case ALARM_STATUS:
                case ALARM_DELIVERY:
                    parcel.writeParcelable(getAlarm(), i);
                    break;
                case CHAT_MESSAGE:
                    parcel.writeParcelable(getChatMessage(), i);
                    break;
                case NEW_USER:
                    parcel.writeParcelable(getUser(), i);
                    break;
            }
        } else {
            parcel.writeInt(-1);
            parcel.writeString(getContent() != null ? getContent().toString() : null);
        }
    }

    public static final Creator<SyncMessage> CREATOR = new Creator<SyncMessage>() {
        public SyncMessage createFromParcel(Parcel in) {
            return new SyncMessage(in);
        }

        public SyncMessage[] newArray(int size) {
            return new SyncMessage[size];
        }
    };

    public long getContentId() {
        return contentId;
    }

    public void setContentId(long contentId) {
        this.contentId = contentId;
    }

    public JsonObject getContent() {
        return content;
    }

    public void setContent(JsonObject content) {
        this.content = content;
    }

    public SyncKind getSyncKind() {
        if (syncKindEnum == null && syncKind != null) {
            syncKindEnum = SyncKind.fromNumber(syncKind);
        }

        return syncKindEnum;
    }

    public void setSyncKind(SyncKind syncKind) {
        syncKindEnum = syncKind;
        this.syncKind = (syncKind != null) ? syncKind.getNumber() : null;
    }

    public Note getNote() {
        // The result is cached in note, so content is parsed once. A failed parse is logged and
        // leaves null, so the next call tries again.
        if (note == null && content != null && getSyncKind() == SyncKind.NOTE) try {
            // The pattern expects timestamps with a 'T' separator, milliseconds and a numeric zone
            // offset, such as 12:30:05.123+0100 for the time part. Gson skips transient fields, so
            // a parsed Note keeps id null and status NEW.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
            note = gson.fromJson(content, Note.class);
        } catch (Exception e) {
            Utils.log(e);
        }

        return note;
    }

    public Alarm getAlarm() {
        // Three kinds share the Alarm payload, and both parcel methods group them the same way.
        if (alarm == null && content != null && (getSyncKind() == SyncKind.ALARM || getSyncKind() == SyncKind.ALARM_STATUS || getSyncKind() == SyncKind.ALARM_DELIVERY)) {
            try {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
                alarm = gson.fromJson(content, Alarm.class);
            } catch (Exception e) {
                Utils.log(e);
            }
        }

        return alarm;
    }

    public ChatMessage getChatMessage() {
        if (chatMessage == null && content != null && getSyncKind() == SyncKind.CHAT_MESSAGE) {
            try {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
                chatMessage = gson.fromJson(content, ChatMessage.class);
            } catch (Exception e) {
                Utils.log(e);
            }
        }

        return chatMessage;
    }

    public BaseUser getUser() {
        if (user == null && content != null && getSyncKind() == SyncKind.NEW_USER) {
            try {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
                user = gson.fromJson(content, BaseUser.class);
            } catch (Exception e) {
                Utils.log(e);
            }
        }

        return user;
    }
}
