/*
 * Runs a profile screen that shows one of three fragments (without car, with car, edit) in one
 * container and keeps the user's photos in a list shared through Manager. onCreate clears that
 * list and posts the session token to the profile endpoint. The reply fills the static car fields
 * and the photo list, then picks the fragment. Photos come from a link through a Volley request,
 * or from the gallery or camera through a downsample, an EXIF rotation and a multipart upload in
 * an AsyncTask. Each path appends the server's image to the shared list and calls
 * NotifyCurrentFragment so the visible fragment refreshes. onBackPressed reads the static flags
 * onEditScreen, saved and isModified to decide whether to ask before discarding edits.
 */
package com.ralnomex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talnotix.conceptlib.utils.Log;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.ralnomex.R;
import com.ralnomex.fragments.ProfileEditFragment;
import com.ralnomex.fragments.ProfileWithCarFragment;
import com.ralnomex.fragments.ProfileWithoutCarFragment;
import com.ralnomex.pojos.Image;
import com.ralnomex.utils.Constants;
import com.ralnomex.utils.Manager;
import com.ralnomex.utils.SessionManagement;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends ActionBarActivity
{
	/**
	 * Created in ImageUpload.onPreExecute and dismissed first thing in onPostExecute.
	 */
	private ProgressDialog progUpload;
	private SessionManagement sm;
	/**
	 * Set by UploadPhotoFromImage and read later by ImageUpload. fileName names the multipart
	 * image part, and filePath2 is the file deleted after a successful camera upload.
	 */
	private String filePath2, fileName; 
	public boolean firstTime = false;
	/**
	 * Tells ImageUpload.onPostExecute whether the source file came from the camera and should be
	 * deleted once the upload succeeds.
	 */
	private boolean fromCamera = false;
	/**
	 * Intent extra "type", 0 when absent. When it is 1, the car fields come from the intent, the
	 * profile load always opens the edit fragment, and that fragment is not added to the back
	 * stack.
	 */
	private int type;
	/**
	 * Request codes that onActivityResult compares against. They are static but not final.
	 */
	public static int PHOTO_FROM_FACEBOOK = 1;
	public static int PHOTO_FROM_GALLERY = 2;
	public static int PHOTO_FROM_CAMERA = 3;
	/**
	 * Shared car fields. id holds the car id from the profile reply, and the other four come from
	 * either the intent or the server, depending on type.
	 */
	public static String id = "", brand = "", model = "", color = "", plate = "";
	/**
	 * Decoded and rotated image. It is written on the UI thread before ImageUpload starts and read
	 * in doInBackground.
	 */
	private Bitmap bitmap;

	// Button
	public static boolean onEditScreen, saved, isModified;
	/**
	 * Edit/save button in the custom action bar view. OptionalBtn sets its icon and click action.
	 */
	public ImageView btn;

	/**
	 * When true, the bar's back button leaves for MainActivity instead of running onBackPressed.
	 * onCreate sets it, and setNotEdit can change it.
	 */
	private boolean notEdit = false;
	/**
	 * onActivityResult reads the gallery and camera results from this file's name and path, so it
	 * must be assigned before either result arrives.
	 */
	public File f;


	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		sm = new SessionManagement(this);
		notEdit = true;
		// Empties the shared photo list so it holds only what this screen loads or uploads, not
		// entries left from earlier.
		Manager.getManager(this).getPhotosList().clear();
		setContentView(R.layout.profile_without_car_activity);

		// If it's first time open
		if (getIntent().getBooleanExtra("firstTime", false) && (sm.getCarId() == null || sm.getCarId().equals("")) )
		{
			// Create an object of the runnable interface
			Runnable r = new Runnable() 
			{
				public void run() 
				{
					// Runs 350 ms after onCreate, so the edit fragment replaces whatever the
					// profile request may already have shown.
					firstTime = getIntent().getBooleanExtra("firstTime", false);
					ChangeProfileType(3);  

					// The link is uploaded only if the list is still empty at this moment. If the
					// profile reply has already added photos, nothing is uploaded. Otherwise the
					// upload is sent with isprofile=1.
					String url = LoginActivity.url;
					if (Manager.getManager(ProfileActivity.this).getPhotosList().size() == 0)
						UploadPhotoFromLink(url);
				}
			};

			// Delay for 0.35 seconds then do the runnable task
			Handler h = new Handler(); 
			h.postDelayed(r, 350);
		}

		// Hides the default icon and title so only the custom view below shows in the bar.
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Inflated with no parent, since it becomes the action bar's custom view.
		View v = LayoutInflater.from(this).inflate(R.layout.titleview2, null);

		ImageView btn_back = (ImageView) v.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// While notEdit is true, back goes straight to MainActivity and this activity
				// finishes. Otherwise it takes the normal back path, which may show the discard
				// dialog.
				if(notEdit == true)
				{
					Intent i = new Intent(ProfileActivity.this, MainActivity.class);
					startActivity(i);
					finish();
				}
				else
				{
					onBackPressed();
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}

			}
		});

		btn = (ImageView) v.findViewById(R.id.btn_edit);
		// Loads the title font from the app assets.
		Typeface font = Typeface.createFromAsset(getAssets(), "LicensePlate.ttf");
		((TextView) v.findViewById(R.id.title)).setTypeface(font);
		((TextView) v.findViewById(R.id.title)).setText("RALNOMEX");

		// The custom bar view fills the action bar and is centred.
		getSupportActionBar().setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		// Get the type
		type = getIntent().getIntExtra("type", 0);

		// With type 1 the car fields come from the intent, and GetProfileDetails skips overwriting
		// them.
		if(type == 1)
		{
			plate = getIntent().getStringExtra("plate");
			brand = getIntent().getStringExtra("brand");
			model = getIntent().getStringExtra("model");
			color = getIntent().getStringExtra("color");
		}
		// Must run after btn is found above, since OptionalBtn sets its icon and listener.
		OptionalBtn(1);
		GetProfileDetails();
	}

	/**
	 * Type 1 shows the edit icon and makes a click open the edit fragment. Type 2 changes only the
	 * icon, so the click listener set before stays in place. Any other value does nothing.
	 */
	public void OptionalBtn(int type)
	{
		if (type == 1)
		{
			btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_edit));
			btn.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					ChangeProfileType(3);
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			});
		}
		else if(type == 2)
			btn.setImageDrawable(getResources().getDrawable(R.drawable.btn_save));
	}

	/**
	 * Asks for confirmation only when all three static flags show unsaved changes on the edit
	 * screen. Otherwise it resets the button, picks the fragment from whether a car id is stored,
	 * and goes back.
	 */
	@Override
	public void onBackPressed() 
	{
		//Check if you are on edit screen and not saving and data was changed, if yes 
		if(onEditScreen && !saved && isModified)
		{
			//Creating the instance of AlertDialog.Builder
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			//Setting the title of the popup window
			alertDialogBuilder.setTitle("Data has been changed");

			//Setting the message of the popup window
			alertDialogBuilder.setMessage("Changes were made here, are you sure you want to discard them?");

			//Setting the positive button of the popup window
			alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					OptionalBtn(1);
					// An empty car id means no car, so the without-car fragment is shown.
					// Otherwise the with-car fragment is shown. super.onBackPressed then pops the
					// back stack or closes the activity.
					if(sm.getCarId().equals(""))
					{
						ChangeProfileType(1);
						ProfileActivity.super.onBackPressed();
					}
					else
					{
						ChangeProfileType(2);
						ProfileActivity.super.onBackPressed();
					}
					dialog.dismiss();

					// Clears the flags so the next back press does not ask again.
					onEditScreen = false;
					isModified = false;
					saved = false;
				}
			});

			//Setting the negative button of the popup window
			alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					// Cancel leaves the flags set, so the user stays on the edit screen and the
					// next back press asks again.
					dialog.dismiss();
				}
			});

			//Creating the AlerDialog
			AlertDialog dialog = alertDialogBuilder.create();

			dialog.show();
		}
		else
		{
			OptionalBtn(1);
			if(sm.getCarId().equals(""))
				ChangeProfileType(1);
			else
				ChangeProfileType(2);

			super.onBackPressed();
		}
	}

	/**
	 * Each branch needs RESULT_OK and its own request code, so a cancelled pick does nothing.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );


		// Get the result from gallery
		if( requestCode == PHOTO_FROM_GALLERY && resultCode == RESULT_OK && null != data) 
		{
			// Asks the media provider for the DATA column of the picked item to get a file path
			// that can be decoded.
			Uri selectedImage = data.getData();
			String[] filePathColumn = {MediaStore.Images.Media.DATA};

			// Get the cursor
			Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);

			// Move to first row
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();
			// The upload name comes from the field f, not from the picked image.
			String filename = f.getName();
			UploadPhotoFromImage(picturePath, false, filename);
		}

		// Get the result from the camera
		if ( requestCode == PHOTO_FROM_CAMERA && resultCode == RESULT_OK)
		{  
			// The camera result is read from f itself. Passing true marks the file for deletion
			// after a successful upload.
			String path = f.getAbsolutePath();
			String filename = f.getName();
			UploadPhotoFromImage(path, true, filename);
		}

		// Get the result from facebook (link)
		if(requestCode == PHOTO_FROM_FACEBOOK && resultCode == RESULT_OK)
		{
			// The photo link arrives as the "link" extra.
			String link = data.getStringExtra("link");
			UploadPhotoFromLink(link);
		}
		// This code only refreshes the visible fragment.
		if(requestCode == 478 && resultCode == RESULT_OK)
		{
			NotifyCurrentFragment();
		}
	}

	//********************************** Start/Stop Google Analytics ****************************************//

	@Override
	protected void onStart() 
	{
		super.onStart();
		// Start and stop are reported in pairs so Google Analytics can track this screen's visible
		// time.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	private void GetProfileDetails()
	{
		// The dialog can be closed with back but not by touching outside it. Both listeners
		// dismiss it.
		final ProgressDialog pb = new ProgressDialog(this);
		pb.setCancelable(true);
		pb.setCanceledOnTouchOutside(false);
		pb.setIndeterminate(true);  
		pb.setMessage("Please wait...");
		pb.show();

		// Creating volley request obj
		RequestQueue rq = Manager.getManager(this).getRequestQueue();


		StringRequest postReq = new StringRequest(Method.POST, Constants.CLIENT_PROFILE_GET, new Response.Listener<String>() 
		{
			@Override
			public void onResponse(String response) 
			{
				try
				{
					boolean has_car = false;
					JSONObject json = new JSONObject(response);
					String status = json.getString("status");
					// Any status other than "ok" leaves the list and fragments unchanged and just
					// closes the dialog. A missing key throws JSONException and shows the toast.
					if(status.equals("ok"))
					{
						JSONObject data = json.getJSONObject("data");
						JSONArray rows_cars = data.getJSONArray("rows_cars");
						// No cars stores an empty car id, which onBackPressed compares against.
						if(rows_cars.length() == 0)
						{
							has_car = false;
							sm.setCarId("");
						}
						else 
						{
							// Every car overwrites id and the stored car id, so the last one wins.
							// For example, with cars 7 and 9, id ends as "9".
							for (int i = 0; i < rows_cars.length(); ++i) 
							{
								has_car = true;
								JSONObject car = rows_cars.getJSONObject(i);
								id = car.getString("id");
								sm.setCarId(id);
								if (type != 1)
								{
									plate = car.getString("license_plate");
									brand = car.getString("brand");
									model = car.getString("model");
									color = car.getString("color");
								}
							}
						}
						// Appends each photo to the shared list. full_path becomes the link and
						// path becomes the short link.
						JSONArray photos = data.getJSONArray("photos");
						for (int i = 0; i < photos.length(); ++i) 
						{
							JSONObject photo = photos.getJSONObject(i);
							Image img = new Image();
							img.setId(photo.getString("id"));
							img.setIs_profile(photo.getString("isprofile"));
							img.setLink(photo.getString("full_path"));
							img.setShort_link(photo.getString("path"));
							Manager.getManager(ProfileActivity.this).getPhotosList().add(img);
						}
						// Type 1 always opens the edit fragment. Otherwise the fragment follows
						// has_car.
						if (type != 1)
						{
							if (has_car)
								ChangeProfileType(2);
							else
								ChangeProfileType(1);
						}
						else
						{
							ChangeProfileType(3);
						}
					}
				}
				catch(JSONException e)
				{
					Toast.makeText(ProfileActivity.this.getApplicationContext(),"Somtehing went wrong, please try again", Toast.LENGTH_LONG).show();
				}
				// Reached after both success and a JSON error, so the dialog always closes once a
				// response arrives.
				pb.dismiss();
			}

		}, new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				System.out.println("Error ["+  error+ "]");
				Toast.makeText(ProfileActivity.this.getApplicationContext(),"Somtehing went wrong, please try again", Toast.LENGTH_LONG).show();
				if (pb.isShowing())
				{
					pb.dismiss();        
				}

			}
		}) 
		{
			@Override
			protected Map<String, String> getParams() 
			{
				Map<String, String> params = new HashMap<String, String>();
				// The session token is the only form field sent.
				params.put("token", sm.getToken());
				return params;
			}
		};

		// Add request to request queue
		rq.add(postReq);
	}

	/**
	 * Posts the link as "path" to the upload endpoint and adds the returned image to the shared
	 * list.
	 */
	private void UploadPhotoFromLink(final String link)
	{
		final ProgressDialog pb = new ProgressDialog(this);
		pb.setCancelable(true);
		pb.setCanceledOnTouchOutside(false);
		pb.setIndeterminate(true);  
		pb.setMessage("Please wait...");
		pb.show();
		// Creating volley request obj
		RequestQueue rq = Manager.getManager(this).getRequestQueue();


		final StringRequest postReq = new StringRequest(Method.POST, Constants.CLIENT_UPLOAD, new Response.Listener<String>() 
		{
			@Override
			public void onResponse(String response) 
			{
				try
				{
					JSONObject json = new JSONObject(response);
					String status = json.getString("status");
					if(status.equals("ok"))
					{
						JSONObject data = json.getJSONObject("data");
						Image img = new Image();
						img.setId(data.getString("id"));
						img.setLink(data.getString("file"));
						// The first photo becomes the profile photo and sets the reset flag in
						// Manager. For example, an empty list gives "1", and a list of one gives
						// "0".
						if (Manager.getManager(ProfileActivity.this).getPhotosList().size() == 0)
						{
							img.setIs_profile("1");
							Manager.getManager(ProfileActivity.this).setShould_reset(true);
						}
						else
							img.setIs_profile("0");
						Manager.getManager(ProfileActivity.this).getPhotosList().add(img);
						pb.dismiss();
					}
				}
				catch(JSONException e)
				{

				}
				// Runs on every response, even when the status is not "ok" or parsing fails, so
				// the fragment redraws either way.
				NotifyCurrentFragment();
				pb.dismiss();
			}

		}, new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				System.out.println("Error ["+  error+ "]");
				Toast.makeText(ProfileActivity.this.getApplicationContext(),"Somtehing went wrong, please try again", Toast.LENGTH_LONG).show();
				if (pb.isShowing())
				{
					pb.dismiss();        
				}

			}
		}) 
		{
			@Override
			protected Map<String, String> getParams() 
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", sm.getToken());
				params.put("path", link);
				// isprofile is sent only when the list is empty at the time Volley builds the
				// form, matching the rule the reply handler applies.
				if (Manager.getManager(ProfileActivity.this).getPhotosList().size() == 0)
					params.put("isprofile", "1");
				return params;
			}
		};
		// Reports a timeout and a retry count of 0. Retry throws the error at once, so Volley
		// gives up and hands it to the request's error listener on the main thread.
		postReq.setRetryPolicy(new RetryPolicy()
		{
			@Override
			public int getCurrentTimeout() 
			{
				return 0;
			}

			@Override
			public int getCurrentRetryCount() 
			{
				return 0;
			}

			@Override
			public void retry(VolleyError error) throws VolleyError 
			{
				throw error;
			}
		});
		// Add request to request queue
		rq.add(postReq);
	}	

	/**
	 * Saves the file details for ImageUpload, decodes a downsampled copy, rotates it upright, then
	 * starts the upload.
	 */
	private void UploadPhotoFromImage(String filePath, boolean isFromCamera, String filename)
	{
		fromCamera = isFromCamera;
		fileName = filename;
		filePath2 = filePath;
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first decode reads only the image size, without allocating pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, o);
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		// Halves both sides until each is under 1024. For example, 4000x3000 becomes 2000x1500,
		// then 1000x750, giving scale 4 and a decoded image of about 1000x750.
		while (true)
		{
			if (width_tmp < 1024 && height_tmp < 1024)
				break;
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		bitmap = BitmapFactory.decodeFile(filePath, o2);
		try 
		{
			ExifInterface exif = new ExifInterface(filePath);
			// Only the three rotation tags change the matrix. Normal and any other value leave it
			// as the identity.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Matrix matrix = new Matrix();
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) 
				matrix.postRotate(90);
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) 
				matrix.postRotate(180);
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) 
				matrix.postRotate(270);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
			// The upload starts only after the rotation succeeds. Any exception in this block
			// means no upload is started and the user is told so.
			new ImageUpload().execute();

		} 
		catch (Exception e) 
		{ 
			Toast.makeText(ProfileActivity.this.getApplicationContext(),"Somtehing went wrong, please try again", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends the prepared bitmap as a multipart POST off the UI thread and handles the reply on the
	 * UI thread.
	 */
	private class ImageUpload extends AsyncTask <Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... unsued) 
		{        
			try 
			{        
				// A local SessionManagement, built from the application context, supplies the
				// token for this request.
				SessionManagement sm = new SessionManagement(getApplicationContext());
				org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost(Constants.CLIENT_UPLOAD);

				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Re-encodes the bitmap as JPEG at quality 100. The bytes become the "image" part
				// named fileName.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				byte[] data = bos.toByteArray();

				ByteArrayBody bab = new ByteArrayBody(data, fileName);

				builder.addPart("image", bab);
				builder.addTextBody("token", sm.getToken());
				// Same rule as the link upload: the first photo in the list is flagged as the
				// profile photo.
				if (Manager.getManager(ProfileActivity.this).getPhotosList().size() == 0)
					builder.addTextBody("isprofile", "1");

				HttpEntity yourEntity = builder.build();
				httpPost.setEntity(yourEntity);
				HttpResponse response = httpClient.execute(httpPost, localContext);

				InputStream inputStream = response.getEntity().getContent();
				BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
				StringBuilder total = new StringBuilder();
				String line;
				// Lines are joined without separators, which still leaves a single JSON text
				// intact.
				while ((line = r.readLine()) != null) 
				{
					total.append(line);
				}
				r.close();
				// Closes the client's connections once the body has been read.
				httpClient.getConnectionManager().shutdown();
				return total.toString();    

			} 
			catch (Exception e) 
			{
				// Any failure returns null. onPostExecute then fails to parse it and shows the
				// error toast.
				Log.e(e.getMessage(), e);

				try 
				{
					return null;
				}
				catch (Exception e2) 
				{
					Log.e(e2.getMessage(), e2);
				}
			} 
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... unsued) 
		{

		}

		@Override
		protected void onPreExecute() 
		{
			// Indeterminate and cancelable with back, but not by touching outside.
			progUpload = ProgressDialog.show(ProfileActivity.this, null, "Uploading Photo ...", true, true);
			progUpload.setCanceledOnTouchOutside(false);
		}

		@Override
		protected void onPostExecute(String sResponse) 
		{
			try
			{
				// The dialog closes before parsing, so it closes on both success and failure.
				progUpload.dismiss();
				JSONObject json = new JSONObject(sResponse);
				String status = json.getString("status");
				if(status.equals("ok"))
				{
					JSONObject data = json.getJSONObject("data");
					Image img = new Image();
					img.setId(data.getString("id"));
					img.setLink(data.getString("file"));
					// Same profile rule as the link upload. The reset flag is set only for the
					// first photo.
					if (Manager.getManager(ProfileActivity.this).getPhotosList().size() == 0)
					{
						img.setIs_profile("1");
						Manager.getManager(ProfileActivity.this).setShould_reset(true);
					}
					else
						img.setIs_profile("0");
					Manager.getManager(ProfileActivity.this).getPhotosList().add(img);
					// The camera file is removed only after the server has accepted the upload.
					if (fromCamera)
					{
						File f = new File(filePath2);
						f.delete();
					}
				}
			}
			catch(Exception e)
			{
				Toast.makeText(ProfileActivity.this.getApplicationContext(),"Somtehing went wrong, please try again", Toast.LENGTH_LONG).show();
			}
			// Refreshes the fragment whether or not the upload succeeded.
			NotifyCurrentFragment();
		}
	}
	/**
	 * Tags match ChangeProfileType: "1" is with car, "2" without car, and "3" edit. The instanceof
	 * checks make sure only a fragment of the expected class is cast, and every one found is
	 * notified.
	 */
	private void NotifyCurrentFragment()
	{
		Fragment fr = getSupportFragmentManager().findFragmentByTag("1");
		if(fr != null && fr instanceof ProfileWithCarFragment)
		{
			ProfileWithCarFragment f = (ProfileWithCarFragment)fr;
			f.notifyData();
		}
		fr = getSupportFragmentManager().findFragmentByTag("2");
		if(fr != null && fr instanceof ProfileWithoutCarFragment)
		{
			ProfileWithoutCarFragment f = (ProfileWithoutCarFragment)fr;
			f.notifyData();
		}
		fr = getSupportFragmentManager().findFragmentByTag("3");
		if(fr != null && fr instanceof ProfileEditFragment)
		{
			ProfileEditFragment f = (ProfileEditFragment)fr;
			f.notifyData();
		}
	}
	/**
	 * The parameter hides the field, so this.type refers to the intent type. Type 3 with intent
	 * type 1 replaces the view without the back stack. Any other type 3 is added to the back stack
	 * so back returns to the profile view. Other values do nothing.
	 */
	public void ChangeProfileType(int type)
	{
		FragmentManager fm = getSupportFragmentManager();
		if (type == 1)
		{
			Fragment f = new ProfileWithoutCarFragment();
			fm.beginTransaction().replace(R.id.container, f, "2").commit();
		}
		else if (type == 2)
		{
			Fragment f = new ProfileWithCarFragment();
			fm.beginTransaction().replace(R.id.container, f, "1").commit();
		}
		else if (type == 3 && this.type == 1) 
		{
			Fragment f = new ProfileEditFragment();
			fm.beginTransaction().replace(R.id.container, f, "3").commit();
		}
		else if (type == 3)
		{
			Fragment f = new ProfileEditFragment();
			fm.beginTransaction().addToBackStack(null).replace(R.id.container, f, "3").commit();
		}
	}

	/**
	 * Sends the photo id with the token. On any response, removes the matching entries from the
	 * shared list and refreshes the fragment.
	 */
	public void DeletePhoto(final String id)
	{
		final ProgressDialog pb = new ProgressDialog(this);
		pb.setCancelable(true);
		pb.setCanceledOnTouchOutside(false);
		pb.setIndeterminate(true);  
		pb.setMessage("Please wait...");
		pb.show();
		// Creating volley request obj
		RequestQueue rq = Manager.getManager(this).getRequestQueue();


		StringRequest postReq = new StringRequest(Method.POST, Constants.CLIENT_DELETE_PHOTO, new Response.Listener<String>() 
		{
			@Override
			public void onResponse(String response) 
			{
				// The response body is not inspected. Any reply counts as a successful delete.
				for(int i = 0; i < Manager.getManager(ProfileActivity.this).getPhotosList().size(); ++i)
				{
					if (Manager.getManager(ProfileActivity.this).getPhotosList().get(i).getId().equals(id))
					{
						Manager.getManager(ProfileActivity.this).getPhotosList().remove(i);
					}
				}
				NotifyCurrentFragment();
				pb.dismiss();
			}

		}, new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				System.out.println("Error ["+  error+ "]");
				Toast.makeText(ProfileActivity.this.getApplicationContext(),"Somtehing went wrong, please try again", Toast.LENGTH_LONG).show();
				if (pb.isShowing())
				{
					pb.dismiss();        
				}

			}
		}) 
		{
			@Override
			protected Map<String, String> getParams() 
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", sm.getToken());
				params.put("id", id);
				return params;
			}
		};
		// Add request to request queue
		rq.add(postReq);
	}

	/**
	 * Hides the soft keyboard using the window token of the given view.
	 */
	public void hideKeyboard(View view) 
	{
		InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Gives a view a pressed tint through a touch listener.
	 */
	public static void buttonEffect(View button)
	{
		button.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
					// Tints the background while pressed. Releasing or a cancelled touch clears the tint.
					v.getBackground().setColorFilter(0xe0006400, PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				}
				// Returning false leaves the event unconsumed, so the view's own click handling
				// still runs.
				return false;
			}
		});
	}

	/**
	 * Lets other code read and change whether the bar's back button leaves for MainActivity.
	 */
	public boolean getNotEdit()
	{
		return notEdit;
	}

	public void setNotEdit(boolean notEdit)
	{
		this.notEdit = notEdit;
	}
}
