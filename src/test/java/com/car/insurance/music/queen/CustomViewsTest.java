/*
 * Measures AspectRatioImageView against AT_MOST specs and checks that DetachingRecyclerView lets
 * go of its adapter once it is removed, all inside a Robolectric activity. imageView gives every
 * view the same 600 by 200 drawable, so each expected size follows from a 3:1 ratio. atMost builds
 * the specs that leave a view free to shrink below the given size.
 */
package com.car.insurance.music.queen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * Built once per test instance; it supplies the context for every view, and its content view
     * is what lets the recycler be attached and then detached.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private AspectRatioImageView imageView(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // A ShapeDrawable reports whatever intrinsic size these setters give it, so the view sees
        // a 600 by 200 image without any real bitmap.
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(200);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int atMost(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatioInsideBothLimits() {
        AspectRatioImageView view = imageView(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width|height").build());
        // Both limits are 300: filling the width gives 300 wide and 300 / 3 = 100 high, which fits
        // under the height limit, so the width decides.
        view.measure(atMost(300), atMost(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestorsShare() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.custom);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        AspectRatioImageView view = imageView(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width")
                .addAttribute(R.attr.parentView, "@android:id/custom")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        middle.addView(view);

        // The 1000 limits are far above the ancestor's 400, so only the parentView cap can produce
        // this height; 66.67 is expected to round to 67 rather than drop to 66.
        view.measure(atMost(1000), atMost(1000));
        // the width spec stays; the height follows the capped width: 400 * 0.5 * 200 / 600
        assertEquals(67, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());

        // Removing the list from a root that is shown in the activity detaches it, and after that
        // the adapter is expected to be gone.
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
