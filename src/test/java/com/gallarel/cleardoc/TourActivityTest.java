/*
 * Checks the first-run tour: once built, TourActivity has set the tour flag in Preferences, and
 * its ViewPager holds three pages whose images are the three tour drawables. The label reads Skip
 * on the first two pages and Done on the last, and tapping it starts OtpActivity and finishes the
 * tour.
 */
package com.gallarel.cleardoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallarel.cleardoc.base.Constants;
import com.gallarel.cleardoc.utils.Preferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TourActivityTest extends ServerCase {

    @Test
    public void threePagesSkipUntilDoneAndTapOpensOtp() {
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        assertTrue(new Preferences(tour).getBooleanPreference(tour, Constants.TOUR_FLAG));
        ViewPager pager = tour.findViewById(R.id.pager_introduction);
        TextView label = tour.findViewById(R.id.tvDone);
        assertEquals(3, pager.getAdapter().getCount());

        Set<Integer> images = new HashSet<>();
        String[] labels = new String[3];
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page);
            // Idling the main looper lets the pager lay out the page and the label update before
            // either is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The pager also keeps neighbouring pages as children, so the images are gathered into
            // a set and compared as a whole rather than page by page.
            for (int i = 0; i < pager.getChildCount(); i++) {
                images.add(shadowOf(((ImageView) pager.getChildAt(i)).getDrawable()).getCreatedFromResId());
            }
            labels[page] = label.getText().toString();
        }
        assertEquals(new HashSet<>(Arrays.asList(R.drawable.tour_one, R.drawable.tour_two, R.drawable.tour_three)), images);
        assertEquals(Arrays.asList("Skip", "Skip", "Done"), Arrays.asList(labels));
        pager.setCurrentItem(1);
        assertEquals("Skip", label.getText().toString());

        // The tap comes while a Skip page is showing, so Skip also leads to OtpActivity.
        label.performClick();
        Intent next = shadowOf(tour).getNextStartedActivity();
        assertEquals(OtpActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tour.isFinishing());
    }
}
