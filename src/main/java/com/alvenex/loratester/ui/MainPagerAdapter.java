/*
 * Supplies ViewPager2 with five tab fragments, each created fresh for its position: map, stats,
 * AT, chat and settings. Position 4 falls to the default branch, as would any position outside
 * 0–3.
 */
package com.alvenex.loratester.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class MainPagerAdapter extends FragmentStateAdapter {

    public MainPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new MapFragment();
            case 1:
                return new StatsFragment();
            case 2:
                return new AtFragment();
            case 3:
                return new ChatFragment();
            default:
                return new SettingsFragment();
        }
    }

    @Override
    public int getItemCount() {
        // This count must stay in step with the switch above. Raising it without adding a case
        // would show extra settings pages.
        return 5;
    }
}
