/*
 * Covers the Shopaholic activity outside purchasing: the launch layout and lifecycle, screenshots
 * of the GL frame, e-mail sharing and the loading spinner. The screenshot tests fill the
 * renderer's frame array directly, so the PNG shows exactly what the test wrote, and they check
 * both the row flip and the channel order. Each test launches the game before calling the static
 * helpers.
 */
package uk.co.jalvedor.shopaholic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixdanix.shopaholicworld.R;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopaholicTest {

	@Test
	public void gameScreenOpensKeepsTheScreenOnAndFollowsTheLifecycle() throws Exception {
		ActivityController<? extends Activity> game = Game.launch();
		Activity activity = game.get();

		assertSame(activity, Cocos2dxActivity.mainActivity);
		assertTrue(activity.findViewById(R.id.game_gl_surfaceview) instanceof Cocos2dxGLSurfaceView);
		assertTrue(activity.findViewById(R.id.textField) instanceof EditText);
		assertTrue(activity.findViewById(R.id.anchor) instanceof LinearLayout);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		Game.settle();
		// Only after settling does the store's user answer reach the activity.
		assertNotNull("the Amazon observer set the user", ((Shopaholic) activity).getCurrentUser());
		// Runs an extra pause and resume before tearing down, so a second resume is handled.
		game.pause().resume().pause().stop().destroy();
		assertTrue(activity.isDestroyed());
	}

	@Test
	public void screenshotIsWrittenAsAnUprightPngWithTheGamesColours() throws Exception {
		Activity activity = Game.launch().get();
		Cocos2dxGLSurfaceView view = activity.findViewById(R.id.game_gl_surfaceview);
		int w = view.getWidth(), h = view.getHeight();
		// As GL reads it into ints: bottom row red, top row blue with a yellow first pixel.
		Cocos2dxRenderer renderer = view.getRenderer();
		renderer.frameWidth = w;
		renderer.frame = new int[w * h];
		for (int i = 0; i < w * h; i++) {
			// Buffer row 0 is the image's bottom, and red and blue swap on the way out: 0xff0000ff
			// must come out as Color.RED and 0xffff0000 as Color.BLUE.
			renderer.frame[i] = i < w ? 0xff0000ff : i >= (h - 1) * w ? 0xffff0000 : 0xff00ff00;
		}
		// The first pixel of the last buffer row lands at the image's top-left, (0, 0).
		renderer.frame[(h - 1) * w] = 0xff00ffff;
		String path = new File(Files.createTempDirectory("shot").toFile(), "shot.png").getPath();

		// Success returns the path it was given.
		assertEquals(path, Shopaholic.storeScreenshot(path));
		Bitmap png = BitmapFactory.decodeFile(path);
		assertEquals(w, png.getWidth());
		assertEquals(h, png.getHeight());
		assertEquals(Color.YELLOW, png.getPixel(0, 0));
		assertEquals(Color.BLUE, png.getPixel(1, 0));
		assertEquals(Color.GREEN, png.getPixel(1, h / 2));
		assertEquals(Color.RED, png.getPixel(1, h - 1));
	}

	@Test
	public void screenshotToAnUnwritablePathGivesEmptyAndWritesNothing() throws Exception {
		Game.launch();
		File missing = new File(Files.createTempDirectory("shot").toFile(), "no/such/shot.png");

		// A missing parent folder gives an empty string, and no folders are created for it.
		assertEquals("", Shopaholic.storeScreenshot(missing.getPath()));
		assertFalse(missing.exists());
	}

	@Test
	public void emailWithFileOpensAChooserForTheMessage() throws Exception {
		Activity activity = Game.launch().get();

		// Returns true, and the chooser wraps an ACTION_SEND intent whose HTML body reaches
		// EXTRA_TEXT with its tags removed.
		assertTrue(Shopaholic.sendEmailWithFile("shots/shot.png", "My shop", "<b>Look</b>"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("My shop", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Look", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		// The relative path is resolved against the working directory into a file URI.
		assertEquals(Uri.parse("file://" + new File("shots/shot.png").getAbsolutePath()),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void loadingSpinnerShowsBelowHalfTheGameViewAndHides() throws Exception {
		Shopaholic activity = (Shopaholic) Game.launch().get();
		// Hiding before any show creates no dialog.
		activity.hideLoadingDialog();
		assertNull(ShadowDialog.getLatestDialog());

		activity.showLoadingDialog();
		// Idling lets any show posted to the main looper run before the check.
		shadowOf(getMainLooper()).idle();
		JalveDorProgressDialog dialog = (JalveDorProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(R.style.NewDialog, ((ContextThemeWrapper) dialog.getContext()).getThemeResId());
		int glHeight = activity.findViewById(R.id.game_gl_surfaceview).getHeight();
		// Top padding is half the GL view's height, for example 400 for an 800-pixel view, so the
		// spinner sits below the middle.
		assertEquals(glHeight / 2, dialog.findViewById(R.id.layout_root).getPaddingTop());

		activity.hideLoadingDialog();
		assertFalse(dialog.isShowing());

		// The static show builds and shows its own dialog, whose myview is a ProgressBar.
		assertTrue(JalveDorProgressDialog.show(activity, "Loading", "").myview instanceof ProgressBar);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
