/*
 * Describes one bsis by id, name and cryptonym. Its kind is stored as an Integer code and decoded
 * lazily into a cached BsisKind by getKind. setKind updates both forms, and getKind returns null
 * when no code is set.
 */
package pl.net.cylator.eremiza.model;

import pl.net.cylator.eremiza.model.enums.BsisKind;

public class Bsis {
	private long id;
	
	private String name;
	
	private transient BsisKind kindEnum;
	
	private Integer kind;
	
	private String cryptonym;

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
	
	public BsisKind getKind() {
		if(kindEnum == null && this.kind != null) {
			this.kindEnum = BsisKind.fromNumber(kind);
		}
		return kindEnum;
	}

	public void setKind(BsisKind kind) {
		this.kindEnum = kind;
		this.kind = this.kindEnum != null ? this.kindEnum.getNumber() : null;
	}

	public String getCryptonym() {
		return cryptonym;
	}

	public void setCryptonym(String cryptonym) {
		this.cryptonym = cryptonym;
	}
}
