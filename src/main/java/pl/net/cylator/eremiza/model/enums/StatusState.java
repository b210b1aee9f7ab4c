/*
 * Plain states for a status value, with no codes or display labels.
 */
package pl.net.cylator.eremiza.model.enums;

public enum StatusState {
    NEW,
    SET,
    ERROR,
    PENDING;
}
