/*
 * Labels the source of an alarm with a display string for toString and an integer code from 0 to
 * 3; fromNumber reverses the code and yields null when no constant matches.
 */
package pl.net.cylator.eremiza.model.enums;

public enum AlarmKind {
    MOBILE("Aplikacja mobilna", 0),
    SWD("SWD-ST", 1),
    TGB("TGB", 2),
    COMBAT_TEST("Gotowość bojowa", 3);

    private AlarmKind(final String description, final int number) {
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

    public static AlarmKind fromNumber(final int number) {
        for (AlarmKind v : values()) {
            if (v.getNumber() == number) {
                return v;
            }
        }
        return null;
    }
}
