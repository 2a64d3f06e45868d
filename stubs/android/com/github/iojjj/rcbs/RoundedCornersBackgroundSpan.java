/*
 * Stand-in for the rcbs library (com.github.iojjj:rcbs), which no registry here serves: text parts
 * drawn on rounded backgrounds, with only the members that the app calls.
 */
package com.github.iojjj.rcbs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

public class RoundedCornersBackgroundSpan extends ReplacementSpan {

    public static final CharSequence DEFAULT_SEPARATOR = " ";

    private final int backgroundColor;
    private final float padding;
    private final float cornersRadius;

    public RoundedCornersBackgroundSpan(int backgroundColor, float padding, float cornersRadius) {
        this.backgroundColor = backgroundColor;
        this.padding = padding;
        this.cornersRadius = cornersRadius;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The line takes the height of the text, so a line of one part is not empty.
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return Math.round(paint.measureText(text, start, end) + 2 * padding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int textColor = paint.getColor();
        RectF background = new RectF(x, top, x + paint.measureText(text, start, end) + 2 * padding, bottom);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(background, cornersRadius, cornersRadius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + padding, y, paint);
    }

    /** Joins text parts with the separator; a part given a colour is drawn on a rounded background. */
    public static class TextPartsBuilder {
        private final SpannableStringBuilder text = new SpannableStringBuilder();
        private float textPadding;
        private float cornersRadius;
        private CharSequence separator = DEFAULT_SEPARATOR;
        private boolean empty = true;

        public TextPartsBuilder(Context context) {
        }

        public TextPartsBuilder setTextPadding(float textPadding) {
            this.textPadding = textPadding;
            return this;
        }

        public TextPartsBuilder setCornersRadius(float cornersRadius) {
            this.cornersRadius = cornersRadius;
            return this;
        }

        public TextPartsBuilder setSeparator(CharSequence separator) {
            this.separator = separator;
            return this;
        }

        public TextPartsBuilder addTextPart(CharSequence part) {
            if (!empty) {
                text.append(separator);
            }
            empty = false;
            text.append(part);
            return this;
        }

        public TextPartsBuilder addTextPart(CharSequence part, int backgroundColor) {
            addTextPart(part);
            text.setSpan(new RoundedCornersBackgroundSpan(backgroundColor, textPadding, cornersRadius),
                    text.length() - part.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return this;
        }

        public Spannable build() {
            return text;
        }
    }
}
