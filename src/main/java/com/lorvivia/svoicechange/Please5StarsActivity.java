/*
 * Shows a dialog asking the user to rate the app, unless a saved "doHide" flag says it was already
 * answered. Rating or declining saves that flag so later launches close at once, while reminding
 * later just closes without saving.
 */
package com.lorvivia.svoicechange;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Please5StarsActivity extends Activity {
	
	private static final String PREFS_NAME = "Please5StarsActivity.prefs";
	/**
	 * Cleared on every creation, so it reads false for the rest of the process once the prompt has
	 * opened.
	 */
	public static boolean NEED_SHOW = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NEED_SHOW = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    boolean doHide = settings.getBoolean("doHide", false);
	    // finish() does not end onCreate, so the layout below is still set before the activity
	    // closes.
	    if (doHide) {
	    	finish();
	    }
		
		setContentView(R.layout.please5starsdialog);
		Spanned s = Html.fromHtml(getString(R.string.please_5stars_msg));
		TextView textView = findViewById(R.id.please_5stars_text);
		textView.setText(s);
		Button button = findViewById(R.id.cancel_btn);
		button.setText(android.R.string.no);
	}

	public void rate5Click(View view){
		finish();
		saveDoHide();
		try {
			// Opens the store listing for this package; if nothing handles the market scheme, the
			// exception is ignored.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		} catch (ActivityNotFoundException e) {
			// No store app is installed to open the page.
		}
	}

	public void remind5Click(View view){
		finish();
	}
	
	public void cancelClick(View view){
		saveDoHide();
		finish();
	}
	
	private void saveDoHide() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("doHide", true);
	    // commit() writes synchronously, so the flag is stored before this returns.
	    editor.commit();
	}
}
