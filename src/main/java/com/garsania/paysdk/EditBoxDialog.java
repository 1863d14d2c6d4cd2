/*
 * Shows a full-screen translucent dialog with a text field and cancel and confirm buttons in one
 * row, used to collect text from the user. The constructor only stores the hint, preset text,
 * input mode, input flag, return-key type and maximum length. onCreate then builds the views and
 * turns those integer codes into Android input-type bits and IME options. Confirming by button or
 * by the keyboard's action key passes the text through stringFliter, which escapes chars outside
 * the allowed ranges, and then to the send callback. Cancelling by button or Back calls the cancel
 * callback, and each path hides the soft keyboard before dismissing.
 */
package com.garsania.paysdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.garsania.paysdk.utils.LogUtils;
import com.garsania.paysdk.utils.SpacingMarkInputFilter;

public class EditBoxDialog extends Dialog {
	private Button mCancelButton;
	private Button mSendButton;
	/**
	 * Created in onCreate and read by openKeyboard, closeKeyboard and Hide, so those must not run
	 * before the dialog has been created.
	 */
	private EditText mInputEditText;

	private final String mTitle;
	private final String mMessage;
	private final int mInputMode;
	private final int mInputFlag;
	private final int mReturnType;
	private final int mMaxLength;
	private boolean mIsMultiline;
	
	/**
	 * Input-type bits built from mInputMode and mInputFlag in onCreate; both start at 0 and are
	 * OR-ed together for setInputType.
	 */
	private int mInputModeContraints;
	private int mInputFlagConstraints;
	
	/**
	 * Mode codes 0 to 6 come from the caller; any other value leaves the mode bits at 0.
	 */
	private final int kEditBoxInputModeAny = 0;
	private final int kEditBoxInputModeEmailAddr = kEditBoxInputModeAny + 1;
	private final int kEditBoxInputModeNumeric = kEditBoxInputModeAny + 2;
	private final int kEditBoxInputModePhoneNumber = kEditBoxInputModeAny + 3;
	private final int kEditBoxInputModeUrl = kEditBoxInputModeAny + 4;
	private final int kEditBoxInputModeDecimal = kEditBoxInputModeAny + 5;
	private final int kEditBoxInputModeSingleLine = kEditBoxInputModeAny + 6;
	
	/**
	 * Flag codes 0 to 4, where 0 means password, so a caller wanting visible text must pass 1 to 4
	 * or an unknown value, which adds no flag bits.
	 */
	private final int kEditBoxInputFlagPassword = 0;
	private final int kEditBoxInputFlagSensitive = kEditBoxInputFlagPassword + 1;
	private final int kEditBoxInputFlagInitialCapsWord = kEditBoxInputFlagPassword + 2;
	private final int kEditBoxInputFlagInitialCapsSentence = kEditBoxInputFlagPassword + 3;
	private final int kEditBoxInputFlagInitialCapsAllCharacters = kEditBoxInputFlagPassword + 4;
	
	/**
	 * Return-key codes 0 to 4; unknown values get the same IME action as 0.
	 */
	private final int kKeyboardReturnTypeDefault = 0;
	private final int kKeyboardReturnTypeDone = kKeyboardReturnTypeDefault + 1;
	private final int kKeyboardReturnTypeSend = kKeyboardReturnTypeDefault + 2;
	private final int kKeyboardReturnTypeSearch = kKeyboardReturnTypeDefault + 3;
	private final int kKeyboardReturnTypeGo = kKeyboardReturnTypeDefault + 4;

	/**
	 * Optional listeners, read only when the user finishes, so they can be set any time before
	 * that; an unset one is simply skipped.
	 */
	private DialogCallback m_cancelCallback = null;
	private DialogCallback m_sendCallback = null;
	
	/**
	 * Nothing is built here; onCreate reads every stored setting. The translucent full-screen
	 * theme keeps what lies under the dialog visible around the input row.
	 */
	public EditBoxDialog(Context context, String title, String message, int inputMode, int inputFlag, int returnType, int maxLength) 
    { 
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen); 
        
        mTitle = title;
        mMessage = message;
        mInputMode = inputMode;
        mInputFlag = inputFlag;
        mReturnType = returnType;
        mMaxLength = maxLength;
    } 

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LogUtils.logInfo("EditBoxDialog", " onCreate ");

		/****************************************************************************/
		/**********************Create And Set ContentView**************************/
		LayoutParams contentViewLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		contentViewLayoutParams.gravity = Gravity.BOTTOM;

		
		// Horizontal row: the text field takes the spare width through weight 1, and the two
		// buttons wrap their content.
		LinearLayout buttonlayout = new LinearLayout(getContext());
		buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonlayout.setBackgroundResource(R.drawable.editbox_back);
		buttonlayout.setFocusable(true);
        buttonlayout.setFocusableInTouchMode(true);
		
		mInputEditText = new EditText(getContext());
		LinearLayout.LayoutParams edittextLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Margins are given in dips and converted, e.g. 20 dips at density 1.5 becomes 30 px.
		edittextLayoutParams.leftMargin = convertDipsToPixels(20);
		edittextLayoutParams.rightMargin = convertDipsToPixels(20);
		edittextLayoutParams.bottomMargin = convertDipsToPixels(10);
		edittextLayoutParams.topMargin = convertDipsToPixels(10);
		edittextLayoutParams.weight = 1;
		edittextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		mInputEditText.setId(1);
		mInputEditText.setBackgroundResource(R.drawable.input_back);
		buttonlayout.addView(mInputEditText, edittextLayoutParams);
		
		// These params are shared by both buttons, so changing them moves cancel and confirm
		// together.
		LinearLayout.LayoutParams cancelbuttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cancelbuttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		cancelbuttonLayoutParams.leftMargin = convertDipsToPixels(0);
		cancelbuttonLayoutParams.rightMargin = convertDipsToPixels(20);
		cancelbuttonLayoutParams.bottomMargin = convertDipsToPixels(7);
		cancelbuttonLayoutParams.topMargin = convertDipsToPixels(7);

		mCancelButton = new Button(getContext());
		mCancelButton.setText(R.string.edit_box_cancel_button);
		mCancelButton.setTextColor(Color.WHITE) ;
		mCancelButton.setTextSize(24);
		mCancelButton.setBackgroundResource(R.drawable.cancel_button_selector);

		buttonlayout.addView(mCancelButton, cancelbuttonLayoutParams);
		
		mSendButton = new Button(getContext());

		mSendButton.setText(R.string.edit_box_confirm_button);
		mSendButton.setTextColor(Color.WHITE) ;
		mSendButton.setTextSize(24);
		mSendButton.setBackgroundResource(R.drawable.send_button_selector);

		buttonlayout.addView(mSendButton, cancelbuttonLayoutParams);
		
		// Text is escaped before reaching the send callback, and the keyboard is hidden while the
		// field is still attached, before dismiss removes the window.
		mSendButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{   
				String inputfield = mInputEditText.getText().toString();
				
				String newText = stringFliter(inputfield);
				LogUtils.logInfo("InputEditText", "inputfield newText : " + newText);
				doSendCallBack(newText);
				closeKeyboard();
				dismiss();
			}
		});
		// Cancel passes no text, only the no-argument callback form.
		mCancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{   
				doCancelCallBack();
				closeKeyboard();
				dismiss();
			}
		});

		setContentView(buttonlayout, contentViewLayoutParams);         
        
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	
		// The title becomes the hint only when non-empty; any exception is logged and building
		// carries on.
		try
		{
			if(mTitle!=null && !mTitle.isEmpty() )
			{
				mInputEditText.setHint(mTitle);
			}
		}
		catch(Exception e)
		{
			LogUtils.logError("EditBoxDialog", e.toString());
		}

		// Preset text; the delayed task below places the cursor after it.
		mInputEditText.setText(mMessage);
		
		int oldImeOptions = mInputEditText.getImeOptions();
		// NO_EXTRACT_UI stops the keyboard from switching to its full-screen extract editor, so
		// the dialog's own field stays in use.
		int newImeOptions = oldImeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		mInputEditText.setImeOptions(newImeOptions);

		// Captured after NO_EXTRACT_UI is added, so every return-type branch below keeps that
		// flag.
		int imeOptionsNewS = mInputEditText.getImeOptions();
		// Maps the mode code to input-type bits; only mode 0 is multi-line, e.g. mode 1 gives
		// TYPE_CLASS_TEXT with the email variation.
		switch (mInputMode)
		{
			case kEditBoxInputModeAny:
				mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
				break;

			case kEditBoxInputModeEmailAddr:
				mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				break;

			case kEditBoxInputModeNumeric:
				mInputModeContraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
				break;

			case kEditBoxInputModePhoneNumber:
				mInputModeContraints = InputType.TYPE_CLASS_PHONE;
				break;

			case kEditBoxInputModeUrl:
				mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
				break;

			case kEditBoxInputModeDecimal:
				mInputModeContraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
				break;

			case kEditBoxInputModeSingleLine:
				mInputModeContraints = InputType.TYPE_CLASS_TEXT;

			default:
				break;
		}

		if (mIsMultiline)
		{
			mInputModeContraints |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}

		// mInputFlagConstraints is still 0 here, so only the mode bits apply; the type is set
		// again below with both parts.
		mInputEditText.setInputType(mInputModeContraints | mInputFlagConstraints);

		// One flag code applies, e.g. mode 0 with flag 3 gives TYPE_CLASS_TEXT, MULTI_LINE and
		// CAP_SENTENCES together.
		switch (mInputFlag)
		{
			case kEditBoxInputFlagSensitive:
				mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
				break;

			case kEditBoxInputFlagPassword:
				// The password variation takes the place of the mode's own (URL, e-mail).
				mInputModeContraints &= ~InputType.TYPE_MASK_VARIATION;
				mInputFlagConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
				break;

			case kEditBoxInputFlagInitialCapsWord:
				mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_WORDS;

				break;

			case kEditBoxInputFlagInitialCapsSentence:
				mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
				break;

			case kEditBoxInputFlagInitialCapsAllCharacters:
				mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
				break;

			default:
				break;
		}

		// Mode and flag bits are OR-ed together, so a password flag adds TYPE_CLASS_TEXT to
		// whatever class the mode chose; the number and phone modes are set apart below.
		mInputEditText.setInputType(mInputModeContraints | mInputFlagConstraints);
		
		// Numeric, decimal or phone plus password replaces the combined type outright with a
		// numeric password type.
		if((kEditBoxInputModeNumeric == mInputMode || kEditBoxInputModeDecimal == mInputMode || kEditBoxInputModePhoneNumber == mInputMode) && mInputFlag == kEditBoxInputFlagPassword)
		{
			mInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		}
		
		int imeOptionsNew;
		
		
		
		// Each branch ORs one IME action onto the options captured above; setInputType does not
		// change these, so NO_EXTRACT_UI survives.
		switch (mReturnType)
	      {
	        case kKeyboardReturnTypeDefault:
	        	imeOptionsNew = imeOptionsNewS | EditorInfo.IME_ACTION_NONE;
	        	
	        	mInputEditText.setImeOptions(imeOptionsNew);
	        	
	        	break;
	      case kKeyboardReturnTypeDone:
	    	  imeOptionsNew = imeOptionsNewS | EditorInfo.IME_ACTION_DONE;
	    	  mInputEditText.setImeOptions(imeOptionsNew);
	        	break;
	      case kKeyboardReturnTypeSend:
	    	  imeOptionsNew = imeOptionsNewS | EditorInfo.IME_ACTION_SEND;
	        	mInputEditText.setImeOptions(imeOptionsNew);
	        	break;
	      case kKeyboardReturnTypeSearch:
	        	imeOptionsNew = imeOptionsNewS | EditorInfo.IME_ACTION_SEARCH;
	        	mInputEditText.setImeOptions(imeOptionsNew);
	        	break;
	        	
	      case kKeyboardReturnTypeGo:
	        	imeOptionsNew = imeOptionsNewS | EditorInfo.IME_ACTION_GO;
	        	mInputEditText.setImeOptions(imeOptionsNew);
	        	break;
	        default:
	        	imeOptionsNew = imeOptionsNewS | EditorInfo.IME_ACTION_NONE;
	        	mInputEditText.setImeOptions(imeOptionsNew);
	        	break;
	       }
		
		// A length limit applies only for positive values, and 0 or less leaves the field
		// unlimited here; setFilters replaces the field's filter list with this single filter.
		if (mMaxLength > 0) 
		{  
			InputFilter[] inputFilters = { new SpacingMarkInputFilter(mMaxLength) };
			mInputEditText.setFilters(inputFilters);
        }
		
		// Handler() binds to the thread running onCreate, so about 200 ms later the task runs
		// there, focusing the field, moving the cursor to the end of the preset text and showing
		// the keyboard.
		Handler handler = new Handler();
		
		handler.postDelayed(new Runnable() 
        {
            public void run() 
            {     
            	mInputEditText.requestFocus();
            	mInputEditText.setSelection(mInputEditText.length());
            	openKeyboard();
            }
        }, 200);
		
		// The keyboard's action key confirms the same way as the send button.
		mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{    
    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
    		{ 
    			// Confirms on any action id other than IME_NULL, and on IME_NULL only for a
    			// key-down event, so an IME_NULL key-up returns false without sending.
    			if (actionId != EditorInfo.IME_NULL || (actionId ==EditorInfo.IME_NULL && event!=null && event.getAction() == KeyEvent.ACTION_DOWN))
				{

					String inputfield = mInputEditText.getText().toString();

					String newText = stringFliter(inputfield);
					doSendCallBack(newText);

					closeKeyboard();
					dismiss();
					return true;
				}
    			else if(event!=null && event.getAction() == KeyEvent.ACTION_DOWN)
    			{
    				doCancelCallBack();
    				closeKeyboard();
    				dismiss();
    				return true;
    			}
    			
    			return false;
    		}
		});

	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
        // Back is consumed here, so the dialog's default back handling does not run. The cancel
        // callback fires, the keyboard is closed and the dialog is dismissed.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
        	System.out.println("按下了back键  RoomChatDialog onKeyDown()");
        	doCancelCallBack();
        	closeKeyboard();
        	dismiss();
        	return true;
        }
        else{
        	
        return super.onKeyDown(keyCode, event);
        }
    }
	
	/**
	 * Multiplies dips by screen density and rounds to whole pixels, e.g. 7 dips at density 1.5 is
	 * 10.5, rounded to 11.
	 */
	private int convertDipsToPixels(float dips)
    {
		  return Math.round(dips * (getContext().getResources().getDisplayMetrics().density));
    }
	
	/**
	 * Asks the input method to show the keyboard for the field; the delayed task calls it once the
	 * field has focus.
	 */
	private void openKeyboard()
	{
	  InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	  imm.showSoftInput(mInputEditText, 0);
	}
	  
	/**
	 * Hides by the field's window token, so it must run while the dialog is still showing; every
	 * close path therefore calls it before dismiss.
	 */
	private void closeKeyboard()
	{
	  InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	  imm.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0);
	}

	public void setCancelCallBack(DialogCallback cancelCallback)
	{
		m_cancelCallback = cancelCallback;
	}

	/**
	 * Public, so outside code can trigger it too; it does nothing while no cancel callback is set.
	 */
	public void doCancelCallBack()
	{
		if(m_cancelCallback!=null)
		{
			m_cancelCallback.doCallback();
		}

	}

	public void setSendCallBack(DialogCallback sendCallback)
	{
		m_sendCallback = sendCallback;
	}
	/**
	 * Forwards the text unchanged, already escaped when called from this dialog; it does nothing
	 * while no send callback is set.
	 */
	public void doSendCallBack(String pText)
	{
		if(m_sendCallback!=null)
		{
			m_sendCallback.doCallback(pText);
		}
	}
	
	/**
	 * Closes without calling either callback, unlike the buttons, Back and the keyboard action
	 * key.
	 */
	public void Hide()
	{
		closeKeyboard();
        dismiss();
	}

	
	/* 特殊表情处理 */
    public String stringFliter(String str) {
        String patten = "";
        int strSize = str.length();
		for (int i = 0; i < strSize; i++)
		{
			char temp = str.charAt(i);
			if (!isNotEmojiCharacter(temp))
			{
				String unicodeHex = Integer.toHexString(temp);
				patten = patten + "\\u" + unicodeHex;
			}
			else
			{
				patten = patten + temp;
			}
		}
        return patten;

    }
    
    
    /**
     * Tests one UTF-16 char: true for NUL, tab, LF, CR, 0x20 to 0xD7FF and 0xE000 to 0xFFFD.
     * Surrogate halves, other control chars and 0xFFFE or 0xFFFF give false, so any char outside
     * the basic plane, such as most emoji, is escaped by stringFliter.
     */
    private boolean isNotEmojiCharacter(char codePoint) 
    {
        return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) ||
                        (codePoint == 0xD) || ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                        ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) || ((codePoint >= 0x10000)
                        && (codePoint <= 0x10FFFF));
            
    }


}
