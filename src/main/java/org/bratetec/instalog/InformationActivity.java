/*
 * Shows a static information screen by inflating its layout.
 */
package org.bratetec.instalog;

import android.os.Bundle;

public class InformationActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_activity);
	}
}
