/*
 * Binds either a list of albums or a list of photos to list rows with an Ion-loaded image and a
 * caption. setData stores both lists and notifies the list; getCount, getItem and getView all
 * choose the single non-null list. Static fields shared by every instance style the caption and
 * placeholder, and show_photo_names decides whether photo rows show a name.
 */
package com.talnotix.conceptlib.facebookutils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnotix.conceptlib.R;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class FacebookGalleryListAdapter extends BaseAdapter{
	
	//attributes for customization
	public static int textColor = 0;
	/**
	 * Zero means keep the layout's text size; textColor and textBackground are resource ids.
	 */
	public static int textSize = 0;
	public static int textBackground = 0;
	public static int imagePlaceholder = 0;
	public static Typeface textFont = null;
	/**
	 * Only affects photo rows; album rows always show the album name.
	 */
	public static boolean show_photo_names = true;

	/**
	 * Serves as both the loading and error drawable, overwritten in getView once imagePlaceholder
	 * is non-zero.
	 */
	private int defaultPlaceholder = R.drawable.tiv_placeholder;

	
	private Context ctx;
	private LayoutInflater inflater;
	private ArrayList<FacebookAlbum> albums;
	private ArrayList<FacebookPhoto> photos;
	
	/**
	 * Holds a row's views in its tag so lookups happen only at inflation.
	 */
	private class ViewHolder{
		ImageView image;
		TextView text;
	}
	
	public FacebookGalleryListAdapter(Context ctx){
		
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
		
		// Returns 0 unless exactly one list is non-null, e.g. albums of 5 with photos null gives
		// 5.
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
		// All rows share id 0.
		return 0;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
        if(convertView == null){
        	
        	// Unlike the grid adapter, no layout params are forced, so rows keep their XML sizing.
        	convertView = inflater.inflate(R.layout.facebook_gallery_list_item, null);
        	
        	holder = new ViewHolder();
        	
        	holder.image = (ImageView)convertView.findViewById(R.id.list_image);
        	holder.text = (TextView)convertView.findViewById(R.id.list_text);
        	
        	convertView.setTag(holder);
        }else{
        	holder = (ViewHolder) convertView.getTag();
        }
        
        //do text customization
        if(FacebookGalleryListAdapter.textColor != 0){
        	// Looks up the colour from the resource id each time a row is bound.
        	holder.text.setTextColor(ctx.getResources().getColor(FacebookGalleryListAdapter.textColor));
        }
        if(FacebookGalleryListAdapter.textSize != 0){
        	holder.text.setTextSize(FacebookGalleryListAdapter.textSize);
        }
        if(FacebookGalleryListAdapter.textBackground != 0){
        	holder.text.setBackgroundResource(FacebookGalleryListAdapter.textBackground);
        }
        if(FacebookGalleryListAdapter.textFont != null){
        	holder.text.setTypeface(FacebookGalleryListAdapter.textFont);
        }
        
        //do image placeholder
        if(FacebookGalleryListAdapter.imagePlaceholder != 0){
        	// The replacement sticks for this adapter's later rows.
        	this.defaultPlaceholder = FacebookGalleryListAdapter.imagePlaceholder;
        }
        
        //albums list
        if(photos == null){
        	//Uses async HTTP get to dynamically load image and ImageView
			Ion.with(holder.image)
			.placeholder(defaultPlaceholder)
			.error(defaultPlaceholder)
			.load(albums.get(position).getCover_url());
			
			// Reset to visible because a reused row may have been hidden by the photo branch.
			holder.text.setVisibility(View.VISIBLE);
			holder.text.setText(albums.get(position).getName());
        //photos list
        }else if(albums == null){
        	//Uses async HTTP get to dynamically load image and ImageView
			Ion.with(holder.image)
			.placeholder(defaultPlaceholder)
			.error(defaultPlaceholder)
			.load(photos.get(position).getPhotoURLThumb());
			
			//photo names are shown only if show_photo_names is true
			if(!show_photo_names){
				// Hidden rather than emptied, so the row collapses to the image only.
				holder.text.setVisibility(View.GONE);
			}else{
				// Visibility is restored since recycled rows may carry GONE from before the flag
				// changed.
				holder.text.setVisibility(View.VISIBLE);
				holder.text.setText(photos.get(position).getName());
			}
			
        }
        
        return convertView;
	}
	
}
