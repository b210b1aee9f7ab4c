/*
 * Permission codes, each a fixed integer; fromNumber maps a code to a constant. Codes are not
 * contiguous, for example 1002 and 5011, so lookup is a scan and any code absent here, such as
 * 1001, returns null.
 */
package pl.net.cylator.eremiza.model.enums;

public enum Permission {
    MAP_VEHICLE_POSITION(1002),
    MAP_FIREMAN_POSITION(1003),
    ALARM_REPORT(5002), // Raportowanie alarmów
    ALARM_ADD_ALARM(5011), // Tworzenie alarmów
    ALARM_ADD_TEST(5012),// Wykonywanie testów
    SHOW_DESCRIPTION(4022),
    GALLERY_ADD(7011);

    private Permission(final int number) {
        this.number = number;
    }

    private final int number;

    public int getNumber() {
        return number;
    }

    public static Permission fromNumber(final int number) {
        for (Permission v : values()) {
            if (v.getNumber() == number) {
                return v;
            }
        }
        return null;
    }
}
