/*
 * Shows the pages of one PageContainer, chosen by the "uid" argument, as tabs in a ViewPager. The
 * inner adapter keeps one flag per page. Pages with no show parameter are always shown. A page
 * with one listens to that Bluetooth parameter, asks the MenuActivity to read it, and appears or
 * disappears as the value crosses the page's minimum. Tab positions count only active pages, and
 * activePositionToPosition maps them back to page indices. onDestroyView marks the adapter
 * destroyed so the parameters can stop notifying it.
 */
package com.selverel.pumpcontrolapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.lantatia.ic_sds.AppStart;
import de.lantatia.ic_sds.BluetoothParameter;
import de.lantatia.ic_sds.Page;
import de.lantatia.ic_sds.PageContainer;

public class MenuParentFragment extends Fragment {

    private PageContainer pageContainer;
    private CustomPagerAdapter pagerAdapter;

    public MenuParentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String pageContainerUID = getArguments().getString("uid");

        // The adapter created below reads pageContainer in its constructor, so this lookup has to
        // run before the view is inflated.
        try {
            pageContainer = ((MenuActivity)getActivity()).getTemplate().getPageContainerByUID(pageContainerUID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        View view = inflater.inflate(R.layout.fragment_menuparent, container, false);

        ((ViewPager) view.findViewById(R.id.vpFragment)).setAdapter(pagerAdapter = new CustomPagerAdapter(getChildFragmentManager()));
        ((PagerTabStrip) view.findViewById(R.id.ptStripFragment)).setBackgroundColor(AppStart.getStaticInstance().getPrimaryColor());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view gets a new adapter; this one stops listening to the show parameters.
        pagerAdapter.destroyed = true;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // With no explicit animation, leaving uses fade_out_to_above and entering uses the
        // default; an explicit animation always goes to the default.
        if(nextAnim == 0) {
            if (enter) {
                return super.onCreateAnimation(transit, enter, nextAnim);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_to_above);
            }
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    public class CustomPagerAdapter extends FragmentStatePagerAdapter implements BluetoothParameter.OnBTValueChangedListener {

        /**
         * One flag per page, in the container's page order; true means the page currently has a
         * tab.
         */
        boolean[] activePages;

        boolean destroyed = false;

        public CustomPagerAdapter(FragmentManager fm) {
            super(fm);

            initActivePages();
        }

        private void initActivePages() {
            activePages = new boolean[pageContainer.getPages().size()];
            for(int i = 0; i < pageContainer.getPages().size(); i++) {
                Page page = pageContainer.getPages().get(i);
                // Pages without a show parameter start active; the others stay hidden until
                // onValueChanged sees a large enough value.
                activePages[i] = page.getShowBP() == null;

                if(page.getShowBP() != null) {
                    page.getShowBP().addOnChangeListener(this);

                    // Asks the activity to read the parameter's id and sub id so values arrive; if
                    // this fails, the exception is only printed.
                    try {
                        ((MenuActivity) getActivity()).addReadInterrupt(page.getShowBP().getBluetoothId(), page.getShowBP().getBluetoothIdSub());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        /**
         * Counts active flags from the start and returns the index of the activePosition-th active
         * page. Example: flags {true,false,true} and activePosition 1 give index 2. If no flag
         * matches, it returns 0.
         */
        private int activePositionToPosition(int activePosition) {
            int response = 0;

            int localCounter = -1;

            for(int i = 0; i < activePages.length; i++) {
                if(activePages[i]) {
                    localCounter++;

                    if(localCounter == activePosition) {
                        response = i;
                        break;
                    }
                }
            }

            return response;
        }

        @Override
        public int getCount() {
            int count = 0;

            for(boolean b:activePages)
                if(b) count++;

            return count;
        }

        /**
         * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so the tabs
         * shift correctly when a page is shown or hidden.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int i) {
            // Each tab gets a new MenuFragment that is given the real page index, not the tab
            // position.
            Fragment fragment = new MenuFragment();
            Bundle args = new Bundle();
            args.putString("uid", pageContainer.getUID());
            args.putInt("position", activePositionToPosition(i));
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageContainer.getPages().get(activePositionToPosition(position)).getTitle();
        }

        /**
         * Accepts every id; onValueChanged filters by page itself.
         */
        @Override
        public boolean isListening(short bluetoothId, byte bluetoothIdSub) {
            return true;
        }

        @Override
        public void onIdAvailabilityChanged(short bluetoothId, byte bluetoothIdSub, boolean isAvailable) {}

        @Override
        public boolean isDestroyed() {
            return destroyed;
        }

        /**
         * Only the bluetoothId is compared, not the sub id. A page is visible when the value,
         * truncated to int, is at least its minimum: with a minimum of 2, 2.7 shows the page and
         * 1.9 hides it. The pager is refreshed only when a flag actually flips.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void onValueChanged(short bluetoothId, byte bluetoothIdSub, float value) {
            Log.d("TEST", "Read ID: " + bluetoothId + "_" + bluetoothIdSub);
            for (int i = 0; i < pageContainer.getPages().size(); i++) {
                Page page = pageContainer.getPages().get(i);

                if (page.getShowBP() != null) {
                    if (page.getShowBP().getBluetoothId() == bluetoothId) {
                        boolean isVisible = page.getShowMinValue() <= (int) value;

                        if (activePages[i] != isVisible) {
                            activePages[i] = isVisible;
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        public void onDataChanged(short bluetoothId, byte bluetoothIdSub, byte datatype, byte[] buffer, float value, long total) {}
    }

}
