package com.gallarel.cleardoc.Html;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Html.fromHtml across API levels: the flags are used from N (24) on, older versions take the
 * legacy form.
 */
public class HtmlCompat {

    public static Spanned fromHtml(Context context, String source, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, flags);
        }
        return Html.fromHtml(source);
    }
}
