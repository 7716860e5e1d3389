/*
 * Looks up locations by exact code and by a name search capped at a given result count, both
 * through the injected repository, rejecting empty input before any query runs.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Location;
import it.ralnelio.cm.platform.LocationService;
import it.ralnelio.cm.repository.LocationRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service("locationService")
public class LocationServiceImpl implements LocationService {

	@Autowired
	private LocationRepository locationRepository;

	@Override
	public Location get(String code) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(code));

		return locationRepository.findByCode(code);
	}

	@Override
	public List<Location> search(String text, int limit) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(text));
		Preconditions.checkArgument(limit > 0);

		// Upper-cases the text and puts % on both sides, so "rom" becomes "%ROM%" and can match
		// anywhere in the name.
		String queryText = "%" + text.toUpperCase() + "%";

		// Asks only for page 0 with size limit, so at most limit rows come back; the ordering
		// comes from the repository method.
		Page<Location> result = locationRepository.searchByNameSortedByLength(queryText, new PageRequest(0, limit));
		return result.getContent();
	}

}
