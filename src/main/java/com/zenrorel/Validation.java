package com.zenrorel;

import android.util.Patterns;
import android.widget.EditText;

import com.telrovo.zenrorel.R;

public class Validation {

	// Sets the field's error while it is empty and clears it once it has text.
	public static boolean hasText(EditText editText) {
		if (editText.getText().toString().trim().length() == 0) {
			editText.setError(editText.getResources().getText(R.string.empty));
			return false;
		}
		editText.setError(null);
		return true;
	}

	// An empty field passes only when it is not required; callers set their own errors.
	public static boolean isEmailAddress(EditText editText, boolean required) {
		String text = editText.getText().toString().trim();
		if (text.length() == 0) {
			return !required;
		}
		return Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}
}
