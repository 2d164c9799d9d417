/*
 * Navigation contract that fragments use to reach their host activity to swap, slide up or pop
 * content and to open a drawer; the pop methods return an int.
 */
package com.valderix.fro.container;

import android.support.v4.app.Fragment;

public abstract interface ContentHost {

    public void replaceFragment(Fragment newFragment, boolean addToBackstack, boolean animations, boolean isSlideIn);
    public void slideUpFragment(Fragment newFragment, boolean addToBackStack, boolean animations, boolean isSlideIn);
    public void setDrawerOpen(boolean open);
    public int popFragment();
    public int popAllFragments();
}
