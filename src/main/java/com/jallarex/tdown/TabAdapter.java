/*
 * Holds the main screen's pages and their tab titles in two parallel lists that addFragment fills
 * in step, so a page and its title share an index. ViewPager2 asks for pages through
 * createFragment and getItemCount, and tab setup reads the same position's title through
 * getTabTitle.
 */
package com.jallarex.tdown;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the main screen's ViewPager2, each with the title that its tab shows.
 */
public class TabAdapter extends FragmentStateAdapter {
    /**
     * Grows only in addFragment, together with titles; createFragment hands back these stored
     * instances rather than new ones.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabAdapter(@NonNull FragmentActivity activity) {
        super(activity);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    public String getTabTitle(int position) {
        return titles.get(position);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
