/*
 * Supplies three fixed pages to a ViewPager, all built from the same login layout, each with its
 * own icon and text. The pager calls instantiateItem to build and attach a page, isViewFromObject
 * to match it with the key that call returned, and destroyItem to detach it. The page view itself
 * is the key. Only the first page shows the optional label.
 */
package com.ralnomex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnomex.R;

public class LoginAdapter extends PagerAdapter {
	// Declare Variables
	private Context context;
	private LayoutInflater inflater;	

	public LoginAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Fixed at three to match the three position branches in instantiateItem; any further page
		// would keep the layout's inflated defaults.
		return 3;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key is the page view itself, so an identity check is enough; the cast requires the
		// layout's root to be a LinearLayout.
		return view == ((LinearLayout) object);
	}

	@SuppressLint("InflateParams")
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

		// Inflated with no parent; the pager gets the page through the addView call at the end of
		// this method.
		View itemView = inflater.inflate(R.layout.login_fragment, null, false);
		
		TextView text = (TextView) itemView.findViewById(R.id.textView1);
		
		
		TextView text_optional = (TextView) itemView
				.findViewById(R.id.textViewOptional);

		ImageView img = (ImageView) itemView.findViewById(R.id.imageView1);
		
		
		// Only position 0 shows the optional label; positions 1 and 2 set it GONE so it takes no
		// space.
		if (position == 0) {
			img.setImageResource(R.drawable.login_icon_1);
			text_optional.setText(context.getResources().getString(
					R.string.optional));
			
			text_optional.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			
			text_optional.setVisibility(View.VISIBLE);
			
			text.setText(context.getResources().getString(
					R.string.login_text_1));
			text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		} else if (position == 1) {
			img.setImageResource(R.drawable.login_icon_2);
			
			text_optional.setVisibility(View.GONE);
			
			text.setText(context.getResources().getString(
					R.string.login_text_2));

			text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		} else if (position == 2) {
			img.setImageResource(R.drawable.login_icon_3);
			
			text_optional.setVisibility(View.GONE);
			
			text.setText(context.getResources().getString(R.string.login_text_3));

			text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		}

		((ViewPager) container).addView(itemView, 0);
		return itemView;
	}

	/**
	 * The object must be the LinearLayout root returned by instantiateItem, or the cast fails.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((LinearLayout) object);
	}
}
