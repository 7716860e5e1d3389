/*
 * Declares the print calls the server can make: one for an addition receipt and one for a table
 * break-up, each taking every printed value as an argument.
 */
package it.ralnelio.cm.platform;

/**
 * Printing offered by the desktop program to the server (found through JNDI as
 * "print/printService").
 */
public interface PrintService
{
    /**
     * The last two arguments are printCopy then isRemove, the reverse of their order in the
     * PrintAdditionTask constructor.
     */
    void printAddition(String clubName, String clubLogo, String tournamentName, String dayName,
            String firstName, String lastName, Long regId, String additionType, Integer number,
            String dcLabel, String rbLabel, String aoLabel, Integer table, Integer seat,
            String cardNumber, String buyIn, String chips, String footer, boolean printCopy,
            boolean isRemove);

    void printTableBreakUp(String clubName, String clubCode, String tournamentName, String dayName,
            String firstName, String lastName, String reLabel, String rbLabel, Integer table,
            Integer seat, String cardNumber, Integer sourceTable, Integer sourceSeat);
}
