/*
 * Image view that shows one of several drawable resources according to a status value.
 * setDrawables supplies the resource ids and must be called before setStatus, which stores the
 * status and immediately loads the matching drawable through the given context.
 */
package com.zenvenia.redrabbit.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

public class StatusIndicator extends ImageView {
    enum IndicatorStatus{
        READY,UPLOADING,FAILED,SUCCESS
    }

    /**
     * Resource ids indexed by status: 0 for ready, 1 for uploading, 2 for failed, so at least
     * three entries are needed.
     */
    private int[] drawables;
    private IndicatorStatus status;

    public StatusIndicator(Context context) {
        super(context);
    }

    private void updateDrawable(Context context) {

        // SUCCESS or a null status keeps the default index 0, showing the same drawable as READY.
        int drawableIndex = 0;
        if(status == IndicatorStatus.READY){
            drawableIndex = 0;
        }else if(status == IndicatorStatus.UPLOADING){
            drawableIndex = 1;
        }else if(status == IndicatorStatus.FAILED){
            drawableIndex = 2;
        }
        setImageDrawable(ContextCompat.getDrawable(context,drawables[drawableIndex]));

    }

    public IndicatorStatus getStatus() {
        return status;
    }

    public void setDrawables(int[] drawables) {
        this.drawables = drawables;
    }

    public void setStatus(IndicatorStatus status,Context context) {
        this.status = status;
        updateDrawable(context);
    }



    public StatusIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
