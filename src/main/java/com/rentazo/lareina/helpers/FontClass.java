/*
 * Applies a typeface loaded from an app asset path to a TextView or a TextInputLayout; any other
 * view is left unchanged. The constants are the asset paths callers pass in, and each call builds
 * a new Typeface from the assets.
 */
package com.rentazo.lareina.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

public class FontClass {
    public static final String REGULAR_SOURCE = "fonts/Roboto-Regular.ttf";
    public static final String MEDIUM_SOURCE = "fonts/Roboto-Medium.ttf";
    public static final String BOLD_SOURCE = "fonts/Roboto-Bold.ttf";
    public static final String HOME_SOURCE = "fonts/Arista-RegularTrial.ttf";

    public static void setFont(View v, String font_source, Context mContext) {
        if (v instanceof TextView) {
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(), font_source);
            ((TextView) v).setTypeface(tf);
        }
        if ((v instanceof TextInputLayout)) {
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(), font_source);
            ((TextInputLayout) v).setTypeface(tf);
        }
    }
}
