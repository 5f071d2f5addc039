/*
 * Turns either a list of albums or a list of photos into square grid cells, loading each image
 * asynchronously with Ion. Exactly one list is expected to be set: setData stores both and
 * notifies the grid, getCount and getItem pick whichever list is non-null, and getView branches on
 * the same test. The public static fields are shared by every instance and read on each getView
 * call, so they should be set before the grid draws.
 */
package com.talnotix.conceptlib.facebookutils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotix.conceptlib.R;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class FacebookGalleryGridAdapter extends BaseAdapter{
	
	//attributes for customization
	public static int imageWidth = 0;
	/**
	 * Zero (or null for the font) means keep the style from the item layout; textColor and
	 * textBackground hold resource ids, not raw colour values.
	 */
	public static int textColor = 0;
	public static int textSize = 0;
	public static int textBackground = 0;
	public static int imagePlaceholder = 0;
	public static Typeface textFont = null;
	
	/**
	 * Used for both the loading and error image; once imagePlaceholder is non-zero, getView
	 * replaces it for good.
	 */
	private int defaultPlaceholder = R.drawable.tiv_placeholder;

	
	private Context ctx;
	private LayoutInflater inflater;
	private ArrayList<FacebookAlbum> albums;
	private ArrayList<FacebookPhoto> photos;
	
	/**
	 * Caches a cell's child views in its tag so findViewById runs only when a cell is first
	 * inflated.
	 */
	private class ViewHolder{
		ImageView image;
		TextView text;
		RelativeLayout rel;
	}
	
	public FacebookGalleryGridAdapter(Context ctx){
		
		this.ctx=ctx;
		this.inflater = LayoutInflater.from(ctx);
	}
	
	public void setData(ArrayList<FacebookAlbum> albums, ArrayList<FacebookPhoto> photos){
		this.albums=albums;
		this.photos=photos;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		
		int count = 0;
		
		// Albums only gives albums.size(), photos only gives photos.size(), and both null or both
		// set gives 0, e.g. setData(null, 12 photos) yields 12.
		if(albums != null || photos != null){
			if(albums == null){
				count = photos.size();
			}else if(photos == null){
				count=albums.size();
			}
		}
		
		return count;
		
	}

	@Override
	public Object getItem(int position) {
		
		Object o = null;
		
		if(albums != null || photos != null){
			if(albums == null){
				o = photos.get(position);
			}else if(photos == null){
				o=albums.get(position);
			}
		}
		
		return o;
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0.
		return 0;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
        if(convertView == null){
        	
        	// Inflated with a null parent, so the XML root's layout params are dropped and must be
        	// set below.
        	convertView = inflater.inflate(R.layout.facebook_gallery_grid_item, null);
        	
        	holder = new ViewHolder();
        	
        	holder.image = (ImageView)convertView.findViewById(R.id.imageView1);
        	holder.text = (TextView)convertView.findViewById(R.id.textView1);
        	holder.rel = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout1);
        	// Width and height both use imageWidth, so it must be set before the first cells are
        	// inflated; recycled cells keep the size they were created with.
        	holder.rel.setLayoutParams(new AbsListView.LayoutParams(imageWidth,imageWidth));
        	
        	convertView.setTag(holder);
        }else{
        	holder = (ViewHolder) convertView.getTag();
        }
        
        //do text customization
        if(FacebookGalleryGridAdapter.textColor != 0){
        	// The id is resolved through resources on every bind.
        	holder.text.setTextColor(ctx.getResources().getColor(FacebookGalleryGridAdapter.textColor));
        }
        if(FacebookGalleryGridAdapter.textSize != 0){
        	// The one-argument setTextSize treats the value as scaled pixels (sp).
        	holder.text.setTextSize(FacebookGalleryGridAdapter.textSize);
        }
        if(FacebookGalleryGridAdapter.textBackground != 0){
        	holder.text.setBackgroundResource(FacebookGalleryGridAdapter.textBackground);
        }
        if(FacebookGalleryGridAdapter.textFont != null){
        	holder.text.setTypeface(FacebookGalleryGridAdapter.textFont);
        }
        
        //do image placeholder
        if(FacebookGalleryGridAdapter.imagePlaceholder != 0){
        	this.defaultPlaceholder = FacebookGalleryGridAdapter.imagePlaceholder;
        }
        
        //albums grid
        if(photos == null){
        	//Uses async HTTP get to dynamically load image and ImageView
			Ion.with(holder.image)
			.placeholder(defaultPlaceholder)
			.error(defaultPlaceholder)
			.load(albums.get(position).getCover_url());
			
			// Visibility is set explicitly because a recycled cell may still be hidden from the
			// photo branch after setData switches lists.
			holder.text.setVisibility(View.VISIBLE);
			holder.text.setText(albums.get(position).getName());
        //photos grid
        }else if(albums == null){
        	//Uses async HTTP get to dynamically load image and ImageView
			Ion.with(holder.image)
			.placeholder(defaultPlaceholder)
			.error(defaultPlaceholder)
			.load(photos.get(position).getPhotoURLThumb());
			
			// Photo cells show no caption in the grid.
			holder.text.setVisibility(View.GONE);
        }
        
        return convertView;
	}
	
}
