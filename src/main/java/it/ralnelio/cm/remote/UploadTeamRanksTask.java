/*
 * Uploads the team ranks of one league to the remote service, reading the uploadable ranks changed
 * since a start date from the repository in pages of 100 sorted by team. Two tasks for the same
 * league merge by keeping the earlier start date, so one run covers both ranges. Nothing is sent
 * for a league without a positive remote id.
 */
package it.ralnelio.cm.remote;

import com.google.common.collect.ImmutableMap;

import it.ralnelio.cm.data.League;
import it.ralnelio.cm.data.TeamRank;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.TeamRankRepository;
import it.ralnelio.cmweb.api.client.dto.TeamRankDTO;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.joda.time.DateTime;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

@ToString(exclude = "teamRankRepository")
@EqualsAndHashCode(callSuper = false, of = "league")
final class UploadTeamRanksTask extends AbstractTask<Void> {

    private final League league;
    /**
     * Not final because merge can move it to an earlier date.
     */
    private DateTime from;
    
    private final TeamRankRepository teamRankRepository;
    
    private UploadTeamRanksTask(League league, DateTime from) {
	this.league = league;
	this.from = from;
	
	/* Spring injection */
	teamRankRepository = (TeamRankRepository) AppContext.getBean("teamRankRepository");
    }
    
    public static UploadTeamRanksTask of(League league, DateTime from) {
	return new UploadTeamRanksTask(league, from);
    }
    
    @Override
    public void merge(AbstractTask<?> other) {
	if (other instanceof UploadTeamRanksTask) {
	    UploadTeamRanksTask that = (UploadTeamRanksTask) other;
	    if (this.from.isAfter(that.from)) {
		this.from = that.from;
	    }
	}
    }

    @Override
    public Void execute() throws Exception {
	if (league.getRemoteId() != null && league.getRemoteId() > 0) {
	    Sort sort = TeamRankRepository.OrderBy.teamAsc();
	    // This query is used only for its page count; with no matching ranks the count is 0 and
	    // the loop below never runs.
	    int pages = teamRankRepository.findUploadableByLeagueFromDate(league.getId(), from, new PageRequest(0, 100, sort)).getTotalPages();
	    // Pages are walked from last to first, and only the first request sent, for the last page,
	    // carries reset=true. With 250 ranks, pages is 3: page 2 (50 ranks) is sent with reset,
	    // then pages 1 and 0 are sent without it.
	    for (int i = pages - 1; i >= 0; i--) {
		List<TeamRank> ranks = teamRankRepository.findUploadableByLeagueFromDate(league.getId(), from, new PageRequest(i, 100, sort)).getContent();
		List<TeamRankDTO> payload = null;
		if (ranks != null) {
		    payload = new ArrayList<>(ranks.size() + 1);
		    for (TeamRank rank : ranks) {
			// Null entries are skipped, so a page holding only nulls gives an empty payload and
			// sends no request.
			if (rank != null) {
			    payload.add(getRemoteDataConverter().toTeamRankDTO(rank));
			}
		    }
		}
		if (payload != null && !payload.isEmpty()) {
		    getRemoteClientService().postTeamRanks(league.getRemoteId(), ImmutableMap.of("reset", i == pages - 1 ? "true" : "false"), payload);
		}
	    }
	}
	return null;
    }

}
