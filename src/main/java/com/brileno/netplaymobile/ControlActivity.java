/*
 * Shows the Control screen by inflating the controlactivity layout and giving its ViewPager a
 * TabsPagerAdapter built on the support fragment manager and this activity.
 */
package com.brileno.netplaymobile;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

/**
 * The drawer's Control screen: the eight control tabs of TabsPagerAdapter in a ViewPager.
 */
public class ControlActivity extends BaseDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the pager lookup returns null.
        setContentView(R.layout.controlactivity);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager(), this));
    }
}
