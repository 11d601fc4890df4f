/*
 * Loads the icon font from the app assets and sets it on a TextView, so glyph characters in its
 * text draw as icons; a new Typeface is built on every call.
 */
package com.zalvavex.phone.treadmill.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * 阿里矢量图标
 */
public class AliIconUtil {
    public static void initIcon(Context context, TextView textView) {
        Typeface iconfont = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
        textView.setTypeface(iconfont);
    }
}
