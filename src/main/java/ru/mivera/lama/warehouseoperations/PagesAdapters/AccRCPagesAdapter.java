/*
 * Supplies the two pager pages: position 0 is the pallet list titled "ЛОТКИ" and position 1 the
 * totals titled "ИТОГИ".
 */
package ru.mivera.lama.warehouseoperations.PagesAdapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class AccRCPagesAdapter extends FragmentPagerAdapter {

    public AccRCPagesAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built for each call, and FragmentPagerAdapter asks only when it holds
        // none for that position. getCount returns 2, which keeps the null default out of reach.
        switch (position) {
            case 0:
                return new AccRCPalletListFragment();
            case 1:
                return new AccRCTotalsFragment();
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
                return "ЛОТКИ";
            case 1:
                return "ИТОГИ";
            default:
                return "";
        }
    }
}
