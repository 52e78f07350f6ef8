/*
 * Shows the privacy policy text from resources in a padded view inside a ScrollView, with no
 * layout file and no other behaviour.
 */
package com.dalbevia.soundbooster;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class PrivacyActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Show the privacy policy
		TextView policy = new TextView(this);
		policy.setText(R.string.privacy_policy);
		policy.setPadding(32, 32, 32, 32);

		// A ScrollView takes only one direct child, so the whole policy sits in a single TextView
		// and can be scrolled when it is longer than the screen.
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(policy);
		setContentView(scrollView);
	}

}
