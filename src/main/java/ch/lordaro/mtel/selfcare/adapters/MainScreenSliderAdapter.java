package ch.lordaro.mtel.selfcare.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import ch.lordaro.mtel.selfcare.R;

/**
 * The six banner pages of the slider on the main and credit screens. The callers keep the texts
 * and links of pages 0 to 5 themselves (mainSliderText0a..5c) and change them on page selection,
 * so a page here is only its banner.
 */
public class MainScreenSliderAdapter extends PagerAdapter {

    /**
     * Must not exceed PAGE_COLORS.length, because instantiateItem indexes that array by position.
     */
    private static final int NUM_PAGES = 6;
    /**
     * One banner colour per page, alternating so a page change is visible.
     */
    private static final int[] PAGE_COLORS = {
            R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent,
            R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent };

    private Context context;

    public MainScreenSliderAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return NUM_PAGES;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity check is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = new View(context);
        page.setBackgroundColor(ContextCompat.getColor(context, PAGE_COLORS[position]));
        // The adapter adds the page to the container itself; destroyItem removes the same view.
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
