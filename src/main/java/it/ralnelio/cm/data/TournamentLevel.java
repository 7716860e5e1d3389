/*
 * Blind level that belongs to one tournament, told apart from other NewLevel kinds by the
 * discriminator value TRNMT. It adds a required duration in minutes and a pause flag to the
 * inherited number, ante and blinds. The setters do not clear the stakes of a pause level;
 * checkPause does that when called.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Basic;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter @Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true, of = {"minutes", "pause", "tournament"})

@Entity
@DiscriminatorValue("TRNMT")
@XmlRootElement
public class TournamentLevel extends NewLevel {
    static final long serialVersionUID = 2233208589547802522L;
    
    
    /** Duration of the level in minutes */
    @Min(0) @NotNull
    @Basic(optional = false) private int minutes;
    @NotNull
    @Basic(optional = false) private boolean pause;

    // Required owner of the level, kept out of JSON output.
    @JsonIgnore    
    @NotNull
    @JoinColumn(name = "TOURNAMENT", referencedColumnName = "ID") @ManyToOne(optional = false)
    private Tournament tournament;
    
    
    public TournamentLevel(int number, int ante, int smallBlind, int bigBlind, Tournament tournament, int minutes, boolean pause) {
        super(number, ante, smallBlind, bigBlind);
        this.tournament = tournament;
        this.minutes = minutes;
        this.pause = pause;
    }
    
    public TournamentLevel() {
        super();
        minutes = 0;
        pause = false;
    }    

    // Only a level flagged as pause changes: ante and both blinds become 0, so 100/200/400 turns
    // into 0/0/0, while a playing level keeps its values.
    public void checkPause() {
        if (isPause()) {
            setAnte(0);
            setSmallBlind(0);
            setBigBlind(0);            
        }
    }

    // Paired with callSuper equality, this keeps a TournamentLevel from ever equaling an instance
    // that is not a TournamentLevel.
    @Override
    protected boolean canEqual(Object other) {
        return other instanceof TournamentLevel;
    }
    
    
}
