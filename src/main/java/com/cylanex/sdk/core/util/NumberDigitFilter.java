/*
 * Input filter for numeric text fields that builds on DigitsKeyListener, which allows a sign and a
 * decimal point by default, and adds editing rules plus a limit on how many digits may follow the
 * last dot.
 */
package com.cylanex.sdk.core.util;

import android.text.Spanned;
import android.text.method.DigitsKeyListener;

public class NumberDigitFilter extends DigitsKeyListener {

    private final int digit;

    public NumberDigitFilter(int digit) {
        this(true,true,digit);
    }

    public NumberDigitFilter(boolean sign, boolean decimal, int digit) {
        super(sign, decimal);
        this.digit=digit;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence out = super.filter(source, start, end, dest, dstart, dend);
        // When super.filter returns null, it has accepted the input unchanged, so the original
        // source is used.
        CharSequence result = out != null ? out : source;
        // Cancels deleting the first character of "d.xx"; for example, deleting "5" from "5.3"
        // returns "5", which keeps the text as it was.
        if (result.length() == 0 && dend > dstart && dstart == 0 && dest.toString().indexOf(".") == 1) {
            result = dest.subSequence(dstart, dend);
        } else if (result.toString().equals(".") && dstart == 0) {
            result = "0.";
        } else if (dest.toString().equals("0") && !result.toString().equals(".")) {
            result = "";
        } else { /* 限制小数位数 */
            int i = 0, length = dest.toString().length(), dot_pos = 0;
            for (i = 0; i < length; i++) {
                if (dest.charAt(i) == '.')
                    dot_pos = i;
            }
            // With digit=2, typing "4" at the end of "1.23" gives 4-1-1+1-0=3, which is more than
            // 2, so it is rejected; edits before the dot are not limited.
            if (dot_pos != 0 && dend > dot_pos && length - dot_pos - 1 + result.length() - (dend - dstart) > digit) {
                result = "";
            }
        }
        return result;
    }
}
