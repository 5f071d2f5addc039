package com.ralnomex.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralnomex.R;
import com.ralnomex.activities.FacebookPickerActivity;
import com.ralnomex.activities.GalleryFullView;
import com.ralnomex.activities.ProfileActivity;
import com.ralnomex.pojos.Image;
import com.ralnomex.utils.SessionManagement;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Square grid of photos plus one trailing add-photo cell. When delete is true, each photo also
 * gets a delete button.
 */
public class GridViewImageAdapter extends BaseAdapter {

	private ProfileActivity context;
	private ArrayList<Image> photos;
	private int imageWidth;
	private LayoutInflater inflater;
	private boolean delete;

	public static int PHOTO_FROM_FACEBOOK = 1;
	public static int PHOTO_FROM_GALLERY = 2;
	public static int PHOTO_FROM_CAMERA = 3;
	private SessionManagement sm;

	public GridViewImageAdapter(ProfileActivity context, ArrayList<Image> photos, int imageWidth, boolean delete) {
		this.context = context;
		this.photos = photos;
		this.imageWidth = imageWidth;
		this.delete = delete;
		this.inflater = LayoutInflater.from(context);
		this.sm = new SessionManagement(context);
	}

	public int getCount() {
		// One extra cell after the photos. The position equal to photos.size() is the add cell.
		return photos.size()+1;
	}

	public Object getItem(int position) {
		return photos.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		ImageView img;
		ImageView img_delete;
		RelativeLayout rel;
	}

	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			
			// delete is fixed at construction, so every recycled view has the same layout.
			// img_delete exists only in deletable mode.
			if(delete){
				convertView = inflater.inflate(R.layout.gallery_item_deletable, null);
				holder.rel = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout1);
				// Width and height are both imageWidth pixels, which makes each cell square.
				holder.rel.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
				holder.img = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.img_delete = (ImageView) convertView.findViewById(R.id.imageView2);

				
			} else {
				convertView = inflater.inflate(R.layout.gallery_item, null);
				holder.rel = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout1);
				holder.rel.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
				holder.img = (ImageView) convertView.findViewById(R.id.imageView1);
			}
			
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		
		if(position < photos.size()){
		
			Picasso.with(context)
			.load(photos.get(position).getLink())
			.placeholder(R.drawable.no_media)
			.resize(imageWidth, imageWidth).centerCrop()
			.into(holder.img);
			
			holder.img.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, GalleryFullView.class);
					// GalleryFullView receives the index into photos. Request code 478 returns the
					// result to ProfileActivity.
					i.putExtra("position", position);
					context.startActivityForResult(i, 478);
				}
			});
			
			if(delete) {
				holder.img_delete.setVisibility(View.VISIBLE);
				holder.img_delete.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// A photo whose link equals the session's profile picture cannot be
						// deleted. Other photos are deleted by id through ProfileActivity.
						if(photos.get(position).getLink().equals(sm.getProfilePic()))
							Toast.makeText(context, "You cannot delete your profile picture", Toast.LENGTH_LONG).show();
						else
							context.DeletePhoto(photos.get(position).getId());						
					}
				});
			}
		} else {
			
			// The add cell may reuse a photo cell's view, so its delete icon is hidden here.
			if(delete) holder.img_delete.setVisibility(View.GONE);
			
			Picasso.with(context).load(R.drawable.btn_add_photo).placeholder(R.drawable.no_media).into(holder.img);
			
			holder.img.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					showAddOptions();					
				}
			});
			
		}
			
		return convertView;
	}
	
	public void showAddOptions(){
		
		Date d = new Date();
		// The file name is the current time in milliseconds plus ".jpg", for example "1000.jpg".
		String filename = String.valueOf(d.getTime()) + ".jpg";
		
		// The cache folder is created first. Then f is pointed at the new file inside it, which
		// the camera writes to through EXTRA_OUTPUT.
		context.f = new File(Environment.getExternalStorageDirectory() + "/RalnoMex/cache");
		context.f.mkdirs();
		context.f = new File(Environment.getExternalStorageDirectory() + "/RalnoMex/cache", filename);
		
		String[] items = { "Choose photo from Facebook", "Choose photo from gallery", "Take photo" };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("");
		builder.setNegativeButton("Cancel", null);
		builder.setItems(items,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {						
						// Item indices follow the order of the items array. Results return with
						// the matching PHOTO_FROM_ request code.
						if (item == 0) {
							Intent i = new Intent(context, FacebookPickerActivity.class);
							context.startActivityForResult(i, PHOTO_FROM_FACEBOOK);
						}
						if (item == 1) {
							Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							context.startActivityForResult(i, PHOTO_FROM_GALLERY);
						}
						if (item == 2) {
							Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(context.f));
							// The camera is started only when some app can handle the intent.
							// Otherwise the choice does nothing.
							if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
								context.startActivityForResult(takePictureIntent, PHOTO_FROM_CAMERA);
							}
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
