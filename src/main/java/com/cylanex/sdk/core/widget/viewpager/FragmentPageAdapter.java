/*
 * Supplies one fragment per page from a list of factories and creates each page only when it is
 * first asked for. The fragment is added to the container under a tag built from the container id
 * and the position, and a fragment already registered under that tag is reused. The adapter
 * remembers the primary position, so only that page gets userVisibleHint true, whether it was
 * created earlier or later.
 */
package com.cylanex.sdk.core.widget.viewpager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ViewPager的页面适配器：每页一个Fragment，创建后加入ViewPager并保留；当前页 userVisibleHint 为 true，其余为 false
 */
public class FragmentPageAdapter {
    private final FragmentManager fragmentManager;
    private final List<OnFragmentResult> pages = new ArrayList<>();
    private final SparseArray<Fragment> fragments = new SparseArray<>();
    /**
     * Stays at -1 until setPrimaryItem runs, so a page created before then is not marked visible.
     */
    private int primaryPosition = -1;

    public FragmentPageAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public FragmentPageAdapter setDataChanged(OnFragmentResult... results) {
        // Only the factories are replaced; fragments already held are kept, so positions that were
        // created before keep their old fragments.
        pages.clear();
        pages.addAll(Arrays.asList(results));
        return this;
    }

    public int getCount() {
        return pages.size();
    }

    void instantiateItem(ViewGroup container, int position) {
        // Each position is created or looked up at most once for the life of this adapter.
        if (fragments.get(position) != null) {
            return;
        }
        String tag = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = pages.get(position).createFragment();
            fragment.setUserVisibleHint(position == primaryPosition);
            fragmentManager.beginTransaction().add(container.getId(), fragment, tag).commitAllowingStateLoss();
        }
        fragments.put(position, fragment);
    }

    void setPrimaryItem(int position) {
        primaryPosition = position;
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.valueAt(i);
            boolean visible = fragments.keyAt(i) == position;
            if (fragment.getUserVisibleHint() != visible) {
                fragment.setUserVisibleHint(visible);
            }
        }
    }

    View getPageView(int position) {
        Fragment fragment = fragments.get(position);
        return fragment != null ? fragment.getView() : null;
    }
}
