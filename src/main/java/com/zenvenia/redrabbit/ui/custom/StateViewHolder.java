/*
 * Base view holder that shows at most one of three state widgets, a ready button, a progress wheel
 * and a failed button, according to an upload status. Subclasses supply the widgets through the
 * protected setters, and all three must be set before updateStateView, which hides everything and
 * then reveals the widget matching the status.
 */
package com.zenvenia.redrabbit.ui.custom;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

public class StateViewHolder extends RecyclerView.ViewHolder {
    public enum Status{
        READY,UPLOADING,FAILED,SUCCESS
    }

    private AppCompatButton readyView;
    private AppCompatButton failedView;
    private ProgressWheel uploadingView;

    protected void setFailedView(AppCompatButton failedView) {
        this.failedView = failedView;
    }

    protected void setReadyView(AppCompatButton readyView) {
        this.readyView = readyView;
    }

    protected void setUploadingView(ProgressWheel uploadingView) {
        this.uploadingView = uploadingView;
    }

    private void hideAll(){
        readyView.setVisibility(View.GONE);
        uploadingView.setVisibility(View.GONE);
        failedView.setVisibility(View.GONE);
    }

    /**
     * SUCCESS matches no branch, so all three state widgets stay hidden.
     */
    protected void updateStateView(Status state){
        hideAll();
        if(state == Status.READY){
            readyView.setVisibility(View.VISIBLE);
        }else if(state == Status.UPLOADING){
            uploadingView.setVisibility(View.VISIBLE);
        }else if(state == Status.FAILED){
            failedView.setVisibility(View.VISIBLE);
        }
    }

    public StateViewHolder(View itemView) {
        super(itemView);
    }
}
