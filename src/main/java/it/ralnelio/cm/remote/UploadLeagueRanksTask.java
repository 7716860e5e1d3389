/*
 * Sends league ranking rows changed since a given date to the remote service, in pages of up to
 * 100. Pages are read in player order and posted from last to first; the first post carries
 * reset=true and the rest reset=false. Rows whose player lacks a positive remote id are left out,
 * and each sent row carries that player's tournament count in the league.
 */
package it.ralnelio.cm.remote;

import com.google.common.collect.ImmutableMap;

import it.ralnelio.cm.data.League;
import it.ralnelio.cm.data.LeagueRank;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.LeagueRankRepository;
import it.ralnelio.cm.repository.PlayerRankRepository;
import it.ralnelio.cmweb.api.client.dto.LeagueRankDTO;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.joda.time.DateTime;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

/**
 * Equal by league alone; merge keeps the earliest from date, so one merged task covers both
 * windows.
 */
@ToString(of = {"league", "from"})
@EqualsAndHashCode(callSuper = false, of = "league")
final class UploadLeagueRanksTask extends AbstractTask<Void> {

    private final League league;
    private DateTime from;

    private final LeagueRankRepository leagueRankRepository;
    private final PlayerRankRepository playerRankRepository;

    private UploadLeagueRanksTask(League league, DateTime from) {
        super();

        this.league = league;
        this.from = from;

        this.leagueRankRepository = (LeagueRankRepository) AppContext.getBean("leagueRankRepository");
        this.playerRankRepository = (PlayerRankRepository) AppContext.getBean("playerRankRepository");
    }

    public static UploadLeagueRanksTask of(League league, DateTime from) {
        return new UploadLeagueRanksTask(league, from);
    }

    @Override
    public void merge(AbstractTask<?> other) {
        if (other instanceof UploadLeagueRanksTask) {
            UploadLeagueRanksTask that = (UploadLeagueRanksTask) other;

            // For example, from dates of 10:00 and 08:00 merge to 08:00.
            if (this.from.isAfter(that.from)) {
                this.from = that.from;
            }
        }
    }

    @Override
    public Void execute() throws Exception {
        // Nothing is sent until the league exists remotely.
        if (league.getRemoteId() == null || league.getRemoteId() <= 0) {
            return null;
        }
        Sort sort = LeagueRankRepository.OrderBy.playerAsc();
        // This first query is used only for its page count; with zero pages the loop does not run.
        int pages = leagueRankRepository.findUploadableByLeagueFromDate(league.getId(), from, new PageRequest(0, 100, sort)).getTotalPages();
        // With 250 rows there are 3 pages: page 2 (50 rows) is posted with reset true, then pages
        // 1 and 0 with reset false. If the last page has no sendable row, no post carries reset
        // true.
        for (int i = pages - 1; i >= 0; i--) {
            List<LeagueRank> ranks = leagueRankRepository.findUploadableByLeagueFromDate(league.getId(), from, new PageRequest(i, 100, sort)).getContent();
            List<LeagueRankDTO> payload = null;
            if (ranks != null) {
                payload = new ArrayList<>(ranks.size() + 1);
                for (LeagueRank rank : ranks) {
                    if (rank.getPlayer() != null && rank.getPlayer().getRemoteId() > 0) {
                        // One count query per sent row, keyed by the rank's player key.
                        int tournaments = playerRankRepository.countTournaments(league.getId(), rank.getPk().getPlayer());
                        payload.add(getRemoteDataConverter().toLeagueRankDTO(rank, tournaments));
                    }
                }
            }
            if (payload != null && !payload.isEmpty()) {
                getRemoteClientService().postLeagueRanks(league.getRemoteId(), ImmutableMap.of("reset", i == (pages - 1) ? "true" : "false"), payload);
            }
        }
        return null;
    }
}
