/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing), a billing service that
 * no registry serves here. PurchasingManager plays the store: it answers each request through the
 * registered observer on the main thread. It answers unpaid: a purchase fails unless a test's own
 * call to pay(sku) lets it through, and a user holds only the receipts that purchase or a test's
 * own addReceipt gave them.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingManager {

	// How many history entries one purchase updates response carries.
	static final int PAGE_SIZE = 2;

	private static BasePurchasingObserver observer;
	private static int requestCount;
	private static String userId;
	private static final Map<String, Item> catalogue = new HashMap<String, Item>();
	private static final Set<String> paid = new HashSet<String>();
	// Each user's history in order: a Receipt for a purchase, a String for a revoked SKU.
	private static final Map<String, List<Object>> histories = new HashMap<String, List<Object>>();

	static {
		reset();
	}

	private PurchasingManager() {
	}

	/** Empties the store: no items, nothing paid or held, and "user1" signed in. */
	public static void reset() {
		observer = null;
		userId = "user1";
		catalogue.clear();
		paid.clear();
		histories.clear();
	}

	/** The user the store is signed in as from now on. */
	public static void setUserId(String user) {
		userId = user;
	}

	/**
	 * addItem, pay, addReceipt, revoke, setUserId and reset are this stub's own test hooks, and
	 * Amazon's PurchasingManager offers nothing like them.
	 */
	public static void addItem(Item item) {
		catalogue.put(item.getSku(), item);
	}

	/** Lets the next purchase of sku go through, as if the user paid. */
	public static void pay(String sku) {
		paid.add(sku);
	}

	public static void addReceipt(String user, Receipt receipt) {
		history(user).add(receipt);
	}

	public static void revoke(String user, String sku) {
		history(user).add(sku);
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		// Always reports sandbox mode, unlike Amazon's SDK, which reports the mode it actually
		// runs in.
		answer(() -> observer.onSdkAvailable(true));
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = nextRequestId();
		final String user = userId;
		answer(() -> observer.onGetUserIdResponse(
				new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, user)));
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final String requestId = nextRequestId();
		final Map<String, Item> items = new HashMap<String, Item>();
		final Set<String> unavailable = new HashSet<String>();
		for (String sku : skus) {
			if (catalogue.containsKey(sku)) {
				items.put(sku, catalogue.get(sku));
			} else {
				unavailable.add(sku);
			}
		}
		answer(() -> observer.onItemDataResponse(new ItemDataResponse(requestId, unavailable, items)));
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = nextRequestId();
		final String user = userId;
		final Item item = catalogue.get(sku);
		PurchaseResponse.PurchaseRequestStatus status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		Receipt receipt = null;
		if (item == null) {
			status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
		} else if (item.getItemType() != Item.ItemType.CONSUMABLE && holds(user, sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
		} else if (paid.remove(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
			receipt = new Receipt(sku, item.getItemType(),
					item.getItemType() == Item.ItemType.SUBSCRIPTION ? new SubscriptionPeriod(new Date(), null) : null);
			if (item.getItemType() != Item.ItemType.CONSUMABLE) {
				addReceipt(user, receipt);
			}
		}
		final PurchaseResponse response = new PurchaseResponse(requestId, user, status, receipt);
		answer(() -> observer.onPurchaseResponse(response));
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final String requestId = nextRequestId();
		final String user = userId;
		final List<Object> history = history(user);
		final int end = Math.min(history.size(), offset.position + PAGE_SIZE);
		final Set<Receipt> receipts = new LinkedHashSet<Receipt>();
		final Set<String> revoked = new LinkedHashSet<String>();
		for (Object entry : history.subList(Math.min(offset.position, end), end)) {
			if (entry instanceof Receipt) {
				receipts.add((Receipt) entry);
			} else {
				revoked.add((String) entry);
			}
		}
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, user, receipts, revoked,
				new Offset(end), end < history.size());
		answer(() -> observer.onPurchaseUpdatesResponse(response));
		return requestId;
	}

	// Whether the user's latest word on sku is a receipt rather than a revocation.
	private static boolean holds(String user, String sku) {
		boolean held = false;
		for (Object entry : history(user)) {
			if (entry instanceof Receipt ? ((Receipt) entry).getSku().equals(sku) : entry.equals(sku)) {
				held = entry instanceof Receipt;
			}
		}
		return held;
	}

	private static List<Object> history(String user) {
		if (!histories.containsKey(user)) {
			histories.put(user, new ArrayList<Object>());
		}
		return histories.get(user);
	}

	private static synchronized String nextRequestId() {
		return "request-" + (++requestCount);
	}

	private static void answer(Runnable call) {
		new Handler(Looper.getMainLooper()).post(call);
	}
}
