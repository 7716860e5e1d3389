package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Acquistabili.
 *
 */
@Getter
@Setter
@ToString(of = "type")
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "ITEM")
@XmlRootElement
public class Purchasable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    private Long id;

    @NotNull
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private PurchasableType type;

    /**
     * Amount and fee hold 10 digits with 2 decimals, so at most 99999999.99, and must not be
     * negative.
     */
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(precision = 10, scale = 2)
    private BigDecimal amount;

    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(precision = 10, scale = 2)
    private BigDecimal fee;

    @Min(0)
    @Basic(optional = false)
    private int points;

    /**
     * Maximum number of purchases. The short constructor sets it to 0.
     */
    @Min(0)
    @Column(name = "N_MAX")
    private int max;

    /**
     * Level bounds are nullable and, when set, must be at least 1. The short and default
     * constructors leave both null.
     */
    @Min(1)
    @Column(name = "START_LVL")
    private Integer lowerLimit;

    @Min(1)
    @Column(name = "END_LVL")
    private Integer upperLimit;

    @Basic(optional = false)
    private boolean alert;

    /**
     * Left out of JSON output, and required both by validation and by the mapping.
     */
    @JsonIgnore
    @NotNull
    @JoinColumn(name = "TOURNAMENT", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    private Tournament tournament;

    /**
     * Removing a day from this list deletes its row.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "purchasable")
    private List<PurchasableDay> days;

    /**
     * Lists the constraints where this item is the constrained side. Removing one from the list
     * deletes it.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "constrained")
    private List<PurchasableConstraint> preconditions;

    /**
     * Costruisce un nuovo acquistabile.
     *
     * @param tournament il torneo di cui l'acquistabile fa parte
     * @param type il tipo
     * @param amount l'importo
     * @param fee il diritto di segreteria
     * @param points i punti
     * @param max il massimo numero di acquisti ammessi
     * @param lowerLimit il livello minimo in cui è possibile acquistare
     * @param upperLimit il livello massimo in cui è possibile acquistare
     * @param alert indica se l'acquisto deve essere notificato
     */
    public Purchasable(Tournament tournament, PurchasableType type, BigDecimal amount, BigDecimal fee, int points,
            int max, Integer lowerLimit, Integer upperLimit, boolean alert) {
        this.type = type;
        this.amount = amount;
        this.fee = fee;
        this.points = points;
        this.max = max;
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.alert = alert;
        this.tournament = tournament;
        days = new ArrayList<>();
        preconditions = new ArrayList<>();
    }

    /**
     * Costruisce un nuovo acquistabile.
     *
     * @param tournament il torneo di cui l'acquistabile fa parte
     * @param type il tipo
     * @param amount l'importo
     * @param fee il diritto di segreteria
     * @param points i punti
     */
    public Purchasable(Tournament tournament, PurchasableType type, BigDecimal amount, BigDecimal fee, int points) {
        this(tournament, type, amount, fee, points, 0, null, null, false);
    }

    /**
     * Costruttore di default.
     */
    public Purchasable() {
        // Tournament, type, amount and fee stay null, so validation fails until they are set.
        this(null, null, null, null, 0, 0, null, null, false);
    }

    /**
     * Indica se il valore in Player Points dell'acquistabile deve essere calcolato a partire dalla media.
     *
     * @return true se i PP vanno calcolati come media, false altrimenti
     */
    @JsonIgnore
    public boolean useAverage() {
        // A value of zero means the Player Points are computed from the average. Negative values
        // are rejected by @Min(0).
        return points <= 0;
    }

}
