/*
 * Status events numbered 2 to 5, from departure to return to base, each with a Polish label for
 * toString; fromNumber returns null for 0, 1 or anything above 5.
 */
package pl.net.cylator.eremiza.model.enums;

public enum StatusEvent {
    EVENT_2("Wyjazd", 2),
    EVENT_3("Przybycie na miejsce", 3),
    EVENT_4("Koniec działań", 4),
    EVENT_5("Powrót do bazy", 5);

    private StatusEvent(final String description, final int number) {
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

    public static StatusEvent fromNumber(final int number) {
        for (StatusEvent v : values()) {
            if (v.getNumber() == number) {
                return v;
            }
        }
        return null;
    }
}
