/*
 * Shows three tip images in a swipeable ViewPager, with a row of dot indicators below and a
 * confirm button that finishes the activity. onCreate builds the image list and one indicator
 * ImageView per image, then attaches GuidePageAdapter, which inflates a tip_page layout for each
 * position. GuidePageChangeListener handles each page selection: it highlights the matching dot
 * and shows the button only on the last page. The last-page test depends on the dot list having
 * the same length as the image list.
 */
package com.zenvetia.viatalkbt.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.viatalkbt.R;

import java.util.ArrayList;

public class TipsActivity extends Activity {

    /**
     * Drawable ids in display order; the pager count comes from this list's size.
     */
    private ArrayList<Integer> mTipImageList;
    /**
     * Holds the indicator dots, one per image, not the pager pages.
     */
    private ArrayList<View> mTipViewList;
    private Button mButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tip_main);

        // Load tip images.
        mTipImageList = new ArrayList<>();
        mTipImageList.add(R.drawable.tips1);
        mTipImageList.add(R.drawable.tips2);
        mTipImageList.add(R.drawable.tips3);

        mButton = (Button) findViewById(R.id.tip_main_button);
        mButton.setText(getResources().getString(R.string.str_confirm));
        // Hidden at start; onPageSelected makes it visible only on the last page.
        mButton.setVisibility(Button.GONE);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TipsActivity.this.finish();
            }
        });

        mTipViewList = new ArrayList<>();

        ViewGroup pageIndicator = (ViewGroup) findViewById(R.id.tip_main_indicator);
        // The first dot starts focused because the pager opens on page 0 without firing
        // onPageSelected.
        for (int i = 0; i < mTipImageList.size(); i++) {
            ImageView view = new ImageView(this);
            // ViewGroup.LayoutParams sizes are in pixels, so each dot is 20 by 20 pixels on every
            // screen density.
            view.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
            view.setPadding(0, 0, 0, 0);
            if (i == 0)
                view.setBackgroundResource(R.drawable.page_indicator_focused);
            else
                view.setBackgroundResource(R.drawable.page_indicator);
            mTipViewList.add(view);
            pageIndicator.addView(view);
        }

        // Set the data adapter to the pager.
        ViewPager pager = (ViewPager) findViewById(R.id.tip_main_frame);
        pager.setAdapter(new GuidePageAdapter(mTipImageList));
        pager.setOnPageChangeListener(new GuidePageChangeListener());
    }

    class GuidePageAdapter extends PagerAdapter {
        private ArrayList<Integer> mImageList;
        private ArrayList<View> mViewList;

        public GuidePageAdapter(ArrayList<Integer> arrayList) {
            // The list is the same object as mTipImageList, which instantiateItem reads directly.
            mImageList = arrayList;
            mViewList = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return mImageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity test is
            // enough.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViewList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = getLayoutInflater();
            // Inflated without a parent; the view is added to the container just below.
            View view = inflater.inflate(R.layout.tip_page, null);
            ImageView image = (ImageView) view.findViewById(R.id.tip_page_image);
            image.setBackgroundResource(mTipImageList.get(position));
            mViewList.add(view);
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, and restoreState ignores what it is given.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }
    }

    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * With three dots, selecting position 2 shows the button and highlights the third dot,
         * while selecting 0 or 1 hides the button. Every dot is reset on each call, so only one is
         * focused at a time.
         */
        @Override
        public void onPageSelected(int position) {
            // Whether the current page is the last page or not. Show the confirm button or hide it.
            if (position == (mTipViewList.size() - 1))
                mButton.setVisibility(Button.VISIBLE);
            else
                mButton.setVisibility(Button.GONE);

            // Show the page indicator.
            for (int i = 0; i < mTipViewList.size(); i++) {
                if (position == i)
                    mTipViewList.get(i).setBackgroundResource(R.drawable.page_indicator_focused);
                else
                    mTipViewList.get(i).setBackgroundResource(R.drawable.page_indicator);
            }
        }
    }
}
