/*
 * A RelativeLayout with a header and two content frames, controls and photos, each inflated from a
 * layout named by a styleable attribute. state records which frame is visible. setImmediateState
 * switches visibility directly, and setState goes through transition, which fades the controls in
 * when opening from collapsed and otherwise swaps or hides the frames. A listener hears expansion,
 * swaps and collapse. The Context-only constructor skips initViews, leaving the frames and the
 * state null.
 */
package com.zenvenia.redrabbit.ui.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.utils.LogUtils;

public class ExpandableChecklistItemView  extends RelativeLayout {

    public enum ViewState {
        COLLAPSED,
        CONTROLS,
        PHOTOS
    }

    public interface ExpandableViewStateChangeListener {
        void onViewExpanded(ViewState state);
        void onViewSwapped(ViewState state);
        void onViewCollapsed();
    }

    private static final String TAG = LogUtils.makeLogTag("ExpandableLayout");

    /**
     * Null until initViews runs outside edit mode, then COLLAPSED.
     */
    private ViewState state;

    /**
     * True while the controls fade in. setState drops requests during that time rather than
     * queueing them.
     */
    private boolean animating = false;

    private ExpandableViewStateChangeListener listener;


    private FrameLayout contentLayout;
    private FrameLayout contentLayoutAlt;
    private FrameLayout headerLayout;


    public ExpandableChecklistItemView(Context context) {
        super(context);
    }

    public ViewState getState() {
        return state;
    }

    public Boolean isOpened() {
        // A null state also counts as opened.
        return state != ViewState.COLLAPSED;
    }

    public void setExpandableViewStateChangeListener(ExpandableViewStateChangeListener listener) {
        this.listener = listener;
    }

    public void setImmediateState(ViewState state) {
        // Repeating the current state does nothing. Otherwise at most one content frame is left
        // visible.
        if (this.state == state) return;

        this.state = state;

        switch (state) {
            case COLLAPSED:
                contentLayout.setVisibility(View.GONE);
                contentLayoutAlt.setVisibility(View.GONE);
                break;
            case CONTROLS:
                contentLayoutAlt.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                break;
            case PHOTOS:
                contentLayout.setVisibility(View.GONE);
                contentLayoutAlt.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setState(ViewState state) {
        if (!animating) {
            transition(this.state, state);
        }
    }

    private void initViews(Context context, AttributeSet attrs) {
        View.inflate(context, R.layout.view_expandable, this);

        headerLayout = findViewById(R.id.view_expandable_headerlayout);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableChecklistItemView);

        int headerLayoutId = a.getResourceId(R.styleable.ExpandableChecklistItemView_titleLayout, -1);
        int controlsLayoutId = a.getResourceId(R.styleable.ExpandableChecklistItemView_controlsLayout, -1);
        int photosLayoutId = a.getResourceId(R.styleable.ExpandableChecklistItemView_photosLayout, -1);
        a.recycle();

        contentLayout = findViewById(R.id.view_expandable_contentLayout);
        contentLayoutAlt = findViewById(R.id.view_expandable_contentLayoutAlt);

        // All three layout attributes are required; a missing one throws.
        if (headerLayoutId == -1 || controlsLayoutId == -1 || photosLayoutId == -1) {
            throw new IllegalArgumentException("Layout cannot be null!");
        }

        // In the layout editor nothing is inflated and the state stays null.
        if (isInEditMode()) {
            return;
        }

        state = ViewState.COLLAPSED;

        View header = View.inflate(context, headerLayoutId, null);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerLayout.addView(header);

        View controlsView = View.inflate(context, controlsLayoutId, null);
        controlsView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.addView(controlsView);
        contentLayout.setVisibility(View.GONE);


        View photosView = View.inflate(context, photosLayoutId, null);
        contentLayoutAlt.addView(photosView);
        contentLayoutAlt.setVisibility(View.GONE);
    }

    private void transition(ViewState from, ViewState to) {
        // Runs first, so the target frame is shown and this.state already equals to. The branches
        // below rely on from to know the previous state.
        setImmediateState(to);

        switch (to) {
            case COLLAPSED:
                collapse();
                break;
            case CONTROLS:
                if (from == ViewState.COLLAPSED) {
                    // expandToControls fades the frame in over 200 ms and calls showControls at
                    // the end. The delayed post calls it again after the same 200 ms, and either
                    // call clears animating. Only the animation end reports onViewExpanded.
                    expandToControls();
                    // A Handler created with no argument binds to the calling thread's looper, so
                    // this must run on a looper thread such as the UI thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showControls();
                        }
                    }, 200);
                }
                else {
                    swapView(from, to);
                }
                break;
            case PHOTOS:
                swapView(from, to);
                break;
        }
    }

    private void expandToControls() {
        LogUtils.LOGI(TAG, "Expanding view");

        this.animating = true;

        contentLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The frame is already visible from setImmediateState. Setting alpha to 0 in the same pass
        // makes it start the fade invisible.
        contentLayout.setAlpha(0.0F);
        contentLayout.setVisibility(View.VISIBLE);
        contentLayout.animate()
                .alpha(1.0F)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        showControls();
                        if (listener != null) {
                            listener.onViewExpanded(ViewState.CONTROLS);
                        }
                    }
                });
    }

    public ExpandableChecklistItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public ExpandableChecklistItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    /**
     * Switches frames without animation and reports the new state.
     */
    private void swapView(ViewState from, ViewState to) {
        setImmediateState(to);

        if (listener != null) {
            listener.onViewSwapped(to);
        }
    }

    /**
     * Hides both frames, clears animating and reports the collapse.
     */
    private void collapse() {
        LogUtils.LOGI(TAG, "Collapsing View");
        collapseImmediately();

        if (listener != null) {
            listener.onViewCollapsed();
        }
    }

    private void showControls() {
        animating = false;
        state = ViewState.CONTROLS;
        contentLayout.setVisibility(VISIBLE);
    }

    private void collapseImmediately() {
        animating = false;
        state = ViewState.COLLAPSED;
        contentLayout.setVisibility(View.GONE);
        contentLayoutAlt.setVisibility(View.GONE);
    }
}
