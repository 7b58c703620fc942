/*
 * Fills a ListView with two fixed profile entries, each given with an icon.
 */
package org.bratetec.instalog;

import android.os.Bundle;
import android.widget.ListView;

public class ProfilesActivity extends BaseActivity {
    ListView listview;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profiles_activity);
		// Find the ListView resource. 
		listview = (ListView) findViewById(R.id.listView);
		
		// Two names and two drawables are passed side by side in the same order; keep both arrays
		// in step when editing entries.
		Adapter adapter = new Adapter(this, new String[] { "Acmeapp", "Globexnet" }, new int[] { R.drawable.instalog_launcher, R.drawable.nixcloud });
    
	
		listview.setAdapter(adapter);

	}

}
