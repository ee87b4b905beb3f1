/*
 * Text input bound to an Element model that validates its text against regular expressions taken
 * from the model. attach binds the model, compiles the patterns, prepares the error icon, sets
 * line mode, hint, keyboard, masking and font, and finally adds a ValidationTextWatcher, which
 * pushes each edit back to the model and shows the icon when isValid fails. The apply and
 * on-changed methods let a model change reapply only the affected part, and all of them do nothing
 * once detach has dropped the binding.
 */
package com.calreren.sdk.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calreren.sdk.DrawableIds;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.Element;
import com.calreren.sdk.scene.PlainComponent;
import com.calreren.sdk.style.FontStyle;
import com.calreren.sdk.style.TextInputStyle;
import com.calreren.sdk.style.TextValidator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class ValidatedEditText extends EditText implements ContentSource {
	@SuppressWarnings("unused")
	private static final String TAG = ValidatedEditText.class.getSimpleName();

	/**
	 * Capitalization codes used only inside applyInputType.
	 */
	private static final int NONE = 0;
	private static final int FIRST = 1;
	private static final int ALL = 2;

	private List<Pattern> patterns = new ArrayList<Pattern>();
	ViewBinding helper;
	/**
	 * Last text seen by the watcher; isValid reads this field, not getText().
	 */
	String currentText = "";
	Drawable errorIcon;

	public ValidatedEditText(Context context) {
		super(context);
	}

	@Override
	public final ViewBinding getContent() {
		return helper;
	}

	private void applyHint(TextInputStyle textInputStyle) {
		if (helper == null || !helper.isAttached() || textInputStyle == null) {
			return;
		}
		String placeholder = textInputStyle.getPlaceholder();
		setHint(placeholder);
		String placeholderStyle = textInputStyle.getPlaceholderColor();
		int parsedColor = CommonUtils.parseColorOrDefault(placeholderStyle, Color.parseColor("#a9a9a9")); // use default greyish
		setHintTextColor(parsedColor);
	}

	/**
	 * Expects a non-null style. "first" adds CAP_SENTENCES and "all" adds CAP_WORDS to the
	 * keyboard's input type; any other value, null or empty adds nothing.
	 */
	private void applyInputType(TextInputStyle textInputStyle) {		
		// use appropriate keyboard
		int inputType = TextInputStyle.toInputType(textInputStyle.getKeyboard());
		// add any overrides
		String capitalization = textInputStyle.getCapitalization();
		int cap = NONE;	
		if (StringUtils.isNotEmpty(capitalization)) {
			if (capitalization.equals("first")) {
				cap = FIRST;
			}
			else if (capitalization.equals("all")) {
				cap = ALL;
			}
		}
		
		switch (cap) {
			case (FIRST): 
				inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES; 
				break;
			case (ALL): 
				inputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS; 
				break;
		}
		setInputType(inputType);
	}

	/**
	 * Expects a non-null style; attach calls it after applyInputType because setInputType can
	 * replace the transformation method.
	 */
	private void applyTransformation(TextInputStyle textInputStyle) {
		if (textInputStyle.isPassword()) {
			setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		else {
			setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
	}

	public final void attach(Activity activity, Element element, ViewGroup parent, FrameLayout.LayoutParams layoutParams) {
		this.helper = new ViewBinding();
		helper.bind(activity, element, this, parent, layoutParams, true);
		helper.applyTextColor();
		loadPatterns();
		
		errorIcon = Helpers.drawable(DrawableIds.errorIcon);
		if(errorIcon != null) {
			// Bounds are needed because setError shows the icon with setCompoundDrawables, which
			// uses the drawable's own bounds.
			errorIcon.setBounds(new Rect(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight()));
		}
		
		// Sets TextView's private cursor drawable resource to 0 through reflection; if the field
		// is missing or inaccessible the exception is swallowed and attach goes on.
		try{
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			f.set(this, 0);
		}
		catch(Exception ignored){}
		
		if (element instanceof PlainComponent) {
			setSingleLine(false);
			setGravity(Gravity.TOP);
		}
		else {
			setSingleLine();
		}
		
		applyHint(element.getRollbackValue());
		applyInputType(element.getRollbackValue());
		applyTransformation(element.getRollbackValue());

		FontStyle.applyTo(this, element.getDefaultValue());
		
		// Added last, so no watcher sees the setup steps above.
		addTextChangedListener(new ValidationTextWatcher(this));
	}

	/**
	 * Clears before reloading, so a reload replaces rather than appends; empty strings and invalid
	 * expressions are skipped, so a bad pattern never blocks input.
	 */
	private void loadPatterns() {
		if (helper == null || !helper.isAttached()) {
			return;
		}
		patterns.clear();
		
		TextValidator validation = ((Element) helper.model).getDateAttrs();
		ArrayList<String> patternStrings = validation != null ? validation.buildPatterns() : null;
		if (patternStrings != null) {
			for (String patternString : patternStrings) {
				try {
					if (StringUtils.isNotEmpty(patternString)) {
						Pattern pattern = Pattern.compile(patternString);
						patterns.add(pattern);
					}
				} 
				catch (IllegalArgumentException ignored) {}
			}
		}
	}

	/**
	 * With patterns cleared isValid returns true, and with the binding gone every other public
	 * method returns early.
	 */
	public final void detach() {
		this.patterns.clear();
		if (helper != null) {
			helper.destroy();
			helper = null;
		}
	}

	/**
	 * Apply individual input text style property
	 */
	public final void applyProperty(int keyId) {
		if (helper == null || !helper.isAttached()) {
			return;
		}
		TextInputStyle textInputStyle = ((Element) helper.model).getRollbackValue();
		// Keys 126 and 127 reapply the hint, 128 and 129 the input type, 125 the masking; other
		// keys are ignored.
		switch (keyId) {
			case 126:
			case 127:  
				applyHint(textInputStyle);
				break;
			case 128: 
			case 129: 
				applyInputType(textInputStyle);
				break;
			case 125:
				applyTransformation(textInputStyle);
				break;
		}
	}

	/**
	 * Applies given text value
	 */
	public final void syncText() {
		if (helper == null || !helper.isAttached()) {
			return;
		}
		String newValue = ((Element) helper.model).getValue();
		String currentValue = getText().toString();
		// Only differing text is set, since setText fires the watcher, which writes the value back
		// to the model.
		if (!Helpers.textEquals(newValue, currentValue, true)) {
			setText(newValue);
		}
	}

	public final void applyStyle(int property) {
		if (helper == null || !helper.isAttached()) {
			return;
		}
		switch (property) {
			case 110:
			case 111:
			case 112:
			case 113:
				FontStyle.applyTo(this, ((Element) helper.model).getDefaultValue());
				break;
			}
	}

	public final boolean isValid() {
		// Every pattern must match the whole text, and with no patterns the text is valid.
		// Example: with \d+ the text 12a fails.
		if (patterns != null && patterns.size() > 0) {
			for (Pattern pattern : patterns) {
				boolean matches = pattern.matcher(currentText).matches();
				if (!matches) {
					return false;
				}
			}
		}
		return true;
	}

	public final void onValidationChanged(int property) {
		if (helper == null || !helper.isAttached()) {
			return;
		}
		// Reloads patterns for keys 131 to 136 but does not recheck the current text; the icon
		// updates on the next edit.
		switch (property) {
			case 131:
			case 132:
			case 133:
			case 134:
			case 135:
			case 136:
				loadPatterns();
				break;
		}
	}
	
	/**
	 * Ignores the message and shows the icon as the right compound drawable, or clears it when the
	 * icon is null.
	 */
	@Override
	public void setError(CharSequence error, Drawable icon) {
		setCompoundDrawables(null, null, icon, null);
	}
}
