/*
 * Tells the client which personal fields must be filled in for a player. Each boolean flag marks
 * one field as required. The fromDongle factory picks the set from the license type that
 * DongleHelper reports, while the public constructor lets a caller set all six flags directly.
 */
package it.ralnelio.cm.to;

import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.LicenseType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RequiredPersonalDataTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean firstName;
	private boolean lastName;
	private boolean taxCode;
	private boolean birthday;
	private boolean gender;
	private boolean birthLocation;

	
	/**
	 * The arguments follow the field order: first name, last name, tax code, birthday, gender,
	 * birth location.
	 */
	public RequiredPersonalDataTO(boolean firstName, boolean lastName,
			boolean taxCode, boolean birthday, boolean gender,
			boolean birthLocation) {
		super();
		this.firstName = firstName;
		this.lastName = lastName;
		this.taxCode = taxCode;
		this.birthday = birthday;
		this.gender = gender;
		this.birthLocation = birthLocation;
	}

	/**
	 * A FOREIGN_CLUB license requires only first and last name, and every other license type
	 * requires all six fields.
	 */
	public static RequiredPersonalDataTO fromDongle() {
		if (DongleHelper.getType() == LicenseType.FOREIGN_CLUB) {
			return new RequiredPersonalDataTO(true, true, false, false, false, false);
		} else {
			return new RequiredPersonalDataTO(true, true, true, true, true, true);
		}
	}
	
	public boolean isFirstName() {
		return firstName;
	}
	
	public void setFirstName(boolean firstName) {
		this.firstName = firstName;
	}
	
	public boolean isLastName() {
		return lastName;
	}
	
	public void setLastName(boolean lastName) {
		this.lastName = lastName;
	}
	
	public boolean isTaxCode() {
		return taxCode;
	}
	
	public void setTaxCode(boolean taxCode) {
		this.taxCode = taxCode;
	}
	
	public boolean isBirthday() {
		return birthday;
	}
	
	public void setBirthday(boolean birthday) {
		this.birthday = birthday;
	}
	
	public boolean isGender() {
		return gender;
	}
	
	public void setGender(boolean gender) {
		this.gender = gender;
	}
	
	public boolean isBirthLocation() {
		return birthLocation;
	}
	
	public void setBirthLocation(boolean birthLocation) {
		this.birthLocation = birthLocation;
	}
	
}
