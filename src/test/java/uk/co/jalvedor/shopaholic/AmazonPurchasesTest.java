/*
 * Drives the game's Amazon purchasing against PurchasingManager's in-memory store. Each test seeds
 * items, receipts, revocations or payments, starts the game, and settles after every request,
 * since the store only posts its answers to the main looper. Results are read from two places. One
 * is a preferences file named after the user, holding one boolean per SKU, the restore position as
 * "offset" and the subscription flag. The other is the strings in gameHeard. Seeding must come
 * before the request it should affect, because the store reads the user and the history when the
 * request is made.
 */
package uk.co.jalvedor.shopaholic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchasesTest {

	@Before
	public void emptyStore() {
		// The store is static, so every test empties it and signs user1 back in.
		PurchasingManager.reset();
		PurchasingManager.addItem(new Item("coins", Item.ItemType.CONSUMABLE, "$0.99", "Coins", "A bag"));
		PurchasingManager.addItem(new Item("sofa", Item.ItemType.ENTITLED, "$2.99", "Sofa", "Comfy"));
		PurchasingManager.addItem(new Item("vip", Item.ItemType.SUBSCRIPTION, "$4.99", "VIP", "Monthly"));
	}

	/**
	 * Settles too, so the start-up user lookup and every restore page have run before it returns.
	 */
	private static Shopaholic start() throws Exception {
		Shopaholic activity = (Shopaholic) Game.launch().get();
		Game.settle();
		return activity;
	}

	private static SharedPreferences prefs(String user) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(user, Context.MODE_PRIVATE);
	}

	private static Receipt entitled(String sku) {
		return new Receipt(sku, Item.ItemType.ENTITLED, null);
	}

	@Test
	public void userAtStartRestoresPurchasesFromTheirStoredOffset() throws Exception {
		PurchasingManager.addReceipt("user1", entitled("lamp"));
		PurchasingManager.addReceipt("user1", entitled("sofa"));
		// From offset 1 the page is history[1..min(2, 1 + 2)), which is only sofa with nothing
		// more, so 2 is stored.
		prefs("user1").edit().putString("offset", "1").commit();

		assertEquals("user1", start().getCurrentUser());
		assertFalse(prefs("user1").contains("lamp"));
		assertTrue(prefs("user1").getBoolean("sofa", false));
		assertEquals("2", prefs("user1").getString("offset", null));
	}

	@Test
	public void restoringMarksEntitledAndRevokedSkusAndAsksAgainWhileMore() throws Exception {
		PurchasingManager.addReceipt("user1", entitled("lamp"));
		PurchasingManager.addReceipt("user1", entitled("sofa"));
		PurchasingManager.addReceipt("user1", new Receipt("vip", Item.ItemType.SUBSCRIPTION, new SubscriptionPeriod(new Date(), null)));
		PurchasingManager.revoke("user1", "lamp");
		// Pages of two: offset 0 gives lamp and sofa with more to come, and offset 2 gives vip and
		// the lamp revocation, ending at 4.
		start();

		assertTrue(prefs("user1").getBoolean("sofa", false));
		assertFalse(prefs("user1").getBoolean("lamp", true));
		assertTrue(prefs("user1").getBoolean(Shopaholic.HAS_SUBSCRIPTION, false));
		assertEquals("4", prefs("user1").getString("offset", null));

		// A subscription that has ended is not open ended.
		PurchasingManager.addReceipt("user1", new Receipt("vip", Item.ItemType.SUBSCRIPTION,
				new SubscriptionPeriod(new Date(), new Date())));
		// Resumes at offset 4, so only the ended vip receipt is read.
		start();
		assertFalse(prefs("user1").getBoolean(Shopaholic.HAS_SUBSCRIPTION, true));
	}

	@Test
	public void pricesReachTheGameAndUnavailableSkusAreLeftOut() throws Exception {
		Shopaholic activity = start();

		// ghost is unavailable, and containsAll ignores order because the items come from a
		// HashMap.
		activity.iapAmazonRequestItemData("coins", "ghost", "sofa");
		Game.settle();

		assertEquals(2, activity.gameHeard.size());
		assertTrue(activity.gameHeard.containsAll(Arrays.asList("onIapItemData(coins, $0.99)", "onIapItemData(sofa, $2.99)")));
	}

	@Test
	public void paidConsumableIsPurchasedWhileUnpaidAndInvalidAreCanceled() throws Exception {
		Shopaholic activity = start();
		// The store spends this payment, so the second coins request fails, and ghost is an
		// invalid SKU.
		PurchasingManager.pay("coins");

		assertTrue(activity.requestAmazonIAPPurchase("coins", 1));
		Game.settle();
		activity.requestAmazonIAPPurchase("coins", 1);
		Game.settle();
		activity.requestAmazonIAPPurchase("ghost", 1);
		Game.settle();

		assertEquals("onIAPResponse(coins, , PURCHASED)", activity.gameHeard.get(0));
		assertTrue(activity.gameHeard.get(1).endsWith(", CANCELED)"));
		assertTrue(activity.gameHeard.get(2).endsWith(", CANCELED)"));
		assertEquals(3, activity.gameHeard.size());
	}

	@Test
	public void entitlementsAndSubscriptionsBoughtOrHeldAreStoredUnderTheirSku() throws Exception {
		Shopaholic activity = start();
		PurchasingManager.pay("vip");
		activity.requestAmazonIAPPurchase("vip", 1);
		Game.settle();
		assertTrue(prefs("user1").getBoolean("vip", false));
		assertTrue(prefs("user1").contains("startDate"));

		// Held already, though this device never stored it.
		PurchasingManager.addReceipt("user1", entitled("sofa"));
		// Answered ALREADY_ENTITLED, yet still stored, and as with vip the game hears nothing.
		activity.requestAmazonIAPPurchase("sofa", 1);
		Game.settle();
		assertTrue(prefs("user1").getBoolean("sofa", false));
		assertTrue(activity.gameHeard.isEmpty());
	}

	@Test
	public void purchaseForAnotherUserSwitchesToThatUsersPurchases() throws Exception {
		Shopaholic activity = start();
		PurchasingManager.addReceipt("user2", entitled("sofa"));
		// The unpaid purchase's response names user2, which makes the activity restore user2's
		// history.
		PurchasingManager.setUserId("user2");

		activity.requestAmazonIAPPurchase("coins", 1);
		Game.settle();

		assertEquals("user2", activity.getCurrentUser());
		assertTrue(prefs("user2").getBoolean("sofa", false));
		assertFalse(prefs("user1").contains("sofa"));
	}
}
