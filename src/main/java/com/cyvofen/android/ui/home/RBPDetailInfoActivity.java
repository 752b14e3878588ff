/*
 * Shows a title and a detail text that are passed as intent extras. Callers build the intent with
 * createStartActivityIntent, and onCreate reads both extras into the two text views.
 */
package com.cyvofen.android.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.ui.RBPBaseDialogActivity;

/**
 * CyvoFen Detail Info Activity.
 * 
 */
public class RBPDetailInfoActivity extends RBPBaseDialogActivity {

	/**
	 * The extra keys are private, so the factory method is the only way these values are set from
	 * outside.
	 */
	private static String EXTRA_TITLE = "title";
	private static String EXTRA_DETAIL = "detail";

	public RBPDetailInfoActivity() {
		super();
	}

	public static Intent createStartActivityIntent(Context context, String title, String detail) {
		// The intent is built from the application context, so it does not hold a reference to the
		// calling context.
		Intent intent = new Intent(context.getApplicationContext(),
				RBPDetailInfoActivity.class);

		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_DETAIL, detail);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailinfo);

		Intent intent = getIntent();
		// A missing extra reads as null here.
		String title = intent.getStringExtra(EXTRA_TITLE);
		String detail = intent.getStringExtra(EXTRA_DETAIL);

		TextView titleText = (TextView) findViewById(R.id.titleText);
		TextView detailText = (TextView) findViewById(R.id.detailText);

		titleText.setText(title);
		detailText.setText(detail);
	}

}
