package com.ralvavex.karplayer.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.ralvavex.karplayer.R;

/**
 * Shows a color selection popup box. User is assumed to have a 
 * list of the colors allowed.
 * The popup shows a list of color items, and clicking on any of
 * the color changes the preference.
 */
public class ColorPreference extends DialogPreference implements DialogInterface.OnClickListener {

	/** The list of colors we're showing */
	private int[]	m_colors;
	
	/** If the preference isn't initialized, return this value */
	private int	m_defaultValue = 0;

	/**
	 * List of colors (in hex, such as #FF0000FF, or decimal) must be set via
	 * the colorList XML attribute
	 */
	public ColorPreference(Context context, AttributeSet attrs)
	{		
        super(context, attrs);

        // Get default value to show if current isn't set
        String defvalue = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
        if (defvalue != null) {
        	if (defvalue.startsWith("#") == true) {
        		// Parsed as a long and then narrowed, so eight hex digits with a high alpha fit:
        		// "#FF0000FF" gives 0xFF0000FF, a negative int.
        		m_defaultValue = (int) Long.parseLong(defvalue.substring(1), 16);
        	} else {
        		m_defaultValue = Integer.parseInt(defvalue);
        	}
        	// Unlike the list entries below, the default is always forced fully opaque, even when
        	// it carries its own alpha.
        	m_defaultValue |= 0xFF000000;
        }
        
        // Get color list
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.ColorPreference,
                0, 0);
        CharSequence[] colors = styledAttributes.getTextArray(0);
        // The list is mandatory; without it construction fails.
        if (colors == null) {
        	throw new IllegalArgumentException("ColorPreference requires colorList to be specified");
        }
        
        // Turn the color strings to numbers
        m_colors = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
        	String s = (String)colors[i];
        	if (s.startsWith("#") == true) {
        		m_colors[i] = (int) Long.parseLong(s.substring(1), 16);
        	} else {
        		m_colors[i] = Integer.parseInt(s);
        	}
        	
        	// If user doesn't explicitly set alpha, make the color fully opaque
        	if ((m_colors[i] & 0xFF000000) == 0) {
        		// Example: "#00FF00" parses to 0x0000FF00 and becomes 0xFF00FF00.
        		m_colors[i] |= 0xFF000000;
        	}
        }
        styledAttributes.recycle();

	}
	
	/**
	 * Fallback for programmatic colors definition
	 */
	public ColorPreference(Context context, String[] colors) {
		
		super(context, null);
        
        // Turn the color strings to numbers
        m_colors = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
        	String s = colors[i];
        	if (s.startsWith("#") == true) {
        		m_colors[i] = (int) Long.parseLong(s.substring(1), 16);
        	} else {
        		m_colors[i] = Integer.parseInt(s);
        	}
        	
        	// If user doesn't explicitly set alpha, make the color fully opaque
        	if ((m_colors[i] & 0xFF000000) == 0) {
        		m_colors[i] |= 0xFF000000;
        	}
        }
	}
	
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    	super.onPrepareDialogBuilder(builder);
    	
    	// A stored color that is not in the list leaves the first item checked.
    	int checked_item = 0;
    	int selectedValue = this.getSharedPreferences().getInt(this.getKey(), m_defaultValue);
    	for (int i = 0; i < m_colors.length; i++) {
    		if (m_colors[i] == selectedValue) {
    			checked_item = i;
    			break;
    		}
    	}
    	
    	ColorAdapter adapter = new ColorAdapter();
		builder.setSingleChoiceItems(adapter, checked_item, this);
		// No OK button: picking an item saves it at once in onClick.
		builder.setPositiveButton(null, null);
    }
    	
	public void onClick(DialogInterface dialog, int which) {
		// Only list positions are saved; button presses arrive with negative values and are
		// ignored.
		if (which >= 0 && which < m_colors.length) {
			SharedPreferences.Editor editor = this.getSharedPreferences().edit();
			editor.putInt(this.getKey(), m_colors[which]);
			editor.commit();
			dialog.dismiss();
		}
	}
	
	/**
	 * Adapter to show the list of colors
	 */
	public class ColorAdapter extends BaseAdapter {

		public int getCount() {
			return m_colors.length;
		}

		public Object getItem(int position) {
			return m_colors[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
			}
			
			if (view != null) {
				CheckedTextView tv = view.findViewById(android.R.id.text1);
				// The row shows its color as the background; no text is set.
				tv.setBackgroundColor(m_colors[position]);
			}
			return view;
		}
	
	}
}
