/*
 * Uploads the players that the repository reports as uploadable to a remote service, 100 at a
 * time, and stores the remote id that comes back for each one. One of four factories sets a day
 * id, a league id, a start time or nothing. That choice picks the repository query used by
 * execute. merge widens a day or league task into a time-based one. persist writes the remote id
 * and upload time onto the matching local player.
 */
package it.ralnelio.cm.remote;

import it.ralnelio.cm.util.ServiceUtil;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.PlayerRepository;
import it.ralnelio.cmweb.api.client.dto.PlayerDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.joda.time.DateTime;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

@ToString(of = {"dayId", "leagueId", "from"})
@EqualsAndHashCode(callSuper = true, exclude = {"dayId", "leagueId", "from", "playerRepository"})
final class UploadPlayersTask extends AbstractTask<Void> {

    @Getter
    private long dayId = 0;
    @Getter
    private long leagueId = 0;
    @Getter
    private DateTime from;

    private final PlayerRepository playerRepository;

    private UploadPlayersTask() {
        super();
        // The repository is looked up by bean name on every construction, so AppContext must be
        // ready before any factory is called.
        playerRepository = (PlayerRepository) AppContext.getBean("playerRepository");
    }

    public static UploadPlayersTask of() {
        return new UploadPlayersTask();
    }

    public static UploadPlayersTask ofDay(long dayId) {
        UploadPlayersTask task = new UploadPlayersTask();
        task.dayId = dayId;
        return task;
    }

    public static UploadPlayersTask ofLeague(long leagueId) {
        UploadPlayersTask task = new UploadPlayersTask();
        task.leagueId = leagueId;
        return task;
    }

    public static UploadPlayersTask from(DateTime from) {
        UploadPlayersTask task = new UploadPlayersTask();
        task.from = from;
        return task;
    }

    // The fields of other are never read. If this task had a day or league filter, it becomes a
    // "since" task starting at midnight today minus DEFAULT_UPLOAD_DAYS, and both ids are reset.
    // For example, a task for day 5 turns into a from-based task. A task with only from set, or
    // with no filter, keeps its from.
    @Override
    public void merge(AbstractTask<?> other) {
        if (other instanceof UploadPlayersTask) {
            if (dayId > 0 || leagueId > 0) {
                from = DateTime.now().withTimeAtStartOfDay().minusDays(ServiceUtil.DEFAULT_UPLOAD_DAYS);
            }
            dayId = 0;
            leagueId = 0;
        }
    }

    @Override
    public Void execute() throws Exception {
        final Sort sort = PlayerRepository.OrderBy.idAsc();
        // This first query only supplies the page count. Each page is fetched again in the loop
        // with the same filter and the same id order.
        final Page<Player> total;
        if (dayId > 0) {
            total = playerRepository.findAllUploadableByDayId(dayId,
                    new PageRequest(0, 100, sort));
        } else if (leagueId > 0) {
            total = playerRepository.findAllUploadableByLeagueId(leagueId,
                    new PageRequest(0, 100, sort));
        } else if (from != null) {
            total = playerRepository.findUploadable(from, new PageRequest(0, 100, sort));
        } else {
            total = playerRepository.findUploadable(new PageRequest(0, 100, sort));
        }
        final int pages = total.getTotalPages();
        // Pages are walked from the last to the first.
        for (int i = pages - 1; i >= 0; i--) {
            List<Player> players;
            if (dayId > 0) {
                players = playerRepository.findAllUploadableByDayId(dayId,
                        new PageRequest(i, 100, sort)).getContent();
            } else if (leagueId > 0) {
                players = playerRepository.findAllUploadableByLeagueId(leagueId,
                        new PageRequest(i, 100, sort)).getContent();
            } else if (from != null) {
                players = playerRepository.findUploadable(from, new PageRequest(i, 100, sort)).getContent();
            } else {
                players = playerRepository.findUploadable(new PageRequest(i, 100, sort)).getContent();
            }
            final List<PlayerDTO> payload = new ArrayList<>(players.size() + 1);
            for (Player p : players) {
                // Players with no network card are never uploaded, so they get no remote id here.
                if (p != null && !Strings.isNullOrEmpty(p.getNetworkCard())) {
                    payload.add(getRemoteDataConverter().toPlayerDTO(p));
                }
            }
            if (!payload.isEmpty()) {
                // The result maps local player ids to remote ids. A null map or a null key is
                // skipped.
                Map<Long, Long> result = getRemoteClientService().postPlayers(payload);
                if (result != null) {
                    for (Long id : result.keySet()) {
                        if (id != null) {
                            persistInTransaction(id, result.get(id));
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected Object persist(Object localPK, Object remoteObject) {
        // If the player has disappeared, nothing is saved and null is returned.
        final Player local = playerRepository.findById((Long) localPK);
        if (local != null) {
            local.setRemoteId((Long) remoteObject);
            local.setLastUpload(DateTime.now());
            return playerRepository.save(local);
        }
        return null;
    }
}
