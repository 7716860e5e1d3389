/*
 * Three keys for ordering standings: by chips, name or seat.
 */
package it.ralnelio.cm.to;

public enum StandingsOrder
{
	chips,name,seat;
}
