/*
 * Defines five fixed role constants, whose ordinal values follow their declaration order.
 */
package it.ralnelio.cm.data;

public enum Authority {
    ADMIN, CASHIER, DATA_PROCESSOR, FLOORMAN, USER
}
