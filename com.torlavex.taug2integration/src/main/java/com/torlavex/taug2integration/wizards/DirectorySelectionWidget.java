package com.torlavex.taug2integration.wizards;

import java.io.File;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * This class provides a SWT Composite with following functionality:
 *    - locating a directory (label, data entry, browse button)
 */
public class DirectorySelectionWidget {

	public static final int SIZING_TEXT_FIELD_WIDTH = 250;

	public static final String LOCATION_LABEL_TEXT = "Directory";
	public static final String BROWSE_BUTTON_TEXT = "Browse...";
	public static final String BROWSE_DIALOG_TEXT = "Select the project contents directory";

	//Project page on which this widget is used
	protected WizardPage page = null;

	//Specify if default location or user-defined location are used
	protected Button useDefaultsButton = null;

	//Location label
	protected Label locationLabel = null;

	//Location text field
	protected Text locationText = null;

	//Browse button
	protected Button browseButton = null;

	String nonDefaultLocation = "";
	String defaultLocation = "";

	protected boolean useDefaults = true;

	/**
	 * Builds a three-column grid. The "Use default" check box spans the whole first row, and the
	 * label, text field and browse button share the second row.
	 */
	public DirectorySelectionWidget(WizardPage page, Composite parent) {
		Font font = parent.getFont();
		
		Composite dirSelectionGroup = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		dirSelectionGroup.setLayout(layout);
		dirSelectionGroup.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));

		useDefaultsButton = new Button(dirSelectionGroup, SWT.CHECK | SWT.RIGHT);
		useDefaultsButton.setText("Use default");
		useDefaultsButton.setSelection(useDefaults);
		useDefaultsButton.setFont(font);
		
		GridData buttonData = new GridData();
		buttonData.horizontalSpan = 3;
		useDefaultsButton.setLayoutData(buttonData);

		// Switching the check box swaps the field between the default and the user's own entry, so
		// neither value is lost when toggling back and forth.
		SelectionListener listener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				useDefaults = useDefaultsButton.getSelection();
				setDirSelectionEnabled(!useDefaults);
				if (useDefaults) {
					// The user's text must be read before setText overwrites it, or switching back
					// would restore a stale entry.
					nonDefaultLocation = locationText.getText();
					locationText.setText(defaultLocation);
				} else {
					locationText.setText(nonDefaultLocation);
				}
			}
		};

		useDefaultsButton.addSelectionListener(listener);

		locationLabel = new Label(dirSelectionGroup, SWT.NONE);
		locationLabel.setText(LOCATION_LABEL_TEXT);
		locationLabel.setFont(font);

		locationText = new Text(dirSelectionGroup, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		locationText.setLayoutData(data);
		locationText.setFont(font);

		browseButton = new Button(dirSelectionGroup, SWT.PUSH);
		browseButton.setText(BROWSE_BUTTON_TEXT);
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				handleBrowseButtonPressed();
			}
		});
		browseButton.setFont(font);
		// This runs only after all three controls exist, because setDirSelectionEnabled touches
		// each of them. Since useDefaults starts true, they start disabled.
		setDirSelectionEnabled(!useDefaults);
	}

	/**
	 * Open an appropriate directory browser
	 */
	void handleBrowseButtonPressed() {
		DirectoryDialog dialog = new DirectoryDialog(locationText.getShell());
		dialog.setMessage(BROWSE_DIALOG_TEXT);
		String dirName = getLocation();
		// The dialog is seeded only when the entry names an existing path. Otherwise it opens at
		// its own default location.
		if (!dirName.equals("")) {
			File path = new File(dirName);
			if (path.exists())
				dialog.setFilterPath(new Path(dirName).toOSString());
		}

		String selectedDirectory = dialog.open();
		// A null result means the dialog was cancelled, and the current entry is kept.
		if (selectedDirectory != null) {
			nonDefaultLocation = selectedDirectory;
			locationText.setText(nonDefaultLocation);
		}
	}

	/**
	 * Returns the directory specified.
	 * 
	 * @return the directory path (or empty string if no directory is specified)
	 */
	public String getLocation() {
		// Returns the trimmed text, or "" if called before the text field exists.
		return locationText != null ? locationText.getText().trim() : "";
	}

	/**
	 * Set the default location.
	 * 
	 * @param location
	 *      default directory
	 */
	public void setDefaultLocation(String location) {
		// The default is stored even while a user location is shown, so it appears when the check
		// box is turned on again.
		defaultLocation = location;
		if (useDefaults) {
			locationText.setText(location);
		}
	}

	protected void setDirSelectionEnabled(boolean enable) {
		locationLabel.setEnabled(enable);
		locationText.setEnabled(enable);
		browseButton.setEnabled(enable);
	}

	/**
	 * Returns whether this widget is set to use the default location.
	 * 
	 * @return <code>true</code> if the default location is used,
	 *         <code>false</code> if not
	 */
	public boolean usesDefault() {
		return useDefaultsButton.getSelection();
	}

	/**
	 * Set the enable state of this widget.
	 * 
	 * @param <code>boolean</code> new enabled state
	 */
	public void setEnabled(boolean enable) {
		useDefaultsButton.setEnabled(enable);
		// While defaults are in use, the location controls stay disabled whatever enable is.
		if (!useDefaults) {
			setDirSelectionEnabled(enable);
		}
	}

	/**
	 * Adds a modify listener to the location text widget
	 * 
	 * @param listener listener to be notified of location changes
	 */
	public void addLocationListener(Listener listener) {
		// SWT.Modify also fires on programmatic setText, so listeners see default and restore
		// swaps too.
		locationText.addListener(SWT.Modify, listener);
	}

}
