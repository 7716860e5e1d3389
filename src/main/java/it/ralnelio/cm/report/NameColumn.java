package it.ralnelio.cm.report;

import it.ralnelio.cm.ooxml.Table.Column;

/**
 * Keeps first and last name apart for NameComparator and prints them as "LASTNAME Firstname".
 */
final class NameColumn implements Column {

	private final String firstName;
	private final String lastName;

	public NameColumn(String firstName, String lastName) {
		this.firstName = firstName != null ? firstName : "";
		this.lastName = lastName != null ? lastName : "";
	}

	@Override
	public String getContent() {
		return (lastName.toUpperCase() + " " + firstName).trim();
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
}
