/*
 * Supplies two pager pages: position 0 is AccRawAccPalletItemFragment titled "ВНОС", and position
 * 1 is AccRawAccPalletTotalsFragment titled "ИТОГИ".
 */
package ru.mivera.lama.warehouseoperations.PagesAdapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class AccRawAccPalletPagesAdapter extends FragmentPagerAdapter {

    public AccRawAccPalletPagesAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // getCount returns 2, so only positions 0 and 1 are requested, and the null and
        // empty-title defaults cover anything else. A fresh fragment is created whenever the pager
        // holds none for a position.
        switch (position) {
            case 0:
                return new AccRawAccPalletItemFragment();
            case 1:
                return new AccRawAccPalletTotalsFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "ВНОС";
            case 1:
                return "ИТОГИ";
            default:
                return "";
        }
    }
}
