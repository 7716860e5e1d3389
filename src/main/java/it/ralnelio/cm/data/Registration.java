/*
 * Persists one player's entry for a purchasable item on a given day, with payment state, money
 * amounts, points and linked jackpot rows. Each constructor here chains into the five-argument
 * one, which fills in the defaults, while ofPlayer builds a bare instance that points at a player
 * by id. Equality and hash code use id alone.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.joda.time.DateTime;

@Data
@Entity
@ToString(of = {"id", "purchasable"})
@EqualsAndHashCode(of = "id")
@XmlRootElement
public class Registration {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    private Long id = 0L;
    @JsonIgnore
    @NotNull
    @Basic(optional = false)
    @Column(name = "REG_TIME")
    private DateTime time;
    // Second, read-only mapping of REG_TIME: only time writes the column, and this field exposes
    // the same stored value as a java.util.Date once loaded.
    @JsonIgnore
    @Column(name = "REG_TIME", updatable = false, insertable = false)
    private Date timeAsDate;
    @JsonIgnore
    @Column(name = "LAST_UPDATE")
    private DateTime lastUpdate;
    @NotNull
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private Payment payment;
    // Precision 10 and scale 2 allow eight digits before the point and two after, e.g.
    // 12345678.90.
    @Column(name = "BUYIN", precision = 10, scale = 2)
    private BigDecimal amount;
    @Column(precision = 10, scale = 2)
    private BigDecimal fee;
    @Min(0)
    private Integer points;
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(precision = 10, scale = 2)
    private BigDecimal prize;
    @Min(0)
    @Column(precision = 10, scale = 2)
    private BigDecimal bounties;
    @NotNull
    @JoinColumn(name = "PLAYER", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    private Player player;
    @JsonIgnore
    @NotNull
    @JoinColumn(name = "DAY", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    private Day day;
    @JsonIgnore
    @NotNull
    @JoinColumn(name = "ITEM", referencedColumnName = "ID")
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    private Purchasable purchasable;
    @JsonIgnore
    @JoinColumn(name = "PERFORMANCE", referencedColumnName = "ID")
    @ManyToOne(fetch = FetchType.LAZY)
    private Performance performance;
    @JsonIgnore
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "registration1")
    private List<RegistrationJackpot> registrationJackpots;

    public Registration(Day d, Purchasable p, Performance perf, DateTime time, Payment payment) {
        // A null time falls back to the current instant; prize and bounties start at zero so the
        // non-null prize rule holds, while amount, fee and points stay null.
        this.time = time != null ? time : DateTime.now();
        this.payment = payment;
        this.prize = BigDecimal.ZERO;
        this.bounties = BigDecimal.ZERO;
        this.day = d;
        this.purchasable = p;
        this.performance = perf;
        registrationJackpots = new ArrayList<>();
    }

    public Registration(Day d, Purchasable p, Payment payment) {
        this(d, p, null, DateTime.now(), payment);
    }

    public Registration(Day d, Purchasable p) {
        this(d, p, null, DateTime.now(), Payment.not_paid);
    }

    public Registration() {
        this(null, null, null, DateTime.now(), Payment.not_paid);
    }

    // Builds an unsaved registration with no day, item or performance, whose player is a new
    // Player made from the id alone.
    public static Registration ofPlayer(Long playerId) {
        Registration r = new Registration(null, null, null, DateTime.now(), Payment.not_paid);
        r.player = new Player(playerId);
        return r;
    }
}
