/*
 * Supplies the eight pages of a FragmentPagerAdapter: getItem makes each page's fragment through
 * its newInstance, passing position plus one, and getPageTitle puts that tab's icon in front of
 * its title. Tab order lives in three places, tabTitles, tabIcons and the branches of getItem,
 * which must stay in step.
 */
package com.brileno.netplaymobile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;

public class TabsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    /**
     * Must equal the lengths of tabTitles and tabIcons, because getPageTitle indexes both arrays
     * by position.
     */
    final int tabCount = 8;
    private String[] tabTitles = new String[] { "SWITCH", "TILING", "OVERLAY", "TEXT", "PRESETS", "MACROS", "AUDIO", "TV IR" };
    private int[] tabIcons = new int[] {
            R.drawable.icon_tv,
            R.drawable.icon_tv_tiling,
            R.drawable.icon_tv_overlay,
            R.drawable.icon_tv_osd,
            R.drawable.ion,
            R.drawable.ion,
            R.drawable.icon_cable,
            R.drawable.ion};
    private Context context;

    public TabsPagerAdapter(androidx.fragment.app.FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return (tabCount);
    }

    @Override
    public androidx.fragment.app.Fragment getItem(int pos)
    {
        androidx.fragment.app.Fragment fragment;
        // Positions 0 to 7 map to Fullscreen, Tiling, Overlay, Osd, Presets, Macros, Audio and
        // Tvir, with page numbers 1 to 8; FallbackFragment covers any other position.
        if (pos == 4)
        {
            fragment = PresetsFragment.newInstance(pos + 1);
        } else if (pos == 5)
        {
            fragment = MacrosFragment.newInstance(pos + 1);
        } else if (pos == 6)
        {
            fragment = AudioFragment.newInstance(pos + 1);
        } else if (pos == 7)
        {
            fragment = TvirTabFragment.newInstance(pos + 1);
        } else if (pos == 3)
        {
            fragment = OsdFragment.newInstance(pos + 1);
        } else if (pos == 2)
        {
            fragment = OverlayFragment.newInstance(pos + 1);
        } else if (pos == 1) {
            fragment = TilingFragment.newInstance(pos + 1);
        } else if (pos == 0){
            fragment = FullscreenFragment.newInstance(pos + 1);
        } else {
            fragment = FallbackFragment.newInstance(pos + 1);
        }
        return (fragment);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Drawable image = ContextCompat.getDrawable(context, tabIcons[position]);
        // A Drawable needs bounds before an ImageSpan can draw it; this uses the image's natural
        // size.
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        // The leading space is the character that the ImageSpan below replaces with the icon.
        SpannableString sb = new SpannableString(" " + tabTitles[position]);
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

}
