/*
 * Smoke run that prints one line per lifecycle stage, so a failing launch, purchase start-up or
 * teardown shows where it stopped.
 */
package uk.co.jalvedor.shopaholic;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game screen on Robolectric, which is its Android here, lets the purchasing answers at
 * start run, then closes it. Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ActivityController<? extends Activity> game = Game.launch();
		System.out.println("Shopaholic created, started and resumed");
		// Settling first lets the store's answers set the user that is printed next.
		Game.settle();
		System.out.println("Shopaholic running as Amazon user " + ((Shopaholic) game.get()).getCurrentUser());
		game.pause().stop().destroy();
		System.out.println("Shopaholic paused, stopped and destroyed");
	}
}
