/*
 * Maps three administrative levels to a Polish display label, returned by toString, and an integer
 * code; fromNumber turns a code back into a constant.
 */
package pl.net.cylator.eremiza.model.enums;

public enum AdmLevel {
    VOIVODESHIP("Województwo", 2),
    DISTRICT("Powiat", 4),
    MUNICIPALITY("Gmina", 5);

    private AdmLevel(final String description, final int number) {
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
     * Scans values() in order; a code with no constant, such as 3 or 1, returns null.
     */
    public static AdmLevel fromNumber(final int number) {
        for (AdmLevel v : values()) {
            if (v.getNumber() == number) {
                return v;
            }
        }
        return null;
    }
}
