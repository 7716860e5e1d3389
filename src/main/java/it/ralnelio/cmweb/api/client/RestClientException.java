package it.ralnelio.cmweb.api.client;

/**
 * Any failure of a call to the remote API that is not a locked account: connection errors, bad
 * credentials, an expired token or an error body sent by the server.
 */
public class RestClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public RestClientException(final String message) {
        super(message);
    }
}
