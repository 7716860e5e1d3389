/*
 * Checked, message-only exception; when browser creation throws it, AppWindow disposes its shell
 * and halts.
 */
package it.ralnelio.cm.bw;

final class BrowserCreationException extends Exception {
	
	private static final long serialVersionUID = 4193249581247861639L;
	
	public BrowserCreationException(String message) {
		super(message);
	}
}
