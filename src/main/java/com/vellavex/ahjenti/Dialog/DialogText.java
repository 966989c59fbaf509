/*
 * Joins two strings into one styled string: the first part enlarged and red, the second part
 * shrunk.
 */
package com.vellavex.ahjenti.Dialog;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

public class DialogText {
    public static SpannableString spannabletext(String s1, String s2) {

        SpannableString span1 = new SpannableString(s1+s2);


        // Span bounds come from the lengths, so neither argument may be null; for s1 "Error: " (7)
        // and s2 "retry" (5), 0 to 7 is 1.1x and red, 7 to 12 is 0.7x.
        span1.setSpan(new RelativeSizeSpan(1.1f), 0, s1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span1.setSpan(new ForegroundColorSpan(Color.RED), 0, s1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span1.setSpan(new RelativeSizeSpan(0.7f), s1.length(), s1.length()+s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span1;
    }

}
