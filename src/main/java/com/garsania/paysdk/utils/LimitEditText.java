package com.garsania.paysdk.utils;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * EditText whose committed text is capped by a character count that skips non-spacing marks. Zero
 * or a negative max, including the default -1, means no cap.
 */
public class LimitEditText  extends EditText {
	public int CharacterSpacingMarkMax = -1;			
	public LimitEditText(Context context) {
		super(context);

		
	}

	public LimitEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public LimitEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	
	
	public void SetCharacterSpacingMarkMax(int characterSpacingMarkMax)
	{	
		CharacterSpacingMarkMax = characterSpacingMarkMax;
	}


	
	class CustomInputConnecttion extends InputConnectionWrapper implements InputConnection{
		StringBuilder stripped = new StringBuilder();

		public CustomInputConnecttion(InputConnection target, boolean mutable) {
			super(target, mutable);
			
		}
		/**
		 * A commit that would push the count over the max is rejected whole, not truncated. The
		 * count is the current text with the new text in place of the composing text, or else of
		 * the selection, which the commit replaces.
		 */
		@Override
			 public boolean commitText(CharSequence text, int newCursorPosition) {
			 if(CharacterSpacingMarkMax <= 0)
			 {
			 	return super.commitText(text, newCursorPosition);
			 }
			 
			 Editable current = LimitEditText.this.getText();
			 int start = BaseInputConnection.getComposingSpanStart(current);
			 int end = BaseInputConnection.getComposingSpanEnd(current);
			 if (start < 0) {
				 // No composing text: the selection is replaced, or with none the text goes in at 0.
				 start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
				 end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
			 }
			 String input = current.subSequence(0, start)
					 + text.toString() + current.subSequence(end, current.length());
			 
			if(CharSequenceSpacingMarkLength(input)
					 > CharacterSpacingMarkMax)
			 {
			 	return false;
			 }

			 return super.commitText(text, newCursorPosition);
		}
		/**
		 *unicode 计算字符串显示的长度
	     */

		private int CharSequenceSpacingMarkLength(String str)
		{
			// Counts UTF-16 units that are not non-spacing marks. A surrogate pair counts as two.
			// A null argument throws at str.length().
			if(str != null && str.length() == 0)
			{
				return 0;
			}
			
			int charNum = 0;
	 
			for (int i = 0; i < str.length(); i++) {
				int type = Character.getType(str.charAt(i));
				if (type != Character.NON_SPACING_MARK) {
					charNum += 1;
				}

			}
			return (charNum);
		}
    }

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection conn = super.onCreateInputConnection(outAttrs);
		// The wrapper forwards every call except commitText to the stock connection.
		return new CustomInputConnecttion(conn,false);
	}

}
