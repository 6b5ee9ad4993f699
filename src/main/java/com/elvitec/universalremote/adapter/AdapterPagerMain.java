/*
 * Supplies the three main pages to a ViewPager2: remote at position 0, apps at 1 and content at 2,
 * each a new fragment from newInstance.
 */
package com.elvitec.universalremote.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.elvitec.universalremote.fragment.FragmentMainApps;
import com.elvitec.universalremote.fragment.FragmentMainContent;
import com.elvitec.universalremote.fragment.FragmentMainRemote;

public class AdapterPagerMain extends FragmentStateAdapter {

    public AdapterPagerMain(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return FragmentMainRemote.newInstance();
            case 1:
                return FragmentMainApps.newInstance();
            // Positions outside 0 to 2 fall through to the content page.
            default:
            case 2:
                return FragmentMainContent.newInstance();
        }
    }

    @Override
    public int getItemCount() {
        // Fixed page count, which must match the cases above.
        return 3;
    }

}
