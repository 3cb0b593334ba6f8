package es.mimerio.android.ui.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import es.mimerio.android.application.AppPreferences;

import java.util.ArrayList;

/**
 * Joins the action bar's tabs and the pager: each tab has one page, selecting a tab shows its page
 * and swiping to a page selects its tab. The page last selected is stored in AppPreferences.
 */
public class TabsAdapter extends FragmentPagerAdapter
        implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

    private final Context context;
    private final ActionBar actionBar;
    private final ViewPager viewPager;
    /**
     * Tab i shows page tabs.get(i). The order of the addTab calls fixes both.
     */
    private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

    /**
     * The fragment class and arguments of one tab's page.
     */
    private static final class TabInfo {
        private final Class<?> clss;
        private final Bundle args;

        TabInfo(Class<?> clss, Bundle args) {
            this.clss = clss;
            this.args = args;
        }
    }

    /**
     * The fragments rely on setUserVisibleHint (the promo showcases), so the pager keeps that
     * behaviour.
     */
    public TabsAdapter(AppCompatActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager(), BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.context = activity;
        this.actionBar = activity.getSupportActionBar();
        this.viewPager = pager;
        // The pager gets this adapter before any tab exists. addTab fills it later.
        this.viewPager.setAdapter(this);
        this.viewPager.addOnPageChangeListener(this);
    }

    /**
     * The page is counted before the tab is added, because adding the first tab selects it and
     * so moves the pager to it.
     */
    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
        tabs.add(new TabInfo(clss, args));
        notifyDataSetChanged();
        tab.setTabListener(this);
        actionBar.addTab(tab);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = tabs.get(position);
        // A fresh fragment each time the pager asks. FragmentPagerAdapter asks only when the
        // fragment manager keeps none for that position, so clss needs a public no-argument
        // constructor.
        return Fragment.instantiate(context, info.clss.getName(), info.args);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the tab calls onTabSelected. That sets the pager to the page it is already on,
        // so the two listeners do not loop.
        actionBar.setSelectedNavigationItem(position);
        // The position is saved on every page change, so the last one seen is the one kept.
        AppPreferences.setLastTabSelected(context, position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // tab.getPosition equals the page index because tabs and pages are added together, in the
        // same order.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
