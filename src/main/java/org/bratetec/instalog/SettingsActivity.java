/*
 * Activation screen where the user enters an activation code and PIN. Pressing Activate starts a
 * background thread that builds the registration content, initializes the Codelogin module and
 * then registers the device. The thread reports the outcome in a shared dialog and enables or
 * disables the inputs. If the module already reports REGISTERED when the screen opens, the button
 * and both fields start disabled and a toast explains why. Widget changes from the thread go
 * through runOnUiThread.
 */
package org.bratetec.instalog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valrabex.codelogin.api.Codelogin;
import com.valrabex.codelogin.api.CodeloginResult;
import com.valrabex.codelogin.api.CodeloginScannedCode;
import com.manateeworks.MWParser;

public class SettingsActivity extends BaseActivity {
	private AlertDialog.Builder dialog;
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle("Settings");

        dialog = new AlertDialog.Builder(this);

        // The context is captured as a final local so the background thread can use it after
        // onCreate has returned.
        final Context androidContext = getApplicationContext();

		
		try {
			// Failures are swallowed. Without a module the device counts as not activated.
			codelogin = Codelogin.getInstance(getApplicationContext());
			codelogin.enableLog(true);
		} catch (Exception e) {
		}
		
		setContentView(R.layout.settings_activity);
        Button cancel = (Button) findViewById(R.id.btnCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SettingsActivity.this.finish();
			}
		});    
        
		
        final Button activate = (Button) findViewById(R.id.btnActivate);
        
		// The status is checked only once, when the screen is created.
		if ((codelogin != null && codelogin.getStatus() == Codelogin.Status.REGISTERED)) {
			activate.setEnabled(false);
			EditText codeField = (EditText) findViewById(R.id.fieldActivationCode);
			codeField.setEnabled(false);
			EditText pinField = (EditText) findViewById(R.id.fieldActivationPin);
			pinField.setEnabled(false);    
			Toast.makeText(getApplicationContext(), "Your device is already activated", Toast.LENGTH_LONG).show();
		}
    
		// The listener is attached even when the button was disabled above; a disabled button
		// delivers no clicks.
		activate.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
				MWParser.MWPgetLibVersion();
            		Log.w("TAG", "Hello Parser version: "+MWParser.MWPgetLibVersion());

            	

            	// Activation runs on a background thread with its own looper
            	final Thread thr= new Thread(new Runnable(){
            		public void run(){
            			// Toast and dialog calls inside activate need a looper on this thread.
            			// Looper.loop then blocks here to process their messages.
            			Looper.prepare();
            			activate(androidContext);
            			Looper.loop();
            		}
            	});
            	
            	thr.start();
            }

        });

		
}
	

   /**
    * Reads both fields and, when both are filled, runs initialize and then register on the module.
    * The first step that fails decides which dialog the user sees. Any exception gives the same
    * failure dialog as a failed register.
    */
   private void activate(Context androidContext) {
        final Button activate = (Button) findViewById(R.id.btnActivate);
        EditText codeField = (EditText) findViewById(R.id.fieldActivationCode);
        EditText pinField = (EditText) findViewById(R.id.fieldActivationPin);
        String activationCode = codeField.getText().toString();
        String activationPin = pinField.getText().toString();
        // TextUtils.isEmpty is true for null and for "", so if either field is blank only the
        // toast below is shown.
        if ((!TextUtils.isEmpty(activationCode)) && (!TextUtils.isEmpty(activationPin))) {
            // Build the registration code content from PIN, server data and activation code
            String decodedString = activationPin + "|https://vts.example/codeloginVTS/ts/index|https://vts.example/codeloginVTS/ts/index|vts.example|" + activationCode + "|36679e0787eedae37b919ced178224db3fe7819e8a0f25c6a2021cbd70491d3ad3b682d66cbc6c06e9daae97800714c6e9415cffb31007882fd81eab4b111960|44f2004b0b37f4ea2e27c7da6483feb3ff6bc3d3b20e83e0c6673c3fc90d75e87434f5a1d6e773c9e93fc7b54f3a6dd50c3ad9a66ce645af8ae197867b3bc11f";

            try {
                // The singleton is fetched again here so activation does not depend on the field
                // set in onCreate, which stays null if that call failed.
                Codelogin codelogin = Codelogin.getInstance(androidContext);
                codelogin.enableLog(true);
                // The built content is wrapped as a QR code result, so register receives it in the
                // same type as a scanned code.
                CodeloginScannedCode registerScannedCode = new CodeloginScannedCode(CodeloginScannedCode.Code.QR_CODE, decodedString);
                final CodeloginResult result = codelogin.initialize();
                // Registration is only tried after initialize returns OK; any other result leads
                // to the secure module message.
                if (result.getResult() == CodeloginResult.Result.OK){
                	// The button is disabled right after a successful initialize to block a second
                	// tap while registration runs.
                	runOnUiThread(new Runnable() {
					    public void run() {
                            activate.setEnabled(false);

					    }
					});
                	if (codelogin.register(registerScannedCode).getResult() == CodeloginResult.Result.OK){

               		 // The dialog builder is shared by every outcome; each branch sets its own
               		 // message and OK handler before show.
               		 dialog.setMessage("Device successfully activated.")
               		 .setCancelable(false)
               		  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
               		      public void onClick(DialogInterface dialog, int id) {
               		           dialog.cancel();
                				// On success, confirming the dialog also closes the settings
                				// screen.
                				SettingsActivity.this.finish();
               		      }
               		 }).create();
        		      
               		 dialog.show();
               		    

               		 // After success, all three inputs are locked, the same state onCreate sets
               		 // for a device that is already registered.
               		 runOnUiThread(new Runnable() {
     					    public void run() {
                          	 Button activate = (Button) findViewById(R.id.btnActivate);
                        	 EditText codeField = (EditText) findViewById(R.id.fieldActivationCode);
                        	 EditText pinField = (EditText) findViewById(R.id.fieldActivationPin);
                        	 activate.setEnabled(false);
                        	 codeField.setEnabled(false);
                        	 pinField.setEnabled(false);
    					    }
     					});

                	} else {
                  		 dialog.setMessage("Could not register device.")
                 		 .setCancelable(false)
                 		  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                 		      public void onClick(DialogInterface dialog, int id) {
                 		           dialog.cancel();
                 		      }
                 		 }).create();
	                     dialog.show();
	                    	
                	        
                	          
	               		 // After a failed register, the button is enabled again so the user can
	               		 // retry with a corrected code or PIN.
	               		 runOnUiThread(new Runnable() {
	    					    public void run() {
	                         	 Button activate = (Button) findViewById(R.id.btnActivate);
	                        	 activate.setEnabled(true);
	    					    }
	    					});
                	}
                } else {
              		 dialog.setMessage("Could not initialize secure module.")
             		 .setCancelable(false)
             		  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
             		      public void onClick(DialogInterface dialog, int id) {
             		           dialog.cancel();
             		      }
             		 }).create();
        		      
             		 dialog.show();
              	         
          		   
	                   		 // After a failed initialize, the button is also enabled again for a
	                   		 // retry.
	                   		 runOnUiThread(new Runnable() {
	        					    public void run() {
	                             	 Button activate = (Button) findViewById(R.id.btnActivate);
	                           	 	 activate.setEnabled(true);
	        					    }
	        					});
                	}
			} catch (Exception e) {
				// Exceptions from getInstance, initialize or register all end here and are logged
				// with their text.
				Log.e("SettingsActivity", e.toString());
				 dialog.setMessage("Could not register device.")
          		 .setCancelable(false)
          		  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          		      public void onClick(DialogInterface dialog, int id) {
          		           dialog.cancel();
          		      }
          		 }).create();
     		      
          		 dialog.show();
           	        
           		   
	              	 
               		 runOnUiThread(new Runnable() {
    					    public void run() {
                         	 Button activate = (Button) findViewById(R.id.btnActivate);
                       	 	 activate.setEnabled(true);
    					    }
    					});
			}
            
        } else {
        	// The toast is raised from the background thread, which works because run prepared a
        	// looper first.
        	Toast.makeText(getApplicationContext(), "Please enter Activation Code and PIN", Toast.LENGTH_SHORT).show();
        }   	
    }
	
}
