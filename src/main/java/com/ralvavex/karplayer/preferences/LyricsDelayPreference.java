/*
 * Edits one signed integer delay preference through a dialog with a direction spinner and a
 * magnitude field. The spinner positions mean none (0), positive (1) and negative (2), and the
 * sign of the stored value encodes that choice, with 0 meaning no delay. onBindDialogView splits
 * the stored value into position and magnitude, and onDialogClosed joins them back together.
 */
package com.ralvavex.karplayer.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralvavex.karplayer.R;

public class LyricsDelayPreference extends DialogPreference implements AdapterView.OnItemSelectedListener {

	private Spinner		m_delayType;
	private EditText	m_delayValue;
	
	public LyricsDelayPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setDialogLayoutResource(R.layout.lyrics_delay_dialog);
	}

    @Override
    protected void onBindDialogView(View view) {
    	super.onBindDialogView(view);
    	
    	m_delayValue = view.findViewById(R.id.dlg_lyricsdelay_value);
    	m_delayType = view.findViewById(R.id.dlg_lyricsdelay_type);

    	// For example, a stored -250 shows "250" with position 2, and 0 shows "0" with the field
    	// disabled.
    	int delay = getSharedPreferences().getInt(this.getKey(), 0);
    	if (delay == 0) {
    		m_delayValue.setText("0");
    		m_delayValue.setEnabled(false);
    		m_delayType.setSelection(0);
    	} else {
    		m_delayValue.setEnabled(true);
    		m_delayValue.setText(Integer.toString(Math.abs(delay)));
    		m_delayType.setSelection(delay < 0 ? 2 : 1);
    	}
    	
        m_delayType.setOnItemSelectedListener(this);
    }
	
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The magnitude field can be edited only while a direction other than "none" is selected.
		if (pos == 0) {
			m_delayValue.setEnabled(false);
		} else {
			m_delayValue.setEnabled(true);
		}
	}

	/**
	 * Stub to satisfy the Spinner control
	 */
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
    @Override
    public void onDialogClosed(boolean positiveResult) {
    	if (positiveResult == true) {
    		// The spinner position doubles as the mode: 0 none, 1 positive, 2 negative.
    		int delaymulti = m_delayType.getSelectedItemPosition();
    		int value;
    		try {
    			value = Integer.parseInt(m_delayValue.getText().toString());
    		} catch (NumberFormatException e) {
    			// Empty or invalid input means no delay
    			value = 0;
    		}
    		// For example, position 2 with text "300" stores -300; position 0 stores 0 whatever
    		// was typed.
    		if (delaymulti == 0 || value == 0) {
    			value = 0;
    		} else if (delaymulti == 2) {
    			value = -Math.abs(value);
    		}
    		SharedPreferences.Editor editor = getSharedPreferences().edit();
    		editor.putInt(this.getKey(), value);
    		editor.commit();
    	}
    }
}
