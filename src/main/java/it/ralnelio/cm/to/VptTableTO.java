/*
 * Builds a serializable snapshot of a table, with its betting levels, countdown and a fixed list
 * of ten seats for XML binding. The main constructor puts the first registered player of each
 * performance at its seat position. It then fills every position still empty with a placeholder
 * seat, so the list always holds ten entries in seat order. The no-argument constructor leaves
 * seats null for the binding framework to fill through the setters.
 */
package it.ralnelio.cm.to;

import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Registration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VptTableTO implements Serializable {
    
    private static final long serialVersionUID = 1L;

    /**
     * Number of seats: positions run from 1 to this value and map to list indexes 0 to this value
     * minus one.
     */
    private static final int DEFAULT_TABLE_SIZE = 10;
        
    private int id;
    private int handNum;
    private int minChip;
    private int ante;
    private int smallBlind;
    private int bigBlind;
    private int remainingSeconds;
    private List<VptSeatTO> seats;

    public VptTableTO(int id, int ante, int smallBlind, int bigBlind, int remainingSeconds, List<Performance> performances) {
        this.id=id;
        // The hand number starts at 1 and the minimum chip at 25, whatever the arguments.
        this.handNum=1;
        this.minChip=25;
        this.ante=ante;
        this.smallBlind=smallBlind;
        this.bigBlind=bigBlind;
        this.remainingSeconds=remainingSeconds;

        this.seats = new ArrayList<VptSeatTO>(DEFAULT_TABLE_SIZE+1);
        // Filling the list with nulls first lets set place seats by index in any order, because
        // set on an empty list would throw.
        for(int i=0; i < DEFAULT_TABLE_SIZE; i++) {
            this.seats.add(null);
        }
        
        if (performances != null) {
            for(Performance performance : performances) {
                // A performance is skipped when it is null, has no seat, has no registrations or
                // has a null first registration; only the player of the first registration is
                // used.
                if(performance != null && performance.getSeat() != null && !performance.getRegistrations().isEmpty() && performance.getRegistrations().get(0)!= null){
                    Player player = performance.getRegistrations().get(0).getPlayer();
                    if(player != null){
                        // Seat position 3 goes to index 2. A position outside 1 to 10 throws
                        // IndexOutOfBoundsException, and a later performance with the same
                        // position overwrites the earlier one. The player id is narrowed to int.
                        this.seats.set(performance.getSeat().getPk().getPosition()-1, new VptSeatTO(player.getId().intValue(), performance.getSeat().getPk().getPosition(), player.getLastName(), performance.getPoints()));
                    }
                }
            }
        }
        // Empty seats are filled with placeholders
        for(int i=0; i < DEFAULT_TABLE_SIZE; i++) {
            // Any index still null gets a placeholder numbered i+1, so index 9 becomes seat 10.
            if (this.seats.get(i) == null) {
                this.seats.set(i, new VptSeatTO(i+1));
            }
        }        
    }
    
    public VptTableTO(int id, int ante, int smallBlind, int bigBlind, int remainingSeconds) {
        // With null performances, all ten seats are placeholders.
        this(id, ante, smallBlind, bigBlind, remainingSeconds, null);
    }
    
    /**
     * Leaves handNum, minChip and the betting values at zero, unlike the other constructors.
     */
    public VptTableTO() {
        this.id=0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getHandNum() {
        return handNum;
    }

    public void setHandNum(int handNum) {
        this.handNum = handNum;
    }

    public int getMinChip() {
        return minChip;
    }

    public void setMinChip(int minChip) {
        this.minChip = minChip;
    }

    public int getAnte() {
        return ante;
    }

    public void setAnte(int ante) {
        this.ante = ante;
    }

    public int getSmallBlind() {
        return smallBlind;
    }

    public void setSmallBlind(int smallBlind) {
        this.smallBlind = smallBlind;
    }

    public int getBigBlind() {
        return bigBlind;
    }

    public void setBigBlind(int bigBlind) {
        this.bigBlind = bigBlind;
    }

    public int getRemainingSeconds() {
        return remainingSeconds;
    }

    public void setRemainingSeconds(int remainingSeconds) {
        this.remainingSeconds = remainingSeconds;
    }

    public List<VptSeatTO> getSeats() {
        return seats;
    }

    public void setSeats(List<VptSeatTO> seats) {
        this.seats = seats;
    }

    @Override
    public String toString() {
        return "VptTableTO{" + "id=" + id + ", handNum=" + handNum + ", minChip=" + minChip + ", ante=" + ante + ", smallBlind=" + smallBlind + ", bigBlind=" + bigBlind + ", remainingSeconds=" + remainingSeconds + ", seats=" + seats + '}';
    }

    
}
