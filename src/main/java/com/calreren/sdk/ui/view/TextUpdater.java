/*
 * UI-thread step that refreshes masked from the model and sets the text, spanned for markup or
 * transformed plain text otherwise, then redraws.
 */
package com.calreren.sdk.ui.view;

final class TextUpdater implements Runnable {
	private StyledTextView owner;
	TextUpdater(StyledTextView owner) { this.owner = owner; }
	@Override
	public final void run() {
		com.calreren.sdk.scene.TextComponent model = (com.calreren.sdk.scene.TextComponent)owner.binding.model;
		owner.masked = model.isMarkup();
		if (owner.masked) {
			owner.setText(model.toSpanned());
		} else {
			owner.setText(model.getTransformedText());
		}
		owner.invalidate();
	}
}
