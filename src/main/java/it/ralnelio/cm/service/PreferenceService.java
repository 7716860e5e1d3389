package it.ralnelio.cm.service;

import com.google.common.base.Strings;

import it.ralnelio.cm.data.Preference;
import it.ralnelio.cm.repository.PreferenceRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PreferenceService implements it.ralnelio.cm.platform.PreferenceService {

	private static final Logger logger = LoggerFactory.getLogger(PreferenceService.class);

	private Pattern cardFilterPattern;

	@Autowired
	private PreferenceRepository preferenceRepository;

	/**
	 * Get preference value. Note that even empty values are returned.
	 * 
	 * @param key
	 * @return
	 */
	public String getValue(String key) {
		// A missing preference and a stored null value both return null, so callers cannot tell
		// them apart.
		Preference preference = preferenceRepository.findOne(key);
		if (preference != null) {
			return preference.getValue();
		}
		return null;
	}

	/**
	 * Get preference value. If the preference is not found, the default is
	 * returned.
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public String getValue(String key, String defaultValue) {
		Preference preference = preferenceRepository.findOne(key);
		if (preference != null) {
			return preference.getValue();
		}
		return defaultValue;
	}

	/**
	 * Update preference value, creating the preference if missing.
	 * 
	 * @param key
	 * @param value
	 */
	@Transactional
	public void setValue(String key, String value) {
		// A new preference gets the value in its constructor and again below; an existing one is
		// overwritten.
		Preference preference = preferenceRepository.findOne(key);
		if (preference == null) {
			preference = new Preference(key, value);
		}
		preference.setValue(value);
		preferenceRepository.save(preference);
		if ("card.filter".equals(key)) {
			cardFilterPattern = null;
		}
	}

	/**
	 * Filters a text if a _card.filter_ is needed by the club.<br>
	 * <br>
	 * If no real change is applied by the filter, the original string is
	 * returned. Use reference comparison (==) to check boolean output. Of
	 * course if a matching is found, the group specified in the filter will be
	 * returned as new String instance and the reference comparison will be
	 * false.<br>
	 * <br>
	 * Filters only if text is not null and not empty.
	 * 
	 * @param text
	 * @return
	 */
	public String filterCard(String text) {
		if (Strings.isNullOrEmpty(text)) {
			return text;
		}
		// The compiled pattern is cached until setValue changes the card filter. While
		// the preference is missing, it is looked up again on every call.
		if (cardFilterPattern == null) {
			Preference preference = preferenceRepository.findOne("card.filter");
			if (preference != null && preference.getValue() != null) {
				cardFilterPattern = Pattern.compile(preference.getValue());
			}
		}
		if (cardFilterPattern != null) {
			Matcher m = cardFilterPattern.matcher(text);
			if (m.matches()) {
				// The filter must have at least one capture group, or group(1) throws
				// IndexOutOfBoundsException.
				return m.group(1);
			}
		}
		// The same reference as the argument is returned, so callers can use == to tell that
		// nothing was filtered.
		return text;
	}

	/**
	 * Tell whether the specified text is formatted as expected and therefore
	 * matches the filter which identify real club cards.<br>
	 * <br>
	 * A false value is returned if the text is null or empty, or if no filter
	 * pattern is configured.
	 * 
	 * @param text
	 * @return
	 */
	public boolean isValidExternalCard(String text) {
		if (Strings.isNullOrEmpty(text)) {
			return false;
		}
		// The pattern is read and compiled on every call. String.matches needs the whole text to
		// match, not a part of it.
		Preference preference = preferenceRepository.findOne("ext.card.match");

		if (preference != null) {
			String pattern = preference.getValue();
			if (pattern != null) { // check text against pattern
				return text.matches(pattern);
			}
		}
		return false;
	}

	/**
	 * Tell whether the specified text is formatted as expected and therefore
	 * matches the filter which identify real club player identifiers.<br>
	 * <br>
	 * A false value is returned if the text is null or empty, or if no filter
	 * pattern is configured.
	 * 
	 * @param text
	 * @return
	 */
	public boolean isValidExternalId(String text) {
		if (Strings.isNullOrEmpty(text)) {
			return false;
		}
		// Same whole-text rule as isValidExternalCard, with the ext.id.match preference.
		Preference preference = preferenceRepository.findOne("ext.id.match");

		if (preference != null) {
			String pattern = preference.getValue();
			if (pattern != null) { // check text against pattern
				return text.matches(pattern);
			}
		}
		return false;
	}

}
