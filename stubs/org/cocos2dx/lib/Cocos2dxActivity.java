/*
 * Stand-in for the cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity), which is not
 * served here. It holds only the members this project calls. onIAPResponse and onIapItemData
 * stand in for the native game: they print what they are told and keep it in gameHeard.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import uk.co.jalvedor.billing.Consts;

public class Cocos2dxActivity extends Activity {

	public static Cocos2dxActivity mainActivity;

	// This build sells through Amazon.
	protected boolean isGooglePlay = false;

	public AlarmManager am;
	public PendingIntent sender;

	// What the game was told, one line a call.
	public final List<String> gameHeard = new ArrayList<String>();

	private String packageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only records the instance, where the engine's own onCreate also builds the layout and
		// its GL surface view.
		super.onCreate(savedInstanceState);
		mainActivity = this;
	}

	protected void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	// The engine records the saved image for the game and hands its path back.
	public static String storeImageAtPath(String path) {
		return path;
	}

	public boolean onScreenshot(String filePath) {
		return false;
	}

	public void showLoadingDialog() {
	}

	public void hideLoadingDialog() {
	}

	public void iapAmazonRequestItemData(String productId1, String productId2, String productId3) {
	}

	public boolean requestAmazonIAPPurchase(String productID, int quantity) {
		return false;
	}

	public void onIAPResponse(String itemId, String receipt, Consts.PurchaseState state) {
		tellGame("onIAPResponse(" + itemId + ", " + receipt + ", " + state + ")");
	}

	public void onIapItemData(String sku, String price) {
		tellGame("onIapItemData(" + sku + ", " + price + ")");
	}

	private void tellGame(String call) {
		System.out.println("#GAME " + call);
		gameHeard.add(call);
	}
}
