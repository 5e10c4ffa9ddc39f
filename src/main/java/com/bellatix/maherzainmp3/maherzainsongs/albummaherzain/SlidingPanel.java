/*
 * A LinearLayout that appears at once when opened and disappears through a fade animation when
 * closed, and keeps its visibility across saved instance state. The constructor reads the fade
 * length, loads the fade and attaches the listener that finishes hiding. toggle sets
 * animationRunning before starting the fade. The listener clears it and sets the view GONE when
 * the fade ends, so the panel stays visible while it fades. onSaveInstanceState stores the
 * visibility in SavedState, which parcels it after the parent state.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Fade length in milliseconds; the constructor replaces it with the first SlidingPanel
     * attribute, which also falls back to 300.
     */
    private int duration = 300;
    /**
     * True from the start of a fade until onAnimationEnd; toggle returns early while it is set.
     */
    private boolean animationRunning = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        this.duration = typedArray.getInt(0, 300);
        typedArray.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        this.fadeAnimation.setDuration(this.duration);
        // The field initializer for animationListener runs before this constructor body, so the
        // listener is not null here; without it the panel would never become GONE and
        // animationRunning would stay true.
        this.fadeAnimation.setAnimationListener(this.animationListener);
    }

    /**
     * Opens the panel when it is hidden, or closes it with the fade when it shows; a call while the
     * fade runs is ignored.
     */
    public void toggle() {
        if (this.animationRunning) {
            return;
        }
        // Only a visible panel fades out; any other state, INVISIBLE as well as GONE, is made
        // VISIBLE at once with no animation.
        if (getVisibility() == View.VISIBLE) {
            this.animationRunning = true;
            startAnimation(this.fadeAnimation);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // The cast throws ClassCastException if the state passed in is not the SavedState written
        // by onSaveInstanceState.
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }

    static class SavedState extends BaseSavedState {

        int visibility;
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {

            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        SavedState(final Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel parcel) {
            super(parcel);
            // Reads in the order writeToParcel writes: the parent state first, then the visibility
            // int.
            this.visibility = parcel.readInt();
        }

        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.visibility);
        }
    }

    // Hides the panel once the animation has finished.
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        public final void onAnimationEnd(Animation animation) {
            // The flag is cleared before hiding, so the next toggle can reopen the panel.
            SlidingPanel.this.animationRunning = false;
            SlidingPanel.this.setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
        }

    };
}
