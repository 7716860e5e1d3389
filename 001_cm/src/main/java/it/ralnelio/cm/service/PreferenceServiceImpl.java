/*
 * Reads and writes string preferences by key through the repository, and uses the preferences
 * stored under "card.filter", "ext.card.match" and "ext.id.match" as regular expressions to clean
 * or check card and id text. The compiled card filter is cached in a field, and setValue clears
 * that cache when "card.filter" changes so the next filterCard call compiles the new value.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Strings;

import it.ralnelio.cm.data.Preference;
import it.ralnelio.cm.platform.PreferenceService;
import it.ralnelio.cm.repository.PreferenceRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("preferenceService")
public class PreferenceServiceImpl  implements PreferenceService {

	/**
	 * Compiled "card.filter" value; null means it is not compiled yet or was cleared by setValue.
	 */
	private Pattern cardFilterPattern;

	@Autowired
	private PreferenceRepository preferenceRepository;

	@Override
	public String getValue(String key) {
		// Returns null both when the key is missing and when the stored value is null.
		Preference preference = preferenceRepository.findOne(key);
		if (preference != null) {
			return preference.getValue();
		}
		return null;
	}

	@Override
	public String getValue(String key, String defaultValue) {
		Preference preference = preferenceRepository.findOne(key);
		if (preference != null) {
			return preference.getValue();
		}
		return defaultValue;
	}

	@Override
	public void setValue(String key, String value) {
		// Updates the existing row if the key exists; otherwise it builds a new one, so this acts
		// as an upsert.
		Preference preference  = preferenceRepository.findOne(key);
		if (preference == null) {
			preference = new Preference(key, value);
		}
		preference.setValue(value);

		preferenceRepository.save(preference);
		// Clears the cache only after the save, so the next filterCard call reads the new value
		// from the repository.
		if ("card.filter".equals(key)) {
			cardFilterPattern = null;
		}
	}

	@Override
	public String filterCard(String text) {
		if (!Strings.isNullOrEmpty(text)) {
			if (cardFilterPattern == null) {
				Preference preference = preferenceRepository.findOne("card.filter");
				if (preference != null && preference.getValue() != null) {
					// If no filter is stored, the field stays null and the lookup runs again on
					// each call.
					cardFilterPattern = Pattern.compile(preference.getValue());
				}
			}

			if (cardFilterPattern != null) {
				Matcher m = cardFilterPattern.matcher(text);
				// The whole text must match, and group 1 is returned, so the stored pattern needs
				// a capture group; for example "0*(\\d+)" turns "00123" into "123". On a mismatch,
				// the original text is returned.
				if (m.matches()) {
					return m.group(1);
				}
			}
		}

		return text;
	}

	@Override
	public boolean isValidExternalCard(String text) {
		if (!Strings.isNullOrEmpty(text)) {
			Preference preference = preferenceRepository.findOne("ext.card.match");
			if (preference != null) {
				String pattern = preference.getValue();
				if (pattern != null) {
					// The pattern is read and compiled on every call and must match the whole
					// text; empty text or a missing pattern gives false.
					return text.matches(pattern);
				}
			}
		}

		return false;
	}

	@Override
	public boolean isValidExternalId(String text) {
		if (!Strings.isNullOrEmpty(text)) {
			Preference preference = preferenceRepository.findOne("ext.id.match");
			if (preference != null) {
				String pattern = preference.getValue();
				if (pattern != null) {
					return text.matches(pattern);
				}
			}
		}

		return false;
	}

}
