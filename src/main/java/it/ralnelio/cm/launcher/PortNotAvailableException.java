/*
 * Checked exception carrying the number of a port that could not be used, with a localized message
 * built from that number.
 */
package it.ralnelio.cm.launcher;

final class PortNotAvailableException extends Exception {

    private static final long serialVersionUID = 1692524264449427429L;
    private final int portNumber;

    PortNotAvailableException(final int portNumber) {
        this.portNumber = portNumber;
    }

    public int getPortNumber() {
        return this.portNumber;
    }

    @Override
    public String getLocalizedMessage() {
        // Appending "" turns the int into the String argument that getString expects.
        return App.getString("exception.portNotAvailable", this.portNumber + "");
    }
}
