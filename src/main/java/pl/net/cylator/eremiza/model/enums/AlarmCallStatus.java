/*
 * Enumerates call states with integer codes 0 to 3; fromNumber maps a code back to its constant
 * and returns null for any other value.
 */
package pl.net.cylator.eremiza.model.enums;

public enum AlarmCallStatus {
    RINGING(0),
    ANSWERED(1),
    REJECTED(2),
    MISSED(3);

    private AlarmCallStatus(final int number) {
        this.number = number;
    }

    private final int number;

    public int getNumber() {
        return number;
    }

    public static AlarmCallStatus fromNumber(final int number) {
        for (AlarmCallStatus v : values()) {
            if (v.getNumber() == number) {
                return v;
            }
        }
        return null;
    }
}
