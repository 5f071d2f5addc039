package com.ralnomex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralnomex.R;
import com.ralnomex.pojos.Image;
import com.ralnomex.utils.Manager;
import com.ralnomex.utils.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Pages through the photo list taken from Manager at construction, showing one zoomable image per
 * page.
 */
public class GalleryFullViewAdapter extends PagerAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<Image> list;

	public GalleryFullViewAdapter(Context con) {
		this.context = con;
		this.list = Manager.getManager(context).getPhotosList();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are keyed by their root view, so instantiateItem must return the inflated
		// RelativeLayout itself.
		return view == ((RelativeLayout) object);
	}

	@Override
	@SuppressLint("InflateParams")
	public Object instantiateItem(ViewGroup container, final int position){
		
		inflater = LayoutInflater.from(context);
	
		View view = null;
		if(view == null){
			view = inflater.inflate(R.layout.gallery_full_view_item, null);
		}
		
		final ProgressBar pb = (ProgressBar) view.findViewById(R.id.loadingSpinner);
		
		TouchImageView image = (TouchImageView) view.findViewById(R.id.touchImageView1);
		
		// fit() sizes the image to the view, so the load waits until the view has been measured.
		Picasso.with(context)
        .load(list.get(position).getLink())
        .placeholder(R.drawable.full_gallery_placeholder)
        .fit()
        .centerInside()
        .into(image, new Callback() {
            // The spinner is hidden on success and on error alike. A failed load leaves the
            // placeholder showing.
            @Override public void onSuccess() {
                pb.setVisibility(View.GONE);
            }

            @Override public void onError() {
            	pb.setVisibility(View.GONE);
            }
        });

		((ViewPager) container).addView(view, 0);
        
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}
}
