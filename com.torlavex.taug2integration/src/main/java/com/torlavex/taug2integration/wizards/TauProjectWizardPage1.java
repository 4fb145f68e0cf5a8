/*
 * Builds the first wizard page and exposes its choices: the trimmed project name, the descriptor
 * of the type selected in the project tree, and a location folder. Each edit of the name, the tree
 * selection or the location reruns dialogChanged, which decides whether the page is complete.
 * getTauProjectFilePath combines name and location into the path of the .ttp file, and page 2
 * takes its defaults from that path.
 */
package com.torlavex.taug2integration.wizards;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * First page of the New Tau project wizard: project name, project type and location.
 */
public class TauProjectWizardPage1 extends WizardPage {

	private Text projectNameText;
	private TauProjectTree projectTree;
	private Text descriptionText;
	private DirectorySelectionWidget locationWidget;

	public TauProjectWizardPage1() {
		super("TauProjectWizardPage1");
		setTitle("Tau project");
		setDescription("Create a new Tau project.");
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		// Two equal columns: the labels for type and description share one row, so the tree and
		// the description text sit side by side in the next row.
		container.setLayout(new GridLayout(2, true));

		Label label = new Label(container, SWT.NULL);
		label.setText("Project name:");
		projectNameText = new Text(container, SWT.BORDER | SWT.SINGLE);
		projectNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		projectNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		label = new Label(container, SWT.NULL);
		label.setText("Project type:");
		label = new Label(container, SWT.NULL);
		label.setText("Description:");

		// The selected type's description (a template's readme) is shown beside the tree
		projectTree = new TauProjectTree(container, SWT.BORDER | SWT.SINGLE);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 200;
		projectTree.getTree().setLayoutData(data);
		descriptionText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL);
		descriptionText.setLayoutData(new GridData(GridData.FILL_BOTH));
		projectTree.getTree().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TauProjectDescriptor descriptor = getProjectDescriptor();
				// When the tree yields no descriptor, the description is cleared and the page
				// stays incomplete.
				descriptionText.setText(descriptor != null ? descriptor.getDescription() : "");
				dialogChanged();
			}
		});

		Composite locationGroup = new Composite(container, SWT.NULL);
		locationGroup.setLayout(new GridLayout());
		data = new GridData(GridData.FILL_HORIZONTAL);
		// Spans both columns, so the location widget takes a full row of its own.
		data.horizontalSpan = 2;
		locationGroup.setLayoutData(data);
		locationWidget = new DirectorySelectionWidget(this, locationGroup);
		locationWidget.setDefaultLocation(Platform.getLocation().toOSString());
		locationWidget.addLocationListener(new Listener() {
			public void handleEvent(Event event) {
				dialogChanged();
			}
		});

		setControl(container);
		// Run once after building, so the page opens incomplete and asks for a name.
		dialogChanged();
	}

	/**
	 * The page is complete with a name and a project type.
	 */
	private void dialogChanged() {
		// The name is checked before the type, so with both missing only the name prompt shows;
		// the location is not checked here.
		if (getProjectName().length() == 0) {
			setMessage("Enter a project name.");
			setPageComplete(false);
		} else if (getProjectDescriptor() == null) {
			setMessage("Select a project type.");
			setPageComplete(false);
		} else {
			setMessage(null);
			setPageComplete(true);
		}
	}

	public String getProjectName() {
		return projectNameText.getText().trim();
	}

	public IPath getLocationPath() {
		return new Path(locationWidget.getLocation());
	}

	public TauProjectDescriptor getProjectDescriptor() {
		return projectTree.getProjectDescriptor();
	}

	/**
	 * The .ttp file in the project folder. As in TauUtils.CreateProject, the workspace location
	 * stands for the default folder under it.
	 */
	public IPath getTauProjectFilePath() {
		IPath folder = getLocationPath().makeAbsolute();
		// Example: with workspace /ws and name Foo, location /ws gives /ws/Foo/Foo.ttp, while
		// location /data gives /data/Foo.ttp. The test is an exact path comparison, so a subfolder
		// of the workspace is used as given.
		if (Platform.getLocation().equals(folder)) {
			folder = folder.append(getProjectName());
		}
		return folder.append(getProjectName() + ".ttp");
	}

	public void dispose() {
		projectTree.dispose();
		super.dispose();
	}
}
