/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing), a billing service that
 * no registry serves here; PurchasingManager plays the store. Only the members this project calls.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse {

	public enum ItemDataRequestStatus {
		SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS
	}

	private final String requestId;
	private final Set<String> unavailableSkus;
	private final Map<String, Item> itemData;

	ItemDataResponse(String requestId, Set<String> unavailableSkus, Map<String, Item> itemData) {
		this.requestId = requestId;
		this.unavailableSkus = unavailableSkus;
		this.itemData = itemData;
	}

	public String getRequestId() {
		return requestId;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		// Never FAILED in this stub, since the status follows only from unavailable SKUs, while
		// Amazon's enum also has FAILED.
		return unavailableSkus.isEmpty() ? ItemDataRequestStatus.SUCCESSFUL
				: ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
	}

	public Set<String> getUnavailableSkus() {
		return unavailableSkus;
	}

	public Map<String, Item> getItemData() {
		return itemData;
	}
}
