/*
 * Builds the second wizard page: check boxes for making a u2 file and a package in it, plus the
 * file's name and folder. Its defaults are drawn from page 1 each time the page is shown.
 * getU2FilePath falls back to the same page 1 values when the page was never visited, so the
 * wizard can read a path whether or not the user opened this page.
 */
package com.torlavex.taug2integration.wizards;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Second page of the New Tau project wizard: whether a u2 file is made, where, and whether it
 * holds a package.
 */
public class TauProjectWizardPage2 extends WizardPage {

	private Button createU2FileButton;
	private Text u2FileNameText;
	private DirectorySelectionWidget u2FolderWidget;
	private Button createPackageButton;

	public TauProjectWizardPage2() {
		super("TauProjectWizardPage2");
		setTitle("Tau model file");
		setDescription("Choose the u2 model file of the project.");
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setLayout(new GridLayout(2, false));

		createU2FileButton = new Button(container, SWT.CHECK);
		createU2FileButton.setText("Create a u2 model file");
		createU2FileButton.setSelection(true);
		GridData data = new GridData();
		data.horizontalSpan = 2;
		createU2FileButton.setLayoutData(data);

		Label label = new Label(container, SWT.NULL);
		label.setText("File name:");
		u2FileNameText = new Text(container, SWT.BORDER | SWT.SINGLE);
		u2FileNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite folderGroup = new Composite(container, SWT.NULL);
		folderGroup.setLayout(new GridLayout());
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		folderGroup.setLayoutData(data);
		u2FolderWidget = new DirectorySelectionWidget(this, folderGroup);

		createPackageButton = new Button(container, SWT.CHECK);
		createPackageButton.setText("Create a package in the model file");
		createPackageButton.setSelection(true);
		data = new GridData();
		data.horizontalSpan = 2;
		createPackageButton.setLayoutData(data);

		// Unchecking the first box only disables the other controls; their values stay, and
		// getU2FilePath still returns a path, so callers must check shouldCreateU2File.
		createU2FileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean enabled = createU2FileButton.getSelection();
				u2FileNameText.setEnabled(enabled);
				u2FolderWidget.setEnabled(enabled);
				createPackageButton.setEnabled(enabled);
			}
		});

		setControl(container);
	}

	private TauProjectWizardPage1 getPage1() {
		// Needs the page to belong to a TauProjectWizard, whose page1 field supplies the project
		// name and the .ttp path.
		return ((TauProjectWizard) getWizard()).page1;
	}

	/**
	 * The defaults follow page 1: the project folder, and a file named after the project.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			// The default folder is refreshed on every showing, so a changed page 1 carries over,
			// while a file name that is already typed is kept.
			u2FolderWidget.setDefaultLocation(getPage1().getTauProjectFilePath().removeLastSegments(1).toOSString());
			if (u2FileNameText.getText().trim().length() == 0) {
				u2FileNameText.setText(getPage1().getProjectName());
			}
		}
		super.setVisible(visible);
	}

	public boolean shouldCreateU2File() {
		return createU2FileButton.getSelection();
	}

	public boolean shouldCreatePackage() {
		return createPackageButton.getSelection();
	}

	/**
	 * The absolute path of the u2 file, with the u2 extension. Without a visit to this page, the
	 * defaults of page 1 are used.
	 */
	public IPath getU2FilePath() {
		String name = u2FileNameText.getText().trim();
		if (name.length() == 0) {
			name = getPage1().getProjectName();
		}
		// Example: project Foo at /ws/Foo, with an empty name field and the default folder, gives
		// /ws/Foo/Foo.u2.
		IPath folder = u2FolderWidget.usesDefault() ? getPage1().getTauProjectFilePath().removeLastSegments(1) : new Path(u2FolderWidget.getLocation());
		IPath path = folder.append(name).makeAbsolute();
		// The extension test ignores case, so m.U2 stays as it is, but m.txt becomes m.txt.u2.
		if (!"u2".equalsIgnoreCase(path.getFileExtension())) {
			path = path.addFileExtension("u2");
		}
		return path;
	}
}
