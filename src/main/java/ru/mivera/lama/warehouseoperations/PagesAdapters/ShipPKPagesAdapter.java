/*
 * Supplies the fragments and tab titles of a three-page pager screen: the pager asks getCount for
 * the page count, then calls getItem and getPageTitle with positions 0 to 2.
 */
package ru.mivera.lama.warehouseoperations.PagesAdapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The three pages are entry, history and totals. getCount must stay in step with the cases in getItem.
 */
public class ShipPKPagesAdapter extends FragmentPagerAdapter {

    public ShipPKPagesAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ShipPKAddFragment();
            case 1:
                return new ShipPKHistoryFragment();
            case 2:
                return new ShipPKTotalsFragment();
            default:
                // Not reached while getCount returns 3, since the pager asks only for positions
                // below that count.
                return null;
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles follow the same position order as getItem, so the tab at position 0 labels the
        // fragment built at case 0.
        switch (position) {
            case 0:
                return "ВНОС";
            case 1:
                return "ИСТОРИЯ";
            case 2:
                return "ИТОГИ";
            default:
                return "";
        }
    }
}
