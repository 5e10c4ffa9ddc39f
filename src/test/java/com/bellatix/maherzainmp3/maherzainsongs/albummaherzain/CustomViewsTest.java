/*
 * Robolectric tests for the app's custom views, each built against a plain activity with
 * attributes from the attrs helper. They check how AspectRatioImageView sizes itself from its
 * drawable, from fixed dimensions and from an ancestor's size. They also check that
 * TintableImageView changes its color filter with view state and that SlidingPanel animates, hides
 * and keeps its visibility through saved state. MaxTextureSizeLinearLayout is checked for writing
 * canvas limits into the static TextureLimits fields, which every test resets before drawing. A
 * recording parent checks how NestedScrollWebView shares a vertical drag with it.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** The views' attributes as a layout gives them: app attribute names and their values. */
    private AttributeSet attrs(final String... namesAndValues) {
        final AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Names and values are read in pairs; each name is resolved to an attr id in the app
            // package. An odd count of arguments makes the read at i + 1 throw.
            builder.addAttribute(this.activity.getResources().getIdentifier(namesAndValues[i], "attr",
                    this.activity.getPackageName()), namesAndValues[i + 1]);
        }
        return builder.build();
    }

    private static AspectRatioImageView measured(final AspectRatioImageView view, final int width, final int height) {
        final GradientDrawable image = new GradientDrawable();
        // A drawable with an intrinsic size of 300x200, a 3:2 ratio, which the expected sizes
        // below are worked from.
        image.setSize(300, 200);
        view.setImageDrawable(image);
        // AT_MOST specs give the view a box it may fill up to, not a size it must take.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableInsideTheBox() {
        // In a 150x150 box the 3:2 image is limited by width: 150 wide and 150 * 200 / 300 = 100
        // high.
        final AspectRatioImageView view = measured(
                new AspectRatioImageView(this.activity, attrs("fixDimension", "width|height")), 150, 150);
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFollowsOneFixedDimension() {
        // With only width fixed, the 150 px width sets the height to 100 and the 1000 px height
        // limit plays no part; with only height fixed, a 100 px height gives 150 wide.
        final AspectRatioImageView byWidth = measured(
                new AspectRatioImageView(this.activity, attrs("fixDimension", "width")), 150, 1000);
        assertEquals(100, byWidth.getMeasuredHeight());
        final AspectRatioImageView byHeight = measured(
                new AspectRatioImageView(this.activity, attrs("fixDimension", "height")), 1000, 100);
        assertEquals(150, byHeight.getMeasuredWidth());
    }

    @Test
    public void aspectRatioImageViewIsCappedAtARatioOfItsAncestor() {
        final FrameLayout ancestor = new FrameLayout(this.activity);
        // Giving the outer frame the content id, with a middle frame in between, makes the view
        // look beyond its direct parent to find the ancestor.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        final FrameLayout middle = new FrameLayout(this.activity);
        ancestor.addView(middle);
        final AspectRatioImageView view = new AspectRatioImageView(this.activity, attrs("fixDimension", "width|height",
                "relativeParentId", "@android:id/content", "sizeRatioX", "0.5"));
        view.setPadding(10, 10, 10, 10);
        middle.addView(view);
        // 400 * 0.5 - 20 padding caps the content width at 180; the 300x200 image fits as 180x120.
        measured(view, 500, 500);
        // The measured size adds the 10 px padding on both sides back onto the 180x120 content,
        // giving 200x140.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(140, view.getMeasuredHeight());

        // In a window where no ancestor holds the id, the walk ends at the root and nothing caps it.
        final AspectRatioImageView shown = new AspectRatioImageView(this.activity, attrs("fixDimension", "width|height",
                "relativeParentId", "@android:id/list", "sizeRatioX", "0.5"));
        // setContentView attaches the view to the activity's window, so its ancestors run up to
        // the window root.
        this.activity.setContentView(shown);
        measured(shown, 150, 150);
        // Without a cap the result matches the plain 150x150 case: 150 wide and 100 high.
        assertEquals(100, shown.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsByState() {
        final TintableImageView view = new TintableImageView(this.activity,
                attrs("tint", "@color/abc_primary_text_disable_only_material_light"));
        // PorterDuffColorFilter compares by color and mode, so the view's filter can be checked
        // against a fresh instance.
        assertEquals(new PorterDuffColorFilter(0xff000000, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(0x80000000, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelFadesClosedOverItsDurationAndOpens() {
        final SlidingPanel panel = new SlidingPanel(this.activity, attrs("duration", "500"));
        // The panel is placed in a parent before it is toggled.
        new FrameLayout(this.activity).addView(panel);
        // Toggling a visible panel starts the 500 ms animation from the attribute; the panel stays
        // VISIBLE until that animation ends.
        panel.toggle();
        assertEquals(500, panel.getAnimation().getDuration());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Idling the main looper lets the animation run to its end, after which the panel is GONE;
        // the second toggle shows it again at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
        panel.toggle();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void slidingPanelKeepsItsVisibilityAcrossSaveAndRestore() {
        final SlidingPanel panel = new SlidingPanel(this.activity, null);
        // saveHierarchyState stores state by view id, so both panels need the same id for the
        // restore to find it.
        panel.setId(1);
        panel.setVisibility(View.GONE);
        final SparseArray<Parcelable> states = new SparseArray<>();
        panel.saveHierarchyState(states);
        // The saved state is written to a Parcel and read back through SavedState.CREATOR, so the
        // restore uses what survives parceling.
        final Parcel parcel = Parcel.obtain();
        states.get(1).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        states.put(1, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
        final SlidingPanel restored = new SlidingPanel(this.activity, null);
        restored.setId(1);
        restored.restoreHierarchyState(states);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void maxTextureSizeLinearLayoutReadsTheLimitsOnItsFirstHardwareDraw() {
        final MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(this.activity, null);
        // TextureLimits is static and shared by every test, so maxWidth is cleared to make the
        // value written by this draw observable.
        TextureLimits.maxWidth = 0;
        // The canvas claims hardware acceleration and reports 4096x2048 bitmap limits for the
        // layout to read during draw.
        layout.draw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        // After this draw the layout has set will-not-draw.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void maxTextureSizeLinearLayoutStopsDrawingAfterASoftwareDraw() {
        final MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(this.activity, null);
        TextureLimits.maxWidth = 0;
        // A plain Canvas is not hardware-accelerated, so no limits are recorded and maxWidth keeps
        // its 0, yet the layout still stops drawing.
        layout.draw(new Canvas());
        assertEquals(0, TextureLimits.maxWidth);
        assertTrue(layout.willNotDraw());
    }

    /** A parent that takes 10 px of each scroll before its child and records what the child leaves. */
    private static final class ScrollingParent extends FrameLayout {
        /**
         * Running sums: the dy offered before the child scrolls, and the dy the child left and
         * took after scrolling; stopped is set when the nested scroll ends.
         */
        private int preScrolled;
        private int unconsumed;
        private int consumed;
        private boolean stopped;

        ScrollingParent(final Activity activity) {
            super(activity);
        }

        @Override
        public boolean onStartNestedScroll(final View child, final View target, final int axes) {
            // Only a vertical nested scroll is accepted, so a horizontal one never reaches the
            // parent.
            return axes == View.SCROLL_AXIS_VERTICAL;
        }

        @Override
        public void onNestedPreScroll(final View target, final int dx, final int dy, final int[] consumed) {
            this.preScrolled += dy;
            // Takes 10 px in the direction of the scroll: for dy = -40, consumed[1] becomes -10.
            consumed[1] = Integer.signum(dy) * 10;
        }

        @Override
        public void onNestedScroll(final View target, final int dxConsumed, final int dyConsumed,
                                   final int dxUnconsumed, final int dyUnconsumed) {
            this.unconsumed += dyUnconsumed;
            this.consumed += dyConsumed;
        }

        @Override
        public void onStopNestedScroll(final View child) {
            this.stopped = true;
        }
    }

    private static void touch(final View view, final int action, final float y) {
        // Each event has down time 0 and the current time, at x 10 and the given y with no meta
        // state; it is sent straight to onTouchEvent, bypassing dispatch.
        final MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void nestedScrollWebViewLeavesTheParentWhatItCannotScroll() {
        final ScrollingParent parent = new ScrollingParent(this.activity);
        final NestedScrollWebView webView = new NestedScrollWebView(this.activity, null);
        parent.addView(webView);
        touch(webView, MotionEvent.ACTION_DOWN, 100);
        // A pull down of 40 px at the top: the parent takes 10 first, the page cannot scroll above 0.
        touch(webView, MotionEvent.ACTION_MOVE, 140);
        // Moving from y 100 to 140 gives dy = 100 - 140 = -40. The parent takes -10 of it, and the
        // page at its top can scroll none of the remaining -30, so all of it comes back as
        // unconsumed.
        assertEquals(-40, parent.preScrolled);
        assertEquals(-30, parent.unconsumed);
        assertEquals(0, parent.consumed);
        // Lifting the finger ends the nested scroll, which reaches the parent as
        // onStopNestedScroll.
        touch(webView, MotionEvent.ACTION_UP, 140);
        assertTrue(parent.stopped);
    }
}
