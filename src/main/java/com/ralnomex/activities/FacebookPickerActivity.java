/*
 * Lets the user browse their Facebook albums and pick one photo, then finishes with RESULT_OK and
 * that photo's source link in the "link" extra. onCreate builds a custom title bar and a
 * three-column grid, then starts a chain: requestAlbumIDs collects the albums that have a cover,
 * getPhotosForAlbums batches one request per cover to fill each album's link, and only then is an
 * adapter installed. The field albumID is the shared mode switch: empty means the grid shows
 * albums, otherwise it holds the opened album's id and the grid shows albumPhotos. The adapter,
 * the click listener and back handling all read albumID on every call, so it must be changed
 * before the grid is refreshed.
 */
package com.ralnomex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.ralnomex.R;
import com.ralnomex.pojos.Album;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPickerActivity extends ActionBarActivity{
	private GridView gridView;
	/**
	 * Empty string means album-list mode; set to an album's id when that album is opened and reset
	 * to empty on back.
	 */
	private String albumID = "";
	/**
	 * Filled by requestAlbumIDs with only albums that have a cover; in album mode grid positions
	 * index this list directly, and each entry's link is filled later by the cover batch.
	 */
	private ArrayList<Album> albums = new ArrayList<Album>();
	/**
	 * Source links of the opened album's photos, refilled by getAlbumPhotos each time an album is
	 * opened.
	 */
	private ArrayList<String> albumPhotos = new ArrayList<String>();
	/**
	 * Side length in pixels of every square tile, set once by InitilizeGridLayout and passed to
	 * each new adapter.
	 */
	private int columnWidth;
	private Session session;
	private TextView title;
	
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_gallery);
		
		albums.clear();
		albumPhotos.clear();
		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		View v = LayoutInflater.from(this).inflate(R.layout.titleview2, null);
		
		ImageView btn = (ImageView) v.findViewById(R.id.btn_back);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In the album list the arrow finishes at once; inside an album it goes through
				// onBackPressed to return to the list.
				if (albumID.equals(""))
					finish();
				else
					onBackPressed();
			}
		});
		
		ImageView btn1 = (ImageView) v.findViewById(R.id.btn_edit);
		// The unused edit button is hidden and shrunk to 1x1 so it takes almost no room in the
		// title bar.
		btn1.setVisibility(View.INVISIBLE);
		btn1.getLayoutParams().height = 1;
		btn1.getLayoutParams().width = 1;
		
		Typeface font = Typeface.createFromAsset(this.getAssets(), "LicensePlate.ttf");
		TextView title = (TextView)v.findViewById(R.id.title);
		title.setTypeface(font);
		
		((TextView)v.findViewById(R.id.title)).setText("Albums");
		// Kept so album clicks and back navigation can swap the title between "Albums" and the
		// album name.
		this.title = (TextView)v.findViewById(R.id.title);
		
		getSupportActionBar().setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        
        gridView = (GridView) findViewById(R.id.grid_view);
        
        // Needs gridView to be found first; it also sets the click listener before any adapter
        // exists.
        InitilizeGridLayout();
        albumPhotos.clear();

		session = Session.getActiveSession();
		
		// Starts the load chain; the grid stays empty until the cover batch finishes and sets an
		// adapter.
		requestAlbumIDs();
	}
	
	@Override
	public void onBackPressed(){
		if (!albumID.equals("")){ // back from an album to the album list
			albumID = "";
			title.setText("Albums");
			// The photo grid now lays out albums; till the new grid comes it shows the old links.
			((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
			// Requests the covers again for the same albums list, which is not cleared, and the
			// batch callback replaces the adapter with a fresh one.
			getPhotosForAlbums();
		}
		else
			finish();
	}
	
	private void InitilizeGridLayout() {
        // Padding converted from dp to pixels, e.g. 24 px on a display with density 3.
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8.0f, getResources().getDisplayMetrics());
        
        // three columns with padding on both sides and between them
        columnWidth = (int) ((getScreenWidth() - (4 * padding)) / 3);

        gridView.setNumColumns(3);
        gridView.setColumnWidth(columnWidth);
        // Any width left over after three columnWidth columns goes into the spacing, so tiles stay
        // exactly columnWidth wide.
        gridView.setStretchMode(GridView.STRETCH_SPACING);
        gridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        gridView.setPadding((int) padding, (int) padding, (int) padding,
                (int) padding);
        gridView.setHorizontalSpacing((int) padding);
        gridView.setVerticalSpacing((int) padding);
        gridView.setOnItemClickListener(new Clicker());
    }
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
    private int getScreenWidth() {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        final Point point = new Point();
        // Display.getSize exists only from API 13; older devices throw NoSuchMethodError and fall
        // back to the deprecated getWidth and getHeight. Only the width is returned.
        try {
            display.getSize(point);
        } catch (java.lang.NoSuchMethodError ignore) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point.x;
    }
	
	private void requestAlbumIDs()
	{
		Bundle params = new Bundle();
		// The value of cover_photo is later used as the graph path of that album's cover request.
		params.putString("fields", "id,name,cover_photo");
		Request r = new Request(session, "/me/albums", params, HttpMethod.GET, new Request.Callback() {       
			public void onCompleted(Response response) {            	
				// A failed request (no connection, expired session) has no raw response to read.
				if (response.getError() != null) {
					Toast.makeText(getApplicationContext(), "Your Facebook photos could not be loaded, please try again", Toast.LENGTH_LONG).show();
					// albumID is still empty here, so this finishes the activity.
					onBackPressed();
					return;
				}
				try {
					JSONObject json = new JSONObject(response.getRawResponse());
					JSONArray jsArr = json.getJSONArray("data");
					for (int i = 0; i < jsArr.length(); i++)
					{
						JSONObject album = jsArr.getJSONObject(i);
						// An empty album has no cover_photo and is skipped. An album missing id or
						// name throws here. That stops the loop, but albums added before it are kept.
						if (!album.has("cover_photo"))
							continue;
						String id = album.getString("id");
						String name = album.getString("name");
						String cover = album.getString("cover_photo");
						Album a = new Album();
						a.setId(id);
						a.setName(name);
						a.setCover_photo(cover);
						albums.add(a);
					}	
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs even when no album was added or parsing stopped early; an empty albums list
				// leads to the "no photos" message there.
				getPhotosForAlbums();
			}
		});
		r.executeAsync();
	}
	
	private void getPhotosForAlbums()
	{
		Bundle params = new Bundle();
		// The photo's "source" field is the image URL stored as the album's link.
		params.putString("fields", "source");
		
		ArrayList<Request> requests = new ArrayList<Request>();
		for (int i = 0; i < albums.size(); i++)
		{
			// Each callback writes to the album at its own index, so albums must keep its order
			// while the batch runs.
			final int pos = i;
			Request r = new Request(session, albums.get(i).getCover_photo(), params, HttpMethod.GET, new Request.Callback() {       
				public void onCompleted(Response response) {
					// A failed request has no raw response; the cover keeps the placeholder.
					if (response.getError() != null)
						return;
					try {
						JSONObject photoIDsData = new JSONObject(response.getRawResponse());
						String link = photoIDsData.getString("source");
						albums.get(pos).setLink(link);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			requests.add(r);
		}
		// Grouping the cover requests lets one batch callback fire after all of them have
		// completed.
		final RequestBatch rq = new RequestBatch(requests);
		rq.addCallback(new RequestBatch.Callback() {
			
			@Override
			public void onBatchCompleted(RequestBatch batch) {
				rq.removeCallback(this);
				// Runs only after every cover request has finished. Covers whose request failed
				// or whose response failed to parse have no link and show the placeholder.
				GridViewImageAdapter gridAdapter = new GridViewImageAdapter(FacebookPickerActivity.this, columnWidth);
		        gridView.setAdapter(gridAdapter);
			}
		});
		// A size of zero means no album had a cover; in album mode onBackPressed then finishes the
		// activity.
		if (rq.size() == 0)
		{
			Toast.makeText(getApplicationContext(), "You have no photos on Facebook", Toast.LENGTH_LONG).show();
			onBackPressed();
		}
		else
			rq.executeAsync();
	}
	
	private void getAlbumPhotos()
	{
		// Cleared first so links from a previously opened album are not mixed in.
		albumPhotos.clear();
		
		Bundle params = new Bundle();
		params.putString("fields", "source");
		// The graph path is the album id followed by "/photos"; each entry's source becomes one
		// tile.
		Request r = new Request(session, albumID + "/photos", params, HttpMethod.GET, new Request.Callback() {       
			public void onCompleted(Response response) {            	
				// A failed request has no raw response to read; back returns to the album list.
				if (response.getError() != null) {
					Toast.makeText(getApplicationContext(), "Your Facebook photos could not be loaded, please try again", Toast.LENGTH_LONG).show();
					// albumID stays set, so the grid stays in photo mode with nothing to show
					// until back is pressed.
					return;
				}
				try {
					JSONObject json = new JSONObject(response.getRawResponse());
					JSONArray jsArr = json.getJSONArray("data");
					for (int i = 0; i < jsArr.length(); i++)
					{
						JSONObject photo = jsArr.getJSONObject(i);
						String link = photo.getString("source");
						albumPhotos.add(link);
					}	
					// Reached only if every entry had a source; otherwise the exception skips it
					// and the grid keeps its current adapter.
					GridViewImageAdapter gridAdapter = new GridViewImageAdapter(FacebookPickerActivity.this, columnWidth);
			        gridView.setAdapter(gridAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		r.executeAsync();
	}
	
	/**
	 * Holds no data of its own: every call reads the activity's albums or albumPhotos according to
	 * albumID, so a change to either list or to albumID needs a notify or a new adapter.
	 */
	private class GridViewImageAdapter extends BaseAdapter {
	    LayoutInflater inflater;
	    private int imageWidth;
	 
	    public GridViewImageAdapter(Activity activity, int imageWidth) {
	        this.imageWidth = imageWidth;
	        this.inflater = LayoutInflater.from(getApplicationContext());
	    }
	    
	    @Override
	    public int getCount() {
	        return ((albumID.equals("")) ? albums.size() : albumPhotos.size());
	    }
	 
	    @Override
	    public Object getItem(int position) {
	        return ((albumID.equals("")) ? albums.get(position) : albumPhotos.get(position));
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        // The position serves as the id because neither list has a stable numeric id.
	        return position;
	    }
	 
	    @SuppressLint("InflateParams")
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	 ViewHolder holder;
	    	// A photo tile recycled in album mode has no text view, so an album tile is inflated.
	    	if (convertView == null || (albumID.equals("") && ((ViewHolder) convertView.getTag()).text == null))
	        {
	            // Album tiles use a layout with a name label; photo tiles use one without, so
	            // their holder.text stays null.
	            if (albumID.equals("")) // Album
	            {
	            	convertView = inflater.inflate(R.layout.gallery_album_item, null);
	            	
	            	holder = new ViewHolder();
	            	holder.rel = (RelativeLayout)convertView.findViewById(R.id.RelativeLayout1);
		            // GridView.LayoutParams makes each tile a square of imageWidth on both sides.
		            holder.rel.setLayoutParams(new GridView.LayoutParams(imageWidth, imageWidth));
		            holder.text = (TextView)convertView.findViewById(R.id.textView1);
		            holder.image = (ImageView)convertView.findViewById(R.id.imageView1);
	            	convertView.setTag(holder);
	            }
	            else
	            {
	            	convertView = inflater.inflate(R.layout.gallery_item, null);
	            	
	            	holder = new ViewHolder();
	            	holder.rel = (RelativeLayout)convertView.findViewById(R.id.RelativeLayout1);
	            	holder.rel.setLayoutParams(new GridView.LayoutParams(imageWidth, imageWidth));
		            holder.image = (ImageView)convertView.findViewById(R.id.imageView1);
	            	convertView.setTag(holder);
	            }
            
	        }
	    	else 
	          holder = (ViewHolder) convertView.getTag();
	    	
	    	if (albumID.equals(""))
	    	{
	    		holder.text.setText(albums.get(position).getName());
	    		// resize followed by centerCrop fills the square tile, cropping the longer side of
	    		// the image.
	    		Picasso.with(FacebookPickerActivity.this.getApplicationContext()).load(albums.get(position).getLink()).placeholder(R.drawable.no_media).resize(imageWidth, imageWidth).centerCrop().into(holder.image);
	    	}
	    	else
	    		Picasso.with(FacebookPickerActivity.this.getApplicationContext()).load(albumPhotos.get(position)).placeholder(R.drawable.no_media).resize(imageWidth, imageWidth).centerCrop().into(holder.image);
	        
	        return convertView;
	    }
	    /**
	     * Stored as the tile's tag so recycled tiles skip findViewById; a null text marks a photo
	     * tile, which getView checks before reusing a tile in album mode.
	     */
	    class ViewHolder
	    {
	    	RelativeLayout rel;
	    	TextView text;
	    	ImageView image;
	    }
	}
	
	/**
	 * One listener serves both modes and decides by albumID which list the position refers to.
	 */
	private class Clicker implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	if (albumID.equals(""))
        	{
        		// The tapped position indexes albums directly, since in album mode the adapter
        		// shows albums in list order.
        		albumID = albums.get(position).getId();
        		title.setText(albums.get(position).getName());
        		getAlbumPhotos();
        		// albumPhotos is empty now, so the grid shows nothing till the photos come.
        		((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        	}
        	else
        	{
        		Intent resultIntent = new Intent();
        		// The chosen photo's source link goes back to the starting activity under the
        		// "link" key.
        		resultIntent.putExtra("link", albumPhotos.get(position));
        		setResult(RESULT_OK, resultIntent);
	            finish();
        	}
        }
    }
}
