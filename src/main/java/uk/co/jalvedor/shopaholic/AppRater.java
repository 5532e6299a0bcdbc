/*
 * Decides on each launch whether to show a rate-this-app dialog, and shows it. Callers set the
 * texts, thresholds and store id through the static pass methods and call init so the Handler
 * exists. They then call app_launched, which counts launches in the "apprater" preferences. Once
 * the launch, install-age and remind-delay thresholds are all met, it posts a message that makes
 * the Handler build the dialog. The dialog's three buttons write the alreadyrated,
 * date_remindPressed or dontshowagain keys that app_launched reads next time. All state is static
 * and shared by every caller.
 */
package uk.co.jalvedor.shopaholic;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {

	private final static int HANDLER_SHOW_RATE_ALERT = 1;

	private static String APP_PNAME = "";// Package Name

	/**
	 * Until passThresholds runs, these stay at -1, and with -1 every check in app_launched passes:
	 * launch_count is at least 1, and both deadlines fall one day before the stored times.
	 */
	private static int DAYS_UNTIL_PROMPT = -1;//Min number of days
	private static double TIME_UNTIL_REMIND = -1;//in days
	private static int LAUNCHES_UNTIL_PROMPT = -1;//Min number of launches

	/**
	 * Set by app_launched; showRateDialog builds the dialog and its views on it, so the dialog can
	 * only appear after app_launched has run.
	 */
	private static Context _mContext;
	
	//Handler
	private static Handler handler;
	
	private static String _dialogTitle = "default title";
	private static String _dialogMessage1 = "default message1";
	private static String _dialogMessage2 = "default message2";
	private static String _bRate = "default bRate";
	private static String _bNo = "default bNo";
	private static String _bRemind = "default bRemind";
	
	public static void init()
	{
		// A Handler made without a Looper binds to the calling thread's Looper. So init must run
		// on the thread that will own the dialog, and before app_launched posts to handler.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case HANDLER_SHOW_RATE_ALERT:
						showRateDialog();
						break;
					default:
						break;
				}
			}
		};
	}
	
	/**
	 * showRateDialog reads these fields when it builds the dialog, so call this before that point.
	 */
	public static void passAlertLocalistaion(String dialogTitle, String dialogMessage1, String dialogMessage2, String bRate, String bNo, String bRemind)
	{
		_dialogTitle = dialogTitle;
		_dialogMessage1 = dialogMessage1;
		_dialogMessage2 = dialogMessage2;
		_bRate = bRate;
		_bNo = bNo;
		_bRemind = bRemind;		
	}
	
	/**
	 * TIME_UNTIL_REMIND is a double, so fractions of a day work; for example, 0.5 gives a 12-hour
	 * wait.
	 */
	public static void passThresholds(int daysUntilPrompt, int usesUntilPrompt, int significantEventsUntilPrompt, double timeBeforeRemind)
	{
		DAYS_UNTIL_PROMPT = daysUntilPrompt;
		TIME_UNTIL_REMIND = timeBeforeRemind;
		LAUNCHES_UNTIL_PROMPT = usesUntilPrompt;
	}
	
	public static void passAppId(String appId)
	{
		APP_PNAME = appId;
	}
	
	public static void app_launched(Context mContext, boolean canPromptForRating) 
	{
		_mContext = mContext;
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Either flag ends the check before the counter is incremented, and nothing is committed
		// on these paths.
		if (prefs.getBoolean("dontshowagain", false)) 
		{
			System.out.println("#DBG_APPIRATER: No because user has previously chosen NO");
			return;
		}
		else if (prefs.getBoolean("alreadyrated", false))
		{
			System.out.println("#DBG_APPIRATER: No because user has ALREADY RATED");
			return;
		}	

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		// This only reaches storage at the commit at the end, so every launch that gets past the
		// flag checks is counted, whether or not it prompts.
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// 0 means no first launch has been stored; the first counted launch records the current
		// time, which is never overwritten afterwards.
		if (date_firstLaunch == 0) 
		{
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		//Should we prompt for a rating?

		//From first launch plus wait time
		long canPromptMillis = date_firstLaunch + (DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000);

		//Right now
		long nowMillis = System.currentTimeMillis();
		
		// Get date of when remind was pressed
		Long date_remindPressed = prefs.getLong("date_remindPressed", 0);
		//From remind press plus wait time - convert days to ms
		long canRemindMillis = (long)(date_remindPressed + (TIME_UNTIL_REMIND * 24 * 60 * 60 * 1000));

		//Prompt if we have at least "LAUNCHES_UNTIL_PROMPT" launches AND if current time >= install time + wait time.
		//THEN prompt if we've not pressed 'remind' recently (wait for remind time to have passed)
		if (launch_count >= LAUNCHES_UNTIL_PROMPT)
		{
			// Example: DAYS_UNTIL_PROMPT 3 adds 3 × 86,400,000 = 259,200,000 ms, so a first launch
			// at T allows prompting from T + 259,200,000. The 24L keeps the product in long
			// arithmetic.
			if (nowMillis >= canPromptMillis)
			{
				// date_remindPressed defaults to 0, so until Remind is pressed this compares
				// against TIME_UNTIL_REMIND in ms from the epoch and passes. After a press with
				// 0.5 days, it waits 43,200,000 ms.
				if (nowMillis >= canRemindMillis)
				{
					// Lets the caller veto a prompt on this launch while the counters still
					// advance.
					if(canPromptForRating)
					{
						System.out.println("#DBG_APPIRATER: YES!");
						Message msg = new Message();
						msg.what = HANDLER_SHOW_RATE_ALERT;
						msg.obj = null;
						// Sent rather than called directly, so showRateDialog runs on the
						// Handler's thread.
						handler.sendMessage(msg);
					}
					else 
					{
						System.out.println("#DBG_APPIRATER: No because can't prompt");
					}
				} 
				else 
				{
					System.out.println("#DBG_APPIRATER: No not enough time passed since remind. canRemindMillis: " + canRemindMillis + " (TIME_UNTIL_REMIND:" + TIME_UNTIL_REMIND + "), nowMillis: " + nowMillis);
				}
			} 
			else 
			{
				System.out.println("#DBG_APPIRATER: No not enough time passed since install. canPromptMillis: " + canPromptMillis + " (DAYS_UNTIL_PROMPT:" + DAYS_UNTIL_PROMPT + "), nowMillis: " + nowMillis);
			}
		} 
		else 
		{
			System.out.println("#DBG_APPIRATER: No because not enough launches. launch_count:" + launch_count + ", LAUNCHES_UNTIL_PROMPT:" + LAUNCHES_UNTIL_PROMPT);
		}
		editor.commit();
	}

	/**
	 * Opens the store page for APP_PNAME through a market: URI without showing any dialog; the
	 * Rate button also ends here.
	 */
	public static void forceShowRateDialog(Context mContext) 
	{
		System.out.println("#DBG_APPIRATER: Force appRater");
		try {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + APP_PNAME)));		
		} catch (ActivityNotFoundException e) {
			// If no installed app handles market: links, the exception is only logged.
			System.out.println("#DBG_APPIRATER: no app opens market links");
		}
	}

	private static void showRateDialog() 
	{
			System.out.println("#DBG_APPIRATER: AppRater show rate alert, title: " + _dialogTitle + ", appID: " + APP_PNAME);

			// Uses the same file as app_launched, so the button choices take effect on later
			// launches.
			SharedPreferences prefs = _mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();

			final Dialog dialog = new Dialog(_mContext);
			dialog.setTitle(_dialogTitle);

			LinearLayout ll = new LinearLayout(_mContext);
			ll.setOrientation(LinearLayout.VERTICAL);

			TextView tv = new TextView(_mContext);
			tv.setText(_dialogMessage1);
			tv.setWidth(240);
			tv.setPadding(10, 0, 10, 10);
			ll.addView(tv);

			Button rateButton = new Button(_mContext);
			rateButton.setText(_bRate);
			rateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (editor != null) {
						// With alreadyrated set, every later app_launched returns at once.
						editor.putBoolean("alreadyrated", true);
						editor.commit();
					}
					forceShowRateDialog(_mContext);
					dialog.dismiss();
				}
			});
			ll.addView(rateButton);

			Button remindButton = new Button(_mContext);
			remindButton.setText(_bRemind);
			remindButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (editor != null) {
						
						//Set "now" ms in memory
						long now_time = System.currentTimeMillis();
						// Restarts the TIME_UNTIL_REMIND wait. The launch and install thresholds
						// stay met once reached, so the next prompt depends only on this wait.
						editor.putLong("date_remindPressed", now_time);

						editor.commit();
					}
					dialog.dismiss();

				}
			});
			ll.addView(remindButton);

			Button noButton = new Button(_mContext);
			noButton.setText(_bNo);
			noButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (editor != null) {
						// dontshowagain is checked first in app_launched, so later launches stop
						// before the counter.
						editor.putBoolean("dontshowagain", true);
						editor.commit();
					}
					dialog.dismiss();
				}
			});
			ll.addView(noButton);

			dialog.setContentView(ll);
			dialog.show();
	}
}
