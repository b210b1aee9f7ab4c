/*
 * States of a note, new, changed, sent or error, each shown through toString as a Polish label;
 * there is no numeric code or lookup.
 */
package pl.net.cylator.eremiza.model.enums;

public enum NoteStatus {
    NEW("Nowa"),
    CHANGED("Zmieniona"),
    SENT("Wysłana"),
    ERROR("Błąd");

    private NoteStatus(final String description) {
        this.description = description;
    }

    private final String description;

    @Override
    public String toString() {
        return description;
    }
}
