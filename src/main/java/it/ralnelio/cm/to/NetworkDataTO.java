/*
 * Serializable JAXB holder for a remote id, two URLs, the last upload time and a hidden flag.
 * LeagueTO builds it with the three-argument constructor and then sets the side URL.
 */
package it.ralnelio.cm.to;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

@XmlRootElement
public class NetworkDataTO implements Serializable {

    private static final long serialVersionUID = -8198361885401142260L;
    
    /**
     * Typed Object so that any kind of identifier fits; LeagueTO passes the league's remote id.
     */
    private Object id;
    private String headUrl;
    private String sideUrl;
    private DateTime lastUpload;
    private boolean hidden;

    public NetworkDataTO() {
    }

    /**
     * sideUrl is not a parameter and stays null until setSideUrl is called; hidden starts false.
     */
    public NetworkDataTO(Object id, String headUrl, DateTime lastUpload) {
        this.id = id;
        this.headUrl = headUrl;
        this.lastUpload = lastUpload;
        this.hidden = false;
    }

    public Object getId() {
        return id;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public String getSideUrl() {
        return sideUrl;
    }

    public DateTime getLastUpload() {
        return lastUpload;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public void setSideUrl(String sideUrl) {
        this.sideUrl = sideUrl;
    }

    public void setLastUpload(DateTime lastUpload) {
        this.lastUpload = lastUpload;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
