/*
 * Describes a tournament or cash game as a serializable bean: server id, multi-room link,
 * visibility flags, game kind and name, date range, money amounts and re-entry rules. The
 * constructor starts the three amounts at BigDecimal.ZERO so they are non-null until a setter
 * replaces them, and setId keeps the id non-null because equals and hashCode read it directly.
 * Identity is the id alone, and toString shows only the name.
 */
package it.ralnelio.cmweb.api.client.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.LocalDate;

/**
 * Contains information about a Tournament or a cash game.
 *
 */
@XmlRootElement
public class TournamentDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0 rather than null because equals and hashCode call methods on it.
     */
    private Long id = 0L;
    /**
     * Set by the server when the tournament is played in several rooms.
     */
    private Long multiRoomId;
    private boolean multiRoomFinal;
    private boolean hidden;
    private String name;
    private GameKindEnum kind;
    private GameNameEnum game;
    /**
     * endDate is not set by the constructors and stays null until setEndDate.
     */
    private LocalDate startDate, endDate;
    /**
     * Amount and fee of the highest buy-in; zero for a freeroll.
     */
    private BigDecimal buyIn;
    private BigDecimal fee;
    private BigDecimal guaranteed;
    private ReEntryTypeEnum reEntryType;
    /**
     * Boxed, so it can be null, which is distinct from 0.
     */
    private Integer reEntryCount;
    private boolean hideNames;
    /**
     * Primitive flags read false unless set.
     */
    private boolean hidePrizes;

    /**
     * Amounts start at zero and flags at false.
     */
    public TournamentDTO(final String name, final LocalDate startDate) {
        // Name and start date may be null, as the no-argument constructor passes them; endDate,
        // kind, game and the re-entry fields stay null.
        this.name = name;
        this.startDate = startDate;
        this.buyIn = BigDecimal.ZERO;
        this.fee = BigDecimal.ZERO;
        this.guaranteed = BigDecimal.ZERO;
    }

    /**
     * Gives mappers an empty instance; name and start date stay null until set.
     */
    public TournamentDTO() {
        this(null, null);
    }

    public Long getId() {
        return this.id;
    }

    public void setId(final Long id) {
        // Null becomes 0, so a tournament without a server id has id 0.
        this.id = id == null ? 0L : id;
    }

    public Long getMultiRoomId() {
        return this.multiRoomId;
    }

    public void setMultiRoomId(final Long multiRoomId) {
        this.multiRoomId = multiRoomId;
    }

    public boolean isMultiRoomFinal() {
        return this.multiRoomFinal;
    }

    public void setMultiRoomFinal(final boolean multiRoomFinal) {
        this.multiRoomFinal = multiRoomFinal;
    }

    /**
     * Whether the tournament is hidden on the network site.
     *
     * @return true if hidden
     */
    public boolean getHidden() {
        return this.hidden;
    }

    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public GameKindEnum getKind() {
        return this.kind;
    }

    public void setKind(final GameKindEnum kind) {
        this.kind = kind;
    }

    public GameNameEnum getGame() {
        return this.game;
    }

    public void setGame(final GameNameEnum game) {
        this.game = game;
    }

    public LocalDate getStartDate() {
        return this.startDate;
    }

    public void setStartDate(final LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalDate getEndDate() {
        return this.endDate;
    }

    public void setEndDate(final LocalDate endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getBuyIn() {
        return this.buyIn;
    }

    public void setBuyIn(final BigDecimal buyIn) {
        // The caller's value replaces the zero default as given, null included.
        this.buyIn = buyIn;
    }

    public BigDecimal getFee() {
        return this.fee;
    }

    public void setFee(final BigDecimal fee) {
        this.fee = fee;
    }

    public BigDecimal getGuaranteed() {
        return this.guaranteed;
    }

    public void setGuaranteed(final BigDecimal guaranteed) {
        this.guaranteed = guaranteed;
    }

    public ReEntryTypeEnum getReEntryType() {
        return this.reEntryType;
    }

    public void setReEntryType(final ReEntryTypeEnum reEntryType) {
        this.reEntryType = reEntryType;
    }

    public Integer getReEntryCount() {
        return this.reEntryCount;
    }

    public void setReEntryCount(final Integer reEntryCount) {
        this.reEntryCount = reEntryCount;
    }

    public boolean isHideNames() {
        return this.hideNames;
    }

    public void setHideNames(final boolean hideNames) {
        this.hideNames = hideNames;
    }

    public boolean isHidePrizes() {
        return this.hidePrizes;
    }

    public void setHidePrizes(final boolean hidePrizes) {
        this.hidePrizes = hidePrizes;
    }

    /**
     * Identity is the id alone.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TournamentDTO that = (TournamentDTO) o;

        // Any two tournaments with id 0 are equal, e.g. two built with different names before
        // setId is called.
        return this.id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals; the Long hash folds the 64-bit id to 32 bits, so id 7 gives 7.
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        // Returns null for a tournament built with the no-argument constructor until setName is
        // called.
        return this.name;
    }
}
