/*
 * Shows the tel and username held in LocationApplication along with a version string; its image
 * button blanks the usernum and password values and closes the screen.
 */
package com.veldeno.tqdwnew;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

public class aboutform extends Activity{
	private String url;
	final Activity context = this;
	private WebView webview;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutform);	
		TextView zh = (TextView)this.findViewById(R.id.zh);
		TextView xm = (TextView)this.findViewById(R.id.xm);
		TextView ver = (TextView)this.findViewById(R.id.ver);
		// The cast needs this activity to run under the LocationApplication class, or it throws.
		zh.setText(((LocationApplication) getApplication()).tel);
		xm.setText(((LocationApplication) getApplication()).username);
		 
		// The two string resources are joined with no separator.
		ver.setText(getString(R.string.ver)+getString(R.string.ver2));
	 
	 
        ImageButton setbtn = (ImageButton)findViewById(R.id.imageButton1);
        setbtn.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
		    public void onClick(View v) {
				mylib.setini(aboutform.this, "usernum", "");
				mylib.setini(aboutform.this,  "password", "");
				((LocationApplication) aboutform.this.getApplication()).usernum="";
				// finish ends only this activity.
				finish();
        }        
        });
        
        
	}
	@Override
	protected void onResume() {
		super.onResume();
		 
	}
	 
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() { 
		super.onStop();
		 
	}

	
}
