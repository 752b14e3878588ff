/*
 * Formats merchant cashback amounts for display, as a plain string or as styled text. Both pick
 * money formatting for flat-rate cashback and percent formatting otherwise, and add an "up to"
 * prefix when the amount varies; the money formatter is cached in static state after first use.
 */
package com.cyvofen.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;

import java.text.DecimalFormat;

/**
 * Utility methods for formatting text, primarily UI related.
 */
public class RBPTextUtil {
	/**
	 * The pattern keeps at most two decimals and drops trailing zeros, so 12.5 formats as "12.5"
	 * and 3.0 as "3".
	 */
	private static DecimalFormat percentFormatter = new DecimalFormat("#.##");
	private static DecimalFormat moneyFormatter = null;

	/**
	 * Builds the formatter from the moneyFormat resource on the first call only; later calls reuse
	 * it, whatever context they pass.
	 */
	public static DecimalFormat getMoneyFormatter(Context context) {
		if (moneyFormatter == null) {
			String moneyFormat = context.getString(R.string.moneyFormat);
			moneyFormatter = new DecimalFormat(moneyFormat);
		}
		return moneyFormatter;
	}


	public static String cashbackMessage(Context context, RBSMerchant merchant) {
		Resources resources = context.getResources();
		// A high value of exactly zero returns the no-cashback text before either flag is read.
		if (merchant.getCashbackHigh() == 0.0)
			return resources.getString(R.string.noCashBack);
		else {
			if (merchant.isCashbackFlatRate())
				if (merchant.isCashbackVaries())
					return String.format("%s %s %s", resources.getString(R.string.upTo), getMoneyFormatter(context).format(merchant.getCashbackHigh()), resources.getString(R.string.cashBack));
				else
					return String.format("%s %s", getMoneyFormatter(context).format(merchant.getCashbackHigh()), resources.getString(R.string.cashBack));
			else
				if (merchant.isCashbackVaries())
					return String.format("%s %s%% %s", resources.getString(R.string.upTo), percentFormatter.format(merchant.getCashbackHigh()), resources.getString(R.string.cashBack));
				else
					return String.format("%s%% %s", percentFormatter.format(merchant.getCashbackHigh()), resources.getString(R.string.cashBack));
		}
	}
	/**
	 * Builds the cashback text, with any "up to" prefix shown at a reduced size.
	 *
	 * @return a formatted cashback string
	 */
	public static SpannableStringBuilder cashbackSpannableStringBuilder(Context context, RBSMerchant merchant) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(merchant.isCashbackVaries() ? context.getResources().getString(R.string.upTo) + " " : "");
		// Marks where the prefix ends; it is zero without a prefix, which skips the span below.
		int startValue = sb.length();

		if (merchant.isCashbackFlatRate()) {
			sb.append(getMoneyFormatter(context).format(merchant.getCashbackHigh()));
		}
		else {
			sb.append(String.format("%s%%", percentFormatter.format(merchant.getCashbackHigh())));
		}

		// Only the prefix shrinks, to 40% size; the amount keeps full size.
		if (startValue > 0)
			sb.setSpan(new RelativeSizeSpan(0.4f), 0, startValue, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}

}
