/*
 * An ImageView that tints its drawable through a colour filter, taking the colour from a
 * ColorStateList for the current drawable state. Both constructors set SRC_IN, then read the list
 * from the first TintableImageView attribute, either as a resource resolved by AppCompatResources
 * or as a colour read directly. drawableStateChanged reapplies the filter for stateful lists, and
 * setImageTintList replaces the list and mode at runtime.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The mode is set before readAttributes because applyTint uses it.
        tintMode = PorterDuff.Mode.SRC_IN;
        readAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        tintMode = PorterDuff.Mode.SRC_IN;
        readAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // When no state in the list matches and it has no default, the colour is transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            // With a null context nothing is read and tintList stays null.
            if (context == null) {
                return;
            }
            TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

            int resId = array.getResourceId(0, 0);

            // A non-zero id is resolved through AppCompatResources. Otherwise the attribute is
            // read as a colour or colour list, which may give null and so no filter.
            if (resId != 0) {
                tintList = AppCompatResources.getColorStateList(context, resId);
            } else {
                tintList = array.getColorStateList(0);
            }

            array.recycle();
            applyTint();
        } catch (Resources.NotFoundException ex) {
        }
    }

    public final void setImageTintList(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;

        // A null tint clears the filter, but the mode is still stored for later tints.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), Color.TRANSPARENT), mode);

            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list yields one colour for every state, so reapplying it would change
        // nothing.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
