/*
 * Supplies the fragments and tab titles of a three-page pager screen: the pager reads getCount,
 * then asks getItem and getPageTitle for positions 0 to 2.
 */
package ru.mivera.lama.warehouseoperations.PagesAdapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The three pages are entry, batches and totals. getCount must stay in step with the cases in getItem.
 */
public class TransRawPagesAdapter extends FragmentPagerAdapter {

    public TransRawPagesAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Each position maps to one fragment type; anything outside 0 to 2 yields null, which the
        // pager does not request while getCount stays 3.
        switch (position) {
            case 0:
                return new TransRawAddFragment();
            case 1:
                return new TransRawBatchesFragment();
            case 2:
                return new TransRawTotalsFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles keep the same position order as getItem, so adding a page means adding a case
        // here as well.
        switch (position) {
            case 0:
                return "ВНОС";
            case 1:
                return "ПАРТИИ";
            case 2:
                return "ИТОГИ";
            default:
                return "";
        }
    }
}
