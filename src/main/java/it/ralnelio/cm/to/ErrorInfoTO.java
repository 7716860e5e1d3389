/*
 * Carries an error's simple class name and message as an XML-bindable, serializable value. It can
 * be built from a class with an optional message or from an exception or throwable; the protected
 * no-argument constructor lets binding create empty instances.
 */
package it.ralnelio.cm.to;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ErrorInfoTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String message;

	public ErrorInfoTO(Class<?> clazz, String message) {
		// A null class gives an empty type string.
		this.type = clazz != null ? clazz.getSimpleName() : "";
		this.message = message;
	}

	public ErrorInfoTO(Class<?> clazz) {
		this(clazz, null);
	}

	public ErrorInfoTO(Exception e) {
		// A null exception leaves both type and message null.
		if (e != null) {
			this.type = e.getClass().getSimpleName();
			this.message = e.getMessage();
		}
	}

	public ErrorInfoTO(Throwable t) {
		if (t != null) {
			this.type = t.getClass().getSimpleName();
			this.message = t.getMessage();
		}
	}

	protected ErrorInfoTO() {

	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
