/*
 * Holds one administrative unit record: parent link, name, level, TERYT code, modification date
 * and deleted flag. The level is kept twice: as the raw number that gets stored or serialised, and
 * as a transient enum cache that serialisers honouring transient skip.
 */
package pl.net.cylator.eremiza.model;

import java.util.Date;

import pl.net.cylator.eremiza.model.enums.AdmLevel;

/**
 * Jednostka podziału administracyjnego (województwo, powiat, gmina) z kodem TERYT
 */
public class Adm {
    private long id;
    private Long parentId;
    private String name;
    private Integer level;
    private transient AdmLevel levelEnum;
    private String teryt;
    private Date modified;
    private boolean deleted;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AdmLevel getLevel() {
        // A deserialised object has only the number, so the first call converts it with
        // AdmLevel.fromNumber and caches the result. If fromNumber gives null, the conversion is
        // retried on each call.
        if (levelEnum == null && level != null) {
            levelEnum = AdmLevel.fromNumber(level);
        }
        return levelEnum;
    }

    public void setLevel(AdmLevel level) {
        levelEnum = level;
        // Sets both fields together so the cache and the number stay in step. Passing null clears
        // both.
        this.level = (level != null) ? level.getNumber() : null;
    }

    public String getTeryt() {
        return teryt;
    }

    public void setTeryt(String teryt) {
        this.teryt = teryt;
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

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
