/*
 * Joins one player to one performance and records the money spent and the prizes won, both
 * starting at BigDecimal zero. The player and performance ids alone decide equals and hashCode, so
 * the amounts can be updated without changing identity. toString prints the pair as
 * player-performance.
 */
package it.ralnelio.cmweb.api.client.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Links a player to a {@link PerformanceDTO}.
 *
 */
@XmlRootElement
public class PlayerPerformanceDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long player;
    private long performance;
    /**
     * BigDecimal keeps money amounts exact; the setters accept null, which replaces the zero
     * default.
     */
    private BigDecimal spent;
    private BigDecimal prizes;

    public PlayerPerformanceDTO(final long player,
                                final long performance) {
        this.player = player;
        this.performance = performance;
        this.spent = BigDecimal.ZERO;
        this.prizes = BigDecimal.ZERO;
    }

    public PlayerPerformanceDTO() {
        // Both ids stay 0 until they are set.
        this(0, 0);
    }

    public long getPlayer() {
        return this.player;
    }

    public void setPlayer(final long player) {
        this.player = player;
    }

    public long getPerformance() {
        return this.performance;
    }

    public void setPerformance(final long performance) {
        this.performance = performance;
    }

    public BigDecimal getSpent() {
        return this.spent;
    }

    /**
     * The amount of money spent at a tournament.
     *
     * @param spent {@link BigDecimal}
     */
    public void setSpent(final BigDecimal spent) {
        this.spent = spent;
    }

    public BigDecimal getPrizes() {
        return this.prizes;
    }


    /**
     * The amount of money won at a tournament.
     *
     * @param prizes {@link BigDecimal}
     */
    public void setPrizes(final BigDecimal prizes) {
        this.prizes = prizes;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PlayerPerformanceDTO that = (PlayerPerformanceDTO) o;

        if (this.player != that.player) {
            return false;
        }

        return this.performance == that.performance;
    }

    @Override
    public int hashCode() {
        // Folds each id as x ^ (x >>> 32) and combines with 31: player 5 and performance 9 give 31
        // * 5 + 9 = 164.
        int result = (int) (this.player ^ this.player >>> Integer.SIZE);
        result = 31 * result + (int) (this.performance ^ this.performance >>> Integer.SIZE);

        return result;
    }

    @Override
    public String toString() {
        // For example, player 5 and performance 9 print as "5-9".
        return String.format("%d-%d", this.player, this.performance);
    }
}
