/*
 * Grades how precisely a location is known, from UNKNOWN through administrative areas and streets
 * to address points, manual entry and terminal-set positions, with codes 0 to 12 and a Polish
 * label for toString.
 */
package pl.net.cylator.eremiza.model.enums;

public enum LocationAccuracy {
    UNKNOWN("Nieznana", 0),
    COUNTRY("Kraj", 1),
    VOIVODESHIP("Województwo", 2),
    DISTRICT("Powiat", 3),
    MUNICIPALITY("Gmina", 4),
    LOCALITY("Miejscowość", 5),
    STREET("Ulica", 6),
    NEAREST_ADDRESS_POINT("Najbliższy punkt adresowy", 7),
    ADDRESS_POINT_OSM("Punkt adresowy z OSM", 8),
    ADDRESS_POINT_EMUIA("Punkt adresowy z EMUiA", 9),
    MANUAL("Wpisane ręcznie", 10),
    TERMINAL("Ustawione przez urządzenie (terminal)", 11),
    ADDRESS_POINT_SIWCPR("Punkt adresowy z SI WCPR", 12);

    private LocationAccuracy(final String description, final int number) {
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

    /**
     * Scans all thirteen constants; a code outside 0 to 12, such as 13 or -1, returns null rather
     * than UNKNOWN, so callers must handle null separately.
     */
    public static LocationAccuracy fromNumber(final int number) {
        for (LocationAccuracy v : values()) {
            if (v.getNumber() == number) {
                return v;
            }
        }
        return null;
    }
}
