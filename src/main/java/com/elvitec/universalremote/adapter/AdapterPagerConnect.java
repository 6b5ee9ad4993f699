/*
 * Supplies the pages of the connect flow to a ViewPager2: three pages when fromSplash is true,
 * otherwise a single FragmentConnect3 page.
 */
package com.elvitec.universalremote.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.elvitec.universalremote.fragment.FragmentConnect1;
import com.elvitec.universalremote.fragment.FragmentConnect2;
import com.elvitec.universalremote.fragment.FragmentConnect3;

public class AdapterPagerConnect extends FragmentStateAdapter {

    /**
     * Read on every call of createFragment and getItemCount, so both follow its current value.
     */
    public boolean fromSplash;

    public AdapterPagerConnect(boolean fromSplash, @NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        this.fromSplash = fromSplash;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (fromSplash) {
            switch (position) {
                case 0:
                    return FragmentConnect1.newInstance();
                case 1:
                    return FragmentConnect2.newInstance();
                default:
                case 2:
                    return FragmentConnect3.newInstance();
            }
        }
        // With fromSplash false, the single page is always FragmentConnect3.
        return FragmentConnect3.newInstance();
    }

    @Override
    public int getItemCount() {
        // Gives 3 pages when fromSplash is true and 1 otherwise.
        return (fromSplash ? 2 : 0) + 1;
    }

}
