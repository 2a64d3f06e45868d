/*
 * A TextView that, once a middle ellipsizer is installed and a line limit is set, shortens its
 * text by cutting out the middle and inserting "...", and colours a keyword found at the end. Text
 * set from outside is saved as fullText and marks the view dirty, and the next onDraw rebuilds the
 * shown text in updateEllipsis. settingText guards the view's own setText so the shortened text
 * never overwrites fullText. Listeners hear only when the ellipsized state flips. The Context-only
 * constructor skips init, so maxLines stays -1 until setMaxLines is called.
 */
package com.zenvenia.redrabbit.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvenia.redrabbit.R;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView {

    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<>();

    private boolean ellipsized;
    /**
     * -1 means no limit, and updateEllipsis then shows the whole text.
     */
    private int maxLines = -1;
    private Ellipsizer ellipsizer;
    /**
     * The unshortened text that every rebuild starts from.
     */
    private String fullText;
    private String textToSpan;
    private boolean needsEllipsize;
    private boolean settingText;
    /**
     * Line spacing is mirrored here so the StaticLayout used for measuring wraps the same way as
     * the view.
     */
    private float lineSpacingMultiplier = 1.0f;
    private float lineAdditionalVerticalPadding = 0.0f;

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public void addEllipsizeListener(EllipsizeListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        ellipsizeListeners.add(listener);
    }

    public void removeEllipsizeListener(EllipsizeListener listener) {
        ellipsizeListeners.remove(listener);
    }

    public boolean isEllipsized() {
        return ellipsized;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        needsEllipsize = true;
    }

    public void setTextToSpan(String text) {
        // Does not mark the view dirty; the keyword takes effect at the next rebuild.
        this.textToSpan = text;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        this.lineAdditionalVerticalPadding = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    /**
     * Only MIDDLE installs an ellipsizer and null removes it. The platform ellipsize is never
     * enabled here.
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        if (where == null) {
            ellipsizer = null;
            return;
        }
        // Any value other than MIDDLE or null leaves the current ellipsizer unchanged.
        switch (where) {
            case MIDDLE:
                ellipsizer = new MiddleEllipsizer();
                break;
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Changes made by updateEllipsis are ignored, otherwise the shortened text would replace
        // fullText.
        if (!settingText) {
            fullText = text.toString();
            needsEllipsize = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needsEllipsize) {
            // Turns off the platform ellipsize so only the text computed here limits the display.
            super.setEllipsize(null);
            updateEllipsis();
        }
        super.onDraw(canvas);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // The attributes are listed in ascending id order, as the lookup requires.
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[] {
                android.R.attr.ellipsize,
                android.R.attr.maxLines
        }, defStyle, 0);

        // Index 1 is maxLines, defaulting to 2 when the attribute is absent.
        setMaxLines(ta.getInt(1, 2));
        ta.recycle();
    }

    private void updateEllipsis() {
        int localMaxLines = getMaxLines();
        boolean ellipsized = false;
        Spannable text = highlightSpan(fullText, textToSpan);
        // Without a middle ellipsizer the whole text is shown.
        if (localMaxLines != -1 && ellipsizer != null) {
            text = ellipsizer.ellipsize(fullText, textToSpan);
            ellipsized = !ellipsizer.fitsInMaxLines(fullText);
        }
        // Setting the text only when it differs stops every draw from resetting the text and
        // triggering another layout.
        if (!text.equals(getText())) {
            settingText = true;
            try {
                setText(text);
            } finally {
                settingText = false;
            }
        }
        needsEllipsize = false;
        // Listeners hear only transitions, not every rebuild.
        if (ellipsized != this.ellipsized) {
            this.ellipsized = ellipsized;
            for (EllipsizeListener listener : ellipsizeListeners) {
                listener.ellipsizeStateChanged(ellipsized);
            }
        }
    }

    /**
     * When the keyword occurs anywhere in the text, the last keyword.length() characters are
     * coloured. For "Kitchen sink" and "sink", the final 4 characters get the primary colour.
     */
    private Spannable highlightSpan(String text, String keyword) {

        Spannable spannableText = new SpannableString(text);

        if (keyword != null && !keyword.isEmpty() && text.contains(keyword)) {

            spannableText.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)),
                    text.length() - keyword.length(), text.length(), 0);

        }
        return spannableText;
    }

    private abstract class Ellipsizer {
        public Spannable ellipsize(String text, String keyword) {
            if (fitsInMaxLines(text)) {
                return highlightSpan(text, keyword);
            }
            return buildEllipsized(text, keyword);
        }

        public boolean fitsInMaxLines(String text) {
            // The layout width is the view width minus horizontal padding, so the result depends
            // on the view having been laid out.
            return layoutFor(text).getLineCount() <= maxLines;
        }

        protected abstract Spannable buildEllipsized(String text, String keyword);

        protected Layout layoutFor(String text) {
            return new StaticLayout(text, getPaint(),
                    getWidth() - getPaddingLeft() - getPaddingRight(),
                    Layout.Alignment.ALIGN_NORMAL,
                    lineSpacingMultiplier,
                    lineAdditionalVerticalPadding,
                    false);
        }
    }

    /**
     * Cuts the text in the middle and joins both ends with an ellipsis.
     */
    private class MiddleEllipsizer extends Ellipsizer {

        private final static String ELLIPSIS = "...";

        protected Spannable buildEllipsized(String text, String keyword) {
            Layout layout = layoutFor(text);

            // Setup the initial ellipsis position
            int lineEnd = layout.getLineEnd(maxLines - 1);

            int numberOfCharacters = text.length() - lineEnd;
            // At least three characters are removed, room for the ellipsis, plus one more when
            // lineEnd is odd. With length 100 and lineEnd 71, 30 are removed, keeping [0,35) and
            // [65,100).
            numberOfCharacters = numberOfCharacters < 3 ? 3 : numberOfCharacters;
            if (lineEnd % 2 != 0) {
                numberOfCharacters++;
            }

            int textLeft = (text.length() / 2) - (numberOfCharacters/2);
            int textRight = (text.length() / 2) + (numberOfCharacters/2);

            String tempTextLeft = text.substring(0, textLeft).trim();
            String tempTextRight = text.substring(textRight, text.length()).trim();

            // Drops one word from the inner end of each half until the joined text fits.
            while (layoutFor(tempTextLeft + ELLIPSIS + tempTextRight).getLineCount() > maxLines) {
                int left = tempTextLeft.lastIndexOf(' ');
                int right = tempTextRight.indexOf(' ');

                // When either half has no space left, the loop stops even if the text still
                // overflows.
                if (left == -1 || right == -1) {
                    break;
                }
                else {
                    tempTextLeft = tempTextLeft.substring(0, left).trim();
                    tempTextRight = tempTextRight.substring(right, tempTextRight.length()).trim();
                }
            }

            String modifiedText = tempTextLeft + ELLIPSIS + tempTextRight;
            return highlightSpan(modifiedText, keyword);
        }
    }
}
