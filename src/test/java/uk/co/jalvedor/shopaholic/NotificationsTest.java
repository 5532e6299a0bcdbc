/*
 * Checks that the game's static notification calls schedule RTC_WAKEUP alarms keyed by
 * notification id, and that JalveDorAlarmService posts the notification when one fires. fire()
 * stands in for the system: it fires the single scheduled alarm, checks that the alarm started the
 * service, and runs that service. Each test launches the game before any static call.
 */
package uk.co.jalvedor.shopaholic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	// Fires the one alarm set and runs the service it starts.
	private ServiceController<JalveDorAlarmService> fire() {
		// Exactly one alarm must be pending, so an alarm that was not replaced or canceled shows
		// up as a failure here.
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(JalveDorAlarmService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(JalveDorAlarmService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void submittedNotificationIsPostedWhenItsAlarmFires() throws Exception {
		Game.launch();

		// The arguments are title, text, delay in seconds and id, and the id becomes the
		// notification's id.
		Shopaholic.onSubmitNotification("Sale", "Come back", 3600, 7);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// A delay of 3600 seconds falls due 3,600,000 ms after now.
		assertEquals(ShadowSystem.currentTimeMillis() + 3600 * 1000L, alarm.getTriggerAtMs());
		fire();
		Notification posted = notifications.getNotification(7);
		assertEquals("Sale", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Shopaholic.class.getName(),
				shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

		// The same id again replaces the alarm and the notification's text.
		Shopaholic.onSubmitNotification("Sale", "Last day", 60, 7);
		fire();
		assertEquals("Last day", notifications.getNotification(7).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(1, notifications.size());
	}

	@Test
	public void cancelsLeaveNoAlarmAndANullIntentOrDestroyLeavesNoNotification() throws Exception {
		Game.launch();
		Shopaholic.onSubmitNotification("Sale", "Come back", 3600, 7);
		Shopaholic.onSubmitNotification("Sale", "Come back", 3600, 8);
		Shopaholic.onCancelNotification(7);
		assertEquals(1, alarms.getScheduledAlarms().size());
		// The surviving alarm's PendingIntent carries 8 as its request code.
		assertEquals(8, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
		Shopaholic.onSubmitNotification("Sale", "Come back", 3600, 9);
		Shopaholic.onCancelAllNotifications();
		assertEquals(0, alarms.getScheduledAlarms().size());

		Shopaholic.onSubmitNotification("Sale", "Come back", 3600, 7);
		ServiceController<JalveDorAlarmService> service = fire();
		// A second start with a null intent posts nothing more.
		service.get().onStartCommand(null, 0, 2);
		assertEquals(1, notifications.size());
		service.destroy();
		// Destroying the service removes the notification it posted.
		assertNull(notifications.getNotification(7));
	}
}
