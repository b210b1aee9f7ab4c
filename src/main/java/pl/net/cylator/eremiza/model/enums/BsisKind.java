/*
 * Classifies an entity as person, vehicle or equipment with codes 1 to 3 and a Polish label;
 * fromNumber returns null for 0 or any other unmatched code.
 */
package pl.net.cylator.eremiza.model.enums;

public enum BsisKind {
    PERSON("Osoba", 1),
    VEHICLE("Pojazd", 2),
    EQUIPMENT("Sprzęt", 3);

    private BsisKind(final String description, final int number) {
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

    public static BsisKind fromNumber(final int number) {
        for (BsisKind v : values()) {
            if (v.getNumber() == number) {
                return v;
            }
        }
        return null;
    }
}
