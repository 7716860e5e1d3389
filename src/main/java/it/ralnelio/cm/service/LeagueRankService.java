/*
 * Rebuilds league standings from finished tournaments in background jobs. Callers queue one job
 * per league through submitRankingUpdate or updateAllLeaguesInBackground and poll
 * isRankingRecalculationDone. Jobs run on pointsCalcExecutor and are tracked in the static tasks
 * map, keyed by league id; a scheduled cleaner prunes that map. Each job clears the league's
 * points and walks every linked tournament. For each player it evaluates the league's exp4j points
 * formula and adds the result to LeagueRank and PlayerRank, then optionally builds TeamRank from
 * those PlayerRank rows and trims totals to the best results. Finally it saves the league and
 * uploads it through RemoteService.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import it.ralnelio.cm.data.League;
import it.ralnelio.cm.data.LeagueRank;
import it.ralnelio.cm.data.LeagueRankPK;
import it.ralnelio.cm.data.LeagueTournament;
import it.ralnelio.cm.data.Level;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.PlayerRank;
import it.ralnelio.cm.data.PlayerRankPK;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.PurchasableType;
import it.ralnelio.cm.data.Purchase;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.Team;
import it.ralnelio.cm.data.TeamRank;
import it.ralnelio.cm.data.TeamRankPK;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.data.TournamentStats;
import it.ralnelio.cm.exception.PointsFormulaException;
import it.ralnelio.cm.platform.CatcherTask;
import it.ralnelio.cm.remote.RemoteService;
import it.ralnelio.cm.repository.LeagueRankRepository;
import it.ralnelio.cm.repository.LeagueRepository;
import it.ralnelio.cm.repository.PerformanceRepository;
import it.ralnelio.cm.repository.PlayerRankRepository;
import it.ralnelio.cm.repository.PlayerRepository;
import it.ralnelio.cm.repository.PurchaseRepository;
import it.ralnelio.cm.repository.RegistrationRepository;
import it.ralnelio.cm.repository.TeamRankRepository;
import it.ralnelio.cm.repository.TeamRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.repository.TournamentStatsRepository;
import it.ralnelio.cm.util.ExpUtil;
import it.ralnelio.cm.util.ServiceUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.ws.rs.WebApplicationException;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.ValidationResult;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.task.TaskExecutor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LeagueRankService {

    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    /**
     * Shared by every instance and thread, with at most one task per league id. A resubmission
     * overwrites the entry, and a failed task stays here until it is replaced.
     */
    private static final Map<Long, CatcherTask> tasks = new ConcurrentHashMap<>();

    /**
     * Used both as the cleaner's first-run offset and as its fixed delay; both are in
     * milliseconds, because DateTime.plus(long) and scheduleWithFixedDelay take milliseconds.
     */
    private @Value("${clubService.tasksCleanerDelay}")
    long tasksCleanerDelay;

    @Autowired
    private LeagueRankRepository leagueRankRepository;

    @Autowired
    private PlayerRankRepository playerRankRepository;

    @Autowired
    private TeamRankRepository teamRankRepository;

    @Autowired
    private LeagueRepository leagueRepository;

    @Autowired
    private TournamentRepository tournamentRepository;

    @Autowired
    private TournamentStatsRepository statsRepository;

    @Autowired
    private PerformanceRepository performanceRepository;

    @Autowired
    private PurchaseRepository purchaseRepository;

    @Autowired
    private PlayerRepository playerRepository;

    @Autowired
    private RegistrationRepository registrationRepository;

    @Autowired
    private RemoteService remoteService;

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private TaskScheduler taskScheduler;

    /**
     * Runs the ranking jobs, so several leagues can be recalculated at the same time.
     */
    @Autowired
    private TaskExecutor pointsCalcExecutor;

    // Removes finished tasks; failed ones are kept so their error can still be reported
    private static class TasksCleaner implements Runnable {
        @Override
        public void run() {
            logger.debug("Cleaning terminated ranking recalculation tasks");
            List<Long> toRemove = new ArrayList<>();
            for (Map.Entry<Long, CatcherTask> entry : tasks.entrySet()) {
                CatcherTask task = entry.getValue();
                if (!task.isDone()) continue;
                // Keeping errored tasks lets isRankingRecalculationDone keep throwing their error
                // until the league is resubmitted.
                if (!task.hasError()) toRemove.add(entry.getKey());
            }
            for (Long id : toRemove) tasks.remove(id);
        }
    }

    @PostConstruct
    public void init() {
        // The first run comes one delay after startup; after that, each run starts one delay after
        // the previous run ends.
        taskScheduler.scheduleWithFixedDelay(new CatcherTask(new TasksCleaner()), DateTime.now().plus(tasksCleanerDelay).toDate(), tasksCleanerDelay);
    }

    /**
     * Non-positive ids are ignored silently. Each league linked to the tournament is submitted,
     * and submitRankingUpdate decides whether to skip it.
     */
    public void updateAllLeaguesInBackground(long tournamentId) {
        if (tournamentId <= 0) return;
        for (League league : leagueRepository.findByTournamentId(tournamentId)) {
            if (league == null) continue;
            submitRankingUpdate(league.getId(), tournamentId);
        }
    }

    /**
     * Returns true when no task is recorded, whether it was never submitted or already cleaned up.
     * The error is checked before isDone, so a failed job raises on every call rather than
     * reporting done. Errors other than WebApplicationException are wrapped in
     * PointsFormulaException.
     */
    public boolean isRankingRecalculationDone(long leagueId) throws WebApplicationException {
        Preconditions.checkArgument(leagueId > 0);
        CatcherTask task = tasks.get(leagueId);
        if (task != null) {
            Throwable err = task.getError();
            if (err != null) {
                if (err instanceof WebApplicationException) throw (WebApplicationException) err;
                throw new PointsFormulaException(err);
            }
            return task.isDone();
        }
        return true;
    }

    /**
     * Missing or ended leagues are never queued. Only a task that is still running blocks a new
     * one; a finished or failed task is replaced by the new submission.
     */
    public void submitRankingUpdate(long leagueId, long tournamentId) {
        League l = leagueRepository.findById(leagueId);
        if (l == null || l.getStatus().equals(League.Status.ended)) return;
        CatcherTask task = tasks.get(leagueId);
        if (task != null && task.isRunning()) {
            logger.info("Skipping ranking update for league {} because is already running.", leagueId);
            return;
        }
        logger.info("Starting the ranking update for league {}.", l);
        task = new CatcherTask(() -> updateRanking(leagueId, tournamentId));
        pointsCalcExecutor.execute(task);
        tasks.put(leagueId, task);
    }

    /**
     * A positive tournamentId acts only as a filter: the job stops unless that tournament exists,
     * is ended or filed, and is linked to this league. A non-positive id recalculates
     * unconditionally. The rebuild always covers all the league's tournaments, not just the
     * triggering one.
     */
    private void updateRanking(long leagueId, long tournamentId) throws PointsFormulaException {
        Preconditions.checkArgument(leagueId > 0);
        if (tournamentId > 0) {
            Tournament t = tournamentRepository.findById(tournamentId);
            if (t == null || (!t.getStatus().equals(Tournament.Status.ended) && !t.getStatus().equals(Tournament.Status.filed))) return;
            boolean inLeague = false;
            for (LeagueTournament lt : t.getLeagueTournaments()) {
                if (leagueId == lt.getPk().getLeague()) {
                    inLeague = true;
                    break;
                }
            }
            if (!inLeague) return;
        }
        League l = leagueRepository.findById(leagueId);
        Preconditions.checkNotNull(l);
        // The calc methods add to stored points, so this clearing must come first; without it,
        // every rerun would add the same tournaments again.
        clearRanking(l.getId());
        for (LeagueTournament lt : l.getLeagueTournaments()) {
            if (lt != null) {
                // Team points are computed from the PlayerRank rows that the previous call has
                // just written for this tournament, so the two calls must stay in this order.
                calcPointsForTournament(l, lt.getTournament1(), lt.getMultiplier());
                if (l.isTeamEnabled()) calcTeamPointsForTournament(l, lt.getTournament1());
            }
        }
        // Runs after all tournaments are added, because it replaces each league total with the sum
        // of that player's best per-tournament scores.
        if (l.getTopResults() > 0) resetPointsOnlyForTopResults(leagueId, l.getTopResults());
        // Only the first recalculation sets the start date; later runs keep it.
        if (l.getStartDate() == null) l.setStartDate(LocalDate.now());
        l.setLastUpdate(DateTime.now());
        leagueRepository.save(l);
        remoteService.uploadLeague(leagueId, true);
    }

    @Transactional
    public void clearRanking(long leagueId) {
        Preconditions.checkArgument(leagueId > 0);
        leagueRankRepository.resetPoints(leagueId);
        playerRankRepository.resetPointsByLeague(leagueId);
        teamRankRepository.resetPointsByLeague(leagueId);
    }

    @Transactional
    public void calcPointsForTournament(League l, Tournament t, int multiplier) throws PointsFormulaException {
        Preconditions.checkNotNull(l);
        Preconditions.checkNotNull(t);
        if (!t.getStatus().equals(Tournament.Status.ended) && !t.getStatus().equals(Tournament.Status.filed)) return;
        logger.debug("League '{}': calculating points for tournament '{}', multiplying by {}", l.getName(), t.getName(), multiplier);
        // The formula uses the project's own operators, functions and variable names.
        // validate(false) checks syntax without requiring values to be set. An invalid formula
        // throws before anything is written for this tournament, and the exception becomes the
        // task's error.
        Expression expr = new ExpressionBuilder(l.getPointsFormula())
                .operator(ExpUtil.getOperators())
                .functions(ExpUtil.getFunctions())
                .variables(ExpUtil.getVariables())
                .build();
        ValidationResult validationResult = expr.validate(false);
        if (!validationResult.isValid()) throw new PointsFormulaException(validationResult.getErrors());
        TournamentStats stats = ServiceUtil.getTournamentStats(statsRepository, t);
        // A tournament without stats contributes nothing.
        if (stats == null) return;
        // Prizes are split among teammates. For example, a prize of 100 with a team size of 3
        // gives 33.33 to each member, at scale 2 with HALF_UP.
        BigDecimal teamSize = t.getGame() != null ? BigDecimal.valueOf(t.getGame().getTeamSize()) : BigDecimal.ONE;
        boolean mustDivide = t.getGame() != null && t.getGame().getTeamSize() > 1;
        Purchasable maxBuyIn = null;
        // Picks the highest buy-in by amount; on a tie, the first one found stays. The x*
        // variables below describe the tournament's most expensive options, not what a given
        // player bought.
        for (Purchasable p : t.getBuyIns()) {
            if (p == null) continue;
            if (maxBuyIn == null || p.getAmount().compareTo(maxBuyIn.getAmount()) > 0) maxBuyIn = p;
        }
        Purchasable aoMax = null;
        Purchasable dcMax = null;
        Purchasable rbMax = null;
        // Takes the highest-priced addition of each type separately; a missing type leaves its x*
        // variables at 0.
        for (Purchasable a : t.getAdditions()) {
            if (Objects.equal(a.getType(), PurchasableType.ao)) {
                if (aoMax == null || a.getAmount().compareTo(aoMax.getAmount()) > 0) aoMax = a;
            }
            if (Objects.equal(a.getType(), PurchasableType.dc)) {
                if (dcMax == null || a.getAmount().compareTo(dcMax.getAmount()) > 0) dcMax = a;
            }
            if (Objects.equal(a.getType(), PurchasableType.rb)) {
                if (rbMax == null || a.getAmount().compareTo(rbMax.getAmount()) > 0) rbMax = a;
            }
        }
        boolean isCash = Objects.equal(t.getType(), Tournament.Type.cash);
        expr.setVariable("cash", isCash ? 1.0 : 0.0);
        // Only cash tournaments with at least one level get blind values, taken from the first
        // level and divided by 100; all other tournaments set 0.
        if (isCash && !t.getLevels().isEmpty()) {
            Level lvl = t.getLevels().get(0);
            expr.setVariable("sb", (double) lvl.getSmallBlind() / 100.);
            expr.setVariable("bb", (double) lvl.getBigBlind() / 100.);
        } else {
            expr.setVariable("sb", 0.0);
            expr.setVariable("bb", 0.0);
        }
        expr.setVariable("multi", stats.getDayCount() > 1 ? 1.0 : 0.0);
        expr.setVariable("num", stats.getPlayerCount());
        // Counts entries beyond one per player; for example, 50 performances by 40 players gives
        // re = 10.
        expr.setVariable("re", stats.getPerfCount() - stats.getPlayerCount());
        expr.setVariable("xbuy", maxBuyIn != null ? maxBuyIn.getAmount().doubleValue() : 0);
        expr.setVariable("xfee", maxBuyIn != null ? maxBuyIn.getFee().doubleValue() : 0);
        expr.setVariable("xpt", maxBuyIn != null ? maxBuyIn.getPoints() : 0);
        expr.setVariable("xao", aoMax != null ? aoMax.getAmount().doubleValue() : 0);
        expr.setVariable("xaof", aoMax != null ? aoMax.getFee().doubleValue() : 0);
        expr.setVariable("xaop", aoMax != null ? aoMax.getPoints() : 0);
        expr.setVariable("xdc", dcMax != null ? dcMax.getAmount().doubleValue() : 0);
        expr.setVariable("xdcf", dcMax != null ? dcMax.getFee().doubleValue() : 0);
        expr.setVariable("xdcp", dcMax != null ? dcMax.getPoints() : 0);
        expr.setVariable("xrb", rbMax != null ? rbMax.getAmount().doubleValue() : 0);
        expr.setVariable("xrbf", rbMax != null ? rbMax.getFee().doubleValue() : 0);
        expr.setVariable("xrbp", rbMax != null ? rbMax.getPoints() : 0);
        // This first query is only used to learn the page count. Pages of 100 are sorted by
        // points, so endPos is the player's place in that order.
        int totalPages = playerRepository.findAllByTournamentIdSortedByPoints(t.getId(), new PageRequest(0, 100)).getTotalPages();
        int endPos = 0;
        for (int page = 0; page < totalPages; page++) {
            Page<Player> players = playerRepository.findAllByTournamentIdSortedByPoints(t.getId(), new PageRequest(page, 100));
            for (Player p : players) {
                // The counter advances before the skip checks, so skipped players (card "0" or no
                // registrations) still occupy a place. If the 2nd player is skipped, the 3rd still
                // gets pos 3.
                ++endPos;
                if (p == null || Objects.equal(p.getClubCard(), "0")) continue;
                List<Registration> regs = registrationRepository.findByTournamentIdAndPlayerId(t.getId(), p.getId());
                if (regs.isEmpty()) continue;
                logger.debug("League '{}': calculating points in tournament '{}' for card '{}', {} registrations", l.getName(), t.getName(), p.getClubCard(), regs.size());
                BigDecimal buyIn = BigDecimal.ZERO;
                BigDecimal fee = BigDecimal.ZERO;
                BigDecimal prize = BigDecimal.ZERO;
                BigDecimal dayPrize = BigDecimal.ZERO;
                BigDecimal bounties = BigDecimal.ZERO;
                BigDecimal aoAmount = BigDecimal.ZERO;
                BigDecimal aoFee = BigDecimal.ZERO;
                BigDecimal dcAmount = BigDecimal.ZERO;
                BigDecimal dcFee = BigDecimal.ZERO;
                BigDecimal rbAmount = BigDecimal.ZERO;
                BigDecimal rbFee = BigDecimal.ZERO;
                double ao = 0, dc = 0, rb = 0, tl = 0;
                double minutes = 0;
                // Registrations without a performance add nothing here, but they are still counted
                // in ent through regs.size().
                for (Registration r : regs) {
                    Performance f = r.getPerformance();
                    if (f == null) continue;
                    buyIn = buyIn.add(r.getPurchasable().getAmount());
                    fee = fee.add(r.getPurchasable().getFee());
                    if (f.getPrize() != null) prize = prize.add(mustDivide ? f.getPrize().divide(teamSize, 2, RoundingMode.HALF_UP) : f.getPrize());
                    if (f.getDayPrize() != null) dayPrize = dayPrize.add(mustDivide ? f.getDayPrize().divide(teamSize, 2, RoundingMode.HALF_UP) : f.getDayPrize());
                    if (f.getBounties() != null) bounties = bounties.add(mustDivide ? f.getBounties().divide(teamSize, 2, RoundingMode.HALF_UP) : f.getBounties());
                    // Each purchase counts once, and its amount and fee are added to its own
                    // type's totals; other types are ignored.
                    for (Purchase a : purchaseRepository.findByTournamentAndPerformance(t.getId(), f.getId(), PurchaseRepository.OrderBy.timeDesc())) {
                        switch (a.getPurchasable().getType()) {
                        case ao:
                            ao += 1;
                            aoAmount = aoAmount.add(a.getPurchasable().getAmount());
                            aoFee = aoFee.add(a.getPurchasable().getFee());
                            break;
                        case dc:
                            dc += 1;
                            dcAmount = dcAmount.add(a.getPurchasable().getAmount());
                            dcFee = dcFee.add(a.getPurchasable().getFee());
                            break;
                        case rb:
                            rb += 1;
                            rbAmount = rbAmount.add(a.getPurchasable().getAmount());
                            rbFee = rbFee.add(a.getPurchasable().getFee());
                        default:
                            break;
                        }
                    }
                    tl += f.isTimeliness() ? 1.0 : 0;
                    // Only performances with an end time add to the playing time.
                    if (f.getEndTime() != null) minutes += Minutes.minutesBetween(f.getTime(), f.getEndTime()).getMinutes();
                }
                expr.setVariable("cpt", p.isTeamCaptain() ? 1.0 : 0.0);
                expr.setVariable("pos", endPos);
                expr.setVariable("top", endPos <= ServiceUtil.TOP_PLAYERS_COUNT ? 1.0 : 0.0);
                expr.setVariable("ent", regs.size());
                expr.setVariable("time", minutes);
                expr.setVariable("buy", buyIn.doubleValue());
                expr.setVariable("fee", fee.doubleValue());
                expr.setVariable("ao", aoAmount.doubleValue());
                expr.setVariable("aof", aoFee.doubleValue());
                expr.setVariable("aon", ao);
                expr.setVariable("dc", dcAmount.doubleValue());
                expr.setVariable("dcf", dcFee.doubleValue());
                expr.setVariable("dcn", dc);
                expr.setVariable("rb", rbAmount.doubleValue());
                expr.setVariable("rbf", rbFee.doubleValue());
                expr.setVariable("rbn", rb);
                expr.setVariable("tln", tl);
                expr.setVariable("pt", p.getStatusPoints());
                expr.setVariable("prz", prize.add(dayPrize).doubleValue());
                // itm looks at the main prize only, while prz also includes the day prize. For
                // example, prize 0 and day prize 20 give prz = 20 and itm = 0.
                expr.setVariable("itm", prize.compareTo(BigDecimal.ZERO) > 0 ? 1 : 0);
                expr.setVariable("bnt", bounties.doubleValue());
                // For example, a formula result of 12.4 with multiplier 2 gives 24.8, which rounds
                // to 25. Negative results become 0 and are skipped below, so players without
                // points get no rank rows.
                int points = BigDecimal.valueOf(expr.evaluate())
                        .multiply(BigDecimal.valueOf(multiplier))
                        .setScale(0, RoundingMode.HALF_UP)
                        .max(BigDecimal.ZERO)
                        .intValue();
                if (points <= 0) continue;
                // The row is found or created, then accumulated across tournaments. Team name and
                // captain flag are overwritten on each pass, so they reflect the last tournament
                // processed.
                LeagueRank leagueRank = leagueRankRepository.findOne(new LeagueRankPK(l.getId(), p.getId()));
                if (leagueRank == null) {
                    leagueRank = new LeagueRank(l.getId(), p.getId());
                    leagueRank.setLeague(l);
                    leagueRank.setPlayer(p);
                }
                leagueRank.setPoints(leagueRank.getPoints() + points);
                if (p.getTeam() != null) {
                    leagueRank.setTeam(p.getTeam().getName());
                    leagueRank.setTeamCaptain(p.isTeamCaptain());
                } else {
                    leagueRank.setTeamCaptain(false);
                }
                leagueRank.setLastUpdate(DateTime.now());
                leagueRankRepository.save(leagueRank);
                // This is the per-tournament score row keyed by league, tournament and player.
                // Both topPointsSum and the team calculation read from it.
                PlayerRank playerRank = playerRankRepository.findOne(new PlayerRankPK(l.getId(), t.getId(), p.getId()));
                if (playerRank == null) {
                    playerRank = new PlayerRank(l.getId(), t.getId(), p.getId());
                    playerRank.setLeague(l);
                    playerRank.setTournament(t);
                    playerRank.setPlayer(p);
                }
                playerRank.setPoints(playerRank.getPoints() + points);
                playerRank.setLastUpdate(DateTime.now());
                playerRankRepository.save(playerRank);
            }
        }
    }

    /**
     * Reads at most the first 100,000 ranks. Each total is rebuilt from the player's best
     * numResults PlayerRank scores; for example, with 3 and scores 50, 40, 30, 10 the total
     * becomes 120. The sum is cast from long to int.
     */
    @Transactional
    public void resetPointsOnlyForTopResults(long leagueId, int numResults) {
        Preconditions.checkArgument(leagueId > 0);
        Preconditions.checkArgument(numResults > 0);
        Page<LeagueRank> ranking = leagueRankRepository.findRanking(leagueId, new PageRequest(0, 100_000));
        for (LeagueRank rank : ranking) {
            if (rank != null) {
                long points = playerRankRepository.topPointsSum(leagueId, rank.getPk().getPlayer(), numResults);
                rank.setPoints((int) points);
                rank.setLastUpdate(DateTime.now());
                leagueRankRepository.save(rank);
            }
        }
    }

    @Transactional
    public void calcTeamPointsForTournament(League l, Tournament t) {
        Preconditions.checkNotNull(l);
        Preconditions.checkNotNull(t);
        // Cash tournaments, and tournaments that are neither ended nor filed, give no team points.
        if (t.getType().equals(Tournament.Type.cash) || (!t.getStatus().equals(Tournament.Status.ended) && !t.getStatus().equals(Tournament.Status.filed))) return;
        for (Team team : teamRepository.findByTournament(t.getId())) {
            int points = 0;
            // When a minimum team size is set, the team scores the sum of its best teamMinSize
            // PlayerRank rows, or 0 if it has fewer. For example, with a minimum of 3, scores 40,
            // 30, 20, 10 give 90, while only two rows give 0.
            if (l.getTeamMinSize() > 0) {
                List<PlayerRank> list = playerRankRepository.bestInTournamentByTeam(t.getId(), team.getName(), new PageRequest(0, l.getTeamMinSize(), PlayerRankRepository.OrderBy.pointsDesc())).getContent();
                if (list.size() >= l.getTeamMinSize()) {
                    for (int i = 0; i < l.getTeamMinSize(); i++) {
                        PlayerRank pr = list.get(i);
                        if (pr != null) points += pr.getPoints();
                    }
                }
            } else {
                // Without a minimum size, the repository's points sum for the team in this
                // tournament is used as is.
                points = teamRepository.pointsSum(t.getId(), team.getName()).intValue();
            }
            // The row is accumulated across tournaments like LeagueRank, and it is saved even when
            // the team scored 0 in this tournament.
            TeamRank teamRank = teamRankRepository.findOne(new TeamRankPK(l.getId(), team.getName()));
            if (teamRank == null) {
                teamRank = new TeamRank(l.getId(), team.getName());
                teamRank.setLeague(l);
                teamRank.setTeam(team);
            }
            teamRank.setPoints(teamRank.getPoints() + points);
            teamRank.setLastUpdate(DateTime.now());
            teamRankRepository.save(teamRank);
        }
    }

}
