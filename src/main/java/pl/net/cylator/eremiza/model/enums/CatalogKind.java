/*
 * Names the catalog types with codes 0 to 2; fromNumber maps a code back and gives null when none
 * matches.
 */
package pl.net.cylator.eremiza.model.enums;

public enum CatalogKind {
    INCIDENT_KIND(0),
    INCIDENT_SUB_KIND(1),
    CHAT_MESSAGE_TEMPLATE(2);

    private final int number;

    CatalogKind(final int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public static CatalogKind fromNumber(final int number) {
        for (CatalogKind v : values()) {
            if (v.getNumber() == number) {
                return v;
            }
        }
        return null;
    }
}
