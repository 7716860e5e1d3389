/*
 * Uploads a league's player ranks changed since from, in pages of 100 sorted by player ascending.
 * Each page is filtered to ranks whose player and tournament both have remote ids, converted to
 * DTOs and posted. The request for the highest-index page carries reset=true, and all other
 * requests carry reset=false. merge keeps the earlier from. Nothing is written back locally.
 */
package it.ralnelio.cm.remote;

import com.google.common.collect.ImmutableMap;

import it.ralnelio.cm.data.League;
import it.ralnelio.cm.data.PlayerRank;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.PlayerRankRepository;
import it.ralnelio.cmweb.api.client.dto.PlayerRankDTO;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

final class UploadPlayerRanksTask extends AbstractTask<Void> {

	private final League league;
	private DateTime from;
	
	private final PlayerRankRepository playerRankRepository;

	private UploadPlayerRanksTask(League league, DateTime from) {
		this.league = league;
		this.from = from;
		this.playerRankRepository = (PlayerRankRepository) AppContext.getBean("playerRankRepository");
	}
	
	public static UploadPlayerRanksTask of(League league, DateTime from) {
		return new UploadPlayerRanksTask(league, from);
	}
	
	@Override
	public void merge(AbstractTask<?> other) {
		if (other instanceof UploadPlayerRanksTask) {
			UploadPlayerRanksTask that = (UploadPlayerRanksTask) other;
			// Keeps the earlier start time, so the merged task resends everything either task
			// would have sent.
			if (from.isAfter(that.from)) {
				from = that.from;
			}
		}
	}
	
	@Override
	public Void execute() throws Exception {
		// Leagues without a positive remote id are skipped entirely.
		if (league.getRemoteId() != null && league.getRemoteId() > 0) {
			Sort sort = PlayerRankRepository.OrderBy.playerAsc();
			int pages = playerRankRepository.findUploadableByLeagueFromDate(league.getId(), from, new PageRequest(0, 100, sort)).getTotalPages();
			// Pages are visited from the last index down to 0, so the reset request is the first
			// one sent.
			for (int i = pages - 1; i >= 0; i--) {
				List<PlayerRank> ranks = playerRankRepository.findUploadableByLeagueFromDate(league.getId(), from, new PageRequest(i, 100, sort)).getContent();
				List<PlayerRankDTO> payload = null;
				if (ranks != null) {
					payload = new ArrayList<>(ranks.size() + 1);
					for (PlayerRank rank : ranks) {
						// Ranks are sent only when the player exists and both the tournament and
						// the player have remote ids greater than zero.
						if (rank.getPlayer() != null && rank.getTournament().getRemoteId() > 0
								&& rank.getPlayer().getRemoteId() > 0) {
							payload.add(getRemoteDataConverter().toPlayerRankDTO(rank));
						}
					}
				}
				// A page that filters down to nothing sends no request. If that happens to the
				// highest-index page, no request carries reset=true.
				if (payload != null && !payload.isEmpty()) {
					getRemoteClientService().postPlayerRanks(league.getRemoteId(), ImmutableMap.of("reset", i == pages - 1 ? "true" : "false"), payload);
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "UploadPlayerRanksTask(league=" + this.league + ", from=" + this.from + ")";
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof UploadPlayerRanksTask)) {
			return false;
		}
		UploadPlayerRanksTask other = (UploadPlayerRanksTask) o;
		if (!other.canEqual(this)) {
			return false;
		}
		Object this$league = this.league;
		Object other$league = other.league;
		if (this$league == null ? other$league != null : !this$league.equals(other$league)) {
			return false;
		}
		return true;
	}
	
	@Override
	protected boolean canEqual(Object other) {
		return other instanceof UploadPlayerRanksTask;
	}
	
	@Override
	public int hashCode() {
		int PRIME = 59;
		int result = 1;
		Object $league = this.league;
		result = result * PRIME + ($league == null ? 43 : $league.hashCode());
		return result;
	}

}
