/*
 * Shows the details of one cashback record, passed in as an intent extra.
 * createStartActivityIntent stores the record under EXTRA_CASHBACK, onCreate reads it back, and
 * onResume fills the views each time the screen returns. Null fields leave their views as the
 * layout defines them. The purchase price uses a fixed dollar pattern, while the cashback amount
 * uses the context-based formatter from RBPTextUtil. The paid icon is chosen when the status
 * equals RBPTotalCashbackActivity.CashbackEarned; any other status, including null, shows the
 * pending icon.
 */
package com.cyvofen.android.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.user.RBSCashback;
import com.cyvofen.android.ui.RBPBaseDialogActivity;
import com.cyvofen.android.ui.controls.RBPTextView;
import com.cyvofen.android.util.RBPTextUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * Displays details of a cashback.
 */
public class RBPCashbackDetailActivity extends RBPBaseDialogActivity {
    /**
     * There is no zero padding: month 3, day 5 prints as "3/5/" followed by the last two digits of
     * the year.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("M/d/yy");

    /**
     * A literal dollar sign with exactly two decimals, so 12.5 prints as "$12.50".
     */
    private static DecimalFormat moneyFormatter = new DecimalFormat("$0.00");

    /**
     * The same key is used to write the extra in createStartActivityIntent and to read it in
     * onCreate.
     */
    private static String EXTRA_CASHBACK = "cashback";

    private RBSCashback cashback;

    public static Intent createStartActivityIntent(Context context, RBSCashback cashback) {
        Intent intent = new Intent(context.getApplicationContext(), RBPCashbackDetailActivity.class);
        // onCreate reads the record back with getSerializableExtra under the same key.
        intent.putExtra(EXTRA_CASHBACK, cashback);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashbackdetail);

        // This is null when the activity is started without the extra; onResume then skips all
        // view setup.
        cashback = (RBSCashback)getIntent().getSerializableExtra(EXTRA_CASHBACK);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The formatter is fetched again on every resume instead of being cached like the static
        // formatters.
        DecimalFormat cashbackFormatter = RBPTextUtil.getMoneyFormatter(this);

        // Initialize UI elements with parameters of the cashback.
        if (cashback != null) {
            TextView merchantText = (TextView)findViewById(R.id.merchantText);
            TextView purchaseDateText = (TextView)findViewById(R.id.purchaseDateText);
            TextView purchasePriceText = (TextView)findViewById(R.id.purchasePriceText);
            TextView cashbackAmountText = (TextView)findViewById(R.id.cashbackAmountText);
            TextView availableDateText = (TextView)findViewById(R.id.availableDateText);
            RBPTextView statusIconText = (RBPTextView)findViewById(R.id.statusIconText);
            TextView cashbackStatusText = (TextView)findViewById(R.id.cashbackStatusText);

            merchantText.setText(cashback.getMerchantName());

            // Each optional field is written only when present, so a missing value keeps the
            // layout's default text.
            if (cashback.getPurchaseDate() != null) {
                purchaseDateText.setText(dateFormatter.format(cashback.getPurchaseDate().getTime()));
            }

            if (cashback.getPurchaseAmount() != null) {
                purchasePriceText.setText(moneyFormatter.format(cashback.getPurchaseAmount()));
            }

            if (cashback.getCashbackAmount() != null) {
                cashbackAmountText.setText(cashbackFormatter.format(cashback.getCashbackAmount()));
            }

            if (cashback.getAvailableDate() != null) {
                availableDateText.setText(dateFormatter.format(cashback.getAvailableDate().getTime()));
            }

            // Calling equals on the constant makes a null status safely choose the pending icon.
            if (RBPTotalCashbackActivity.CashbackEarned.equals(cashback.getStatus())) {
                statusIconText.setText(R.string.iconPaid);
            } else {
                statusIconText.setText(R.string.iconPending);
            }

            cashbackStatusText.setText(cashback.getStatus());
        }
    }
}
