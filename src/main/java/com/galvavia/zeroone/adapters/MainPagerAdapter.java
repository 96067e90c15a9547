/*
 * Supplies the fragments of the main ViewPager. With the flag off, it serves three pages (buddies,
 * neighbours and promo) at positions 0 to 2; with the flag on, it serves a single one-day user
 * rating page. getCount keeps positions inside those ranges, so getItem never falls through to
 * null.
 */
package com.galvavia.zeroone.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galvavia.zeroone.fragments.BuddiesFragment;
import com.galvavia.zeroone.fragments.NeighborsFragment;
import com.galvavia.zeroone.fragments.PromoFragment;
import com.galvavia.zeroone.fragments.UserRatingFragment;

/**
 * Adapter for main ViewPager.
 */

public class MainPagerAdapter extends FragmentPagerAdapter {

    private boolean isTimePeriods = false;

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        if (isTimePeriods) {
            switch (position) {
                case 0:
                    fragment = UserRatingFragment.newInstance(UserRatingFragment.TIME_PERIOD_ONE_DAY);
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    fragment = BuddiesFragment.newInstance();
                    break;
                case 1:
                    fragment = NeighborsFragment.newInstance();
                    break;
                case 2:
                    fragment = PromoFragment.newInstance();
                    break;
            }
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return !isTimePeriods ? 3 : 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager discard and re-create every page on
        // notifyDataSetChanged, so each data-set change rebuilds the pages from getItem.
        return POSITION_NONE;
    }
}
