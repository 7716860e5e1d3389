/*
 * Pages through cash-type tournaments for a date range, newest start date first, and pairs each
 * tournament with its stats from the stats repository as a TournamentTO.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.repository.TournamentStatsRepository;
import it.ralnelio.cm.to.TournamentTO;
import it.ralnelio.cm.util.ServiceUtil;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class CashService {

	@Autowired
	private TournamentRepository tournamentRepository;

	@Autowired
	private TournamentStatsRepository statsRepository;

	/**
	 * Filters by period, status, game and optional free text; the repository returns one page,
	 * which is mapped while keeping its page metadata.
	 */
	public Page<TournamentTO> getAll(LocalDate periodStartDate, LocalDate periodEndDate, Tournament.Status status,
			long gameId, String text, int pageNum, int pageSize) {
		// Negative page numbers or sizes fail here with IllegalArgumentException, before any query
		// runs.
		Preconditions.checkArgument(pageNum >= 0);
		Preconditions.checkArgument(pageSize >= 0);

		// Non-empty text is upper-cased and wrapped in percent signs, so "ace" becomes "%ACE%";
		// null or empty text is passed as null.
		Page<Tournament> tournaments = tournamentRepository.findAllSortedByStartDateDesc(Tournament.Type.cash,
				periodStartDate, periodEndDate, status, gameId,
				Strings.isNullOrEmpty(text) ? null : "%" + text.toUpperCase() + "%",
						new PageRequest(pageNum, pageSize));
		return tournaments.map(t -> new TournamentTO(t, ServiceUtil.getTournamentStats(statsRepository, t)));
	}

	public List<TournamentTO> getAllRegistrable(LocalDate periodStartDate, LocalDate periodEndDate, int pageNum, int pageSize) {
		Preconditions.checkArgument(pageNum >= 0);
		Preconditions.checkArgument(pageSize >= 0);
		// Only scheduled and active tournaments count as registrable; just the page content is
		// returned, so page totals are dropped.
		List<Tournament> tournaments = tournamentRepository
				.findAllSortedByStartDateDesc(Tournament.Type.cash, periodStartDate, periodEndDate,
						Arrays.asList(Tournament.Status.scheduled, Tournament.Status.active), new PageRequest(pageNum, pageSize)).getContent();
		return tournaments.stream()
				.map(t -> new TournamentTO(t, ServiceUtil.getTournamentStats(statsRepository, t)))
				.collect(Collectors.toList());
	}
}
