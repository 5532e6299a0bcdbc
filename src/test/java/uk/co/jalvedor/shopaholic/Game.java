/*
 * Shared launch and drain helpers for the Robolectric tests. launch must run before settle, which
 * uses the executor that launch installs.
 */
package uk.co.jalvedor.shopaholic;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Launches the game screen as Android does, through the manifest's launcher intent. */
final class Game {

	/**
	 * Replaced on every launch, so settle drains only the latest launch's AsyncTasks.
	 */
	private static PausedExecutorService background;

	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		background = new PausedExecutorService();
		// AsyncTasks now queue here and run only when settle calls runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, launcher).setup();
	}

	/** Runs the main looper and the AsyncTasks until neither has work left. */
	static void settle() {
		shadowOf(getMainLooper()).idle();
		// A task may post to the looper, and the looper may start more tasks, so the two alternate
		// until runAll finds nothing.
		while (background.runAll() > 0) {
			shadowOf(getMainLooper()).idle();
		}
	}
}
