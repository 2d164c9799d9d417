package com.valderix.fro.expressUser.withdrawals;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Money input: only digits and one decimal point with at most two decimals. An edit that would
 * give any other text is dropped, so "12.3" accepts a "4" but "12.34" accepts nothing more.
 */
public class AmountInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.matches("\\d*(\\.\\d{0,2})?")) {
            return null;
        }
        return "";
    }
}
