/*
 * Reads a drawable's opacity as a fraction from 0 to 1, rounded to two decimals. It uses
 * Drawable.getAlpha on KitKat and up, and type-specific lookups on older versions.
 */
package com.jaltatia.mobile.hybridframework.util;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;

public class DrawableUtil {
    /**
     * 兼容各版本获取Drawable的alpha
     */
    @SuppressLint("NewApi")
    public static float getAlphaCompat(Drawable drawable) {
        // Works on the 0–255 scale until the final step; types with no lookup below keep 255 and
        // so report 1.
        float alpha = 255f;
        if (drawable == null) {
            // 统一返回1
            return 1f;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alpha = drawable.getAlpha();
        } else if (drawable instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) drawable;
            // Takes the top byte of the ARGB color; e.g. 0x80FF0000 gives 128.
            alpha = colorDrawable.getColor() >>> 24;
        } else if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            alpha = bitmapDrawable.getPaint().getAlpha();
        } else if (drawable instanceof RotateDrawable) {
            // The recursive result is already on the 0–1 scale, so it is scaled back to 0–255
            // before the shared conversion.
            alpha = getAlphaCompat(((RotateDrawable) drawable).getDrawable()) * 255f;
        } else if (drawable instanceof ScaleDrawable) {
            alpha = getAlphaCompat(((ScaleDrawable) drawable).getDrawable()) * 255f;
        } else if (drawable instanceof ClipDrawable) {
        } else if (drawable instanceof ShapeDrawable) {
        } else if (drawable instanceof DrawableContainer) {
        } else if (drawable instanceof GradientDrawable) {
        } else {
        }
        // Scales to 0–1 and rounds to hundredths; e.g. 128 gives 128/255 ≈ 0.502, times 100 rounds
        // to 50, so the result is 0.5.
        alpha = Math.round(alpha / 255f * 100) / 100.0f;
        return alpha;
    }

}
