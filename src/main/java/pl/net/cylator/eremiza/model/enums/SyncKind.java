/*
 * Names the kinds of data that get synchronized, with codes 0 to 5; fromNumber maps a code back
 * and returns null if none matches.
 */
package pl.net.cylator.eremiza.model.enums;

public enum SyncKind {
    ALARM(0),
    NOTE(1),
    ALARM_STATUS(2),
    CHAT_MESSAGE(3),
    ALARM_DELIVERY(4),
    NEW_USER(5);

    private final int number;

    SyncKind(final int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public static SyncKind fromNumber(final int number) {
        for (SyncKind v : values()) {
            if (v.getNumber() == number) {
                return v;
            }
        }
        return null;
    }
}
