package it.ralnelio.cmweb.api.client.error;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JSON error body sent by the remote API. Properties other than these three, such as a timestamp
 * or a list of sub-errors, are ignored.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiError implements Serializable {

    private static final long serialVersionUID = 1L;

    private int status;
    private String message;
    /**
     * Never null: callers search it for "locked" without a null check.
     */
    private String debugMessage = "";

    public int getStatus() {
        return this.status;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getDebugMessage() {
        return this.debugMessage;
    }

    public void setDebugMessage(final String debugMessage) {
        this.debugMessage = debugMessage != null ? debugMessage : "";
    }

    /**
     * "API error {status 404;message 'Not found';debugMessage '...'}": the key-value pairs between
     * braces, split by ';', are parsed back by the remote tasks of the club manager.
     */
    @Override
    public String toString() {
        return String.format("API error {status %d;message '%s';debugMessage '%s'}",
                this.status, this.message, this.debugMessage);
    }
}
