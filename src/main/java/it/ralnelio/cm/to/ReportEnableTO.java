/*
 * Carries two flags telling whether player reports and all other reports are enabled. The only
 * constructor takes both values, and each can be changed later through its setter.
 */
package it.ralnelio.cm.to;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ReportEnableTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean players;
	private boolean everythingElse;

	public ReportEnableTO(boolean players, boolean everythingElse) {
		this.players = players;
		this.everythingElse = everythingElse;
	}

	public boolean isPlayers() {
		return players;
	}

	public void setPlayers(boolean players) {
		this.players = players;
	}

	public boolean isEverythingElse() {
		return everythingElse;
	}

	public void setEverythingElse(boolean everythingElse) {
		this.everythingElse = everythingElse;
	}
	
}
