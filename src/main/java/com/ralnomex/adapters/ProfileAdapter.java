package com.ralnomex.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralnomex.R;
import com.ralnomex.pojos.Image;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Pages through a profile's photos, one image per page. The list given is kept, not copied, so
 * photos the caller adds later show after notifyDataSetChanged.
 */
public class ProfileAdapter extends PagerAdapter {

	private Context context;
	private ArrayList<Image> list;

	public ProfileAdapter(Context context, ArrayList<Image> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are keyed by their ImageView, which instantiateItem returns.
		return view == ((ImageView) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

		ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// fit() waits until the pager has measured the page.
		Picasso.with(context)
		.load(list.get(position).getLink())
		.placeholder(R.drawable.no_media)
		.fit()
		.centerCrop()
		.into(image);

		((ViewPager) container).addView(image, 0);

		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((ImageView) object);
	}
}
