/*
 * Holds one dictionary entry with name, code, kind, modification date and deleted flag. Kind is
 * stored as a raw number plus a transient enum filled on first read. Deleted has a getter but no
 * setter, so in this class only code that writes the field directly can set it.
 */
package pl.net.cylator.eremiza.model;

import java.util.Date;

import pl.net.cylator.eremiza.model.enums.CatalogKind;

/**
 * Wartość słownikowa (np. szablon wiadomości czatu)
 */
public class CatalogValue {
    private long id;
    private String name;
    private String code;
    private Integer kind;
    private transient CatalogKind kindEnum;
    private Date modified;
    private boolean deleted;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public CatalogKind getKind() {
        // The first read converts the stored number and caches it. setKind updates both fields so
        // they cannot disagree.
        if (kindEnum == null && kind != null) {
            kindEnum = CatalogKind.fromNumber(kind);
        }
        return kindEnum;
    }

    public void setKind(CatalogKind kind) {
        kindEnum = kind;
        this.kind = (kind != null) ? kind.getNumber() : null;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
