package it.ralnelio.cm.bw;

import org.apache.commons.validator.routines.UrlValidator;

/**
 * Backend address, held as an origin and a relative path that are joined with "/".
 */
final class BackendURL {
	
	/**
	 * Accepts only http and https. Local hosts such as localhost are also allowed.
	 */
	private static final UrlValidator urlValidator = new UrlValidator(new String[] { "http", "https" },
			UrlValidator.ALLOW_LOCAL_URLS);
	private static String origin;
	private static String relPath;
	
	static String getOrigin() {
		return origin;
	}
	
	static void setOrigin(String origin) {
		BackendURL.origin = origin;
	}

	/**
	 * Sets the origin unless one is already set; false when it was. The mDNS resolution and the
	 * manual dialog may both finish, and only the first one counts.
	 */
	static synchronized boolean setOriginIfAbsent(String origin) {
		if (hasOrigin()) {
			return false;
		}
		setOrigin(origin);
		return true;
	}
	
	static void setRelPath(String relPath) {
		BackendURL.relPath = relPath;
	}
	
	static String getFullUrl() {
		return origin + "/" + relPath;
	}
	
	static boolean hasOrigin() {
		return origin != null;
	}
	
	static boolean isValid(String url) {
		return urlValidator.isValid(url);
	}
	
	static boolean isValid() {
		return urlValidator.isValid(getFullUrl());
	}
}
