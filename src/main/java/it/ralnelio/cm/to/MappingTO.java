package it.ralnelio.cm.to;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A key and the value it maps to, e.g. an attachment's file name and its new name.
 */
@XmlRootElement
@Getter
@Setter
@NoArgsConstructor
public class MappingTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String value;
}
