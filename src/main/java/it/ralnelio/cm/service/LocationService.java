/*
 * Looks up locations by exact code and searches them by a name fragment, passing both queries to
 * the injected repository after rejecting null or empty input with an IllegalArgumentException.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Location;
import it.ralnelio.cm.repository.LocationRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class LocationService implements it.ralnelio.cm.platform.LocationService {

	@Autowired
	private LocationRepository locationRepository;

	public Location get(String code) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(code));
		return locationRepository.findByCode(code);
	}

	public List<Location> search(String text, int limit) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(text));
		Preconditions.checkArgument(limit > 0);
		
		// The text is upper-cased and wrapped in % wildcards, so "rom" becomes "%ROM%".
		String queryText = "%" + text.toUpperCase() + "%";
		// Only page 0 with page size limit is requested, so at most limit locations come back;
		// later matches are dropped.
		Page<Location> result = locationRepository.searchByNameSortedByLength(queryText,
				new PageRequest(0, limit));

		return result.getContent();
	}

}
