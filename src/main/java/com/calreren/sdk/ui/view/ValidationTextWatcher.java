/*
 * Keeps ValidatedEditText in step with each edit: records the text, writes it to the bound
 * Element, then shows or clears the error icon according to isValid.
 */
package com.calreren.sdk.ui.view;

import android.text.Editable;
import android.text.TextWatcher;

import com.calreren.sdk.scene.Element;

final class ValidationTextWatcher implements TextWatcher {

	private ValidatedEditText editText;
	
	ValidationTextWatcher(ValidatedEditText editText) {
		this.editText = editText;
	}
	
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		editText.currentText = s.toString();
		if (editText.helper != null && editText.helper.isAttached()) {
			((Element) editText.helper.model).setValue(editText.currentText);	
		}
		// Validity is checked after currentText is updated, since isValid reads that field.
		editText.setError(null, editText.isValid() ? null : editText.errorIcon);
	}

	@Override
	public final void afterTextChanged(Editable s) { }
}
