package com.elvetro.nElvetro.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

/**
 * Drawable and bitmap helpers shared by the screens.
 */
public class Util {

    /**
     * Loads a drawable of its own (mutated, so other users of the resource keep their look) with
     * a colour filter of the given colour and mode.
     */
    public static Drawable getCustomDrawableColor(Context context, @DrawableRes int drawableResId,
                                                  @ColorRes int colorResId, PorterDuff.Mode mode) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId).mutate();
        drawable.setColorFilter(ContextCompat.getColor(context, colorResId), mode);
        return drawable;
    }

    /**
     * Copies the bitmap with its corners rounded by 6dp. A null bitmap gives null.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, Context context) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = context == null ? 6 : 6 * context.getResources().getDisplayMetrics().density;
        new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return output;
    }

    /**
     * Wraps the bitmap in a drawable tinted with the given colour.
     */
    public static Drawable getTintedDrawableOfColorResId(Context context, Bitmap bitmap, @ColorRes int colorResId) {
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawable.setColorFilter(ContextCompat.getColor(context, colorResId), PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
