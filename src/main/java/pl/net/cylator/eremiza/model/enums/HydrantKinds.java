/*
 * Hydrant types keyed only by a Polish label; fromString compares labels case-insensitively in the
 * default locale and falls back to OTHER, also for null input, so it never returns null.
 */
package pl.net.cylator.eremiza.model.enums;

import java.util.Locale;

public enum HydrantKinds {
    PILLAR("Naziemny"),
    UNDERGROUND("Podziemny"),
    WALL("Naścienny"),
    OTHER("Inny");

    private HydrantKinds(final String description) {
        this.description = description;
    }

    private final String description;

    @Override
    public String toString() {
        return description;
    }

    public static HydrantKinds fromString(final String description) {
        for (HydrantKinds v : values()) {
            if (description != null &&
                v.toString().toLowerCase(Locale.getDefault()).equals(description.toLowerCase(Locale.getDefault()))) {
                return v;
            }
        }
        return OTHER;
    }
}
