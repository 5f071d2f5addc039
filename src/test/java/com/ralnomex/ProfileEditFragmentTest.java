/*
 * Tests the edit screen for a client's car. Saving must refuse an empty plate, upper-case the
 * plate, store the brand, model and colour chosen in the spinners, then restart ProfileActivity.
 * Back leaves silently after a spinner-only change but asks first when the plate text changed.
 * Server answers that arrive after the user has left must still update the session. select waits
 * for a spinner's list to hold the item before choosing it, and discardDialogShowing recognises
 * the confirmation by its title.
 */
package com.ralnomex;

import static com.ralnomex.ProfileActivityTest.edit;
import static com.ralnomex.ProfileActivityTest.open;
import static com.ralnomex.ProfileActivityTest.profileOnServer;
import static com.ralnomex.ProfileActivityTest.shown;
import static com.ralnomex.ProfileActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralnomex.activities.ProfileActivity;
import com.ralnomex.fragments.ProfileEditFragment;
import com.ralnomex.fragments.ProfileWithCarFragment;
import com.ralnomex.utils.SessionManagement;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditFragmentTest {

	@SuppressWarnings("unchecked")
	static void select(Spinner s, String item) {
		// Waits until the item sits past position 0; getPosition returns -1 while it is absent.
		HostSupport.waitUntil(item, () -> ((ArrayAdapter<String>) s.getAdapter()).getPosition(item) > 0);
		s.setSelection(((ArrayAdapter<String>) s.getAdapter()).getPosition(item));
	}

	@Test
	public void savesTheCar() throws Exception {
		ProfileActivity a = open("100014");
		View v = edit(a);
		EditText plate = v.findViewById(R.id.editText1);
		assertEquals("IS34XYZ", plate.getText().toString());
		assertEquals("BMW", ((Spinner) v.findViewById(R.id.spinner1)).getSelectedItem());

		plate.setText("");
		// With an empty plate the save button stays on the screen and shows a toast instead.
		a.btn.performClick();
		HostSupport.waitUntil("the refusal", () -> "You must enter a licence plate number to save your car"
				.equals(ShadowToast.getTextOfLatestToast()));

		// Lower-case input comes back as IS99TDX on the server and in the session.
		plate.setText("is99tdx");
		select(v.findViewById(R.id.spinner1), "Audi");
		select(v.findViewById(R.id.spinner2), "A4");
		select(v.findViewById(R.id.spinner3), "Yellow");
		a.btn.performClick();
		// A successful save finishes this activity and starts a new ProfileActivity.
		HostSupport.waitUntil("the saved profile", a::isFinishing);
		assertEquals(ProfileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		SessionManagement sm = new SessionManagement(a);
		JSONObject car = profileOnServer(a).getJSONArray("rows_cars").getJSONObject(0);
		assertEquals("IS99TDX Audi A4 Yellow", car.getString("license_plate") + " " + car.getString("brand")
				+ " " + car.getString("model") + " " + car.getString("color"));
		assertEquals(car.getString("id") + "IS99TDX", sm.getCarId() + sm.getCarPlate());
	}

	@Test
	public void asksBeforeDiscardingChanges() throws Exception {
		ProfileActivity a = open("100012");
		View back = a.getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
		// A spinner-only change does not count as a change for the discard dialog.
		select(edit(a).findViewById(R.id.spinner3), "Black");
		back.performClick();
		HostSupport.waitUntil("the profile", () -> shown(a) instanceof ProfileWithCarFragment);
		assertFalse(discardDialogShowing());

		View v = edit(a);
		((EditText) v.findViewById(R.id.editText1)).setText("B111CAX");
		back.performClick();
		assertTrue(discardDialogShowing());
		// The negative button keeps the user on the edit screen with the change.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		HostSupport.waitUntil("the dialog to close", () -> !discardDialogShowing());
		assertTrue(shown(a) instanceof ProfileEditFragment);

		back.performClick();
		assertTrue(discardDialogShowing());
		// The positive button drops the change: the profile shows the old plate and isModified is
		// false again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HostSupport.waitUntil("the profile", () -> shown(a) instanceof ProfileWithCarFragment);
		assertEquals("B111CAR", text(shown(a).getView(), R.id.textView3));
		assertFalse(ProfileActivity.isModified);
	}

	@Test
	public void answersAfterLeavingTheScreenStillKeepTheSession() throws Exception {
		HostSupport.startServer();
		// Gives 100015 a car first, so the edit screen and the delete button have one to work on.
		HostSupport.api("client-add-car", "token", HostSupport.signIn("100015").getString("token"), "license_plate", "B997DET");
		ProfileActivity a = open("100015");
		((EditText) edit(a).findViewById(R.id.editText1)).setText("B998DET");
		a.btn.performClick();
		// Leaving right after saving means the answer arrives after the screen is gone; the static
		// plate and the session must still take it.
		a.onBackPressed();
		HostSupport.waitUntil("the saved car", () -> "B998DET".equals(ProfileActivity.plate));
		SessionManagement sm = new SessionManagement(a);
		assertEquals("B998DET", sm.getCarPlate());

		shown(a).getView().findViewById(R.id.delete).performClick();
		a.onBackPressed();
		// Same for deletion: the car id clears even though the screen was left.
		HostSupport.waitUntil("the deleted car", () -> sm.getCarId().equals(""));
	}

	static boolean discardDialogShowing() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only a showing dialog with this title counts; no dialog, a closed one or another title
		// gives false.
		return d != null && d.isShowing() && "Data has been changed".equals(shadowOf(d).getTitle().toString());
	}
}
