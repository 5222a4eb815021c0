/*
 * Supplies the fragments and tab titles of a three-page pager screen: the pager reads getCount,
 * then asks getItem and getPageTitle for positions 0 to 2.
 */
package ru.mivera.lama.warehouseoperations.PagesAdapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The three pages are items, history and totals. getCount must stay in step with the cases in getItem.
 */
public class ShipRCPagesAdapter extends FragmentPagerAdapter {

    public ShipRCPagesAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only for a page whose fragment it has not created
        // yet, so each case builds a new instance.
        switch (position) {
            case 0:
                return new ShipRCItemsFragment();
            case 1:
                return new ShipRCHistoryFragment();
            case 2:
                return new ShipRCTotalsFragment();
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
        // Titles follow the position order of getItem; positions outside 0 to 2 get an empty
        // title.
        switch (position) {
            case 0:
                return "ТОВАРЫ";
            case 1:
                return "ИСТОРИЯ";
            case 2:
                return "ИТОГИ";
            default:
                return "";
        }
    }
}
