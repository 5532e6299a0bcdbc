/*
 * Hosts the game: a cocos2d-x activity that loads the native libraries, shows the GL surface and
 * forwards pause and resume to it. Static methods give the game local notifications through
 * AlarmManager and JalveDorAlarmService, plus screenshots saved as PNG from GL pixels and shared
 * by email. Instance overrides add a loading dialog and Amazon in-app purchases, whose request ids
 * are kept against product ids. The static methods reach the activity through
 * Shopaholic.mainActivity, and scheduled alarm ids live in a static set used by cancel-all.
 */
package uk.co.jalvedor.shopaholic;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.ixdanix.shopaholicworld.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.IntBuffer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import uk.co.jalvedor.billing.AmazonIAPObserver;
import uk.co.jalvedor.billing.Consts;

public class Shopaholic extends Cocos2dxActivity implements View.OnClickListener, Handler.Callback{

    //The layout of the game scene.
    public View main_layout;    //this is used when show/hide main scene to display commercial or game scene.
    
	private String currentUser;    
    
    /**
     * Maps each Amazon purchase request id to its product id. It is created only when isGooglePlay
     * is false, and storeRequestId relies on it.
     */
    public Map<String, String> requestIds;
	
    static {
        // Runs once, when the class is initialised, before onCreate, so the native code is loaded
        // before the GL view starts.
        System.loadLibrary("cocos2d");
        System.loadLibrary("cocosdenshion");
        System.loadLibrary("game_logic");
        System.loadLibrary("game");
    }

	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

    	
    	System.out.println("Shopaholic onCreate");
        super.onCreate(savedInstanceState);

         String packageName = getApplication().getPackageName();
        super.setPackageName(packageName);
        // game_demo must contain game_gl_surfaceview, textField and anchor; onPause, onResume and
        // onScreenshot all use mGLView.
        setContentView(R.layout.game_demo);

        mGLView = findViewById(R.id.game_gl_surfaceview);
        mGLView.setTextField(findViewById(R.id.textField));


        //Setup to work with amazon api
        if(!isGooglePlay) 
        {
        	requestIds = new HashMap<String, String>();
        }

        //Set the anchor as the LinearLayout        
        LinearLayout layout = findViewById(R.id.anchor);

    }

	@Override
	protected void onStart() 
	{
		super.onStart();
		
		//Register the Amazon purchasing observer
		if(!isGooglePlay)
		{
			// A new observer is registered on every onStart, that is, each time the activity
			// becomes visible.
			AmazonIAPObserver purchasingObserver = new AmazonIAPObserver(this);
			PurchasingManager.registerObserver(purchasingObserver);
		}
		
		// Reapplied on each start, so the keep-screen-on flag holds whenever the activity is
		// visible.
		preventPowerSave();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	@Override 
	protected void onDestroy()
	{
		try
		{
			// Any exception thrown by the base teardown is discarded here.
			super.onDestroy();
		}
		catch(Exception e)
		{
			
		}
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        // Forwarded so the GL view pauses and resumes with the activity.
        mGLView.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        mGLView.onResume();
    }
    
    
    public void onClick(View v){

   
    }

	 //Schedules a local notification through the alarm service
	 public static void onSubmitNotification(String title, String text, int seconds, int uniqueNumber)
	 {
	        
		 System.out.println("#DBG_LOCAL_NOTIFY: android  onSubmitNotification title: '" + title + "', 'text: '" + text + "' seconds: " + seconds + " id: " + uniqueNumber);
	 	//NOTIFICATION

		 Calendar cal = Calendar.getInstance();
		 // Example: seconds 3600 at 12:00:00 gives an alarm at 13:00:00 wall-clock time; zero or
		 // negative seconds give a time that is now or past.
		 cal.setTimeInMillis(System.currentTimeMillis());
		 cal.add(Calendar.SECOND, seconds);
		 
		 // JalveDorAlarmService reads these three extras.
		 Intent intent = new Intent(Shopaholic.mainActivity, JalveDorAlarmService.class);
		 intent.putExtra("title", title);
		 intent.putExtra("text", text);
		 intent.putExtra("uniqueNumber", uniqueNumber);
		        
		 // uniqueNumber is the request code. With FLAG_UPDATE_CURRENT, rescheduling the same
		 // number replaces the earlier alarm's title and text. Each number is kept for cancel-all.
		 Shopaholic.mainActivity.sender = PendingIntent.getService(Shopaholic.mainActivity, uniqueNumber, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		 notificationIds.add(uniqueNumber);

		 // Stored on the activity; onCancelAllNotifications does nothing while am is still null,
		 // before any notification was submitted.
		 Shopaholic.mainActivity.am = (AlarmManager) Shopaholic.mainActivity.getSystemService(ALARM_SERVICE);
		        
		 // RTC_WAKEUP wakes the device at that wall-clock time to start JalveDorAlarmService.
		 Shopaholic.mainActivity.am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() , Shopaholic.mainActivity.sender);

	 }
	
	public static void onCancelNotification(int uniqueNumber)
	{
	    	System.out.println("#DBG_LOCAL_NOTIFY: android onCancelNotification");
	    	// The same request code and intent find the sender that onSubmitNotification made.
	    	PendingIntent sender = PendingIntent.getService(Shopaholic.mainActivity, uniqueNumber, new Intent(Shopaholic.mainActivity, JalveDorAlarmService.class), PendingIntent.FLAG_NO_CREATE);
	    	// FLAG_NO_CREATE returns null when no matching PendingIntent exists. Intent matching
	    	// ignores extras, so this intent without extras finds the one made with title and
	    	// text.
	    	if(sender != null)
	    	{
	    		((AlarmManager) Shopaholic.mainActivity.getSystemService(ALARM_SERVICE)).cancel(sender);
	    	}
	    	// Set.remove takes an Object, so the int is boxed and removed by value; the number is
	    	// dropped even when no alarm was found.
	    	notificationIds.remove(uniqueNumber);
	}
	    
	public static void onCancelAllNotifications()
	{
	    	System.out.println("#DBG_LOCAL_NOTIFY: android onCancelAllNotifications");
	    	if(Shopaholic.mainActivity.am != null)
	    	{
	    		// Cancels the alarm of every number that onSubmitNotification scheduled.
	    		for(int uniqueNumber : new HashSet<Integer>(notificationIds))
	    		{
	    			// Each call removes its number from notificationIds, so the loop walks a copy;
	    			// removing from the live set mid-iteration would throw
	    			// ConcurrentModificationException.
	    			Shopaholic.onCancelNotification(uniqueNumber);
	    		}
	    		
	    	}
	}
	    
	    public static String storeScreenshot(String filePath)
	    {
	    	System.out.println("#DBG_SCREENSHOT: android - taking screenshot. Filepath is " + filePath);
	        String storedPath = "";

	        // The PNG is written first, and the path goes to storeImageAtPath only if that
	        // succeeded.
	        boolean success = Shopaholic.mainActivity.onScreenshot(filePath);	
	        if(success)
	        {
	        	storedPath = Cocos2dxActivity.storeImageAtPath(filePath);
	        }

	        // An empty string means the screenshot failed; otherwise this is the value
	        // storeImageAtPath returned.
	        return storedPath;
	    }
	 
	 
	 //Opens an email chooser with the file attached
	 public static boolean sendEmailWithFile(String attachmentPath, String subject, String body)
	 {
		 System.out.println("#DBG_SCREENSHOT: android - sending email - attachment path is " + attachmentPath);
		 File attachmentFile = new File(attachmentPath);

		 Shopaholic.showEmail(subject, body, attachmentFile.getAbsolutePath());
		 // true only means the chooser was started.
		 return true;
	 }


	 @Override
	 public boolean onScreenshot(String filePath)
	 {
		 	// Reads the whole GL view from its corner at 0,0; glReadPixels measures y from the
		 	// bottom.
		 	return SavePNG(0, 0, this.mGLView.getWidth(), this.mGLView.getHeight(), filePath, mGLView.getRenderer().gl_ref);
	 }


	 /**
	  * Create a PNG file Bitmap from the GL canvas pixels
	  * 
	  * @param x X position to begin read
	  * @param y Y position to begin read
	  * @param w width to read
	  * @param h height to read
	  * @param filepath the location where the png file will be stored
	  * @param gl GL10 param
	  * @return true if the file was written, false otherwise
	  */
	 public boolean SavePNG(int x, int y, int w, int h, String filepath, GL10 gl)
	 {
		 	System.out.println("#DBG_SCREENSHOT android - saving pixels to png file at " + filepath);

		 	Bitmap bmp = grabPixels(x, y, w, h, gl);

		 	RandomAccessFile file = null;
			try {
				// "rw" creates the file if it is missing; setLength(0) then truncates any older,
				// longer image before the stream rewrites it.
				file = new RandomAccessFile(filepath,"rw");
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return false;
			}

		 	try {
				file.setLength(0);
			} catch (IOException e1) {
				e1.printStackTrace();
				return false;
			}
		 	try {
				file.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				return false;
			}
		 	FileOutputStream fos;
		 	boolean success = true;
			try {
				fos = new FileOutputStream(filepath);
				// Quality 100 has no effect for PNG, which is lossless.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				try {
					fos.flush();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed close returns false through success, while a failed flush returns
					// at once.
					success = false;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				success = false;
			}
		 return success;
	 }


	 /**
	  * This function converts the GL image data to Bitmap pixels adjusted to the flip issue.
	  * 
	  * @param x
	  * @param y
	  * @param w
	  * @param h
	  * @param gl
	  */
	 public Bitmap grabPixels(int x, int y, int w, int h, GL10 gl) {

		 	System.out.println("#DBG_SCREENSHOT android - getting pixels - x: " + x + "y: " + y + "w: " + w + " h:" + h);

		 	// One int per pixel; for example, a 480 × 800 view needs 384,000 entries in each
		 	// array.
		 	int glPixels[]=new int[w*h];
		    int bitmapPixels[]=new int[w*h];
		    IntBuffer ib=IntBuffer.wrap(glPixels);
		    ib.position(0);

		    // GL fills rows starting from the bottom of the surface.
		    gl.glReadPixels(x, y, w, h, 
		              GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);    
		    // Convert upside down mirror-reversed image to right-side up normal image.
		    for (int i = 0; i < h; i++) {
		     for (int j = 0; j < w; j++) {
		      int pix = glPixels[i * w + j];
		      // Swaps bits 0–7 with bits 16–23 and keeps alpha and green, turning 0xAABBGGRR into
		      // 0xAARRGGBB; for example, 0xFF0000FF becomes 0xFFFF0000.
		      int pb = (pix >> 16) & 0xff;
		      int pr = (pix << 16) & 0x00ff0000;
		      int argb = (pix & 0xff00ff00) | pr | pb;
		      // Row i is written to row h-i-1, which flips the image vertically; with h = 4, row 0
		      // lands on row 3.
		      bitmapPixels[(h - i - 1) * w + j] = argb;
		     }
		    }
		    return Bitmap.createBitmap(bitmapPixels,w, h, Bitmap.Config.ARGB_8888);
	 }

	 private static void showEmail(String subject, String body, String fileName)
	 {
		 	System.out.println("#DBG_SCREENSHOT: android - show email with file at: " + fileName);
		 	
			Intent emailIntent = new Intent(Intent.ACTION_SEND);

			emailIntent.setType("image/jpg");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

			// Html.fromHtml turns the HTML body into styled text for EXTRA_TEXT.
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileName));
			// The chooser lets the user pick the sending app.
			Shopaholic.mainActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	 }
	 
	    @Override
	    public void showLoadingDialog() 
	    {
	    	System.out.println("#DBG_UTILITY_HDLR handler shopaholic.java showing loading spinner");

	        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	        // This inflated layout becomes the dialog's content instead of the default
	        // ProgressBar.
	        View layout = inflater.inflate(R.layout.custom_dialog, findViewById(R.id.layout_root));
    		System.out.println("heght: " + (int)(this.mGLView.getHeight()*0.5));
	       // Top padding is half the GL view height, for example 400 px on an 800 px view, which
	       // pushes the content toward the middle.
	       progressDialog = JalveDorProgressDialog.show(this, "", "", true, false, null, (int)(this.mGLView.getHeight()*0.5), 0, 0, 0, layout);
	    }

	    @Override
	    public void hideLoadingDialog() 
	    {
	    	// progressDialog stays null until the first showLoadingDialog, so hiding before that
	    	// does nothing.
	    	if(progressDialog != null)
	    	{
	    		progressDialog.dismiss();
	    	}
	    }
	    
	    private JalveDorProgressDialog progressDialog;

	    @Override
	    public void iapAmazonRequestItemData(String productId1, String productId2, String productId3)
	    {

	    	System.out.println("#DBG_IAP android amazon requesting Item Data:");
	    	System.out.println("#DBG_IAP android item1: '" + productId1 + "'");
	    	System.out.println("#DBG_IAP android item2: '" + productId2 + "'");
	    	System.out.println("#DBG_IAP android item3: '" + productId3 + "'");

	    	Set<String> skuSet = new HashSet<String>();
	    	// A Set drops duplicates, so passing the same id twice requests fewer SKUs.
	    	skuSet.add(productId1);
	    	skuSet.add(productId2);
	    	skuSet.add(productId3);

	    	PurchasingManager.initiateItemDataRequest( skuSet );

	    }

	    @Override
	    public boolean requestAmazonIAPPurchase(String productID, int quantity)
	    {
	    	//make a request ID
	    	System.out.println("#DBG_IAP_AZ requesting IAP, productID: '" + productID + "'");

	    	String requestId = PurchasingManager.initiatePurchaseRequest(productID);

	    	System.out.println("#DBG_IAP_AZ requestId is '" + requestId + "'");

	    	// Records requestId → productID so a later response can be tied to its product.
	    	storeRequestId(requestId, productID);
	    	// Returns true whatever the request id is.
	    	return true;
	    }


	    public void amazonPurchaseFinished(String itemId, Consts.PurchaseState state)
	    {
        	System.out.println("#DBG_IAP_AZ purchase finished, itemId: '" + itemId + "' state: " + state );	

	    	// Forwards the result with an empty second argument.
	    	Shopaholic.mainActivity.onIAPResponse(itemId, "", state);
	    }

	    public void amazonItemDataFinished(String skuStr, String priceStr)
	    {
	    	System.out.println("#DBG_IAP_AZ itemData finished for sku:'" + skuStr + " price: " + priceStr);	
	    	Shopaholic.mainActivity.onIapItemData(skuStr, priceStr);
	    }
	    
	    
	    
	    /* Keep track of request ids against product ids */
	    
	    private void storeRequestId(String requestId,String key) {
	        requestIds.put(requestId, key); 
	    }

	    private boolean isSubscribed() {
	        // Reads HAS_SUBSCRIPTION from the preferences file named after currentUser.
	        return getSharedPreferencesForCurrentUser().getBoolean(HAS_SUBSCRIPTION, false);
	    }

	    private SharedPreferences getSharedPreferencesForCurrentUser() {
	        // The file name is currentUser, so setCurrentUser must run first; each user gets a
	        // separate file.
	        return getSharedPreferences(currentUser, MODE_PRIVATE);
	    }
	    
	    
	    
	    private SharedPreferences.Editor getSharedPreferencesEditor() {
	        return getSharedPreferencesForCurrentUser().edit();
	    }
	    
	    public String getCurrentUser(){
	        return currentUser;
	    }
	    
	    public void setCurrentUser(String currentUser){
	        this.currentUser = currentUser;
	    }

		public static final String HAS_SUBSCRIPTION = "has_subscription";
		
	    private Cocos2dxGLSurfaceView mGLView;
	   	protected static NotificationManager mNotificationManager;
	    // The unique numbers of the alarms scheduled since the game started.
	    private static Set<Integer> notificationIds = new HashSet<Integer>();
		protected static String ns;
	    
		 //Prevent power saving mode
	 	private void preventPowerSave()
	 	{
	 		WindowManager.LayoutParams params = getWindow().getAttributes();
	 		// FLAG_KEEP_SCREEN_ON keeps the display on while this window is visible;
	 		// BRIGHTNESS_OVERRIDE_NONE leaves brightness to the system setting.
	 		params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	 		params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

	 		Shopaholic.mainActivity.getWindow().setAttributes(params);
	 	}

		@Override
		public boolean handleMessage(Message msg) {
			// Returning false tells the Handler the message was not handled, so it goes on to its
			// own handleMessage.
			return false;
		}
		
}
