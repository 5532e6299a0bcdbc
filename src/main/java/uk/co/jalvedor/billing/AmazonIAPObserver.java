/*
 * Receives Amazon in-app purchasing SDK callbacks and records their outcome in per-user
 * SharedPreferences and on the Shopaholic activity. Each callback logs the response and hands it
 * to a private AsyncTask, whose doInBackground does the work off the calling thread. The flow
 * starts when the SDK reports it is available. A user-ID request follows, and the ID is stored on
 * the activity. A purchase-updates request then runs from the offset saved for that user, and
 * repeats while more pages remain. Preference files are named by the current user ID, so that ID
 * must be set before any purchase or update is recorded.
 */
package uk.co.jalvedor.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import uk.co.jalvedor.shopaholic.Shopaholic;

public class AmazonIAPObserver extends BasePurchasingObserver {

	/**
	 * Preference key for the time, in milliseconds from Date.getTime, at which a subscription
	 * purchase response was last handled.
	 */
	private static final String START_DATE = "startDate";
	/**
	 * Preference key holding the purchase-updates offset in its string form, so the next updates
	 * request resumes where the last one stopped.
	 */
	private static final String OFFSET = "offset";
	/**
	 * Activity that holds the current user ID and the requestIds map, and is told of item prices
	 * and purchase results.
	 */
	private final Shopaholic baseActivity;

	/**
	 * The activity is passed to the SDK base observer as its context and is also kept for the
	 * callbacks below.
	 */
	public AmazonIAPObserver(final Shopaholic shopaholicActivity) {
		super(shopaholicActivity);

		this.baseActivity = shopaholicActivity;
	}

	public void onSdkAvailable(final boolean isSandboxMode) {
		System.out
				.println("#DBG_IAP aiapo onSdkAvailable received: Is sandbox mode:"
						+ isSandboxMode);
		// The user ID is requested first because every later step reads preferences named after
		// it.
		PurchasingManager.initiateGetUserIdRequest();
	}

	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
		System.out.println("#DBG_IAP aiapo");
		System.out.println("#DBG_IAP aiapo onGetUserIdResponse received:");
		System.out.println("#DBG_IAP aiapo RequestId:"
				+ getUserIdResponse.getRequestId());
		System.out.println("#DBG_IAP aiapo IdRequestStatus:"
				+ getUserIdResponse.getUserIdRequestStatus());
		System.out.println("#DBG_IAP aiapo");

		// The task stores the ID in the background and, only on success, starts the
		// purchase-updates request from onPostExecute.
		new GetUserIdAsyncTask().execute(getUserIdResponse);
	}

	/**
	 * Returns true only when the SDK reported SUCCESSFUL and the user ID was stored; on any other
	 * status the current user is left unchanged and no updates are requested.
	 */
	private class GetUserIdAsyncTask extends
			AsyncTask<GetUserIdResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(final GetUserIdResponse... params) {
			System.out.println("#DBG_IAP aiapo GetUserIdAsyncTask doInBackground");

			final GetUserIdResponse getUserIdResponse = params[0];

			final boolean result;

			if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				// Store the current user ID
				final String currentUser = getUserIdResponse.getUserId();
				System.out.println("#DBG_IAP aiapo Got user ID '" + currentUser + "'");
				baseActivity.setCurrentUser(currentUser);

				result = true;

			} else {
				System.out
						.println("#DBG_IAP aiapo Unable to get user ID.");
				result = false;
			}
			return result;

		}

		@Override
		protected void onPostExecute(final Boolean result) {
			System.out.println("#DBG_IAP aiapo GetUserIdAsyncTask onPostExecute");
			super.onPostExecute(result);

			if (result) {
				// Request purchase updates from the stored offset of this user
				final SharedPreferences preferences = baseActivity
						.getApplicationContext()
						.getSharedPreferences(
								baseActivity.getCurrentUser(),
								Context.MODE_PRIVATE);
				// With no saved offset the default is Offset.BEGINNING, so a user seen for the
				// first time gets the whole purchase history.
				final String offset = preferences.getString(OFFSET,
						Offset.BEGINNING.toString());
				System.out.println("#DBG_IAP aiapo initiating purchase updates request");
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset
						.fromString(offset));
			}
		}
	}

	/**
	 * Reports each available item's SKU and price to the activity; statuses other than the two
	 * successful ones are ignored.
	 */
	private class ItemDataAsyncTask extends
			AsyncTask<ItemDataResponse, Void, Void> {

		@Override
		protected Void doInBackground(final ItemDataResponse... params) {
			System.out.println("#DBG_IAP aiapo  ItemDataAsyncTask doInBackground");

			final ItemDataResponse itemDataResponse = params[0];
			switch (itemDataResponse.getItemDataRequestStatus()) {
				// There is no break here, so after logging the unavailable SKUs control falls
				// through into SUCCESSFUL and the available items are still reported.
				case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
					// SKUs that can't be purchased; the available items are reported below.
					for (final String s : itemDataResponse.getUnavailableSkus()) {
						System.out.println("#DBG_IAP aiapo Unavailable SKU:" + s);
					}
				case SUCCESSFUL:
					// Report the price of each item in the response.
					final Map<String, Item> items = itemDataResponse.getItemData();
					for (final String key : items.keySet()) {
						final Item item = items.get(key);
						System.out.println("#DBG_IAP aiapo "
								+ String.format(
										"Item: %s Type: %s SKU: %s Price: %s Description: %s",
										item.getTitle(), item.getItemType(), item.getSku(),
										item.getPrice(), item.getDescription()));
						// Called once per item, in the map's key iteration order.
						baseActivity.amazonItemDataFinished(item.getSku(), item.getPrice());
					}
					break;
				default:
					break;
			}
			return null;
		}

	}

	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		System.out.println("#DBG_IAP aiapo");
		System.out.println("#DBG_IAP aiapo onItemDataResponse received:");
		System.out.println("#DBG_IAP aiapo ItemDataRequestStatus: "
				+ itemDataResponse.getItemDataRequestStatus());
		System.out.println("#DBG_IAP aiapo ItemDataRequestId: "
				+ itemDataResponse.getRequestId());
		System.out.println("#DBG_IAP aiapo");

		new ItemDataAsyncTask().execute(itemDataResponse);
	}

	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		System.out.println("#DBG_IAP aiapo");
		System.out.println("#DBG_IAP aiapo onPurchaseResponse received:");
		System.out.println("#DBG_IAP aiapo PurchaseRequestStatus:"
				+ purchaseResponse.getPurchaseRequestStatus());
		System.out.println("#DBG_IAP aiapo");

		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	private class PurchaseAsyncTask extends
			AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(final PurchaseResponse... params) {
			System.out.println("#DBG_IAP aiapo PurchaseAsyncTask doInBackground");

			final PurchaseResponse purchaseResponse = params[0];
			final String requestId = purchaseResponse.getRequestId();
			final String currentUser = baseActivity.getCurrentUser();
			// The editor is taken here, before the user check below, so it writes to the
			// preference file of the user who was current when the task started.
			final SharedPreferences.Editor editor = getSharedPreferencesEditor();

			final Receipt receipt = purchaseResponse.getReceipt();

			final String userId = purchaseResponse.getUserId();
			// When the purchase belongs to a different user, that user becomes current and a
			// purchase-updates request starts from their own saved offset before this purchase is
			// recorded.
			if (!userId.equals(currentUser)) {
				System.out.println("#DBG_IAP aiapo user not matched '" + userId + "':'" + currentUser + "'");
				baseActivity.setCurrentUser(userId);
				// Request purchase updates for the new user.
				final SharedPreferences preferences = baseActivity
						.getSharedPreferences(
								baseActivity.getCurrentUser(),
								Context.MODE_PRIVATE);
				final String offset = preferences.getString(OFFSET,
						Offset.BEGINNING.toString());
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset
						.fromString(offset));
			}

			boolean result = false;

			switch (purchaseResponse.getPurchaseRequestStatus()) {

				case SUCCESSFUL:
					String key;
					// CONSUMABLE stores nothing and passes the activity the value that requestIds
					// maps this request ID to. ENTITLED and SUBSCRIPTION store true under the SKU,
					// and SUBSCRIPTION also records the current time.
					switch (receipt.getItemType()) {
						case CONSUMABLE :
							baseActivity.amazonPurchaseFinished(
							        baseActivity.requestIds.get(requestId), Consts.PurchaseState.PURCHASED);
							break;
						case ENTITLED :
							key = getKey(receipt.getSku());
							editor.putBoolean(key, true);
							break;
						case SUBSCRIPTION :
							key = getKey(receipt.getSku());
							editor.putBoolean(key, true);
							editor.putLong(START_DATE, new Date().getTime());
							break;
						default:
							break;
					}
					// The commit runs for every successful item type, including CONSUMABLE, where
					// nothing was put.
					editor.commit();
					printReceipt(purchaseResponse.getReceipt());
					result = true;
					break;
				// FAILED and INVALID_SKU both report CANCELED, passing the raw request ID rather
				// than its mapped value.
				case FAILED:
					baseActivity.amazonPurchaseFinished(requestId, Consts.PurchaseState.CANCELED);
					break;
				case INVALID_SKU:
					baseActivity.amazonPurchaseFinished(requestId, Consts.PurchaseState.CANCELED);
					break;
				// The value mapped from the request ID is stored directly as a true flag, without
				// going through getKey. Statuses with no case here leave result false.
				case ALREADY_ENTITLED:
					final String sku = baseActivity.requestIds.get(requestId);
					editor.putBoolean(sku, true);

					editor.commit();
					result = true;
					break;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			if (success) {
			}
		}
	}

	public void onPurchaseUpdatesResponse(
			final PurchaseUpdatesResponse purchaseUpdatesResponse) {
		System.out.println("#DBG_IAP aiapo");
		System.out.println("#DBG_IAP aiapo onPurchaseUpdatesRecived received:");
		System.out.println("#DBG_IAP aiapo PurchaseUpdatesRequestStatus:"
				+ purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		System.out.println("#DBG_IAP aiapo RequestID:"
				+ purchaseUpdatesResponse.getRequestId());
		System.out.println("#DBG_IAP aiapo");

		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}

	private class PurchaseUpdatesAsyncTask extends
			AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(
				final PurchaseUpdatesResponse... params) {
			System.out.println("#DBG_IAP aiapo PurchaseUpdatesAsyncTask doInBackground");

			boolean result = false;

			final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];

			final SharedPreferences.Editor editor = getSharedPreferencesEditor();
			final String currentUser = baseActivity.getCurrentUser();
			final String userId = purchaseUpdatesResponse.getUserId();
			// Updates for a user other than the current one are logged and dropped, returning
			// false and leaving the saved offset untouched.
			if (userId.equals(currentUser)) {
				// Revoked SKUs are cleared before any receipt is applied, even when the status is
				// FAILED.
				for (final String sku : purchaseUpdatesResponse
						.getRevokedSkus()) {
					System.out.println("#DBG_IAP aiapo Revoked Sku:" + sku);
					final String key = getKey(sku);
					editor.putBoolean(key, false);
					editor.commit();
				}

				// Keeps the subscription periods that share the latest start date. For example,
				// start dates on days 1, 3 and 3 leave latest as the first day-3 period and the
				// list holding both day-3 periods.
				SubscriptionPeriod latestSubscriptionPeriod = null;
				final List<SubscriptionPeriod> currentSubscriptionPeriods = new LinkedList<SubscriptionPeriod>();

				switch (purchaseUpdatesResponse
						.getPurchaseUpdatesRequestStatus()) {
					case FAILED:
						break;
					case SUCCESSFUL:

						for (final Receipt receipt : purchaseUpdatesResponse
								.getReceipts()) {
							final String sku = receipt.getSku();
							final String key = getKey(sku);
							switch (receipt.getItemType()) {
								case ENTITLED:
									editor.putBoolean(key, true);
									editor.commit();
									break;
								case SUBSCRIPTION:
									final SubscriptionPeriod subscriptionPeriod = receipt
											.getSubscriptionPeriod();
									final Date startDate = subscriptionPeriod
											.getStartDate();

									// A later start date replaces the list, an equal one is added
									// to it, and an earlier one is ignored.
									if (latestSubscriptionPeriod == null
											|| startDate
													.after(latestSubscriptionPeriod
															.getStartDate())) {
										currentSubscriptionPeriods.clear();
										latestSubscriptionPeriod = subscriptionPeriod;
										currentSubscriptionPeriods
												.add(latestSubscriptionPeriod);
									} else if (startDate.equals(latestSubscriptionPeriod
											.getStartDate())) {
										currentSubscriptionPeriods
												.add(receipt.getSubscriptionPeriod());									}
									break;
								default:
									break;
							}

							printReceipt(receipt);
						}

						// If there are any current subscriptions, determine if the period
						// is open ended.
						if (latestSubscriptionPeriod != null) {
							// The subscription counts as open only if every period with the latest
							// start date has a null end date; a single period with an end date
							// makes it false.
							boolean hasOpenEndedSubscription = true;
							for (final SubscriptionPeriod period : currentSubscriptionPeriods) {
								if (period.getEndDate() != null) {
									// Once you find one period was not open ended, stop looking.
									hasOpenEndedSubscription = false;
									break;
								}
							}
							// Save whether the subscription is available.
							editor.putBoolean(
									"has_subscription",
									hasOpenEndedSubscription);
							editor.commit();
						}

						// Store the offset for the next purchase updates request
						final Offset newOffset = purchaseUpdatesResponse
								.getOffset();
						// The offset is saved on every SUCCESSFUL page, so an interrupted sequence
						// resumes after the last page processed.
						editor.putString(OFFSET, newOffset.toString());
						editor.commit();

						// If more data exists, call for another update!
						if (purchaseUpdatesResponse.isMore()) {
							System.out.println("#DBG_IAP aiapo Initiating Another Purchase Updates with offset: "
									+ newOffset.toString());
							// The next page arrives as another onPurchaseUpdatesResponse and runs
							// in a fresh task, where subscription tracking starts empty again. So
							// has_subscription is decided from the receipts of each page alone.
							PurchasingManager
									.initiatePurchaseUpdatesRequest(newOffset);
						}
						result = true;
						break;
					default:
						break;
				}
			} else {
				System.out.println("#DBG_IAP aiapo user not matched '" + userId + "':'" + currentUser + "'");
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			if (success) {

			}
		}
	}

	private void printReceipt(final Receipt receipt) {
		System.out
				.println("#DBG_IAP aiapo "
						+ String.format(
								"Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
								receipt.getItemType(), receipt.getSku(),
								receipt.getSubscriptionPeriod()));
	}

	/**
	 * Returns the SKU unchanged, so entitlement flags are stored under the SKU string itself.
	 */
	private String getKey(String sku) {
        return sku;
	}

	/**
	 * Reads the current user on every call, so which file is used depends on whether
	 * setCurrentUser has already run.
	 */
	private SharedPreferences getSharedPreferencesForCurrentUser() {
		return baseActivity.getSharedPreferences(
				baseActivity.getCurrentUser(), Context.MODE_PRIVATE);
	}

	/**
	 * Each call returns a new editor on the current user's file; its changes take effect only when
	 * commit is called.
	 */
	private SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferencesForCurrentUser().edit();
	}
}
