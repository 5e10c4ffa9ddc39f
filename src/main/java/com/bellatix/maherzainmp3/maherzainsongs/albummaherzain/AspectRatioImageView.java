/*
 * Sizes an ImageView from its drawable's aspect ratio while it is being measured. The constructor
 * reads styled attributes once: which dimensions are fixed, an optional ancestor view ID, and
 * width and height ratios. onMeasure may first shrink the available space to a fraction of that
 * ancestor's size. It then derives the free dimension from the drawable's intrinsic proportions
 * and passes exact specs to ImageView. With no drawable, no fixed dimension, or a non-positive
 * intrinsic size, ImageView measures from the original specs.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/** Fields */
	private final boolean fixWidth;
	private final boolean fixHeight;
	/**
	 * Resource ID of the ancestor whose size caps this view; the default of -1 turns the ancestor
	 * walk off.
	 */
	private final int relativeParentId;
	/**
	 * Fractions of the ancestor's width and height allowed for this view; both default to 1, and
	 * when both are 1 the ancestor is never looked up.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	/**
	 * Public constructors
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs,
			                    int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				                                  R.styleable.AspectRatioImageView,
				                                  defStyle, 0);
		
		// Attribute index 0 holds bit flags: value 1 fixes the width and value 2 fixes the height,
		// so 3 sets both and an absent attribute (0) sets neither.
		this.fixWidth = (typedArray.getInt(0, 0) & 0x00000001)==0x00000001;
		this.fixHeight = (typedArray.getInt(0, 0) & 0x00000002)==0x00000002;
		this.relativeParentId = typedArray.getResourceId(1, -1);
		this.widthRatio = typedArray.getFloat(2, 1f);
		this.heightRatio = typedArray.getFloat(3, 1f);
		
		typedArray.recycle();
	}
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int hBorders = getPaddingLeft() + getPaddingRight();
		int vBorders = getPaddingTop() + getPaddingBottom();
		double width = MeasureSpec.getSize(widthMeasureSpec) - hBorders;
		double height = MeasureSpec.getSize(heightMeasureSpec) - vBorders;
		
		if ((relativeParentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// Get a parent view
			View p = (View)getParent();
			boolean prLoop = true;
			
			// Walk up the parents until the one with the matching ID
			while (prLoop && (p != null)) {
				// Matching IDs?
				if (p.getId() == this.relativeParentId) {
					double newWidth = 0,
					       newHeight = 0;
					
					/** By layout params*/
					ViewGroup.LayoutParams lp = p.getLayoutParams();
					if (lp != null) {
						// A positive layout-param width is an explicit pixel size; MATCH_PARENT
						// and WRAP_CONTENT are negative, so they fall back to the measured width.
						// Example: lp.width 600, ratio 0.5 and padding 20 give 280.
						if (lp.width > 0) {
							// Calculate the new width
							newWidth = (lp.width * widthRatio) - hBorders;
						} else {
							// Calculate the new width
							newWidth = (p.getMeasuredWidth()*widthRatio) - hBorders;
						}
						// Cross through height definition layout params
						if (lp.height > 0) {
							// Calculate the new height
							newHeight = (lp.height * heightRatio) - vBorders;
						} else {
							// Calculate the new height
							newHeight = (p.getMeasuredHeight()*heightRatio) - vBorders;
						}					
						// Set appropriate size
						if ((newHeight > 0) && (height>newHeight)) 
							height = newHeight;
						// The ancestor bound only ever shrinks the available space, and a
						// non-positive bound is ignored.
						if ((newWidth > 0) && (width>newWidth)) 
							width = newWidth;					
					}
					// Exit from cycle
					prLoop = false;
				} else {
					// Move up to the next parent; the window root's parent is no View, and ends the walk
					p = (p.getParent() instanceof View) ? (View)p.getParent() : null;
				}
			}
		}
		Drawable d = getDrawable();
		
		if (d!=null) {
			if (fixWidth && fixHeight) {
				double iW = d.getIntrinsicWidth(),
					   iH = d.getIntrinsicHeight();
				if ((iW>0) && (iH>0)) {
					// The smaller factor lets the drawable fit both bounds undistorted. Example:
					// content 300x400 and drawable 100x50 give min(3, 8) = 3, so 300x150 before
					// padding; adding .5 and truncating rounds to the nearest pixel.
					double factor = Math.min(Math.abs(width/iW), Math.abs(height/iH));
					iW *= factor;
					iH *= factor;
					iW += .5;
					iH += .5;
					width = (int)iW;
					height = (int)iH;
					width += hBorders;
					height += vBorders;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)width, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int)height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixWidth) {
				double iW = d.getIntrinsicWidth(),
					   iH = d.getIntrinsicHeight();
				if (iW>0) {
					// Height follows the width
					iW = (width * iH)/iW;
					iW += .5;
					width = (int)iW;
					width += vBorders;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)width, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixHeight) {
				double iW = d.getIntrinsicWidth(),
					   iH = d.getIntrinsicHeight();
				if (iH>0) {
					// Width follows the height
					iH = (height * iW)/iH;
					iH += .5;
					height = (int)iH;
					height += hBorders;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)height, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
