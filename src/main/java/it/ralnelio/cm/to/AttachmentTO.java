package it.ralnelio.cm.to;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;

import org.joda.time.DateTime;

/**
 * A file attached to a player: its name and when it was last modified.
 */
@XmlRootElement
@Getter
public class AttachmentTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String fileName;
	private final DateTime lastModified;

	public AttachmentTO(String fileName, DateTime lastModified) {
		this.fileName = fileName;
		this.lastModified = lastModified;
	}
}
