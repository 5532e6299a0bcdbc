/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing), a billing service that
 * no registry serves here; PurchasingManager plays the store. Only the members this project calls.
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod {

	private final Date startDate;
	private final Date endDate;

	// A null end date is an open-ended subscription.
	public SubscriptionPeriod(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}
}
