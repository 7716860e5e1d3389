/*
 * Loads a named level template ordered by ascending level number and converts each entry into the
 * same LevelTO type used for tournament levels.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.LevelTemplate;
import it.ralnelio.cm.repository.LevelTemplateRepository;
import it.ralnelio.cm.to.LevelTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LevelTemplateService {

	@Autowired
	private LevelTemplateRepository levelTemplateRepository;

	public List<LevelTO> getLevelsByName(String name) {
		// A null or empty name fails with IllegalArgumentException before any lookup.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		return toTransferObjectList(levelTemplateRepository.findByName(name, LevelTemplateRepository.OrderBy.numberAsc()));
	}

	/**
	 * A null list becomes an empty one, and null entries are dropped.
	 */
	List<LevelTO> toTransferObjectList(List<LevelTemplate> levels) {
		if(levels == null) {
			return Collections.emptyList();
		}
		final List<LevelTO> result = new ArrayList<>(levels.size() + 1);
		for(LevelTemplate l : levels) {
			if(l != null) {
				result.add(new LevelTO(l));
			}
		}
		return result;
	}
}
