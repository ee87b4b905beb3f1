/*
 * Builds settings and login screens in code, using the core activity as the context for each view.
 * createSettingsTable stacks rows from createSettingsRow, each pairing a label with a switch, an
 * edit field or a read-only text chosen by a type code. Each input gets a fixed numeric ID, which
 * is how the controls can later be found with findViewById. createPasswordField and
 * createLoginForm return text inputs, with password entry masked.
 */
package com.calreren.sdk.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.ui.activity.JGOMainActivity;

public class SettingsViews
{
	
	private static final String TAG = SettingsViews.class.getSimpleName();

	/**
	 * Single-line, left-aligned field with 10 dp padding converted to pixels; the password input
	 * variation and the transformation method both mask the typed characters.
	 */
	public static EditText createPasswordField()
	{
		Context context = CalrerenCore.getInstance().getActivity();
		EditText passwordInput = new EditText(context);
		int padding = CommonUtils.dpToPxInt(10);
		passwordInput.setPadding(padding, padding, padding, padding);
		passwordInput.setGravity(Gravity.LEFT);
		passwordInput.setSingleLine(true);
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		return passwordInput;
	}
	
	public static TableLayout createSettingsTable(boolean showProperty)
	{
		JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
		TableLayout view = new TableLayout(activity);
		
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(CommonUtils.dpToPxInt(10),0,CommonUtils.dpToPxInt(10),0);
		view.setLayoutParams(params);
		view.setGravity(Gravity.CENTER);
		// Column 0 holds the labels, so stretching column 1 gives the spare width to the controls.
		view.setColumnStretchable(1, true);
		// With showProperty false, the Property row and its ID 30001 are never created, so a
		// lookup of 30001 returns null.
		if (showProperty)
			view.addView(createSettingsRow("Property", 30001, 0));
		// Type codes passed to createSettingsRow: 0 is an editable field, 1 a switch, 2 a
		// read-only right-aligned text.
		view.addView(createSettingsRow("Server", 30002, 0));
		view.addView(createSettingsRow("Secure", 30003, 1));
		view.addView(createSettingsRow("Clear Data", 30004, 1));
		view.addView(createSettingsRow("Debug", 30005, 1));
		view.addView(createSettingsRow("Device Token", 30006, 2));
		return view;
	}

	/**
	 * Builds one row: a medium-text label, then a control chosen by type that receives the given
	 * ID. A type other than 0, 1 or 2 yields a row with only the label, which has no ID. TargetApi
	 * lets the M-only setTextAppearance(int) calls compile, and each of them sits behind a runtime
	 * SDK check.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static TableRow createSettingsRow(String text, int id, int type)
	{
		JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
		TableRow row = new TableRow(activity);
		row.setBackground(null);
		TableRow.LayoutParams params0 = new TableRow.LayoutParams();
		// The label gets a 5 dp left margin and no other margins.
		params0.setMargins(CommonUtils.dpToPxInt(5),0,0,0);

		TextView rowText = new TextView(activity);
		int padding = CommonUtils.dpToPxInt(3);
		rowText.setPadding(padding, padding, padding, padding);
		
		rowText.setText(text);
		// setTextAppearance(int) exists only from Android 6.0 (M); older releases need the form
		// that takes a Context.
		if(CommonUtils.isSdkAtLeast(Build.VERSION_CODES.M))
		{
			rowText.setTextAppearance(android.R.style.TextAppearance_Medium);
		}
		else
		{
			rowText.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
		}
		row.addView(rowText, params0);

		if (type == 1)
		{
			Switch switchView = new Switch(activity);
			TableRow.LayoutParams params1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			
			switchView.setId(id);
			try
			{
				// Reflection probes for setShowText before calling it; when the method is missing,
				// the exception is caught and the switch keeps its default look.
				Switch.class.getMethod("setShowText", boolean.class);
				
				switchView.setShowText(true);
			}
			catch (NoSuchMethodException e)
			{
				// Do nothing.
			}
			catch (SecurityException e)
			{
				// Do nothing.
			}
			row.addView(switchView, params1);
			
			// Android 6.0 and above...
			if(CommonUtils.isSdkAtLeast(Build.VERSION_CODES.M))
			{
				// Only applied from M upward; on older releases the switch text keeps its theme
				// style.
				switchView.setSwitchTextAppearance(activity, android.R.style.TextAppearance_Medium);
			}
		}
		else if (type == 0)
		{
			EditText inputView = new EditText(activity);
			TableRow.LayoutParams params2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			
			inputView.setId(id);
			inputView.setSingleLine();
			row.addView(inputView, params2);
		}
		else if (type == 2)
		{
			TextView textView = new TextView(activity);
			TableRow.LayoutParams params2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			// A 10 dp right margin keeps the right-aligned value away from the table edge.
			params2.setMargins(0, 0, CommonUtils.dpToPxInt(10), 0);
			// Android 6.0+ support
			if(CommonUtils.isSdkBelow(Build.VERSION_CODES.M))
			{
				textView.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
			}
			else
			{
				textView.setTextAppearance(android.R.style.TextAppearance_Medium);
			}
			textView.setGravity(Gravity.RIGHT);
			
			textView.setId(id);
			row.addView(textView, params2);
		}
		return row;
	}

	/**
	 * FILL_PARENT is the older name for MATCH_PARENT, hence the deprecation suppression. The
	 * password field's left margin is 16 dp against the username's 8 dp, so it sits slightly
	 * indented.
	 */
	@SuppressWarnings("deprecation")
	public static LinearLayout createLoginForm()
	{		
		JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
		LinearLayout view = new LinearLayout(activity);

		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.CLIP_VERTICAL);
		int padding = CommonUtils.dpToPxInt(5);
		view.setPadding(padding, padding, padding, padding);
		
		// LinearLayout parameters built from FrameLayout size constants, which share the ViewGroup
		// values, so MATCH_PARENT means the same here.
		LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params0.leftMargin = CommonUtils.dpToPxInt(8);
		params0.topMargin = CommonUtils.dpToPxInt(4);
		params0.rightMargin = CommonUtils.dpToPxInt(4);
		params0.bottomMargin = CommonUtils.dpToPxInt(4);
		EditText inputView0 = new EditText(activity);
		// Fixed IDs 2000 and 2001 let callers find the username and password fields. The password
		// field uses a masking input type.
		inputView0.setId(2000);
		inputView0.setHint("Username");
		view.addView(inputView0, params0);
		
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params1.leftMargin = CommonUtils.dpToPxInt(16);
		params1.topMargin = CommonUtils.dpToPxInt(4);
		params1.rightMargin = CommonUtils.dpToPxInt(4);
		params1.bottomMargin = CommonUtils.dpToPxInt(4);
		EditText inputView1 = new EditText(activity);
		inputView1.setId(2001);
		inputView1.setHint("Password");
		inputView1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		view.addView(inputView1, params1);
		
		return view;
	}
}
