/*
 * Lists how a user can be alerted, none, mobile app or phone call, each with a Polish label for
 * toString and a code from 0 to 2; fromNumber returns null for any other code.
 */
package pl.net.cylator.eremiza.model.enums;

public enum AlarmingMethod {
    NONE("Brak", 0),
    MOBILE_APPLICATION("Aplikacja mobilna", 1),
    PHONE_CONNECTION("Połączenie telefoniczne", 2);

    private AlarmingMethod(final String description, final int number) {
        this.description = description;
        this.number = number;
    }

    private final int number;
    private final String description;

    public int getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return description;
    }

    public static AlarmingMethod fromNumber(final int number) {
        for (AlarmingMethod v : values()) {
            if (v.getNumber() == number) {
                return v;
            }
        }
        return null;
    }
}
