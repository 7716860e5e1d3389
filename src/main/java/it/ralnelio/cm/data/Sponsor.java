/*
 * Persists sponsors keyed by a name of at most 32 characters, with an optional picture string up
 * to 255; equality, hashing and toString use only the name, so sponsors sharing a name compare
 * equal whatever their picture.
 */
package it.ralnelio.cm.data;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@ToString(of={"name"})
@EqualsAndHashCode(of={"name"})
@AllArgsConstructor
@XmlRootElement
@NoArgsConstructor
public class Sponsor
{
	@Id
	@Size(max=32)
	@Basic(optional=false)
    private String name;
	@Size(max=255)
    private String picture;
	static final long serialVersionUID = 7850850070452889521L;
	
    // Delegates to the all-arguments constructor, leaving picture null.
    public Sponsor(String name) {
    	this(name,null);
    }

    public String getName() {
        return name;
    }
    public String getPicture() {
        return picture;
    }

	public void setName(String name) {
        this.name = name;
    }
    public void setPicture(String picture) {
        this.picture = picture;
    }
	
}
