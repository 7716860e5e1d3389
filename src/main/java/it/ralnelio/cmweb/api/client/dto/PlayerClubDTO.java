package it.ralnelio.cmweb.api.client.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains information about two items:
 *
 * <ul>
 *     <li>The amount of credit that a player has at a club</li>
 *     <li>Whether a Player is a player of a club</li>
 * </ul>
 *
 */
@XmlRootElement
public class PlayerClubDTO implements Serializable {

    /**
     * Credits start at BigDecimal.ZERO; the no-arg constructor leaves club null.
     */
    private static final long serialVersionUID = 1L;

    private long player;
    private String club;
    private BigDecimal credits;

    public PlayerClubDTO(final long player,
                         final String club) {
        this.player = player;
        this.club = club;
        this.credits = BigDecimal.ZERO;
    }

    public PlayerClubDTO() {
        this(0, null);
    }

    public long getPlayer() {
        return this.player;
    }

    public void setPlayer(final long player) {
        this.player = player;
    }

    public String getClub() {
        return this.club;
    }

    public void setClub(final String club) {
        this.club = club;
    }

    /**
     * The credits for the Player at the club.
     *
     * @return {@link BigDecimal}
     */
    public BigDecimal getCredits() {
        return this.credits;
    }

    public void setCredits(final BigDecimal credits) {
        this.credits = credits;
    }

    /**
     * Equal when player and club match; credits are ignored. Club names are compared with
     * String.equals, so the comparison is case-sensitive.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PlayerClubDTO that = (PlayerClubDTO) o;

        if (this.player != that.player) {
            return false;
        }

        return Objects.equals(this.club, that.club);
    }

    @Override
    public int hashCode() {
        // The player id is folded as x ^ (x >>> 32), then combined as 31 * that + Objects.hashCode(club).
        int result = (int) (this.player ^ this.player >>> Integer.SIZE);
        result = 31 * result + Objects.hashCode(this.club);

        return result;
    }

    @Override
    public String toString() {
        // Player id, then club, e.g. player 7 at club "main" gives "7-main".
        return String.format("%d-%s", this.player, this.club);
    }
}
