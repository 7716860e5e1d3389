/*
 * Stores one display layout as a JPA entity in the VIEWER_LAYOUT table: its kind, name, visibility
 * flags, color strings and optional background and audio file names. Each public getter and setter
 * hands off to a matching _persistence_get_ or _persistence_set_ accessor. That accessor first
 * checks through the fetch group whether the attribute is loaded; a setter then reports old and
 * new values to any registered PropertyChangeListener before it writes the field. The remaining
 * members implement EclipseLink's weaving interfaces, giving the persistence layer access by
 * attribute name, shallow cloning and slots for session, cache key, primary key, fetch group and
 * REST links. Equality and hashing rest on the id alone.
 */
package it.ralnelio.cm.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * Implements Cloneable so that _persistence_shallow_clone can use Object.clone without a
 * CloneNotSupportedException. The EclipseLink interfaces are the contract the persistence layer
 * drives through the _persistence_ members further down. The JAXB root annotation lets the entity
 * be marshalled as XML.
 */
@XmlRootElement
@Table(name = "VIEWER_LAYOUT")
@Entity
public class ViewerLayout implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker,
        PersistenceWeavedChangeTracking, PersistenceWeavedRest {

    /**
     * With IDENTITY generation the database assigns the key on insert, so a value set here before
     * persisting is not what ends up stored.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    private Long id;

    /**
     * Stored by ordinal: none is 0, base 1, classic 2, hero 3. Reordering the constants or
     * inserting one before hero changes what existing rows mean.
     */
    @Enumerated(EnumType.ORDINAL)
    @NotNull
    @Basic(optional = false)
    private Type type;

    /**
     * Must hold 3 to 255 characters when validated. The id-only and no-argument constructors leave
     * it null, so callers must set it before validation runs.
     */
    @NotNull
    @Size(min = 3, max = 255)
    @Basic(optional = false)
    private String name;

    @NotNull
    @Basic(optional = false)
    private boolean editable;

    @NotNull
    @Column(name = "HIDE_PRIZE_POOL")
    @Basic(optional = false)
    private boolean hidePrizePool;

    /**
     * The Java name and the column name differ here: hidePurchases is stored in HIDE_ADDON.
     * Queries written against the column must use that name.
     */
    @NotNull
    @Column(name = "HIDE_ADDON")
    @Basic(optional = false)
    private boolean hidePurchases;

    /**
     * Stored in HIDE_BUYIN.
     */
    @NotNull
    @Column(name = "HIDE_BUYIN")
    @Basic(optional = false)
    private boolean hideBuyins;

    @NotNull
    @Column(name = "HIDE_BORDER")
    @Basic(optional = false)
    private boolean hideBorder;

    @NotNull
    @Column(name = "HIDE_PLAYERS")
    @Basic(optional = false)
    private boolean hidePlayers;

    /**
     * Stored in the HIDE_LATE column, not a column named after the field.
     */
    @NotNull
    @Column(name = "HIDE_LATE")
    @Basic(optional = false)
    private boolean hideRegisterUntil;

    @NotNull
    @Column(name = "HIDE_ENTRIES")
    @Basic(optional = false)
    private boolean hideEntries;

    /**
     * Stored in HIDE_RE. The separate flag below has its own SEPARATE_RE column.
     */
    @NotNull
    @Column(name = "HIDE_RE")
    @Basic(optional = false)
    private boolean hideReEntries;

    @NotNull
    @Column(name = "SEPARATE_RE")
    @Basic(optional = false)
    private boolean separateReEntries;

    /**
     * Color fields hold free-form strings of 3 to 16 characters; the format is not checked here.
     * This one and the next five are required.
     */
    @NotNull
    @Size(min = 3, max = 16)
    @Column(name = "BG_COLOR")
    @Basic(optional = false)
    private String backColor;

    @NotNull
    @Size(min = 3, max = 16)
    @Column(name = "LABEL_COLOR")
    @Basic(optional = false)
    private String labelColor;

    @NotNull
    @Size(min = 3, max = 16)
    @Column(name = "TEXT_COLOR")
    @Basic(optional = false)
    private String textColor;

    @NotNull
    @Size(min = 3, max = 16)
    @Column(name = "CLOCK_COLOR")
    @Basic(optional = false)
    private String clockColor;

    @NotNull
    @Size(min = 3, max = 16)
    @Column(name = "PAUSE_COLOR")
    @Basic(optional = false)
    private String pauseColor;

    @NotNull
    @Size(min = 3, max = 16)
    @Column(name = "TICKER_COLOR")
    @Basic(optional = false)
    private String tickerColor;

    @Size(min = 3, max = 16)
    @Column(name = "BORDER_COLOR")
    private String borderColor;

    /**
     * File-name fields have only a maximum length. Null and the empty string both pass validation.
     */
    @Size(max = 255)
    @Column(name = "HEADER_LEFT_BG_FILE")
    private String leftHeaderBg;

    @Size(max = 255)
    @Column(name = "HEADER_RIGHT_BG_FILE")
    private String rightHeaderBg;

    @Size(max = 255)
    @Column(name = "FOOTER_BG_FILE")
    private String footerBg;

    @Size(max = 255)
    @Column(name = "MAIN_BG_FILE")
    private String mainBg;

    @Size(max = 255)
    @Column(name = "LEVEL_AUDIO_FILE")
    private String levelAudio;

    static final long serialVersionUID = -2431540851024906146L;

    /**
     * Sets every hide flag and separateReEntries to false and editable to true. Pause color is
     * copied from the clock color and ticker color from the text color. For example, clockColor
     * "red" and textColor "white" give pauseColor "red" and tickerColor "white". Fields are
     * assigned directly, so no change event fires and no fetch check runs.
     */
    public ViewerLayout(Long id, Type type, String name, String backColor, String labelColor, String textColor, String clockColor) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.editable = true;
        this.hidePrizePool = false;
        this.hidePurchases = false;
        this.hideBuyins = false;
        this.hideBorder = false;
        this.hidePlayers = false;
        this.hideRegisterUntil = false;
        this.hideEntries = false;
        this.hideReEntries = false;
        this.separateReEntries = false;
        this.backColor = backColor;
        this.labelColor = labelColor;
        this.textColor = textColor;
        this.clockColor = clockColor;
        this.pauseColor = clockColor;
        this.tickerColor = textColor;
    }

    /**
     * Uses Type.base and leaves the name and the four passed colors null. Pause and ticker colors
     * therefore end up null too, because they copy the clock and text colors.
     */
    public ViewerLayout(Long id) {
        this(id, Type.base, null, null, null, null, null);
    }

    /**
     * Starts with id 0, not null. Two layouts built this way compare equal and share hash code 59
     * until one gets a different id.
     */
    public ViewerLayout() {
        this(0L);
    }

    /**
     * Getters read through the _persistence_get_ accessor so an unloaded attribute is handled
     * before its field is returned. Reading the field directly would skip that check.
     */
    public Long getId() {
        return this._persistence_get_id();
    }

    public Type getType() {
        return this._persistence_get_type();
    }

    public String getName() {
        return this._persistence_get_name();
    }

    public boolean isEditable() {
        return this._persistence_get_editable();
    }

    public boolean isHidePrizePool() {
        return this._persistence_get_hidePrizePool();
    }

    public boolean isHidePurchases() {
        return this._persistence_get_hidePurchases();
    }

    public boolean isHideBuyins() {
        return this._persistence_get_hideBuyins();
    }

    public boolean isHideBorder() {
        return this._persistence_get_hideBorder();
    }

    public boolean isHidePlayers() {
        return this._persistence_get_hidePlayers();
    }

    public boolean isHideRegisterUntil() {
        return this._persistence_get_hideRegisterUntil();
    }

    public boolean isHideEntries() {
        return this._persistence_get_hideEntries();
    }

    public boolean isHideReEntries() {
        return this._persistence_get_hideReEntries();
    }

    public boolean isSeparateReEntries() {
        return this._persistence_get_separateReEntries();
    }

    public String getBackColor() {
        return this._persistence_get_backColor();
    }

    public String getLabelColor() {
        return this._persistence_get_labelColor();
    }

    public String getTextColor() {
        return this._persistence_get_textColor();
    }

    public String getClockColor() {
        return this._persistence_get_clockColor();
    }

    public String getPauseColor() {
        return this._persistence_get_pauseColor();
    }

    public String getTickerColor() {
        return this._persistence_get_tickerColor();
    }

    public String getBorderColor() {
        return this._persistence_get_borderColor();
    }

    public String getLeftHeaderBg() {
        return this._persistence_get_leftHeaderBg();
    }

    public String getRightHeaderBg() {
        return this._persistence_get_rightHeaderBg();
    }

    public String getFooterBg() {
        return this._persistence_get_footerBg();
    }

    public String getMainBg() {
        return this._persistence_get_mainBg();
    }

    public String getLevelAudio() {
        return this._persistence_get_levelAudio();
    }

    /**
     * Setters write through the _persistence_set_ accessor so the fetch check runs and the change
     * listener sees the old and new values. Assigning the field directly would leave a
     * change-tracking session unaware of the edit.
     */
    public void setId(Long id) {
        this._persistence_set_id(id);
    }

    public void setType(Type type) {
        this._persistence_set_type(type);
    }

    public void setName(String name) {
        this._persistence_set_name(name);
    }

    public void setEditable(boolean editable) {
        this._persistence_set_editable(editable);
    }

    public void setHidePrizePool(boolean hidePrizePool) {
        this._persistence_set_hidePrizePool(hidePrizePool);
    }

    public void setHidePurchases(boolean hidePurchases) {
        this._persistence_set_hidePurchases(hidePurchases);
    }

    public void setHideBuyins(boolean hideBuyins) {
        this._persistence_set_hideBuyins(hideBuyins);
    }

    public void setHideBorder(boolean hideBorder) {
        this._persistence_set_hideBorder(hideBorder);
    }

    public void setHidePlayers(boolean hidePlayers) {
        this._persistence_set_hidePlayers(hidePlayers);
    }

    public void setHideRegisterUntil(boolean hideRegisterUntil) {
        this._persistence_set_hideRegisterUntil(hideRegisterUntil);
    }

    public void setHideEntries(boolean hideEntries) {
        this._persistence_set_hideEntries(hideEntries);
    }

    public void setHideReEntries(boolean hideReEntries) {
        this._persistence_set_hideReEntries(hideReEntries);
    }

    public void setSeparateReEntries(boolean separateReEntries) {
        this._persistence_set_separateReEntries(separateReEntries);
    }

    public void setBackColor(String backColor) {
        this._persistence_set_backColor(backColor);
    }

    public void setLabelColor(String labelColor) {
        this._persistence_set_labelColor(labelColor);
    }

    public void setTextColor(String textColor) {
        this._persistence_set_textColor(textColor);
    }

    public void setClockColor(String clockColor) {
        this._persistence_set_clockColor(clockColor);
    }

    public void setPauseColor(String pauseColor) {
        this._persistence_set_pauseColor(pauseColor);
    }

    public void setTickerColor(String tickerColor) {
        this._persistence_set_tickerColor(tickerColor);
    }

    public void setBorderColor(String borderColor) {
        this._persistence_set_borderColor(borderColor);
    }

    public void setLeftHeaderBg(String leftHeaderBg) {
        this._persistence_set_leftHeaderBg(leftHeaderBg);
    }

    public void setRightHeaderBg(String rightHeaderBg) {
        this._persistence_set_rightHeaderBg(rightHeaderBg);
    }

    public void setFooterBg(String footerBg) {
        this._persistence_set_footerBg(footerBg);
    }

    public void setMainBg(String mainBg) {
        this._persistence_set_mainBg(mainBg);
    }

    public void setLevelAudio(String levelAudio) {
        this._persistence_set_levelAudio(levelAudio);
    }

    /**
     * The XML type name is set explicitly so the nested enum gets its own schema name when the
     * layout is marshalled.
     */
    @XmlType(name = "ViewerLayoutType")
    public static enum Type {
        none, base, classic, hero;
    }

    /**
     * Goes through getName, so even printing the layout runs the fetch check for name.
     */
    public String toString() {
        return "ViewerLayout(name=" + this.getName() + ")";
    }

    /**
     * Equality compares only ids, read through getId. Two layouts with null ids are equal, and so
     * are two with the same id but different names or colors. canEqual is asked of the other
     * object so that a subclass overriding it can refuse equality in both directions.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ViewerLayout)) {
            return false;
        }
        ViewerLayout other = (ViewerLayout) obj;
        if (!other.canEqual(this)) {
            return false;
        }
        Object this$id = this.getId();
        Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) {
            return false;
        }
        return true;
    }

    /**
     * Subclasses that add identity-relevant state can override this to return false for plain
     * ViewerLayout instances. That keeps equals symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof ViewerLayout;
    }

    /**
     * Hashes only the id, matching equals. With id 0 the result is 1*59 + 0 = 59; with a null id
     * it is 59 + 43 = 102.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        return result;
    }


    /**
     * Run on a copy made by _persistence_shallow_clone: it drops the listener, fetch group,
     * session and primary key that the copy would otherwise share with the source. The cache key,
     * relationships, href and links keep the copied references. The same object is returned for
     * chaining.
     */
    public Object _persistence_post_clone() {
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    /**
     * Object.clone copies every field by reference, persistence slots included. Any Throwable is
     * passed on unchanged through rethrow.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable __ee) {
            throw rethrow(__ee);
        }
    }

    /**
     * Primary key object kept by the persistence layer, separate from the id field. It is read and
     * written only through _persistence_getId and _persistence_setId and cleared on clone.
     */
    protected transient Object _persistence_primaryKey;

    /**
     * Cache key kept by the persistence layer; only the get and set methods below read or write
     * it.
     */
    protected transient CacheKey _persistence_cacheKey;

    @Override
    public Object _persistence_getId() {
        return _persistence_primaryKey;
    }

    @Override
    public void _persistence_setId(Object _persistence_Id) {
        this._persistence_primaryKey = _persistence_Id;
    }

    @Override
    public CacheKey _persistence_getCacheKey() {
        return _persistence_cacheKey;
    }

    @Override
    public void _persistence_setCacheKey(CacheKey _persistence_cacheKey) {
        this._persistence_cacheKey = _persistence_cacheKey;
    }

    /**
     * Returns a new instance through the constructor that takes a PersistenceObject. That instance
     * has none of the normal constructor's defaults.
     */
    @Override
    public Object _persistence_new(final PersistenceObject factory) {
        return new ViewerLayout(factory);
    }

    /**
     * Leaves every field at its Java default: id and type null, every flag false (including
     * editable), all strings null. The argument is not used.
     */
    public ViewerLayout(final PersistenceObject original) {
    }

    /**
     * Returns the field named by attributeName, boxing boolean flags. Names are matched by
     * reference (==), not equals, so the argument must be the same String instance as the literal,
     * such as an interned constant; an equal but separately built string falls through. Unknown
     * names return null. No fetch check or change event happens here.
     */
    public Object _persistence_get(final String attributeName) {
        if ((attributeName) == ("borderColor")) {
            return borderColor;
        }
        if ((attributeName) == ("levelAudio")) {
            return levelAudio;
        }
        if ((attributeName) == ("footerBg")) {
            return footerBg;
        }
        if ((attributeName) == ("leftHeaderBg")) {
            return leftHeaderBg;
        }
        if ((attributeName) == ("type")) {
            return type;
        }
        if ((attributeName) == ("hidePrizePool")) {
            return hidePrizePool;
        }
        if ((attributeName) == ("mainBg")) {
            return mainBg;
        }
        if ((attributeName) == ("hideRegisterUntil")) {
            return hideRegisterUntil;
        }
        if ((attributeName) == ("id")) {
            return id;
        }
        if ((attributeName) == ("hideEntries")) {
            return hideEntries;
        }
        if ((attributeName) == ("rightHeaderBg")) {
            return rightHeaderBg;
        }
        if ((attributeName) == ("clockColor")) {
            return clockColor;
        }
        if ((attributeName) == ("hidePurchases")) {
            return hidePurchases;
        }
        if ((attributeName) == ("editable")) {
            return editable;
        }
        if ((attributeName) == ("hideBorder")) {
            return hideBorder;
        }
        if ((attributeName) == ("textColor")) {
            return textColor;
        }
        if ((attributeName) == ("labelColor")) {
            return labelColor;
        }
        if ((attributeName) == ("pauseColor")) {
            return pauseColor;
        }
        if ((attributeName) == ("tickerColor")) {
            return tickerColor;
        }
        if ((attributeName) == ("hideBuyins")) {
            return hideBuyins;
        }
        if ((attributeName) == ("backColor")) {
            return backColor;
        }
        if ((attributeName) == ("hidePlayers")) {
            return hidePlayers;
        }
        if ((attributeName) == ("name")) {
            return name;
        }
        if ((attributeName) == ("separateReEntries")) {
            return separateReEntries;
        }
        if ((attributeName) == ("hideReEntries")) {
            return hideReEntries;
        }
        return null;
    }

    /**
     * Writes the named field directly, with no fetch check and no change event. Matching is by
     * reference, as in _persistence_get, and an unknown name does nothing. A value of the wrong
     * type throws ClassCastException. For the boolean flags, a null value throws
     * NullPointerException when the Boolean is unboxed.
     */
    public void _persistence_set(String attributeName, Object value) {
        if ((attributeName) == "borderColor") {
            this.borderColor = (String) value;
            return;
        }
        if ((attributeName) == "levelAudio") {
            this.levelAudio = (String) value;
            return;
        }
        if ((attributeName) == "footerBg") {
            this.footerBg = (String) value;
            return;
        }
        if ((attributeName) == "leftHeaderBg") {
            this.leftHeaderBg = (String) value;
            return;
        }
        if ((attributeName) == "type") {
            this.type = (Type) value;
            return;
        }
        if ((attributeName) == "hidePrizePool") {
            this.hidePrizePool = (Boolean) value;
            return;
        }
        if ((attributeName) == "mainBg") {
            this.mainBg = (String) value;
            return;
        }
        if ((attributeName) == "hideRegisterUntil") {
            this.hideRegisterUntil = (Boolean) value;
            return;
        }
        if ((attributeName) == "id") {
            this.id = (Long) value;
            return;
        }
        if ((attributeName) == "hideEntries") {
            this.hideEntries = (Boolean) value;
            return;
        }
        if ((attributeName) == "rightHeaderBg") {
            this.rightHeaderBg = (String) value;
            return;
        }
        if ((attributeName) == "clockColor") {
            this.clockColor = (String) value;
            return;
        }
        if ((attributeName) == "hidePurchases") {
            this.hidePurchases = (Boolean) value;
            return;
        }
        if ((attributeName) == "editable") {
            this.editable = (Boolean) value;
            return;
        }
        if ((attributeName) == "hideBorder") {
            this.hideBorder = (Boolean) value;
            return;
        }
        if ((attributeName) == "textColor") {
            this.textColor = (String) value;
            return;
        }
        if ((attributeName) == "labelColor") {
            this.labelColor = (String) value;
            return;
        }
        if ((attributeName) == "pauseColor") {
            this.pauseColor = (String) value;
            return;
        }
        if ((attributeName) == "tickerColor") {
            this.tickerColor = (String) value;
            return;
        }
        if ((attributeName) == "hideBuyins") {
            this.hideBuyins = (Boolean) value;
            return;
        }
        if ((attributeName) == "backColor") {
            this.backColor = (String) value;
            return;
        }
        if ((attributeName) == "hidePlayers") {
            this.hidePlayers = (Boolean) value;
            return;
        }
        if ((attributeName) == "name") {
            this.name = (String) value;
            return;
        }
        if ((attributeName) == "separateReEntries") {
            this.separateReEntries = (Boolean) value;
            return;
        }
        if ((attributeName) == "hideReEntries") {
            this.hideReEntries = (Boolean) value;
            return;
        }
    }

    /**
     * Listener that receives change events from the setters. Null means no one is notified. It is
     * not copied into clones and is Java-transient, so it is not serialized.
     */
    protected transient PropertyChangeListener _persistence_listener;

    /**
     * Each _persistence_get_ accessor runs the read-side fetch check for its attribute and then
     * returns the field.
     */
    public String _persistence_get_borderColor() {
        this._persistence_checkFetched("borderColor");
        return this.borderColor;
    }

    /**
     * Each _persistence_set_ accessor runs the set-side fetch check, reports the old and new
     * values, and only then assigns. The event therefore carries the value being replaced.
     */
    public void _persistence_set_borderColor(String borderColor) {
        this._persistence_checkFetchedForSet("borderColor");
        this._persistence_propertyChange("borderColor", this.borderColor, borderColor);
        this.borderColor = borderColor;
    }

    public String _persistence_get_levelAudio() {
        this._persistence_checkFetched("levelAudio");
        return this.levelAudio;
    }

    public void _persistence_set_levelAudio(String levelAudio) {
        this._persistence_checkFetchedForSet("levelAudio");
        this._persistence_propertyChange("levelAudio", this.levelAudio, levelAudio);
        this.levelAudio = levelAudio;
    }

    public String _persistence_get_footerBg() {
        this._persistence_checkFetched("footerBg");
        return this.footerBg;
    }

    public void _persistence_set_footerBg(String footerBg) {
        this._persistence_checkFetchedForSet("footerBg");
        this._persistence_propertyChange("footerBg", this.footerBg, footerBg);
        this.footerBg = footerBg;
    }

    public String _persistence_get_leftHeaderBg() {
        this._persistence_checkFetched("leftHeaderBg");
        return this.leftHeaderBg;
    }

    public void _persistence_set_leftHeaderBg(String leftHeaderBg) {
        this._persistence_checkFetchedForSet("leftHeaderBg");
        this._persistence_propertyChange("leftHeaderBg", this.leftHeaderBg, leftHeaderBg);
        this.leftHeaderBg = leftHeaderBg;
    }

    public Type _persistence_get_type() {
        this._persistence_checkFetched("type");
        return this.type;
    }

    public void _persistence_set_type(Type type) {
        this._persistence_checkFetchedForSet("type");
        this._persistence_propertyChange("type", this.type, type);
        this.type = type;
    }

    public boolean _persistence_get_hidePrizePool() {
        this._persistence_checkFetched("hidePrizePool");
        return this.hidePrizePool;
    }

    public void _persistence_set_hidePrizePool(boolean hidePrizePool) {
        this._persistence_checkFetchedForSet("hidePrizePool");
        // Boolean setters box both values into new Boolean objects. Those are never the same
        // reference, so _persistence_propertyChange reports an event even when the flag is set to
        // the value it already has, for example false to false.
        this._persistence_propertyChange("hidePrizePool", new Boolean(this.hidePrizePool), new Boolean(hidePrizePool));
        this.hidePrizePool = hidePrizePool;
    }

    public String _persistence_get_mainBg() {
        this._persistence_checkFetched("mainBg");
        return this.mainBg;
    }

    public void _persistence_set_mainBg(String mainBg) {
        this._persistence_checkFetchedForSet("mainBg");
        this._persistence_propertyChange("mainBg", this.mainBg, mainBg);
        this.mainBg = mainBg;
    }

    public boolean _persistence_get_hideRegisterUntil() {
        this._persistence_checkFetched("hideRegisterUntil");
        return this.hideRegisterUntil;
    }

    public void _persistence_set_hideRegisterUntil(boolean hideRegisterUntil) {
        this._persistence_checkFetchedForSet("hideRegisterUntil");
        this._persistence_propertyChange("hideRegisterUntil", new Boolean(this.hideRegisterUntil), new Boolean(hideRegisterUntil));
        this.hideRegisterUntil = hideRegisterUntil;
    }

    public Long _persistence_get_id() {
        this._persistence_checkFetched("id");
        return this.id;
    }

    /**
     * Changing the id through here is reported like any other attribute, and it also changes what
     * equals and hashCode return. A layout held in a hash-based collection will no longer be found
     * after this call.
     */
    public void _persistence_set_id(Long id) {
        this._persistence_checkFetchedForSet("id");
        this._persistence_propertyChange("id", this.id, id);
        this.id = id;
    }

    public boolean _persistence_get_hideEntries() {
        this._persistence_checkFetched("hideEntries");
        return this.hideEntries;
    }

    public void _persistence_set_hideEntries(boolean hideEntries) {
        this._persistence_checkFetchedForSet("hideEntries");
        this._persistence_propertyChange("hideEntries", new Boolean(this.hideEntries), new Boolean(hideEntries));
        this.hideEntries = hideEntries;
    }

    public String _persistence_get_rightHeaderBg() {
        this._persistence_checkFetched("rightHeaderBg");
        return this.rightHeaderBg;
    }

    public void _persistence_set_rightHeaderBg(String rightHeaderBg) {
        this._persistence_checkFetchedForSet("rightHeaderBg");
        this._persistence_propertyChange("rightHeaderBg", this.rightHeaderBg, rightHeaderBg);
        this.rightHeaderBg = rightHeaderBg;
    }

    public String _persistence_get_clockColor() {
        this._persistence_checkFetched("clockColor");
        return this.clockColor;
    }

    public void _persistence_set_clockColor(String clockColor) {
        this._persistence_checkFetchedForSet("clockColor");
        this._persistence_propertyChange("clockColor", this.clockColor, clockColor);
        this.clockColor = clockColor;
    }

    public boolean _persistence_get_hidePurchases() {
        this._persistence_checkFetched("hidePurchases");
        return this.hidePurchases;
    }

    public void _persistence_set_hidePurchases(boolean hidePurchases) {
        this._persistence_checkFetchedForSet("hidePurchases");
        this._persistence_propertyChange("hidePurchases", new Boolean(this.hidePurchases), new Boolean(hidePurchases));
        this.hidePurchases = hidePurchases;
    }

    public boolean _persistence_get_editable() {
        this._persistence_checkFetched("editable");
        return this.editable;
    }

    public void _persistence_set_editable(boolean editable) {
        this._persistence_checkFetchedForSet("editable");
        this._persistence_propertyChange("editable", new Boolean(this.editable), new Boolean(editable));
        this.editable = editable;
    }

    public boolean _persistence_get_hideBorder() {
        this._persistence_checkFetched("hideBorder");
        return this.hideBorder;
    }

    public void _persistence_set_hideBorder(boolean hideBorder) {
        this._persistence_checkFetchedForSet("hideBorder");
        this._persistence_propertyChange("hideBorder", new Boolean(this.hideBorder), new Boolean(hideBorder));
        this.hideBorder = hideBorder;
    }

    public String _persistence_get_textColor() {
        this._persistence_checkFetched("textColor");
        return this.textColor;
    }

    public void _persistence_set_textColor(String textColor) {
        this._persistence_checkFetchedForSet("textColor");
        this._persistence_propertyChange("textColor", this.textColor, textColor);
        this.textColor = textColor;
    }

    public String _persistence_get_labelColor() {
        this._persistence_checkFetched("labelColor");
        return this.labelColor;
    }

    public void _persistence_set_labelColor(String labelColor) {
        this._persistence_checkFetchedForSet("labelColor");
        this._persistence_propertyChange("labelColor", this.labelColor, labelColor);
        this.labelColor = labelColor;
    }

    public String _persistence_get_pauseColor() {
        this._persistence_checkFetched("pauseColor");
        return this.pauseColor;
    }

    public void _persistence_set_pauseColor(String pauseColor) {
        this._persistence_checkFetchedForSet("pauseColor");
        this._persistence_propertyChange("pauseColor", this.pauseColor, pauseColor);
        this.pauseColor = pauseColor;
    }

    public String _persistence_get_tickerColor() {
        this._persistence_checkFetched("tickerColor");
        return this.tickerColor;
    }

    public void _persistence_set_tickerColor(String tickerColor) {
        this._persistence_checkFetchedForSet("tickerColor");
        this._persistence_propertyChange("tickerColor", this.tickerColor, tickerColor);
        this.tickerColor = tickerColor;
    }

    public boolean _persistence_get_hideBuyins() {
        this._persistence_checkFetched("hideBuyins");
        return this.hideBuyins;
    }

    public void _persistence_set_hideBuyins(boolean hideBuyins) {
        this._persistence_checkFetchedForSet("hideBuyins");
        this._persistence_propertyChange("hideBuyins", new Boolean(this.hideBuyins), new Boolean(hideBuyins));
        this.hideBuyins = hideBuyins;
    }

    public String _persistence_get_backColor() {
        this._persistence_checkFetched("backColor");
        return this.backColor;
    }

    public void _persistence_set_backColor(String backColor) {
        this._persistence_checkFetchedForSet("backColor");
        this._persistence_propertyChange("backColor", this.backColor, backColor);
        this.backColor = backColor;
    }

    public boolean _persistence_get_hidePlayers() {
        this._persistence_checkFetched("hidePlayers");
        return this.hidePlayers;
    }

    public void _persistence_set_hidePlayers(boolean hidePlayers) {
        this._persistence_checkFetchedForSet("hidePlayers");
        this._persistence_propertyChange("hidePlayers", new Boolean(this.hidePlayers), new Boolean(hidePlayers));
        this.hidePlayers = hidePlayers;
    }

    public String _persistence_get_name() {
        this._persistence_checkFetched("name");
        return this.name;
    }

    public void _persistence_set_name(String name) {
        this._persistence_checkFetchedForSet("name");
        // String values are compared by reference in _persistence_propertyChange. Setting an equal
        // but distinct string therefore still fires an event, while passing the same instance
        // fires none.
        this._persistence_propertyChange("name", this.name, name);
        this.name = name;
    }

    public boolean _persistence_get_separateReEntries() {
        this._persistence_checkFetched("separateReEntries");
        return this.separateReEntries;
    }

    public void _persistence_set_separateReEntries(boolean separateReEntries) {
        this._persistence_checkFetchedForSet("separateReEntries");
        this._persistence_propertyChange("separateReEntries", new Boolean(this.separateReEntries), new Boolean(separateReEntries));
        this.separateReEntries = separateReEntries;
    }

    public boolean _persistence_get_hideReEntries() {
        this._persistence_checkFetched("hideReEntries");
        return this.hideReEntries;
    }

    public void _persistence_set_hideReEntries(boolean hideReEntries) {
        this._persistence_checkFetchedForSet("hideReEntries");
        this._persistence_propertyChange("hideReEntries", new Boolean(this.hideReEntries), new Boolean(hideReEntries));
        this.hideReEntries = hideReEntries;
    }

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        _persistence_listener = listener;
    }

    /**
     * Fires only when a listener is registered and the two values are different references. The
     * event's source is this layout, so the listener can tell which entity changed.
     */
    public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
        if ((_persistence_listener) != null) {
            if ((oldValue) != (newValue)) {
                _persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
            }
        }
    }

    /**
     * Session the entity is attached to. It is Java-transient and reset to null on clone.
     */
    protected transient Session _persistence_session;

    public Session _persistence_getSession() {
        return _persistence_session;
    }

    public void _persistence_setSession(Session session) {
        _persistence_session = session;
    }


    /**
     * Fetch group describing which attributes are loaded. Null means everything is loaded. It is
     * excluded from JPA mapping and from XML, but it is not Java-transient.
     */
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;

    /**
     * Flag the persistence layer sets and reads to decide whether the fetch group must be
     * refreshed. Nothing in this class acts on it.
     */
    protected transient boolean _persistence_shouldRefreshFetchGroup;

    public FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
    }

    public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
        _persistence_fetchGroup = fetchGroup;
    }

    public boolean _persistence_shouldRefreshFetchGroup() {
        return _persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
        _persistence_shouldRefreshFetchGroup = shouldRefresh;
    }

    public void _persistence_resetFetchGroup() {
    }

    /**
     * With no fetch group every attribute counts as fetched. Otherwise the attribute must be
     * listed in the group. The field is read once into a local so the null check and the lookup
     * see the same group.
     */
    public boolean _persistence_isAttributeFetched(String attribute) {
        FetchGroup localFetchGroup_ = _persistence_fetchGroup;
        return localFetchGroup_ == null || localFetchGroup_.containsAttributeInternal(attribute);
    }

    /**
     * For an attribute outside the fetch group, EntityManagerImpl.processUnfetchedAttribute
     * receives this entity as a FetchGroupTracker along with the attribute name, and that call
     * deals with the missing value before the getter reads the field.
     */
    public void _persistence_checkFetched(String attribute) {
        if (!(_persistence_isAttributeFetched(attribute))) {
            EntityManagerImpl.processUnfetchedAttribute(((FetchGroupTracker) (this)), attribute);
        }
    }

    /**
     * Write-side counterpart of _persistence_checkFetched. It uses the set-specific
     * EntityManagerImpl call, so an unloaded attribute is handled before the setter reads its old
     * value for the change event.
     */
    public void _persistence_checkFetchedForSet(String attribute) {
        if (!(_persistence_isAttributeFetched(attribute))) {
            EntityManagerImpl.processUnfetchedAttributeForSet(((FetchGroupTracker) (this)), attribute);
        }
    }

    /**
     * Relationship info held for the persistence layer's REST support; this class only stores and
     * returns it.
     */
    protected transient List _persistence_relationshipInfo;

    public List _persistence_getRelationships() {
        return _persistence_relationshipInfo;
    }

    public void _persistence_setRelationships(List _persistence_relationshipInfo) {
        this._persistence_relationshipInfo = _persistence_relationshipInfo;
    }

    /**
     * REST link data for this entity. Both fields are Java-transient and are copied by reference
     * on clone.
     */
    protected transient Link _persistence_href;

    protected transient ItemLinks _persistence_links;

    public Link _persistence_getHref() {
        return _persistence_href;
    }

    public void _persistence_setHref(Link _persistence_href) {
        this._persistence_href = _persistence_href;
    }

    public ItemLinks _persistence_getLinks() {
        return _persistence_links;
    }

    public void _persistence_setLinks(ItemLinks _persistence_links) {
        this._persistence_links = _persistence_links;
    }

    /**
     * Throws any Throwable, checked ones included, without wrapping it. Because the type parameter
     * T is erased, the cast performs no check and the throws clause is not enforced at the call
     * site. The method never returns normally. The RuntimeException return type exists only so
     * callers can write throw rethrow(e) and end the method there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable __ee) throws T {
        throw (T) __ee;
    }
}
