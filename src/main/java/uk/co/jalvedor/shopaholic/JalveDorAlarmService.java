/*
 * Posts a local notification when an alarm starts the service. The intent's title, text and
 * uniqueNumber extras become a notification that opens Shopaholic. It is built with a custom
 * layout below API 14 and with Notification.Builder from API 14. uniqueNumber is also the
 * notification id, so repeating a number replaces its notification, and onDestroy cancels the last
 * id posted.
 */
package uk.co.jalvedor.shopaholic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.ixdanix.shopaholicworld.R;

public class JalveDorAlarmService extends Service {
	
	//NOTIFICATION
	protected static NotificationManager mNotificationManager;
	protected static String ns;
	
	private int uniqueNumber;

		@Override
		public void onCreate() 
		{
			ns = Context.NOTIFICATION_SERVICE;
	        // Stored in a static field that onStartCommand and onDestroy share; onCreate runs
	        // before either.
	        mNotificationManager = (NotificationManager) getSystemService(ns);
		}

	    @Override
	    public IBinder onBind(Intent intent) {
	        return null;
	    }
	    
	    
	    @SuppressWarnings("deprecation")
		@Override
	    public int onStartCommand(Intent intent, int flags, int startId)
	    {
	    	if(intent == null)
	    	{
	    		System.out.println("DBG_CRASHFIX: null intent onStartCommand, JalveDorAlarmService");
	    	}
	    	else
	    	{
	    	Bundle bundle = intent.getExtras();
	    	String title = bundle.getString("title");
	    	String text = bundle.getString("text");
	    	// Kept for onDestroy; it stays 0 on a fresh instance whose only start had a null
	    	// intent.
	    	this.uniqueNumber = bundle.getInt("uniqueNumber");
	    	
	    	//---MAKE THE NOTIFICATION---	    	
			int icon = R.drawable.icon;
			CharSequence tickerText = title;//place holder
			long when = System.currentTimeMillis();
				
			Intent notificationIntent = new Intent(this, Shopaholic.class);
			// Request code 0 and flags 0 mean every notification shares one PendingIntent that
			// opens Shopaholic.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			
			Notification notification = null;
			
			int SDK_INT = Build.VERSION.SDK_INT;
			if(SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				 notification = new Notification(icon, tickerText, when);
				//FOR API < 14
				 RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.custom_notification);
				contentView.setImageViewResource(R.id.image, icon);
				contentView.setTextViewText(R.id.not_title, title);
				contentView.setTextViewText(R.id.not_text, text);
	
				// contentView replaces the standard layout with custom_notification's image and
				// two text views.
				notification.contentView = contentView;
				notification.contentIntent = contentIntent;				
			}
			else if (SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				//FOR API >= 14 - NO CUSTOM NOTIFICATIONS. 
				
				Notification.Builder builder = new Notification.Builder(this);
				// setAutoCancel removes the notification when it is tapped; the large icon is
				// decoded from the same drawable as the small one.
				builder.setContentIntent(contentIntent)
				            .setSmallIcon(icon)
				            .setLargeIcon(BitmapFactory.decodeResource(getResources(), icon))
				            .setTicker(tickerText)
				            .setWhen(when)
				            .setAutoCancel(true)
				            .setContentTitle(title)
				            .setContentText(text);
				// getNotification is the pre-API-16 name of build(), hence the deprecation
				// suppression on onStartCommand.
				notification = builder.getNotification();
			}
					
			
			// An id already shown is replaced rather than added a second time.
			mNotificationManager.notify(this.uniqueNumber, notification);
			
	    	}

			// A killed sticky service may be restarted with a null intent, which the branch above
			// skips.
			return START_STICKY;
	    }
	    
	    @Override
	    public void onDestroy() {
	        // Cancels only the notification whose id was stored last; notifications posted under
	        // other ids remain.
	        mNotificationManager.cancel(this.uniqueNumber);
	    }
}
