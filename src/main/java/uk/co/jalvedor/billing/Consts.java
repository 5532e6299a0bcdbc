/*
 * Holds billing constants for the game side of in-app purchases.
 */
package uk.co.jalvedor.billing;

public class Consts {

	// The outcome of a purchase, as the game is told it through onIAPResponse.
	public enum PurchaseState {
		PURCHASED, CANCELED
	}
}
