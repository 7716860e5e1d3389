/*
 * Two sex codes, M and F, with no behaviour of their own.
 */
package it.ralnelio.cm.data;

public enum Gender {
    M, F
}
