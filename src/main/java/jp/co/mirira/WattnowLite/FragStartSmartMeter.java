/*
 * Splits a smart meter ID across eight four-character boxes and a password across three, and moves
 * focus between the boxes as the user types. The boxes are pre-filled from the static
 * HajimeActivity.mID and mPass values when the ID is non-empty. Otherwise, when a tablet ID is
 * stored, they are pre-filled from the stored Setting preferences. onStop writes the joined box
 * texts back to those static values, so a re-created view shows what was typed. Focus moves
 * forward when a box reaches four characters and backward on delete in an empty box, and the last
 * ID box and the first password box are chained together.
 */
package jp.co.mirira.WattnowLite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;

public class FragStartSmartMeter extends Fragment {
	/**
	 * Eight ID boxes of four characters each, so setEditIDs fills up to 32 characters; the index
	 * order is also the typing and focus order.
	 */
	private EditText[] mEditIDs = new EditText[8];
	/**
	 * Three password boxes, filled four characters each by setEditPass, for up to 12 characters.
	 */
	private EditText[] mEditPass = new EditText[3];
	/**
	 * Input type of the password boxes as set by the layout, read once so the check box can OR a
	 * password variation onto it.
	 */
	private int mDefaultType;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(getActivity(),
				R.layout.frag_start_smartmeter, null);

		mEditIDs[0] = (EditText) view.findViewById(R.id.frag_start_smart_edit_id1); 
		mEditIDs[1] = (EditText) view.findViewById(R.id.frag_start_smart_edit_id2); 
		mEditIDs[2] = (EditText) view.findViewById(R.id.frag_start_smart_edit_id3);
		mEditIDs[3] = (EditText) view.findViewById(R.id.frag_start_smart_edit_id4);
		mEditIDs[4] = (EditText) view.findViewById(R.id.frag_start_smart_edit_id5);
		mEditIDs[5] = (EditText) view.findViewById(R.id.frag_start_smart_edit_id6);
		mEditIDs[6] = (EditText) view.findViewById(R.id.frag_start_smart_edit_id7);
		mEditIDs[7] = (EditText) view.findViewById(R.id.frag_start_smart_edit_id8);		
		
		mEditPass[0] = (EditText) view.findViewById(R.id.frag_start_smart_edit_pass1); 
		mEditPass[1] = (EditText) view.findViewById(R.id.frag_start_smart_edit_pass2); 
		mEditPass[2] = (EditText) view.findViewById(R.id.frag_start_smart_edit_pass3); 

		// Prefill runs before any TextWatcher is attached below, so these setText calls do not
		// trigger the automatic focus jumps.
		if (!HajimeActivity.mID.equals("")) {
			setEditIDs(HajimeActivity.mID);
			setEditPass(HajimeActivity.mPass);
		} else if (!Setting.getTabletID(getActivity()).equals("")) {
			setEditIDs(Setting.getStringPref(getActivity(), Setting.KEY_SM_ID, ""));
			setEditPass(Setting.getStringPref(getActivity(), Setting.KEY_SM_PASS, ""));
		}

		mDefaultType = mEditPass[0].getInputType();

		CheckBox cb = (CheckBox) view.findViewById(R.id.frag_start_smart_check);

		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			// チェックボックスが押された時の処理は下に記述してます。
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// All three password boxes switch together, keeping the layout's input type
					// bits and adding the visible or hidden password variation.
					setPassInputType(mDefaultType | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					setPassInputType(mDefaultType
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		for (int i = 0; i < mEditIDs.length; i++) {
			// Copied into a final local so each anonymous listener knows which box it belongs to.
			final int num = i;
			mEditIDs[i].addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s,
						int start, int count, int after) {
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
		
				@Override
				public void afterTextChanged(Editable s) {
					// A box reaching four characters hands focus on, e.g. the fourth character in
					// mEditIDs[2] focuses mEditIDs[3], and in mEditIDs[7] it focuses mEditPass[0].
					if(s.toString().length() >= 4){
						checkEditIDText(num, s.toString());
					}
				}
			});
			
			mEditIDs[i].setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					EditText et = (EditText)v;
					// Places the cursor at the end of the text whenever focus changes, so further
					// typing appends to the box.
					et.setSelection(et.getText().toString().length());
				}
			});
			
			mEditIDs[i].setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean ret = false;
					EditText et = (EditText)v;
					// Only an empty box reacts to delete; a box with text lets the key remove a
					// character as usual.
					if(et.getText().toString().equals("")){
						if(event.getAction() == KeyEvent.ACTION_DOWN){
							switch(keyCode){
							case KeyEvent.KEYCODE_DEL:
								checkBackEditID(num);
								break;
							}
						}
					}
					// Always false, so the key event is never consumed here and the framework
					// still handles it.
					return ret;
				}
			});
		}

		for (int i = 0; i < mEditPass.length; i++) {
			final int num = i;
			mEditPass[i].addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s,
						int start, int count, int after) {
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
		
				@Override
				public void afterTextChanged(Editable s) {
					if(s.toString().length() >= 4){
						checkEditPassText(num, s.toString());
					}
				}
			});
			
			mEditPass[i].setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					EditText et = (EditText)v;
					et.setSelection(et.getText().toString().length());
				}
			});
			
			mEditPass[i].setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean ret = false;
					EditText et = (EditText)v;
					// Delete in an empty password box steps back one box, and from the first
					// password box back to the last ID box.
					if(et.getText().toString().equals("") && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL){
						checkBackEditPass(num);
					} else {
						// Only the last password box handles Enter: it hides the soft keyboard and
						// consumes the key by returning true.
						if(num == 2){
							if(event.getAction() == KeyEvent.ACTION_DOWN){
								switch(keyCode){
								case KeyEvent.KEYCODE_ENTER:
									InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
									ret = true;
									break;
								}
								
							}
							
						}
					}
					return ret;
				}
			});
		}


		return view;
	}

	@Override
	public void onStop() {
		// Saved into the static fields so the next onCreateView prefers these values over the
		// stored preferences.
		HajimeActivity.mPass = getEditPass();
		HajimeActivity.mID = getEditIDs();
		super.onStop();
	}

	/**
	 * Appends character i of s to box i/4, e.g. for a 10-character s, characters 0-3 go to box 0,
	 * 4-7 to box 1 and 8-9 to box 2; text already in a box is kept.
	 */
	private void setEditIDs(String s) {
		for (int i = 0; i < s.length(); i++) {
			if(s.length() > i){
				String ss = s.substring(i, i + 1);
				int num = i/4;
				String sss = mEditIDs[num].getText().toString();
				mEditIDs[num].setText(sss + ss);
			}
			
		}
	}

	/**
	 * Concatenates the boxes in order with no separator, and empty boxes add nothing.
	 */
	private String getEditIDs() {
		String s = "";
		for (int i = 0; i < mEditIDs.length; i++) {
			s = s + mEditIDs[i].getText().toString();
		}
		return s;
	}
	/**
	 * Same four-per-box split as setEditIDs, e.g. characters 8-11 land in the third box.
	 */
	private void setEditPass(String s) {
		for (int i = 0; i < s.length(); i++) {
			if(s.length() > i){
				String ss = s.substring(i, i + 1);
				int num = i/4;
				String sss = mEditPass[num].getText().toString();
				mEditPass[num].setText(sss + ss);
			}
		}
	}

	private String getEditPass() {
		String s = "";
		for (int i = 0; i < mEditPass.length; i++) {
			s = s + mEditPass[i].getText().toString();
		}
		return s;
	}

	private void setPassInputType(int type) {
		for (int i = 0; i < mEditPass.length; i++) {
			mEditPass[i].setInputType(type);
		}
	}

	/**
	 * Called by the watchers; the last ID box forwards focus to the first password box, while the
	 * last password box keeps focus.
	 */
	private void checkEditIDText(int num, String s) {
		if (s.length() >= 4) {
			if (num < mEditIDs.length - 1) {
				mEditIDs[num + 1].requestFocus();
			} else {
				mEditPass[0].requestFocus();
			}
		}
	}
	private void checkEditPassText(int num, String s) {
		if (s.length() >= 4) {
			if (num < mEditPass.length - 1) {
				mEditPass[num + 1].requestFocus();
			}
		}
	}

	/**
	 * The first ID box has nothing before it, so delete there leaves focus where it is.
	 */
	private void checkBackEditID(int num) {
		if (num > 0) {
			mEditIDs[num - 1].requestFocus();
		}
	}

	private void checkBackEditPass(int num) {
		if (num > 0) {
			mEditPass[num - 1].requestFocus();
		} else {
			mEditIDs[mEditIDs.length-1].requestFocus();
		}
	}
}
