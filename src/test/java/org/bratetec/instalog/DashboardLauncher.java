package org.bratetec.instalog;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher screen, the dashboard, under Robolectric and prints what it shows.
 * Run only on request: mvn -q test -Dtest=DashboardLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardLauncher {

	@Test
	public void launch() {
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		System.out.println("Instalog dashboard opened; login module " + dashboard.codelogin.getVersion() + " build "
				+ dashboard.codelogin.getBuildNumber() + ", status " + dashboard.codelogin.getStatus());
		for (int id : new int[] { R.id.scanButton, R.id.profilesButton, R.id.settingsButton, R.id.informationButton }) {
			View button = dashboard.findViewById(id);
			System.out.println("  button " + button.getContentDescription() + (button.isShown() ? ", shown" : ", hidden"));
		}
	}
}
