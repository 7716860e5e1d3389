package it.ralnelio.cm.data;

/**
 * All the fields where a criteria can be sought in, to narrow search for players
 *
 */
public enum SearchField {

	/**
	 * Blank lines group related constants; nothing in this type relies on their order.
	 */
	CLUBCARD,
	NETCARD,
	FIRST_NAME,
	LAST_NAME,
	NICKNAME,
	TAXCODE,
	
	STREET,
	ZIP_CODE,
	LOCATION,
	PROVINCE,
	COUNTRY,
	NATIONALITY,
	
	EMAIL,
	PHONE,
	NOTES,

	TEAM,
	PROMOTER,
	PROFESSION,
	ONLINE,
	
	FACEBOOK,
	TWITTER,
	
	BAN,
	SUSP,
	
	TNMT_NAME
	;
}
