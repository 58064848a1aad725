/*
 * Watches an EditText and undoes any insertion containing characters outside an allowed set, built
 * from the english_keyboard string resource plus whitespace. beforeTextChanged records where the
 * change starts and onTextChanged records how many characters were inserted. afterTextChanged then
 * checks only that span, cuts it out, restores the cursor and shows a toast. When created with a
 * caller, it also reports the field becoming empty or reaching exactly one character.
 */
package com.cysalin.utils;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.cysalin.R;
import com.cysalin.activity.BaseActivity;

public class InvalidCharacterWatcher implements TextWatcher
{
	public interface IEmptyText
	{
		public void startType(final int emptyViewId);
		public void emptyText(final int emptyViewId);
	}

	private static final Toast invalidCharacterToast = null;

	private int mStart;
	private int mCount;
	/**
	 * Must be a BaseActivity, because afterTextChanged casts it to show the toast.
	 */
	private final Activity mActivity;
	private final EditText mTextToWatch;
	/**
	 * Regex whose character class is the resource text plus \s, anchored at both ends and repeated
	 * with *, so an empty span also matches.
	 */
	private final String mEnglishKeyboard;
	
	private IEmptyText mCaller;
	
	public InvalidCharacterWatcher(EditText _textToWatch, Activity _activity)
	{
		mCount = mStart = 0;
		mCaller = null;
		mActivity = _activity;
		mTextToWatch = _textToWatch;
		mEnglishKeyboard = "^[" + _activity.getResources().getString(R.string.english_keyboard) + "\\s]*$";
	}
	
	/**
	 * The caller must implement IEmptyText, or the cast throws ClassCastException here.
	 */
	public InvalidCharacterWatcher(EditText _textToWatch, FragmentActivity _activity, Object _caller) {
		mCount = mStart = 0;
		mActivity = _activity;
		mTextToWatch = _textToWatch;
		mCaller = (IEmptyText)_caller;
		mEnglishKeyboard = "^[" + _activity.getResources().getString(R.string.english_keyboard) + "\\s]*$";
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		mStart = start;
		if(invalidCharacterToast != null)
			invalidCharacterToast.cancel();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		mCount = count;
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		String text = s.toString();

		// Only the characters just inserted are checked, so invalid characters already in the
		// field are left in place and a deletion is never refused.
		if(!text.substring(mStart, mStart + mCount).matches(mEnglishKeyboard))
		{
			// The listener is detached while setText runs, so its own edit does not re-enter these
			// callbacks, and it is attached again afterwards. For example, typing é after ab,
			// assuming é is not in the allowed set, gives text abé with mStart 2 and mCount 1. The
			// field becomes ab, the cursor goes to 2 and the toast reads é is an invalid
			// character.
			mTextToWatch.removeTextChangedListener(this);
			String allowedText = text.substring(0, mStart); 
			String finalString = "";
			try
			{
				finalString = text.substring(mStart + mCount);
			}
			catch (IndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
			mTextToWatch.setText(allowedText + finalString);
			mTextToWatch.setSelection(mStart);
			
			String errorString = null;
			if(mCount == 1)
				errorString = " is an invalid character";
			else if(mCount > 1)
				errorString = " are invalid characters";
			
			((BaseActivity)mActivity).showToast(text.substring(mStart, mStart + mCount) + errorString);
			mTextToWatch.addTextChangedListener(this);
		}
		
		// These checks use the text as it was before any invalid span was cut out. startType fires
		// whenever the length is exactly one, whether that length was reached by typing or by
		// deleting.
		if(text.isEmpty())
		{
			if(mCaller != null)
				mCaller.emptyText(mTextToWatch.getId());
		}
		else if(text.length()==1)
		{
			if(mCaller != null)
				mCaller.startType(mTextToWatch.getId());
		}
	}

}
