/*
 * Tracks what happened to an alarm notification, pairing each state with a Polish label for
 * toString and an integer code; fromNumber maps 0 to 3 back and returns null otherwise.
 */
package pl.net.cylator.eremiza.model.enums;

public enum AlarmNotificationStatus {
    /**
     * Its label is "Brak", so toString shows that text for code 0.
     */
    NOTIFIED("Brak", 0),
    CONFIRMED("Potwierdzony", 1),
    DECLINED("Odrzucony", 2),
    DELIVERED("Dostarczony", 3);

    private AlarmNotificationStatus(final String description, final int number) {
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

    public static AlarmNotificationStatus fromNumber(final int number) {
        for (AlarmNotificationStatus v : values()) {
            if (v.getNumber() == number) {
                return v;
            }
        }
        return null;
    }
}
