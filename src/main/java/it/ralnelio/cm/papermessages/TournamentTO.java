/*
 * Flattens a Tournament into a serializable object of plain fields. updateWith copies the
 * tournament's id, name and start date, takes the largest buy-in and its fee, and repeats those
 * two values as re-entry values when re-entry applies. The string setters, which updateWith also
 * uses, turn null into an empty string and cut the text to a fixed length, so those fields are
 * never null.
 */
package it.ralnelio.cm.papermessages;

import com.google.common.base.Preconditions;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.Tournament;

import java.io.Serializable;
import java.sql.Timestamp;

public class TournamentTO implements Serializable {

    private static final long serialVersionUID = -6735831854164946964L;

    /**
     * Separate from code and tournamentId: updateWith never sets it, so it keeps the value from
     * setId, or 0.
     */
    private int id;
    private String tournamentId;
    private int code;
    private String description;
    private Timestamp startTime;
    private double buyIn;
    private double fee;
    private double reEntryAmount;
    private double reEntryFee;

    public TournamentTO() {
        super();
        this.id = 0;
        this.tournamentId = "";
        this.code = 0;
        this.description = "";
        this.startTime = null;
        this.buyIn = 0.0;
        this.fee = 0.0;
        this.reEntryAmount = 0.0;
        this.reEntryFee = 0.0;
    }

    /**
     * Overwrites every field except id and returns this for chaining; a null tournament throws
     * NullPointerException before any field changes.
     */
    public TournamentTO updateWith(Tournament tournament) {
        Preconditions.checkNotNull(tournament);
        // Amount is the highest buy_in amount
        Purchasable maxBuyIn = null;
        // Null entries are skipped, and the strict greater-than keeps the first of equal amounts:
        // for amounts 10, 25, 25 the first 25 wins and its fee is used. With no buy-ins, buyIn and
        // fee both become 0.0.
        for (Purchasable p : tournament.getBuyIns()) {
            if (p != null) {
                if (maxBuyIn == null || p.getAmount().compareTo(maxBuyIn.getAmount()) > 0) {
                    maxBuyIn = p;
                }
            }
        }
        setTournamentId(tournament.getId().toString());
        this.code = tournament.getId().intValue();
        setDescription(tournament.getName());
        // Converted through epoch milliseconds; a missing start date leaves startTime null.
        setStartTime(tournament.getStartDate() != null ? new Timestamp(tournament.getStartDate().toDate().getTime()) : null);
        this.buyIn = maxBuyIn != null ? maxBuyIn.getAmount().doubleValue() : 0.0;
        this.fee = maxBuyIn != null ? maxBuyIn.getFee().doubleValue() : 0.0;

        // Re-Entry is enabled if some day allows returns or a re-entry type is set
        boolean isReturnEnabled = false;
        // Null days are skipped, and the loop stops at the first day whose return count is above
        // zero.
        for (Day d : tournament.getDays()) {
            if (d != null && d.getReturnCount() > 0) {
                isReturnEnabled = true;
                break;
            }
        }
        // Must run after buyIn and fee are set, since it copies them: with buyIn 100 and fee 10
        // and re-entry enabled, this gives 100 and 10; otherwise both are 0.0.
        this.reEntryAmount = isReturnEnabled || tournament.getReEntryType() != null ? this.buyIn : 0.0;
        this.reEntryFee = isReturnEnabled || tournament.getReEntryType() != null ? this.fee : 0.0;

        return this;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTournamentId() {
        return tournamentId;
    }

    /**
     * Null becomes an empty string; a 60-character id keeps only its first 50 characters.
     */
    public void setTournamentId(final String tournamentId) {
        this.tournamentId = tournamentId != null ? tournamentId : "";
        if (this.tournamentId.length() > 50) {
            this.tournamentId = this.tournamentId.substring(0, 50);
        }
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Same rule as setTournamentId, but with a 255-character limit.
     */
    public void setDescription(final String description) {
        this.description = description != null ? description : "";
        if (this.description.length() > 255) {
            this.description = this.description.substring(0, 255);
        }
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    public double getBuyIn() {
        return buyIn;
    }

    public void setBuyIn(double buyIn) {
        this.buyIn = buyIn;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public double getReEntryAmount() {
        return reEntryAmount;
    }

    public void setReEntryAmount(double reEntryAmount) {
        this.reEntryAmount = reEntryAmount;
    }

    public double getReEntryFee() {
        return reEntryFee;
    }

    public void setReEntryFee(double reEntryFee) {
        this.reEntryFee = reEntryFee;
    }

    @Override
    public String toString() {
        return "TournamentTO{" +
                "id=" + id +
                ", tournamentId='" + tournamentId + '\'' +
                ", code=" + code +
                ", description='" + description + '\'' +
                ", startTime=" + startTime +
                ", buyIn=" + buyIn +
                ", fee=" + fee +
                ", reEntryAmount=" + reEntryAmount +
                ", reEntryFee=" + reEntryFee +
                '}';
    }

}
