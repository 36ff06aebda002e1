/*
 * Runs a first-launch tour: three images in a ViewPager, with a circle indicator bound to the
 * pager. Opening the screen stores TOUR_FLAG as true. The button reads skip on each page except
 * the last, where it reads done; tapping it opens OtpActivity and finishes the tour.
 */
package com.gallarel.cleardoc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallarel.cleardoc.adapter.ViewPagerAdapter;
import com.gallarel.cleardoc.base.Constants;
import com.gallarel.cleardoc.utils.Preferences;

import me.relex.circleindicator.CircleIndicator;

public class TourActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPagerAdapter mAdapter;
    private ViewPager intro_images;
    private int dotsCount;
    Preferences pref;
    CircleIndicator indicator;
    TextView tvDone;
    /**
     * Page images in display order; their count also decides which page is the last in
     * onPageSelected.
     */
    private int[] mImageResources = {
            R.drawable.tour_one,
            R.drawable.tour_two,
            R.drawable.tour_three};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour);
        init();
    }

    //Set up views, the image pager and its indicator
    public void init() {
        pref = new Preferences(this);
        indicator = findViewById(R.id.indicator);
        tvDone = findViewById(R.id.tvDone);
        tvDone.setOnClickListener(this);
        // The flag is stored as soon as the tour opens, whether or not the user pages through it.
        pref.storeBooleanPreference(this, Constants.TOUR_FLAG, true);
        intro_images = findViewById(R.id.pager_introduction);
        mAdapter = new ViewPagerAdapter(this, mImageResources);
        intro_images.setAdapter(mAdapter);
        intro_images.setCurrentItem(0);
        intro_images.setOnPageChangeListener(this);
        // The indicator takes its dots from the pager's adapter, so it must be bound after
        // setAdapter.
        indicator.setViewPager(intro_images);
        setUiPageViewController();
    }

    private void setUiPageViewController() {
        dotsCount = mAdapter.getCount();
        for (int i = 0; i < dotsCount; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 0, 4, 0);

        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvDone) {
            // Finishing removes the tour from the back stack, so Back from OtpActivity does not
            // return here.
            startActivity(new Intent(TourActivity.this, OtpActivity.class));
            finish();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // With three images the last index is 2, so only the third page shows done.
        if (position == mImageResources.length - 1) {
            tvDone.setText(getResources().getText(R.string.done));
        } else {
            tvDone.setText(getResources().getText(R.string.skip));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
