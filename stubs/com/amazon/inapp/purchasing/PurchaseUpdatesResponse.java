/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing), a billing service that
 * no registry serves here; PurchasingManager plays the store. Only the members this project calls.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String requestId;
	private final String userId;
	private final Set<Receipt> receipts;
	private final Set<String> revokedSkus;
	private final Offset offset;
	private final boolean more;

	PurchaseUpdatesResponse(String requestId, String userId, Set<Receipt> receipts, Set<String> revokedSkus,
			Offset offset, boolean more) {
		this.requestId = requestId;
		this.userId = userId;
		this.receipts = receipts;
		this.revokedSkus = revokedSkus;
		this.offset = offset;
		this.more = more;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getUserId() {
		return userId;
	}

	// The stand-in's store always answers.
	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return PurchaseUpdatesRequestStatus.SUCCESSFUL;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}

	public Set<String> getRevokedSkus() {
		return revokedSkus;
	}

	public Offset getOffset() {
		return offset;
	}

	public boolean isMore() {
		return more;
	}
}
