/*
 * Builds a search screen where the user types a plate number and can open a hidden panel of brand,
 * model and color spinners, then passes the entered values to MainActivity.Search. On creation it
 * reads cars.csv from assets into carList and a sorted brand list, and each brand choice rebuilds
 * the model spinner from carList. The vis flag, flipped by the optional row's click handler,
 * controls whether the panel is expanded and whether a search sends the spinner values or empty
 * strings. The search button and the Enter key run the same checks and search. The Enter path also
 * copies the spinner choices into MainActivity's brand, model and color fields.
 */
package com.ralnomex.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;

import com.talnotix.conceptlib.utils.Log;
import com.ralnomex.R;
import com.ralnomex.activities.MainActivity;
import com.ralnomex.pojos.Car;
import com.ralnomex.utils.Manager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LicenceSearchFragment extends Fragment{
	/**
	 * True while the dropdown panel is expanded. It is set only in the optional row's click
	 * handler, and it switches searches between plate-only and plate-plus-spinner mode.
	 */
	private boolean vis;
	public EditText text1;
	private MainActivity context;
	/**
	 * Holds one Car per data row of cars.csv. parseCars clears and refills it, and
	 * getModelsForBrand scans it.
	 */
	private ArrayList<Car> carList;
	private String brand;
	
	/**
	 * Holds the placeholder "Select brand" at index 0, followed by the distinct brands in natural
	 * String order.
	 */
	private ArrayList<String> sortedBrands;
	/**
	 * Replaced on every brand selection, and always starts with "Select model".
	 */
	private ArrayList<String> sortedModels;
	
	public LicenceSearchFragment(){
		vis = false;
		carList = new ArrayList<Car>();
	}

	@SuppressLint("Recycle") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before the brand adapter below is built, because that adapter wraps
		// sortedBrands.
		parseCars();
		
		context = (MainActivity) getActivity();
		vis = false;
		
		View rootView = inflater.inflate(R.layout.plate_search, container,
				false);
		final LinearLayout linear = (LinearLayout) rootView
				.findViewById(R.id.dropdown);
		text1 = (EditText) rootView.findViewById(R.id.editText1);
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "LicensePlate.ttf");
        text1.setTypeface(tf);
		// Places the cursor after any existing text in the plate field.
		int position = (text1.length());
		Editable etext = text1.getText();
		Selection.setSelection(etext, position);
		// When the activity was started from a notification, the keyboard is not forced open and
		// the field is not tapped.
		boolean fromNot =  ((MainActivity) getActivity()).getIntent().getBooleanExtra("fromNotification", false);
		Log.d("from not:" + String.valueOf(fromNot));
		if(!fromNot){
			InputMethodManager imm = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
			imm.showSoftInput(text1, InputMethodManager.SHOW_FORCED);
			Runnable r = new Runnable() {
			    @Override
			    public void run() {
			        // A synthetic down/up touch at the field's top-left corner, posted 100 ms
			        // later, focuses the field once it is on screen.
			        LicenceSearchFragment.this.text1.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),   
			        	    MotionEvent.ACTION_DOWN, 0, 0, 0));
			        	LicenceSearchFragment.this.text1.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),   
			        	    MotionEvent.ACTION_UP, 0, 0, 0));      
			    }
			};
			new Handler().postDelayed(r, 100);
		}
		LinearLayout opt = (LinearLayout) rootView.findViewById(R.id.optional);
		// The optional container is made visible and its padding cleared only when
		// MainActivity.optsearch is false.
		if(!((MainActivity)getActivity()).optsearch){
			opt.setVisibility(View.VISIBLE);
			opt.setPadding(0,0,0,0);
		}
		Button button = (Button) rootView.findViewById(R.id.imageView2);
		buttonEffect(button);
		final ImageView arrow = (ImageView) rootView.findViewById(R.id.arrow);
		final LinearLayout optional = (LinearLayout) rootView.findViewById(R.id.optional1);
		// The panel starts hidden, matching vis being false.
		linear.setVisibility(View.GONE);
		optional.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (vis) {
					hideKeyboard();
					collapse(linear);
					vis = false;
					rotate(180.0f, 0.0f, arrow);
				} else {
					hideKeyboard();
					expand(linear);
					vis = true;
					rotate(0.0f, 180.0f, arrow);
				}
			}
		});
		final Spinner s = (Spinner) rootView.findViewById(R.id.spinner1);
		final Spinner s1 = (Spinner) rootView.findViewById(R.id.spinner2);
		ArrayList<String> list = new ArrayList<String>();
		// Index 0 is the placeholder that the search handlers compare against to detect that no
		// color was chosen.
		list.add("Select color");
		// Colors come from one string resource split on '/', so "Red/Blue" adds Red and Blue after
		// the placeholder.
		String[] colors = getActivity().getString(R.string.car_colors).split("/");
		for(int i = 0; i < colors.length; i ++){
			list.add(colors[i]);
		}
		final ArrayAdapter<String> data = new ArrayAdapter<String>(
				getActivity().getApplicationContext(), R.layout.spinner_item, list);
		data.setDropDownViewResource(R.layout.spinner_item);
		
		final ArrayAdapter<String> brandsAdapter = new ArrayAdapter<String>(
				getActivity().getApplicationContext(), R.layout.spinner_item, sortedBrands);
		brandsAdapter.setDropDownViewResource(R.layout.spinner_item);
	
		s.setAdapter(brandsAdapter);
		s.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
				// Choosing the placeholder also lands here and yields a model list that holds only
				// "Select model".
				brand= (String) s.getSelectedItem();
				getModelsForBrand(brand);
				
				final ArrayAdapter<String> modelAdapter = new ArrayAdapter<String>(
						getActivity().getApplicationContext(), R.layout.spinner_item, sortedModels);
				modelAdapter.setDropDownViewResource(R.layout.spinner_item);
				
				// A fresh adapter replaces the old one, so the model spinner shows the first entry
				// of the new list.
				s1.setAdapter(modelAdapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		final Spinner s2 = (Spinner) rootView.findViewById(R.id.spinner3);
		s2.setAdapter(data);
		
				button.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				hideKeyboard();
				if(Manager.getManager(getActivity()).isNetworkOnline(getActivity())){
					String lic =  text1.getText().toString();
					// With the panel open, a search is sent unless the plate is empty and every
					// spinner still shows its placeholder.
					if (vis) {
						String selectedBrand = s.getSelectedItem().toString();
						String selectedModel = s1.getSelectedItem().toString();
						String selectedColor = s2.getSelectedItem().toString();
						Log.d(String.valueOf(text1));
						if(((lic.equals("") && selectedBrand.equals("Select brand") && selectedModel.equals("Select model") && selectedColor.equals("Select color")))){
							Log.d(selectedModel);
							Toast.makeText(context, "Please fill in at least one search field", Toast.LENGTH_SHORT).show();
						
						}
						else {
							((MainActivity) getActivity()).licence = text1.getText()
									.toString().trim().toUpperCase(Locale.US);
							// licence keeps the trimmed plate upper-cased with Locale.US for the
							// results header, while Search receives the trimmed text with its case
							// unchanged.
							Log.d(String.valueOf(vis));
							((MainActivity) getActivity()).Search(text1.getText()
									.toString().trim(), s.getSelectedItem().toString(),
									s1.getSelectedItem().toString(),
									s2.getSelectedItem().toString());
							text1.setText("");
							// Resetting the brand to index 0 fires the brand listener when the
							// selection actually changes, and that rebuilds the model list with
							// only its placeholder.
							s.setSelection(0);
							s2.setSelection(0);
						}
					}
					
					// These branches run only with the panel closed: a plate is required, and
					// brand, model and color are passed as empty strings.
					if (lic.equals("") && vis==false) {
						
						Toast.makeText(context, "Please add a license plate number",
								Toast.LENGTH_SHORT).show();
					}
					else if(!lic.equals("") && vis==false){
						((MainActivity) getActivity()).licence = text1.getText()
								.toString().trim().toUpperCase(Locale.US);
						((MainActivity) getActivity()).Search(text1.getText()
								.toString().trim(), "", "", "");
						text1.setText("");

					}
				}else{
					Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		// When Enter is released, this repeats the button's logic. It also stores the spinner
		// choices on MainActivity, where the results screen reads them. Returning false lets the
		// field still handle the key itself.
		text1.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int keycode, KeyEvent key) {
				if (keycode == KeyEvent.KEYCODE_ENTER && key.getAction() == KeyEvent.ACTION_UP) {
					hideKeyboard();
					if(Manager.getManager(getActivity()).isNetworkOnline(getActivity())){
						String lic =  text1.getText().toString();
						if (vis) {
							String selectedBrand = s.getSelectedItem().toString();
							String selectedModel = s1.getSelectedItem().toString();
							String selectedColor = s2.getSelectedItem().toString();
							((MainActivity) getActivity()).brand = selectedBrand;
							((MainActivity) getActivity()).model = selectedModel;
							((MainActivity) getActivity()).color = selectedColor;
							Log.d(String.valueOf(text1));
							Log.d(String.valueOf(selectedBrand));
							Log.d(String.valueOf(((MainActivity) getActivity()).brand));
							if((lic.equals("") && selectedBrand.equals("Select brand") && selectedModel.equals("Select model") && selectedColor.equals("Select color"))){
								Toast.makeText(context, "Please fill in at least one search field", Toast.LENGTH_SHORT).show();
							
							}
							else {
								
								((MainActivity) getActivity()).licence = text1.getText()
										.toString().trim().toUpperCase(Locale.US);
								((MainActivity) getActivity()).Search(text1.getText()
										.toString().trim(), s.getSelectedItem().toString(),
										s1.getSelectedItem().toString(),
										s2.getSelectedItem().toString());
								text1.setText("");
								s.setSelection(0);
								s2.setSelection(0);
							}
						}
						
						if (lic.equals("") && vis==false) {
							Toast.makeText(context, "Please add a license plate number",
									Toast.LENGTH_SHORT).show();
						}
						else if(!lic.equals("") && vis==false){
							((MainActivity) getActivity()).licence = text1.getText()
									.toString().trim().toUpperCase(Locale.US);
							((MainActivity) getActivity()).Search(text1.getText()
									.toString().trim(), "", "", "");
							text1.setText("");

						}
					}else{
						Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
					}
				}
				return false;
			}
		});
		// Moves the cursor to the end of any text 100 ms after creation, once the view has been
		// set up.
		Runnable r1 = new Runnable() {
		    @Override
		    public void run() {
		        int position1 = (text1.length());
		        if (position1 != 0) {
		            text1.setSelection(position1);
		            Log.d("position is:" + String.valueOf(position1));
		        }
		    }
		};

		new Handler().postDelayed(r1, 100);
		
		return rootView;
	}



	/**
	 * Each CSV record's first field holds a brand and a model joined by ';'. A row whose first
	 * field equals the header text "brand;model" is skipped. For example, "X;Y" adds a Car with
	 * brand X and model Y.
	 */
	private void parseCars() {
		try {
			carList.clear();
			CSVReader reader = new CSVReader(new InputStreamReader(getActivity().getAssets().open("cars.csv")));
			String [] nextLine;
		    
				while ((nextLine = reader.readNext()) != null) {
				    if(!nextLine[0].equals("brand;model")){
				    	Car c = new Car();
					    // Each data row needs a ';' in its first field, so that parts has a second
					    // element.
					    String [] parts = nextLine[0].split(";");
					    c.setBrand(parts[0]);
					    c.setModel(parts[1]);
					    carList.add(c);
					    
				    }
				}
				
				// The HashSet drops repeated brands before they are sorted, so each brand appears
				// once in the spinner.
				Set<String> carBrands = new HashSet<String>();
			    carBrands.clear();
			    for(int p = 0; p < carList.size(); p++){
			    	carBrands.add(carList.get(p).getBrand());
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
	 * Matches brands by exact String equality. Models keep their CSV order, and repeated rows stay
	 * repeated.
	 */
	private void getModelsForBrand(String brand) {
	    sortedModels = new ArrayList<String>();
		if(brand.equals("Select brand")){
			sortedModels.add("Select model");
		}else{
			sortedModels.clear();
			sortedModels.add("Select model");
			for (int i = 0; i < carList.size(); i++) {
				if (carList.get(i).getBrand().equals(brand)) {
					sortedModels.add(carList.get(i).getModel());
				}
			}
		}
		
	}



	/**
	 * Turns the arrow around its center over 200 ms. fillAfter keeps it at toDegrees, and callers
	 * alternate between 0→180 and 180→0.
	 */
	private void rotate(float fromDegrees, float toDegrees, ImageView iv) {
		RotateAnimation anim = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setFillAfter(true);
		anim.setRepeatCount(0);
		anim.setDuration(200);
		iv.startAnimation(anim);
	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// only hide when some view has focus
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Tints the button's background while it is pressed and clears the tint on release. Returning
	 * false lets the click listener still fire.
	 */
	private void buttonEffect(View button){
		button.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility") @Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						v.getBackground().setColorFilter(0xe0006400,PorterDuff.Mode.SRC_ATOP);
						v.invalidate();
						break;
				}
					case MotionEvent.ACTION_UP: {
						v.getBackground().clearColorFilter();
						v.invalidate();
						break;
					}
				}	
			return false;
			}
		});
	}


	/**
	 * Measures the view at its parent's exact width with unlimited height to learn its full
	 * height, then grows it from 0 to that height. On the last frame the height is set to
	 * WRAP_CONTENT.
	 */
	private void expand(final View v) {
	    v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
	            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	    // The duration in ms equals the height in dp. For example, 300 px at density 2.0 gives a
	    // 150 ms animation.
	    final int targtetHeight = v.getMeasuredHeight();
	    // The height is zeroed before the view becomes visible, so it does not appear at full size
	    // first.
	    v.getLayoutParams().height = 0;
	    v.setVisibility(View.VISIBLE);
	    Animation a = new Animation()
	    {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            v.getLayoutParams().height = interpolatedTime == 1
	                    ? LayoutParams.WRAP_CONTENT
	                    : (int)(targtetHeight * interpolatedTime);
	            v.requestLayout();
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };

	    // Expansion speed of 1dp/ms
	    a.setDuration((int)(targtetHeight / v.getContext().getResources().getDisplayMetrics().density));
	    v.startAnimation(a);
	}

	/**
	 * Shrinks the view from its last measured height toward 0 and hides it on the final frame.
	 * expand sets the height again itself, so the leftover value does not carry over.
	 */
	private void collapse(final View v) {
	    final int initialHeight = v.getMeasuredHeight();

	    Animation a = new Animation()
	    {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            if(interpolatedTime == 1){
	                v.setVisibility(View.GONE);
	            }else{
	                // For example, with initialHeight 300 at interpolatedTime 0.5, the height
	                // becomes 300 - 150 = 150.
	                v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
	                v.requestLayout();
	            }
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };

	    // 1dp/ms
	    a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
	    v.startAnimation(a);
	}


}
