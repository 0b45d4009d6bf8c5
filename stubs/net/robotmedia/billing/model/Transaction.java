/*
 * Stand-in for the net.robotmedia.billing library and the store behind it, which this program
 * does not rebuild: only the members that PiGame calls. It answers unpaid: billing is not
 * supported and nothing is bought unless a test delivers it.
 */
package net.robotmedia.billing.model;

public class Transaction {
	public enum PurchaseState {
		PURCHASED, CANCELLED, REFUNDED
	}
}
