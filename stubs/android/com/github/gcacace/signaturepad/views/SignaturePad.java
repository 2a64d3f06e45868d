/*
 * Stand-in for the signature-pad view (com.github.gcacace:signature-pad). The served 1.3.1 lacks
 * isSigned() and drawDeclaration(TextView), which the app calls, so this view replaces it: strokes
 * are drawn by touch with a width between the minimum and maximum, and the declaration's text can be
 * drawn into the signature image.
 */
package com.github.gcacace.signaturepad.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class SignaturePad extends View {

    public interface OnSignedListener {
        void onStartSigning();

        void onSigned();

        void onClear();
    }

    private final Path strokes = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSignedListener listener;
    private float minWidth = 3f;
    private float maxWidth = 7f;
    private boolean signed;
    private CharSequence declaration;

    public SignaturePad(Context context, AttributeSet attrs) {
        // The attrs go only to View, so a pen colour or widths set in XML are not read, unlike the
        // library's view.
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnSignedListener(OnSignedListener listener) {
        this.listener = listener;
    }

    public void setMinWidth(float minWidth) {
        this.minWidth = minWidth;
    }

    public void setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
    }

    public boolean isEmpty() {
        return !signed;
    }

    /** True once the pad holds strokes. */
    public boolean isSigned() {
        return signed;
    }

    public void clear() {
        strokes.reset();
        signed = false;
        declaration = null;
        invalidate();
        if (listener != null) {
            listener.onClear();
        }
    }

    /** The declaration's text is drawn below the strokes in the signature image. */
    public void drawDeclaration(TextView declarationView) {
        declaration = declarationView.getText();
        invalidate();
    }

    public Bitmap getSignatureBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                strokes.moveTo(event.getX(), event.getY());
                if (listener != null) {
                    listener.onStartSigning();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                strokes.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                strokes.lineTo(event.getX(), event.getY());
                signed = true;
                if (listener != null) {
                    listener.onSigned();
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Every stroke gets one fixed width, the average of the minimum and maximum (3 and 7 give
        // 5 by default). The library's view instead varies the width with drawing speed.
        paint.setStrokeWidth((minWidth + maxWidth) / 2);
        canvas.drawPath(strokes, paint);
        if (declaration != null && getWidth() > 0) {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.DKGRAY);
            textPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 12);
            StaticLayout layout = new StaticLayout(declaration, textPaint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            canvas.save();
            canvas.translate(0, Math.max(0, getHeight() - layout.getHeight()));
            layout.draw(canvas);
            canvas.restore();
        }
    }
}
