/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing), a billing service that
 * no registry serves here; PurchasingManager plays the store. An offset is a position in a user's purchase history.
 */
package com.amazon.inapp.purchasing;

public class Offset {

	public static final Offset BEGINNING = new Offset(0);

	final int position;

	Offset(int position) {
		this.position = position;
	}

	public static Offset fromString(String offset) {
		return new Offset(Integer.parseInt(offset));
	}

	@Override
	public String toString() {
		return Integer.toString(position);
	}
}
