/*
 * Builds the profile editing screen, where the user registers one car by plate, brand, model and
 * color, and sees their profile photo and a grid of their photos. When the view is created, a
 * bundled CSV of brand;model pairs is parsed into a car list and a sorted brand list, and each
 * brand choice rebuilds the model spinner from that list. Spinner and plate listeners compare the
 * current input with static fields on ProfileActivity and set its static onEditScreen and
 * isModified flags. The activity's button posts the car with Volley. On success, the reply's
 * values are written into the session and the ProfileActivity statics, and the activity is
 * restarted.
 */
package com.ralnomex.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talnotix.conceptlib.utils.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralnomex.R;
import com.ralnomex.activities.ProfileActivity;
import com.ralnomex.adapters.GridViewImageAdapter;
import com.ralnomex.application.RalnomexApplication;
import com.ralnomex.pojos.Car;
import com.ralnomex.utils.Constants;
import com.ralnomex.utils.Manager;
import com.ralnomex.utils.RoundedImageView;
import com.ralnomex.utils.SessionManagement;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditFragment extends Fragment {
	private ProfileActivity context;
	private SessionManagement sm;
	private GridView gridView;
	/**
	 * Pixel width of one of the three grid columns, set by InitilizeGridLayout. Each gallery
	 * adapter is given this value less 10.
	 */
	private int columnWidth;
	private Typeface font_name;
	private GridViewImageAdapter galleryAdapter;
	private EditText plate;
	private View view;
	/**
	 * Every brand/model row from cars.csv except the header. parseCars clears it first, so
	 * recreating the view does not duplicate rows.
	 */
	private ArrayList<Car> carList = new ArrayList<Car>();
	/**
	 * The placeholder "Select brand" followed by each distinct brand in alphabetical order,
	 * rebuilt only when the asset is read without an IOException.
	 */
	private ArrayList<String> sortedBrands;
	/**
	 * Replaced on each brand choice with "Select model" followed by that brand's models in file
	 * order.
	 */
	private ArrayList<String> sortedModels;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ProfileActivity) getActivity()).setNotEdit(false);
		// Must run before init, which builds the brand adapter from sortedBrands.
		parseCars();
		// The welcome dialog appears once per activity instance, because the flag is cleared right
		// after it is shown.
		if (((ProfileActivity) getActivity()).firstTime == true) {
			createAlertDialog("\n"
					+ " Register your car now so others can find you too." + "\n");
			((ProfileActivity) getActivity()).firstTime = false;
		}
		sm = new SessionManagement(getActivity());

		View rootView = inflater.inflate(R.layout.edit_profile, container,
				false);
		view = rootView;
		gridView = (GridView) rootView.findViewById(R.id.gridView1);
		// Grid sizing has to come first, because the adapter below is built from columnWidth,
		// which stays zero until InitilizeGridLayout sets it.
		InitilizeGridLayout();
		galleryAdapter = new GridViewImageAdapter((ProfileActivity) getActivity(),
				Manager.getManager(getActivity()).getPhotosList(), columnWidth - 10,
				true);

		gridView.setAdapter(galleryAdapter);
		// typeface
		font_name = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Lato-Bold.ttf");
		// init applies font_name to the name label, so the typeface is loaded before this call.
		init(rootView);

		Tracker t = ((RalnomexApplication) getActivity().getApplication())
				.getTracker(RalnomexApplication.TrackerName.APP_TRACKER);
		t.setScreenName("Edit profile");
		t.send(new HitBuilders.AppViewBuilder().build());
		// Cleared on each view creation and set to true only when the save button is clicked.
		ProfileActivity.saved = false;
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the picture from the session's current value each time the fragment returns to
		// the foreground.
		reloadPhoto(view);
	}

	private void reloadPhoto(View rootView) {
		RoundedImageView photo = (RoundedImageView) rootView
				.findViewById(R.id.roundedImageView1);
		Picasso.with(getActivity()).load(sm.getProfilePic())
				.placeholder(R.drawable.profile_placeholder).resize(250, 250)
				.centerCrop().into(photo);
		
	}

	/**
	 * Fills the brand and color spinners, preselects the values held in ProfileActivity's static
	 * fields and attaches the listeners. The model spinner gets its adapter only inside the brand
	 * listener.
	 */
	private void init(View rootView) {
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				"LicensePlate.ttf");

		final Spinner s = (Spinner) rootView.findViewById(R.id.spinner1);
		EditText et1 = (EditText) rootView.findViewById(R.id.editText1);
		et1.setTypeface(tf);
		final Spinner s1 = (Spinner) rootView.findViewById(R.id.spinner2);
		final Spinner s3 = (Spinner) rootView.findViewById(R.id.spinner3);
		ArrayList<String> list = new ArrayList<String>();
		list.add("Select color");
		// The resource is one slash-separated string. A value such as A/B yields the list "Select
		// color", "A", "B", so position 0 is always the placeholder.
		String[] colors = getActivity().getString(R.string.car_colors).split("/");
		for (int i = 0; i < colors.length; i++) {
			list.add(colors[i]);
		}

		ArrayAdapter<String> data = new ArrayAdapter<String>(getActivity()
				.getApplicationContext(), R.drawable.custom_spinner, list);
		data.setDropDownViewResource(R.layout.spinner_item);
		ArrayAdapter<String> brandsAdapter = new ArrayAdapter<String>(getActivity()
				.getApplicationContext(), R.drawable.custom_spinner, sortedBrands);
		brandsAdapter.setDropDownViewResource(R.layout.spinner_item);
		s.setAdapter(brandsAdapter);
		// Position 0 is the placeholder. Otherwise the brand last stored on ProfileActivity is
		// looked up by its text in the adapter.
		if (sm.getCarId() == "" && ProfileActivity.brand.equals("Select brand")) {
			s.setSelection(0);
		} else {
			s.setSelection(brandsAdapter.getPosition(ProfileActivity.brand));
		}
		s3.setAdapter(data);
		if (sm.getCarId() == "" && ProfileActivity.color.equals("Select color")) {
			s3.setSelection(0);
		} else {
			s3.setSelection(data.getPosition(ProfileActivity.color));
		}

		// A Spinner also reports its initial selection after layout, so this listener builds the
		// first model adapter without any user action.
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				String brand = "";
				try {
					brand = (String) s.getSelectedItem();
				} catch (NullPointerException e) {
				}
				// onEditScreen becomes true when the chosen brand differs from the stored one. A
				// null stored brand makes equals throw, and the catch resets it to an empty
				// string.
				try {
					if (ProfileActivity.brand.equals(brand))
						ProfileActivity.onEditScreen = false;
					else
						ProfileActivity.onEditScreen = true;
				} catch (NullPointerException e) {
					ProfileActivity.brand = "";
					e.printStackTrace();
				}
				// Each brand change replaces sortedModels, so a fresh adapter is needed. The
				// stored model is then preselected the same way as the brand.
				getModelsForBrand(brand);
				ArrayAdapter<String> modelAdapter = new ArrayAdapter<String>(getActivity()
						.getApplicationContext(), R.drawable.custom_spinner, sortedModels);
				modelAdapter.setDropDownViewResource(R.layout.spinner_item);
				s1.setAdapter(modelAdapter);
				if (sm.getCarId() == "" && ProfileActivity.model.equals("Select model")) {
					s1.setSelection(0);
				} else {
					s1.setSelection(modelAdapter.getPosition(ProfileActivity.model));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Same comparison as the brand listener, made against the stored model. A null
				// stored model is reset to an empty string in the catch.
				try {
					if (ProfileActivity.model.equals(s1.getSelectedItem()))
						ProfileActivity.onEditScreen = false;
					else
						ProfileActivity.onEditScreen = true;
				} catch (NullPointerException e) {
					ProfileActivity.model = "";
					e.printStackTrace();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		s3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Same comparison made against the stored color.
				try {
					if (ProfileActivity.color.equals(s3.getSelectedItem()))
						ProfileActivity.onEditScreen = false;
					else
						ProfileActivity.onEditScreen = true;
				} catch (NullPointerException e) {
					ProfileActivity.color = "";
					e.printStackTrace();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		((ProfileActivity) getActivity()).OptionalBtn(2);

		RoundedImageView photo = (RoundedImageView) rootView
				.findViewById(R.id.roundedImageView1);
		Picasso.with(getActivity()).load(sm.getProfilePic())
				.placeholder(R.drawable.profile_placeholder).resize(250, 250)
				.centerCrop().into(photo);

		TextView tv = (TextView) rootView.findViewById(R.id.textView1);
		tv.setTypeface(font_name);

		// Last name, a space and first name, with getAge's result appended directly after them.
		tv.setText(sm.getLastName() + " " + sm.getFirstName()
				+ Manager.getManager(context).getAge(sm.getBirthday()));

		plate = (EditText) rootView.findViewById(R.id.editText1);
		plate.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Hides the soft keyboard as soon as the plate field loses focus.
				if (!hasFocus) {
					((ProfileActivity) getActivity()).hideKeyboard(v);
				}

			}
		});
		if (sm.getCarId() == "" && ProfileActivity.plate.equals("")) {
			plate.setText("");
		} else {
			plate.setText(ProfileActivity.plate);
		}

		// The button belongs to the activity. The listener reads the spinner values at click time,
		// not at setup.
		ImageView btn = ((ProfileActivity) getActivity()).btn;
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProfileActivity.saved = true;
				// Upper-casing with Locale.US keeps the plate's letters independent of the device
				// locale. For example, a Turkish locale would otherwise turn i into a dotted
				// capital.
				AddEditCar(plate.getText().toString().toUpperCase(Locale.US), s
						.getSelectedItem().toString(), s1.getSelectedItem()
						.toString(), s3.getSelectedItem().toString());
			}
		});

		plate.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Two flags with different baselines: onEditScreen compares against the
				// ProfileActivity static, and isModified compares against the plate saved in the
				// session.
				if (!ProfileActivity.plate.equals(s.toString()))
					ProfileActivity.onEditScreen = true;
				else
					ProfileActivity.onEditScreen = false;
				if (plate.getText().toString().equals(sm.getCarPlate())) {
					ProfileActivity.isModified = false;
				} else {
					ProfileActivity.isModified = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Repeats the isModified check once the edit has been applied to the field.
				if (plate.getText().toString().equals(sm.getCarPlate())) {
					ProfileActivity.isModified = false;
				} else {
					ProfileActivity.isModified = true;
				}
			}
		});
	}

	/**
	 * The reader uses its default comma separator, so each line without commas arrives whole in
	 * nextLine[0] and is split on ';' here. For example, a line X;Y gives brand X and model Y.
	 */
	private void parseCars() {
		try {
			carList.clear();
			CSVReader reader = new CSVReader(new InputStreamReader(getActivity().getAssets().open("cars.csv")));   
			String[] nextLine;
			while ((nextLine = reader.readNext()) != null) {
				// skip the header row
				if (!nextLine[0].equals("brand;model")) {

					Car c = new Car();
					String[] carDetails = nextLine[0].split(";");
					c.setBrand(carDetails[0]);
					c.setModel(carDetails[1]);
					carList.add(c);
				}
			}

			// The HashSet drops repeated brands, and sorting afterwards gives a fixed alphabetical
			// order that a HashSet alone does not have.
			Set<String> carBrands = new HashSet<String>();
			carBrands.clear();

			for (int i = 0; i < carList.size(); i++) {
				carBrands.add(carList.get(i).getBrand());
			}

			sortedBrands = new ArrayList<String>();
			sortedBrands.add("Select brand");
			ArrayList<String> c = new ArrayList<String>(carBrands);
			Collections.sort(c);
			sortedBrands.addAll(c);
			reader.close();


		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Both branches begin with the placeholder, so the placeholder brand yields a one-item list.
	 * Matching is exact and case-sensitive.
	 */
	private void getModelsForBrand(String brand) {
		sortedModels = new ArrayList<String>();
		if(brand.equals("Select brand")){
			sortedModels.add("Select model");
		}else{
			sortedModels.add("Select model");
			for (int i = 0; i < carList.size(); i++) {
				if (carList.get(i).getBrand().equals(brand)) {
					sortedModels.add(carList.get(i).getModel());
				}
			}
		}

	}

	private void InitilizeGridLayout() {
		// 8 dp is converted to pixels. The four gaps are two outer paddings and two inner spacings
		// across three columns. For example, at 1080 px wide and density 3, padding is 24 px and
		// columnWidth is (1080 - 96) / 3 = 328.
		float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				8, getResources().getDisplayMetrics());
		columnWidth = (int) ((getScreenWidth() - ((4) * padding)) / 3);
		gridView.setNumColumns(3);
		gridView.setColumnWidth(columnWidth);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setScrollBarStyle(GridView.SCROLLBARS_OUTSIDE_OVERLAY);
		gridView.setPadding((int) padding, (int) padding, (int) padding,
				(int) padding);
		gridView.setHorizontalSpacing((int) padding);
		gridView.setVerticalSpacing((int) padding);
	}

	@SuppressLint("NewApi")
	private int getScreenWidth() {
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point point = new Point();
		try {
			display.getSize(point);
		} catch (java.lang.NoSuchMethodError ignore) { 
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point.x;
	}

	/**
	 * Shows a cancelable spinner dialog and posts the car form. Volley delivers both listeners on
	 * the main thread, and each listener dismisses the dialog.
	 */
	private void AddEditCar(final String plate, final String brand,
			final String model, final String color) {
		final ProgressDialog pb = new ProgressDialog(getActivity());
		pb.setCancelable(true);
		pb.setIndeterminate(true);
		pb.setMessage("Please wait...");
		pb.show();
		RequestQueue rq = Manager.getManager(getActivity()).getRequestQueue();
		StringRequest postReq = new StringRequest(Method.POST,
				Constants.CLIENT_ADD_CAR, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(response);
				try {
					JSONObject json = new JSONObject(response);
					// Any status other than "ok" shows the plate toast. Missing single fields are
					// skipped one by one. A missing outer or inner "data" object throws, and the
					// outer catch shows an error toast before the dialog is dismissed.
					if (json.getString("status").equals("ok")) {
						// The submitted plate is saved to the session before the reply's data
						// objects are read.
						sm.setCarPlate(plate);

						JSONObject data = json.getJSONObject("data");
						String carId = "";

						try {
							// A missing carID leaves the session's car id unchanged.
							carId = data.getString("carID");
							sm.setCarId(carId);
						} catch (JSONException e) {
						}
						JSONObject data2 = data.getJSONObject("data");
						String brand = "";
						try {
							brand = data2.getString("brand");
							ProfileActivity.brand = brand;
						} catch (JSONException e) {
						}
						// This local shadows the plate parameter. The session already holds the
						// submitted value, and only the static takes the server's value.
						String plate = "";
						try {
							plate = data2.getString("license_plate");
							ProfileActivity.plate = plate;
						}
						catch (JSONException e) {
						}
						String model = "";
						try {
							model = data2.getString("model");
							ProfileActivity.model = model;
						} catch (JSONException e) {
						}
						String color = "";
						try {
							color = data2.getString("color");
							ProfileActivity.color = color;
						} catch (JSONException e) {
						}

						Log.d("carID:" + sm.getCarId());
						Manager.getManager(getActivity()).setShould_reset(true);
						// A fragment left before the answer has no activity to restart.
						if (getActivity() != null) {
							// Starting a fresh ProfileActivity and finishing this one reloads the
							// profile from the updated statics and session.
							Intent i = new Intent(getActivity(),
									ProfileActivity.class);
							startActivity(i);
							getActivity().finish();
						}
					} else if (getActivity() != null) {
						Toast.makeText(
								getActivity(),
								"You must enter a licence plate number to save your car",
								Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					if (getActivity() != null) {
						Toast.makeText(getActivity(), "Something went wrong, please try again", Toast.LENGTH_LONG).show();
					}
				}
				// Reached after success, a non-ok status and a parse error alike, because every
				// JSONException is caught above.
				pb.dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				System.out.println("Error [" + error + "]");
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "Network error. Please try again", Toast.LENGTH_LONG).show();
				}
				pb.dismiss();
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", sm.getToken());
				params.put("license_plate", plate);
				Log.d("car id changed : " + sm.getCarId());
				if (!sm.getCarId().equals("") || sm.getCarId() == null) {
					params.put("id", sm.getCarId());
				}
				if (!brand.equals("Select brand"))
					params.put("brand", brand);
				if (!model.equals("Select model"))
					params.put("model", model);
				if (!color.equals("Select color"))
					params.put("color", color);
				if (!sm.getCarId().equals("")) {
					params.put("id", sm.getCarId());
				}
				return params;
			}
		};

		rq.add(postReq);
	}

	/**
	 * Shows a titled dialog whose body is a centered TextView with a white background, and its
	 * single OK button cancels it.
	 */
	private void createAlertDialog(String msg) {
		TextView message = new TextView(getActivity());

		message.setText(msg);
		message.setPadding(10, 10, 10, 10);
		message.setGravity(Gravity.CENTER);
		message.setTextSize(16);
		message.setBackgroundColor(Color.WHITE);

		new AlertDialog.Builder(getActivity())
		.setView(message)
		.setTitle("Welcome to RalnoMex!")
		.setNeutralButton("OK",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();

	}

	/**
	 * The photo count is read from the old adapter before it is replaced. When it is exactly 1,
	 * the profile picture is reloaded at 300x300.
	 */
	public void notifyData() {
		if (galleryAdapter.getCount() == 1) {
			Picasso.with(getActivity()).load(sm.getProfilePic())
			.placeholder(R.drawable.profile_placeholder).resize(300, 300)
			.centerCrop().into((RoundedImageView) view.findViewById(R.id.roundedImageView1));
		}
		// A new adapter is built from the manager's current photo list instead of changing the old
		// one in place.
		galleryAdapter = new GridViewImageAdapter((ProfileActivity) getActivity(),
				Manager.getManager(getActivity()).getPhotosList(), columnWidth - 10,
				true);
		gridView.setAdapter(galleryAdapter);
		galleryAdapter.notifyDataSetChanged();
		com.talnotix.conceptlib.utils.Log.d("here");
	}

}
