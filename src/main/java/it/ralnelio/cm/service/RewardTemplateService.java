/*
 * Loads a named reward template, ordered by position ascending, and converts its entries to
 * RewardTO objects for callers.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.RewardTemplate;
import it.ralnelio.cm.repository.RewardTemplateRepository;
import it.ralnelio.cm.to.RewardTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RewardTemplateService {
	@Autowired
	private RewardTemplateRepository rewardTemplateRepository;

	/**
	 * The name must be non-empty; otherwise the precondition check throws before any lookup.
	 */
	public List<RewardTO> getRewardsByName(String name) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		return toTransferObjectList(rewardTemplateRepository.findByName(name, RewardTemplateRepository.OrderBy.positionAsc()));
	}

	/**
	 * Returns an empty list for null input and skips null entries.
	 */
	List<RewardTO> toTransferObjectList(List<RewardTemplate> rewards) {
		if (rewards == null) {
			return Collections.emptyList();
		}
		List<RewardTO> result = new ArrayList<RewardTO>(rewards.size() + 1);
		for (RewardTemplate r: rewards) {
			if (r != null) {
				result.add(new RewardTO(r));
			}
		}
		return result;
	}
}
