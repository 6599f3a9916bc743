/*
 * Draws a count badge onto the lower-right corner of a bitmap in place and returns that same
 * bitmap. Both methods run identical steps. First they fill a rounded rectangle sized from the
 * bitmap height in the given color. Then they center the count label from
 * AccountUtils.getCounterStringLimited in white on it. A null bitmap is returned unchanged.
 */
package drabevio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class CounterBadge {

    /**
     * The bitmap must be mutable, since a Canvas cannot draw on an immutable one.
     */
    public static Bitmap addBadgeCounterRect(Bitmap bmp, int count, int bgColor) {
        if (bmp != null) {
            final Canvas canvas = new Canvas(bmp);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(bgColor);

            final RectF rectf = new RectF();
            //paint a rounded rect on the bottom right
            final int mPictureSizeInPx = bmp.getHeight();

            // With a height of 100 the badge spans 60 to 90 on both axes. Counts of 100 or more
            // start it at 50, widening it to 40 px for the longer label. The corner radius is
            // height/14, about 7 px here.
            if (count < 100) {
                rectf.set(6 * (mPictureSizeInPx / 10f), 6 * (mPictureSizeInPx / 10f),
                        9 * (mPictureSizeInPx / 10f), 9 * (mPictureSizeInPx / 10f));
            } else {
                rectf.set(5 * (mPictureSizeInPx / 10f), 6 * (mPictureSizeInPx / 10f),
                        9 * (mPictureSizeInPx / 10f), 9 * (mPictureSizeInPx / 10f));
            }

            canvas.drawRoundRect(rectf, mPictureSizeInPx / 14f, mPictureSizeInPx / 14f, paint);

            // paint the number in white
            paint.setARGB(255, 255, 255, 255);

            final String chars = AccountUtils.getCounterStringLimited(count);

            final Rect rect = new Rect();
            // Text size is 3/4 of the badge height, which is 22.5 at height 100. The x position
            // centers the measured width, and the baseline sits half the glyph bounds' height
            // below the center so the label looks vertically centered.
            paint.setTextSize(rectf.height() * 3f / 4f); // 3/4 of the badge height
            paint.getTextBounds(chars, 0, chars.length(), rect);

            final float width = paint.measureText(chars);

            canvas.drawText(chars, rectf.centerX() - width / 2.0f, rectf.centerY() + rect.height() / 2.0f, paint);
        }
        return bmp;
    }

    /**
     * Runs the same steps as addBadgeCounterRect and draws the same rounded rectangle with the
     * same label.
     */
    public static Bitmap addBadgeCounterOval(Bitmap bmp, int count, int bgColor) {
        if (bmp != null) {
            final Canvas canvas = new Canvas(bmp);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(bgColor);

            final RectF rectf = new RectF();
            //paint a rounded rect on the bottom right
            final int mPictureSizeInPx = bmp.getHeight();

            if (count < 100) {
                rectf.set(6 * (mPictureSizeInPx / 10f), 6 * (mPictureSizeInPx / 10f),
                        9 * (mPictureSizeInPx / 10f), 9 * (mPictureSizeInPx / 10f));
            } else {
                rectf.set(5 * (mPictureSizeInPx / 10f), 6 * (mPictureSizeInPx / 10f),
                        9 * (mPictureSizeInPx / 10f), 9 * (mPictureSizeInPx / 10f));
            }

            canvas.drawRoundRect(rectf, mPictureSizeInPx / 14f, mPictureSizeInPx / 14f, paint);

            // paint the number in white
            paint.setARGB(255, 255, 255, 255);

            final String chars = AccountUtils.getCounterStringLimited(count);


            final Rect rect = new Rect();
            paint.setTextSize(rectf.height() * 3f / 4f); // 3/4 of the badge height
            paint.getTextBounds(chars, 0, chars.length(), rect);

            final float width = paint.measureText(chars);

            canvas.drawText(chars, rectf.centerX() - width / 2.0f, rectf.centerY() + rect.height() / 2.0f, paint);
        }
        return bmp;
    }
}
