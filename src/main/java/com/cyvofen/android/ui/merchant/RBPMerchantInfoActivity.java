/*
 * Dialog that shows a merchant's name, description and terms, read from the intent extra.
 */
package com.cyvofen.android.ui.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.ui.RBPBaseDialogActivity;

public class RBPMerchantInfoActivity  extends RBPBaseDialogActivity {
    private static String EXTRA_MERCHANT = "merchant";

    public static Intent createStartActivityIntent(Context context, RBSMerchant merchant) {
        Intent intent = new Intent(context.getApplicationContext(), RBPMerchantInfoActivity.class);
        intent.putExtra(EXTRA_MERCHANT, merchant);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchantinfo);

        Intent intent = getIntent();

        RBSMerchant merchant = (RBSMerchant) intent.getSerializableExtra(EXTRA_MERCHANT);

        // Without a merchant the layout is left as inflated and nothing is filled in.
        if (merchant != null) {
            TextView titleText = (TextView) findViewById(R.id.titleText);
            TextView detailText = (TextView) findViewById(R.id.detailText);

            titleText.setText(merchant.getName());
            detailText.setText(merchant.getDescription());

            TextView termsText = (TextView) findViewById(R.id.termsText);
            TextView termsHeaderText = (TextView) findViewById(R.id.termsHeaderText);
            // A null or empty terms string hides both the terms text and its header, so no empty
            // section appears; any non-empty text is shown as given.
            if (merchant.getTermsAndConditions() != null && merchant.getTermsAndConditions().length() != 0){
                termsText.setText(merchant.getTermsAndConditions());
            }
            else {
                termsText.setVisibility(View.GONE);
                termsHeaderText.setVisibility(View.GONE);
            }
        }
    }
}
