/*
 * Lists the five means of travel as lowercase constants.
 */
package it.ralnelio.cm.data;

public enum TransportType {
	car, bus, train, plane, ship;
}
