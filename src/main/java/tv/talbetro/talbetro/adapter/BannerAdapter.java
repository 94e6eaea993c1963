/*
 * Feeds a ViewPager one inflated page per banner, in list order, filling its image, title and
 * description from the Banner at that position. Each page view is itself the key object the pager
 * tracks, so adding, matching and removing all work on the same View.
 */
package tv.talbetro.talbetro.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.Banner;
import tv.talbetro.talbetro.widget.ImageLoaderImageView;

/**
 * The home screen's banner pages: an image with its title and description.
 */
public class BannerAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private ArrayList<Banner> banners;

    public BannerAdapter(Context context, ArrayList<Banner> banners) {
        inflater = LayoutInflater.from(context);
        // The list is kept by reference; a change to it must be followed by notifying the pager
        // before getCount is read again.
        this.banners = banners;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Banner banner = banners.get(position);
        // Inflated without attaching, since the next lines fill it and addView attaches it to the
        // pager.
        View page = inflater.inflate(R.layout.item_banner, container, false);
        ((ImageLoaderImageView) page.findViewById(R.id.imageViewBanner)).setImageUrl(banner.imageUrl);
        ((TextView) page.findViewById(R.id.textViewTitle)).setText(banner.title);
        ((TextView) page.findViewById(R.id.textViewDescription)).setText(banner.description);
        container.addView(page);
        return page;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
