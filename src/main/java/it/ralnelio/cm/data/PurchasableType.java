package it.ralnelio.cm.data;

/**
 * Type of a purchasable item: buy-in, re-entry, rebuy, double chance, add-on. Stored by constant
 * name in a two-character column, so renaming one leaves stored rows unreadable.
 */
public enum PurchasableType {
	bi, re, rb, dc, ao
}
