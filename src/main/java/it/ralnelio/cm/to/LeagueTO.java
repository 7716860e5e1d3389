/*
 * Builds a serializable JAXB snapshot of a league for transfer. Scalar fields are copied from the
 * League, and a provisions total supplied by the caller is stored, with null turned into zero. The
 * league's tournaments are walked to collect their distinct games and to count them. When the
 * league has a positive remote id, the constructor also builds a NetworkDataTO whose head and side
 * URLs start from the remote host string in AppContext. The empty constructor only sets id to 0
 * and leaves the remaining fields to the setters.
 */
package it.ralnelio.cm.to;

import it.ralnelio.cm.data.Game;
import it.ralnelio.cm.data.League;
import it.ralnelio.cm.data.League.Status;
import it.ralnelio.cm.data.LeagueTournament;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.platform.AppContext;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.LocalDate;

@XmlRootElement
public class LeagueTO implements Serializable {

    private static final long serialVersionUID = 1L;
	
	private Long id;
	private String name;
	private Status status;
	private LocalDate startDate;
	private LocalDate endDate;
	private String poster;
	private boolean posterUploaded;
	
	/**
	 * These provision settings are boxed and copied from the League unchanged, so any of them may
	 * be null.
	 */
	private Boolean provision;
    private Boolean provisionFromAddOn;
    private Boolean provisionFromDoubleChance;
    private Boolean provisionFromRebuy;
    private BigDecimal provisionValue;
    private BigDecimal provisionPercent;
    private BigDecimal residualProvision;
    
	private String pointsFormula;
    private boolean hideNames;
    private int topResults;
    
    private boolean teamEnabled;
    private int teamMinSize;
    
	private long standingsLayoutId;
    
    /**
     * Distinct games of the league's tournaments; duplicates collapse through Game's equals and
     * hashCode, so this can hold fewer entries than tournamentCount.
     */
    private Set<Game> games;
	private int tournamentCount;
	
	/**
	 * Total passed in by the caller, not computed here; the League constructor stores zero in
	 * place of null.
	 */
	private BigDecimal provisions;

    /**
     * Stays null unless the league has a positive remote id.
     */
    private NetworkDataTO networkData;

    /**
     * Only id gets a value here; games, provisions and networkData stay null and the primitives
     * zero or false.
     */
    public LeagueTO() {
		this.id = 0L;
	}

	/**
	 * league must be non-null, with a non-null standings layout and league tournament collection,
	 * since each of them is dereferenced.
	 */
	public LeagueTO(League league, BigDecimal provisions) {
		this.id = league.getId();
		this.name = league.getName();
		this.status = league.getStatus();
		this.startDate = league.getStartDate();
		this.endDate = league.getEndDate();
		this.poster = league.getPoster();
		this.posterUploaded = league.isPosterUploaded();
		
        this.provision = league.getProvision();
        this.provisionFromAddOn = league.getProvisionFromAddOn();
        this.provisionFromDoubleChance = league.getProvisionFromDoubleChance();
        this.provisionFromRebuy = league.getProvisionFromRebuy();
        this.provisionValue = league.getProvisionValue();
        this.provisionPercent = league.getProvisionPercent();
        this.residualProvision = league.getResidualProvision();

        this.pointsFormula = league.getPointsFormula();
        this.hideNames = league.isHideNames();
        this.topResults = league.getTopResults();
        
        this.teamEnabled = league.isTeamEnabled();
        this.teamMinSize = league.getTeamMinSize();
        
        // Only the layout's id is kept, not the layout object itself.
        this.standingsLayoutId = league.getStandingsLayout().getId();
        
		games = new HashSet<Game>();
		tournamentCount = 0;
		
		this.provisions = provisions != null ? provisions : BigDecimal.ZERO;

		// Null entries and entries without a tournament are skipped. For example, four entries
		// that are null, tournament-less, and two tournaments of the same game give a games set of
		// size 1 and a tournamentCount of 2.
		for (LeagueTournament lt: league.getLeagueTournaments()) {
			if (lt!=null) {
				Tournament t = lt.getTournament1();
				if (t != null) {
					games.add(t.getGame());
					tournamentCount++;
				}
			}
		}
		
        // The null check comes first because comparing a null id with > 0 would throw on unboxing;
        // an id of 0 or less yields no network data.
        if (league.getRemoteId() != null && league.getRemoteId() > 0) {
            // With remote id 42 the head URL is the remote host string followed by /leagues/42,
            // and the side URL below ends in /embed/l/42.
            String url = AppContext.getRemoteURL().getSchemaAndHost() + String.format("/leagues/%d", league.getRemoteId());
            // This constructor leaves hidden false and sideUrl null, which is why sideUrl is set
            // right after it.
            networkData = new NetworkDataTO(league.getRemoteId(), url, league.getLastUpload());
            networkData.setSideUrl(AppContext.getRemoteURL().getSchemaAndHost() + String.format("/embed/l/%d", league.getRemoteId()));
        }
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Status getStatus() {
		return status;
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public LocalDate getEndDate() {
		return endDate;
	}

	public String getPoster() {
		return poster;
	}

	public boolean isPosterUploaded() {
		return posterUploaded;
	}

    public Boolean getProvision() {
        return provision;
    }

    public Boolean getProvisionFromAddOn() {
        return provisionFromAddOn;
    }

    public Boolean getProvisionFromDoubleChance() {
        return provisionFromDoubleChance;
    }

    public Boolean getProvisionFromRebuy() {
        return provisionFromRebuy;
    }

    public BigDecimal getProvisionValue() {
        return provisionValue;
    }

    public BigDecimal getProvisionPercent() {
        return provisionPercent;
    }

    public BigDecimal getResidualProvision() {
        return residualProvision;
    }
    
    public String getPointsFormula() {
    	return pointsFormula;
    }

    public boolean isHideNames() {
        return hideNames;
    }

    public int getTopResults() {
        return topResults;
    }

    public boolean isTeamEnabled() {
        return teamEnabled;
    }

    public int getTeamMinSize() {
        return teamMinSize;
    }

    public long getStandingsLayoutId() {
        return standingsLayoutId;
    }

    /**
     * Returns the live set, so changes made by the caller show up in this object.
     */
    public Set<Game> getGames() {
    	return games;
    }
    
    public int getTournamentCount() {
    	return tournamentCount;
    }

	/**
	 * Non-null after the League constructor; it can become null again only through setProvisions.
	 */
	public BigDecimal getProvisions() {
		return provisions;
	}

    public NetworkDataTO getNetworkData() {
        return networkData;
    }

	public void setId(Long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setStartDate(LocalDate startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(LocalDate endDate) {
		this.endDate = endDate;
	}

	public void setPoster(String poster) {
		this.poster = poster;
	}

	public void setPosterUploaded(boolean posterUploaded) {
		this.posterUploaded = posterUploaded;
	}

    public void setProvision(Boolean provision) {
        this.provision = provision;
    }

    public void setProvisionFromAddOn(Boolean provisionFromAddOn) {
        this.provisionFromAddOn = provisionFromAddOn;
    }

    public void setProvisionFromDoubleChance(Boolean provisionFromDoubleChance) {
        this.provisionFromDoubleChance = provisionFromDoubleChance;
    }

    public void setProvisionFromRebuy(Boolean provisionFromRebuy) {
        this.provisionFromRebuy = provisionFromRebuy;
    }

    public void setProvisionValue(BigDecimal provisionValue) {
        this.provisionValue = provisionValue;
    }

    public void setProvisionPercent(BigDecimal provisionPercent) {
        this.provisionPercent = provisionPercent;
    }

    public void setResidualProvision(BigDecimal residualProvision) {
        this.residualProvision = residualProvision;
    }
    
    public void setPointsFormula(String pointsFormula) {
    	this.pointsFormula = pointsFormula;
    }

    public void setHideNames(boolean hideNames) {
        this.hideNames = hideNames;
    }

    public void setTopResults(int topResults) {
        this.topResults = topResults;
    }

    public void setTeamEnabled(boolean teamEnabled) {
        this.teamEnabled = teamEnabled;
    }

    public void setTeamMinSize(int teamMinSize) {
        this.teamMinSize = teamMinSize;
    }

    public void setStandingsLayoutId(long standingsLayoutId) {
        this.standingsLayoutId = standingsLayoutId;
    }

    public void setGames(Set<Game> games) {
		this.games = games;
	}

	public void setTournamentCount(int tournamentCount) {
		this.tournamentCount = tournamentCount;
	}

	public void setProvisions(BigDecimal provisions) {
		this.provisions = provisions;
	}

    public void setNetworkData(NetworkDataTO networkData) {
        this.networkData = networkData;
    }
}
