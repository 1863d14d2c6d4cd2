/*
 * Input filter that limits an edit field to a maximum count of characters, where non-spacing
 * combining marks are not counted. It builds the text as it would read after the edit and rejects
 * the whole insertion if the count exceeds the limit.
 */
package com.garsania.paysdk.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class SpacingMarkInputFilter implements InputFilter {
	private int mSpacingMarkMaxLength=0;

	public SpacingMarkInputFilter(int maxlen) {
		mSpacingMarkMaxLength=maxlen;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		// Counts the existing text with dstart..dend replaced by the inserted text.
		String newText = dest.subSequence(0, dstart) + source.toString() + dest.subSequence(dend, dest.length());
		int count = CharSequenceSpacingMarkLength(newText);

		if (count < 0) {
			return "";
		}

		if (count > this.mSpacingMarkMaxLength) {
			// Returning "" drops the entire inserted text, while returning source accepts it
			// unchanged.
			return "";
		}
		return source;
	}

	private int CharSequenceSpacingMarkLength(String charSequence) {
		if (charSequence != null && charSequence.length() == 0) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < charSequence.length(); i++) {
			// Combining marks ride on the preceding character; for example, a letter followed by
			// one combining mark counts as 1.
			if (Character.getType(charSequence.charAt(i)) == Character.NON_SPACING_MARK) {
				continue;
			}
			count++;
		}
		return count;
	}
}
