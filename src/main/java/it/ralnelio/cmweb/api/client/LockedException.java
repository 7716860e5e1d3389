package it.ralnelio.cmweb.api.client;

/**
 * The server reported the account as locked. It is not a RestClientException, so callers can
 * catch the two apart.
 */
public class LockedException extends Exception {

    private static final long serialVersionUID = 1L;

    public LockedException() {
        super("Account locked");
    }
}
