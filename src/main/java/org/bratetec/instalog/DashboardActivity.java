/*
 * Home screen with four image buttons that open the scanner, profiles, settings and information
 * screens. onCreate first tries to obtain the Codelogin module and then inflates the layout. It
 * builds a progress dialog and finally attaches one click listener per button. The scan button
 * shows the dialog before starting the scanner, and onStart and onPause dismiss it, so the dialog
 * only covers the switch into the camera screen.
 */
package org.bratetec.instalog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.valrabex.codelogin.api.Codelogin;

public class DashboardActivity extends BaseActivity {
	
    Codelogin codelogin;
	private AlertDialog.Builder dialog;
	private ProgressDialog progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// If this fails, codelogin stays null, a warning is logged and the screens still open.
			codelogin = Codelogin.getInstance(getApplicationContext());
			Log.w("Dashboard", "codelogin could startet");
		} catch (Exception e) {
			Log.w("Dashboard", "codelogin could not be startet: "+ e.toString());
		}
		
		// This must run before the addListener calls, because their findViewById lookups only find
		// views inside this layout.
		setContentView(R.layout.dashboard_activity);

        dialog = new AlertDialog.Builder(this);
        
        // The scan listener uses this dialog; because it cannot be cancelled, it stays up until
        // onStart or onPause dismisses it.
        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("Firing up Camera ...");
        
        addListenerOnScanButton();
        addListenerOnProfilesButton();
        addListenerOnSettingsButton();
        addListenerOnInformationButton();

	}
	
	
	/**
	 * When the user comes back from the scanner, this clears the dialog the scan button left
	 * showing.
	 */
	@Override public void onStart() {
		super.onStart();
		progress.dismiss();

	}
	
	@Override 
	public void onPause() {
		super.onPause();
		// Pausing happens as the scanner screen takes over, so the dialog is hidden before this
		// screen leaves view.
		progress.dismiss();
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
    }
	
	public void addListenerOnProfilesButton() {

		ImageButton profilesButton = (ImageButton) findViewById(R.id.profilesButton);
		
		profilesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

                Intent intent = new Intent(DashboardActivity.this, ProfilesActivity.class);
                startActivity(intent);

			}

		});

	}
	
	public void addListenerOnSettingsButton() {

		ImageButton settingsButton = (ImageButton) findViewById(R.id.settingsButton);
		
		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

                Intent intent = new Intent(DashboardActivity.this, SettingsActivity.class);
                startActivity(intent);

			}

		});

	}

	public void addListenerOnInformationButton() {

		ImageButton infoButton = (ImageButton) findViewById(R.id.informationButton);
		
		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

                Intent intent = new Intent(DashboardActivity.this, InformationActivity.class);
				startActivity(intent);

			}

		});

	}
	
	public void addListenerOnScanButton() {

		  ImageButton scanButton = (ImageButton) findViewById(R.id.scanButton);
		  
		Log.w("world", "hello");

		  // The null check comes first, so the status is only read when onCreate obtained the
		  // module.
		  if (codelogin != null && codelogin.getStatus() == Codelogin.Status.NOT_REGISTERED) {
		  }
		  
		 
		  scanButton.setOnClickListener(new View.OnClickListener() {

			  @Override
			  public void onClick(View view) {

					  // The dialog is shown before startActivity so there is feedback while the
					  // camera screen starts.
					  progress.show();
	                  Intent intent = new Intent(DashboardActivity.this, ScannerActivity.class);
	                  startActivity(intent);
	       		      // Passing zero for both animations turns off the transition into the
	       		      // scanner.
	       		      DashboardActivity.this.overridePendingTransition(0, 0);

			    }

		  });

	}
	
}
