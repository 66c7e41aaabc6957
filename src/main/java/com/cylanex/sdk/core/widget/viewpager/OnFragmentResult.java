/*
 * Factory that the adapter calls when a page is first needed.
 */
package com.cylanex.sdk.core.widget.viewpager;

import android.app.Fragment;

/**
 * 创建一页的Fragment
 */
public interface OnFragmentResult {
    Fragment createFragment();
}
