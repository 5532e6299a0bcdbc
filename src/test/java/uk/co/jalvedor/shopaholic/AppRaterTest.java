/*
 * Checks when AppRater prompts for a rating and what each dialog button does, through its
 * "apprater" preferences and Robolectric's shown dialogs and started activities. Time moves only
 * through passDays, which advances the shadow clock, so day thresholds are crossed exactly. Each
 * test launches the game and passes all settings before the first app_launched call.
 */
package uk.co.jalvedor.shopaholic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

	private Activity activity;
	private SharedPreferences prefs;

	@Before
	public void passSettings() throws Exception {
		activity = Game.launch().get();
		prefs = activity.getSharedPreferences("apprater", 0);
		AppRater.init();
		AppRater.passAlertLocalistaion("Rate us", "Love the shop?", "", "Rate", "No", "Later");
		AppRater.passThresholds(3, 2, 0, 1);
		AppRater.passAppId("com.ixdanix.shopaholicworld");
	}

	/**
	 * For example, 2.9 days becomes (long) (2.9 * 86,400,000) = 250,560,000 ms.
	 */
	private static void passDays(double days) {
		ShadowSystemClock.advanceBy(Duration.ofMillis((long) (days * 24 * 60 * 60 * 1000)));
	}

	// Launches the app once; returns whether a new rate dialog came up.
	private boolean prompts(boolean canPrompt) {
		// Counting before and comparing after keeps earlier dialogs from counting as a new prompt.
		int shown = ShadowDialog.getShownDialogs().size();
		AppRater.app_launched(activity, canPrompt);
		// Runs anything app_launched posted, so a dialog it queues is shown before the count.
		shadowOf(getMainLooper()).idle();
		return ShadowDialog.getShownDialogs().size() > shown;
	}

	// The rows of the dialog shown last: the message, then Rate, Remind and No.
	private static ViewGroup rows() {
		return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void click(int button) {
		rows().getChildAt(button).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private void assertStoreOpened() {
		// Each call takes the next started intent, so a second check needs a second start.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.ixdanix.shopaholicworld", store.getDataString());
	}

	@Test
	public void promptComesAfterLaunchesAndDaysAndRateOpensTheStoreForGood() {
		assertFalse(prompts(true));
		passDays(3);
		// Launch two, three days on, is the first to prompt.
		assertTrue(prompts(true));
		assertEquals("Rate us", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertEquals("Love the shop?", ((TextView) rows().getChildAt(0)).getText().toString());
		assertEquals("Later", ((TextView) rows().getChildAt(2)).getText().toString());

		click(1);
		assertTrue(prefs.getBoolean("alreadyrated", false));
		assertStoreOpened();
		passDays(30);
		// Once rated, no launch prompts again, but forcing the dialog still opens the store.
		assertFalse(prompts(true));

		AppRater.forceShowRateDialog(activity);
		assertStoreOpened();
	}

	@Test
	public void rateWithNoStoreAppClosesThePromptWithoutACrash() {
		// Starting an intent that no activity resolves now throws, so the test passes only if
		// AppRater handles that.
		shadowOf(activity.getApplication()).checkActivities(true);
		prompts(true);
		passDays(3);
		assertTrue(prompts(true));
		click(1);
		AppRater.forceShowRateDialog(activity);
	}

	@Test
	public void noPromptBeforeEnoughLaunchesAndDaysOrWhenTheGameCannotPrompt() {
		long firstLaunch = ShadowSystem.currentTimeMillis();
		assertFalse(prompts(true));
		passDays(2.9);
		assertFalse(prompts(true));
		passDays(0.2);
		// At 3.1 days the threshold is met, but canPrompt false still holds the prompt back while
		// the launch is counted.
		assertFalse(prompts(false));

		assertEquals(3, prefs.getLong("launch_count", 0));
		assertEquals(firstLaunch, prefs.getLong("date_firstlaunch", 0));
		assertTrue(prompts(true));
	}

	@Test
	public void remindHoldsThePromptForTheRemindDaysAndNoStopsItForGood() {
		prompts(true);
		passDays(3);
		assertTrue(prompts(true));
		click(2);
		// Remind records when it was pressed: 0.9 days later there is no prompt, and 1.1 days
		// later there is one.
		assertEquals(ShadowSystem.currentTimeMillis(), prefs.getLong("date_remindPressed", 0));
		passDays(0.9);
		assertFalse(prompts(true));
		passDays(0.2);
		assertTrue(prompts(true));

		click(3);
		assertTrue(prefs.getBoolean("dontshowagain", false));
		passDays(30);
		assertFalse(prompts(true));
	}
}
