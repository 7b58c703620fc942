package org.bratetec.instalog;

import android.app.Activity;

import com.valrabex.codelogin.api.Codelogin;

/**
 * Base of the app's screens: holds the login module a screen works with.
 */
public class BaseActivity extends Activity {

	protected Codelogin codelogin;
}
