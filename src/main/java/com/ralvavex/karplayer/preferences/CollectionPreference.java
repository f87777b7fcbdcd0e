/*
 * Shows a dialog that adds or edits one collection record in the application database, choosing
 * the mode from the preference key ("newCollection" or "editCollection=N"). onBindDialogView reads
 * the type metadata from CollectionProvider, wires the widgets and, when editing, fills them from
 * the Nth entry of listCollections. Every spinner, checkbox and text event then runs through
 * updateWidgets, which recomputes which widgets are visible and enables OK only for a valid form.
 * On a positive close the form is copied into a CollectionEntry and saved; the Delete button
 * removes the record; after either, the hosting PreferencesActivity is told to refresh. The
 * browse/verify button opens a directory chooser for local types or runs VerifyPathTask for the
 * others.
 */
package com.ralvavex.karplayer.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvavex.karplayer.CollectionProvider;
import com.ralvavex.karplayer.Database;
import com.ralvavex.karplayer.DialogChooseDirectory;
import com.ralvavex.karplayer.KaraokeApplication;
import com.ralvavex.karplayer.PreferencesActivity;
import com.ralvavex.karplayer.R;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CollectionPreference extends DialogPreference implements DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener, View.OnClickListener, TextWatcher, DialogChooseDirectory.Result {

	private ScrollView m_view;
	
	/**
	 * Stays -1 for a new collection; otherwise the index into listCollections parsed from the key.
	 */
	private int	m_editIndex	= -1;
	/**
	 * Database id of the edited record; stays -1 for a new one, is written into entry.id on save,
	 * and is checked before deleting.
	 */
	private int	m_collectionId = -1;
	
	/**
	 * These four arrays run in parallel, one slot per provider type, in the same order as the type
	 * spinner's items.
	 */
	private String[]	m_typeNames;
	private String[]	m_typeDescr;
	private boolean[]	m_typeIsLocal;
	private String[]	m_typePathHint;
	
	private Spinner		m_listType;
	private Spinner		m_parseMethod;
	private EditText	m_editName;
	private EditText	m_editPath;
	private Button		m_browsePath;
	private CheckBox	m_cboxCredentials;
	private TextView	m_textAuthUsername;
	private TextView	m_textAuthPassword;
	private EditText	m_editUsername;
	private EditText	m_editPassword;
	private CheckBox	m_cboxAcceptZip;
	private TextView	m_textCustomFilenameFormat;
	private EditText	m_editCustomFilenameFormat;
	
	/**
	 * Index into the type arrays, kept in step with the type spinner by onItemSelected;
	 * updateWidgets reads the arrays at this index.
	 */
	private int	m_selectedType = 0;
	/**
	 * Spinner position of the artist/title parse method; position 2 means a custom regular
	 * expression.
	 */
	private int m_selectedParser = 0;
	
	public CollectionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setDialogLayoutResource(R.layout.collection_addedit_dialog);
	}
	
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    	// Any key that does not start with "newCollection" is treated as an edit, so only those
    	// dialogs get a Delete button.
    	if (this.getKey().startsWith("newCollection") == false) {
    		builder.setNeutralButton("Delete", this);
    	}
    	super.onPrepareDialogBuilder(builder);
    }
    
    @Override
    protected void onBindDialogView(View view) {
    	super.onBindDialogView(view);
    	
    	// One empty provider is created per type only to read its description string, locality and
    	// path hint.
    	m_typeNames = CollectionProvider.types();
    	m_typeDescr = new String[m_typeNames.length];
    	m_typeIsLocal = new boolean[m_typeNames.length];
    	m_typePathHint = new String[m_typeNames.length];
    	for (int i = 0; i < m_typeNames.length; i++) {
    		CollectionProvider provider = CollectionProvider.createEmpty(m_typeNames[i]);
    		m_typeDescr[i] = view.getContext().getResources().getString(provider.getDescrStringId());
    		m_typeIsLocal[i] = provider.isLocal();
    		m_typePathHint[i] = provider.getEditPathHint();
    	}
    	
    	// The root of the dialog layout must be a ScrollView, or this cast throws.
    	m_view = (ScrollView)view;
    	m_listType = view.findViewById(R.id.coll_addedit_types);
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, m_typeDescr);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	m_listType.setAdapter(adapter);
    	m_editName = view.findViewById(R.id.coll_addedit_name);
    	m_editPath = view.findViewById(R.id.coll_addedit_path);
    	m_browsePath = view.findViewById(R.id.coll_addedit_btn_browse);
    	m_cboxCredentials = view.findViewById(R.id.coll_addedit_enable_auth);
    	m_textAuthUsername = view.findViewById(R.id.coll_addedit_sel_username);
    	m_textAuthPassword = view.findViewById(R.id.coll_addedit_sel_password);
    	m_editUsername = view.findViewById(R.id.coll_addedit_username);
    	m_editPassword = view.findViewById(R.id.coll_addedit_password);
    	m_parseMethod = view.findViewById(R.id.coll_addedit_artisttitle);
    	m_cboxAcceptZip = view.findViewById(R.id.coll_addedit_zip_support);
    	m_textCustomFilenameFormat = view.findViewById(R.id.coll_addedit_artisttitle_custom_help);
    	m_editCustomFilenameFormat = view.findViewById(R.id.coll_addedit_artisttitle_custom_text);
    	
    	// Listeners are attached before the fields are filled below, so each setText call already
    	// runs updateWidgets; its getDialog() null check covers calls made before the dialog
    	// exists.
    	m_browsePath.setOnClickListener(this);
    	m_cboxCredentials.setOnClickListener(this);
    	m_listType.setOnItemSelectedListener(this);
    	m_parseMethod.setOnItemSelectedListener(this);
    	m_editName.addTextChangedListener(this);
    	m_editPath.addTextChangedListener(this);
    	m_editUsername.addTextChangedListener(this);
    	m_editPassword.addTextChangedListener(this);
    	m_editCustomFilenameFormat.addTextChangedListener(this);
    	
    	// Decode the key to see what type of key we're editing
    	// Keys have the following formats:
    	//    newCollection (we're going to create new)
    	//    editCollection=N (where N is 0-based index of the collection to edit, see Database.listCollections)
    	
    	int i;
    	String key = this.getKey();
    	if (key.startsWith("editCollection=")) {
    		// 15 is the length of "editCollection=", so "editCollection=3" yields "3"; a suffix
    		// that is not a number makes parseInt throw.
    		String value = key.substring(15);
    		m_editIndex = Integer.parseInt(value);
    	}

    	if (m_editIndex != -1) {
    		// get throws if the parsed index is outside the current collection list.
    		Database.CollectionEntry entry = KaraokeApplication.getDB().listCollections().get(m_editIndex);
    		m_collectionId = entry.id;
    		m_editName.setText(entry.name);
    		m_editPath.setText(entry.path);
    		// m_selectedType is not set here; it changes only when the spinner reports the
    		// selection through onItemSelected. If no type name matches, the spinner keeps its
    		// first item.
    		for (i = 0; i < m_typeNames.length; i++) {
    			if (m_typeNames[i].equals(entry.type) == true) {
    				m_listType.setSelection(i);
    			}
    		}
    		m_parseMethod.setSelection(entry.parseoption);
    		// Set directly so that the updateWidgets call below already shows the custom format
    		// field.
    		m_selectedParser = entry.parseoption;
    		m_cboxAcceptZip.setChecked(entry.acceptZip);
    		if (m_selectedParser == 2) {
    			m_editCustomFilenameFormat.setText(entry.parseregex);
    		}
    		// A non-null username is read as "credentials stored", and the password is loaded with
    		// it.
    		if (entry.username != null) {
    			m_cboxCredentials.setChecked(true);
    			m_editUsername.setText(entry.username);
    			m_editPassword.setText(entry.password);
    		}
    	}
    	updateWidgets();
    }

    /**
     * Updates widgets' visibility according to configuration changes
     */
    private void updateWidgets() {
		if (m_typeIsLocal[m_selectedType] == true) {
			m_browsePath.setText(R.string.coll_addedit_btn_browse);
		} else {
			m_browsePath.setText(R.string.coll_addedit_btn_verify);
		}
		m_editPath.setHint(m_typePathHint[m_selectedType]);

    	// The credentials checkbox is shown only for non-local types, and the username and
    	// password rows only when that checkbox is both visible and checked.
    	int vis_checkbox = (m_typeIsLocal[m_selectedType] == false) ? View.VISIBLE : View.GONE;  // hide if uses local storage
    	int cred_visible = (vis_checkbox == View.VISIBLE) && m_cboxCredentials.isChecked() ? View.VISIBLE : View.GONE;
    	int custom_templ_visible = (m_selectedParser == 2) ? View.VISIBLE : View.GONE;
    	
    	m_cboxCredentials.setVisibility(vis_checkbox);
    	m_textAuthUsername.setVisibility(cred_visible);
    	m_textAuthPassword.setVisibility(cred_visible);
    	m_editUsername.setVisibility(cred_visible);
    	m_editPassword.setVisibility(cred_visible);
    	m_textCustomFilenameFormat.setVisibility(custom_templ_visible);
    	m_editCustomFilenameFormat.setVisibility(custom_templ_visible);

    	// OK is enabled only when name and path are non-empty, both credentials are filled while
    	// shown, and a shown custom format is non-empty and compiles; for example "(" fails
    	// Pattern.compile and disables OK.
    	if (this.getDialog() != null) {
	    	boolean allvalid = true;
	    	if (m_editName.getText().length() == 0) allvalid = false;
	    	if (m_editPath.getText().length() == 0) allvalid = false;
	    	if (cred_visible == View.VISIBLE) {
	    		if ((m_editUsername.getText().length() == 0) || (m_editPassword.getText().length() == 0)) allvalid = false;
	    	}
	    	if (custom_templ_visible == View.VISIBLE) {
	    		if (m_editCustomFilenameFormat.getText().length() == 0) {
	    			allvalid = false;
	    		} else {
	    			try {
	    				Pattern.compile(m_editCustomFilenameFormat.getText().toString());
	    			} catch (PatternSyntaxException e) {
	    				allvalid = false;
	    			}
	    		}
	    	}
	    	
	    	// Assumes the dialog is an AlertDialog so that its positive button can be reached.
	    	Button buttonOk = ((AlertDialog)this.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
	    	buttonOk.setEnabled(allvalid);
    	}

    	m_view.invalidate();
    }
    
    /**
     * This is required for the Spinner event handling
     */
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// One listener serves both spinners, so the caller is identified by comparing the parent
		// reference.
		if (parent == m_listType) {
			m_selectedType = pos;
		} else if (parent == m_parseMethod) {
			m_selectedParser = pos;
		}
		
    	updateWidgets();
	}
	
	/**
	 * Stub to satisfy the Spinner control
	 */
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Update the dialog when the user toggles checkbox
	 */
	public void onCheckboxClicked(View view) {
		updateWidgets();
	}

	/**
	 * Browse button click
	 */
	public void onClick(View v) {
		// Serves both the browse/verify button and the credentials checkbox; any view other than
		// the button just refreshes the form.
		if (v == m_browsePath) {
			if (m_typeIsLocal[m_selectedType] == true) {
				// The chosen directory comes back through onChooseDirectory.
				new DialogChooseDirectory(getContext(), this, null);
			} else {
	    		(new VerifyPathTask()).execute();
			}
		} else {
			updateWidgets();
		}
	}

	/**
	 * As the text widgets change, this will recalculate the validity of form
	 */
	public void afterTextChanged(Editable s) {
    	// Shared by all five text fields, so each keystroke rechecks the whole form.
    	updateWidgets();
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
    public void onClick(DialogInterface dialog, int which) {
      	// The superclass call records which button was pressed; the neutral button is the Delete
      	// button added in onPrepareDialogBuilder.
      	super.onClick(dialog, which);
      	if (which == AlertDialog.BUTTON_NEUTRAL) {
      		// Delete the collection
      		if (m_collectionId != -1) {
      			KaraokeApplication.getDB().removeCollection(m_collectionId);
      			// The context must be a PreferencesActivity, or this cast throws.
      			PreferencesActivity activity = (PreferencesActivity)getContext();
      			activity.updateCollections();
      		}
    	}
    }
    
    @Override
    public void onDialogClosed(boolean positiveResult) {
    	if (positiveResult == true) {
    		Database.CollectionEntry entry = new Database.CollectionEntry();
    		// -1 for a new collection; the same addEditCollection call below handles both new and
    		// edited entries.
    		entry.id = m_collectionId;
    		entry.name = m_editName.getText().toString();
    		entry.path = m_editPath.getText().toString();
    		entry.type = m_typeNames[m_selectedType];
    		// Read from the spinner itself rather than from m_selectedParser.
    		entry.parseoption = m_parseMethod.getSelectedItemPosition();
    		entry.acceptZip = m_cboxAcceptZip.isChecked();
    		// parseregex is set only for the custom parser (position 2); for the other options it
    		// keeps its default.
    		if (entry.parseoption == 2) {
    			entry.parseregex = m_editCustomFilenameFormat.getText().toString();
    		}
    		
    		// If the path doesn't end with slash, add it if this is not Local provider
    		if (entry.path.endsWith("/") == false && m_typeIsLocal[m_selectedType] == false) {
    			entry.path += "/";
    		}
    		
    		// Credentials stay null when the checkbox is off or hidden for a local type, which
    		// onBindDialogView reads as no credentials.
    		if (m_cboxCredentials.isChecked() && m_typeIsLocal[m_selectedType] == false) {
    			entry.username = m_editUsername.getText().toString();
    			entry.password = m_editPassword.getText().toString();
    		}
    		KaraokeApplication.getDB().addEditCollection(entry);
    		
    		PreferencesActivity activity = (PreferencesActivity)getContext();
    		activity.updateCollections();
    	}
    }

	public void onChooseDirectory(String dir) {
		// setText triggers afterTextChanged, so the chosen path is validated at once.
		m_editPath.setText(dir);
	}
	
    /**
     * Tests if the path specified is valid
     */
    private class VerifyPathTask extends AsyncTask<Void, Void, Integer> {
    	
    	/**
    	 * Built on the UI thread in onPreExecute from the current form, used by isAccessible in
    	 * the background, then asked for its error message in onPostExecute.
    	 */
    	private CollectionProvider testprovider;
    	
    	@Override
    	protected void onPreExecute() {
    		testprovider = CollectionProvider.createEmpty(m_typeNames[m_selectedType]);
    		// The path is tested as typed, without the trailing slash that onDialogClosed appends
    		// for non-local types.
    		testprovider.m_rootpath = m_editPath.getText().toString();
    		// Credentials are applied whenever the checkbox is checked.
    		if (m_cboxCredentials.isChecked() == true) {
    			testprovider.setCredentials(m_editUsername.getText().toString(), m_editPassword.getText().toString());
    		}
      	}
    	
		@Override
		protected Integer doInBackground(Void... params) {
			// The access check runs off the UI thread; the result is encoded as 1 for success and
			// 0 for failure.
			boolean valid = testprovider.isAccessible();
			return (valid == true) ? 1 : 0;
		}

		@Override
	    protected void onPostExecute(Integer result) {
			if (result != 0) {
				Toast.makeText(getContext(), "Verification succeed", Toast.LENGTH_LONG).show();
			} else {
				String err = testprovider.getErrorMsg();
				// When the provider gives no error message, a generic failure text is shown.
				if (err != null) {
					Toast.makeText(getContext(), "Failed: " + err, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getContext(), "Verification failed, cannot access", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
