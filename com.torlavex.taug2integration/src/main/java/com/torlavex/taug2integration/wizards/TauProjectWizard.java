package com.torlavex.taug2integration.wizards;

import com.torlavex.taug2integration.commands.CreateProjectCommand;
import com.torlavex.taug2integration.utils.TauProjectFile;
import com.torlavex.taug2integration.utils.TauU2File;
import com.torlavex.taug2integration.utils.TauUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * This is a wizard for creating new Tau projects.
 */
public class TauProjectWizard extends Wizard implements INewWizard {
	public TauProjectWizardPage1 page1;

	public TauProjectWizardPage2 page2;

	private ISelection selection;

	private final String WIZARD_TITLE = "New Tau project";
	private final String FAILED_TO_CREATE_PROJECT = "Failed to create project "; 
	private final String FAILED_TO_CREATE_PROJECT_CONTENT = "Failed to create project contents.";
	private final String NO_PROJECT_TYPE_SELECTED = "No project type selected.";
	private final String INTERNAL_ERROR = "Internal Error. Please contact Acme support.";
	
	/**
	 * Constructor for TauProjectWizard.
	 */
	public TauProjectWizard() {
		super();
		setNeedsProgressMonitor(true);
      		setWindowTitle(WIZARD_TITLE);
	}

	/**
	 * Adding the page to the wizard.
	 */
	public void addPages() {
		page1 = new TauProjectWizardPage1();
		addPage(page1);

		page2 = new TauProjectWizardPage2();
		addPage(page2);		
	}

	/**
	 * This method is called when 'Finish' button is pressed in
	 * the wizard. We will create an operation and run it
	 * using wizard as execution context.
	 */
	public boolean performFinish() {
    	// container.run(false, false, ...) runs doFinish on the UI thread without cancel. Its
    	// failures are shown once, below.
    	final IRunnableWithProgress op = new IRunnableWithProgress() {
		public void run(IProgressMonitor monitor) throws InvocationTargetException {
			try {
				doFinish(monitor);
			} catch (CoreException e) {
				// Wrapping lets the CoreException cross IRunnableWithProgress; it is unwrapped
				// below and its message shown.
				throw new InvocationTargetException(e);			
			} finally {
				monitor.done();
			}
		}
	};
	try {
		IWizardContainer container = getContainer();
		container.run(false, false, op);
	} catch (InterruptedException e1) {
		// Returning false keeps the wizard open.
		return false;
	} catch (InvocationTargetException e1) {
        	Throwable realException = e1.getTargetException();
		MessageDialog.openError(getShell(), "Error", realException.getMessage());
		return false;
	}
	return true;
    }
	
	/**
	 * The worker method. It creates the project, prepares the
	 * project and u2 file descriptions and populates the project.
	 */
	private void doFinish(IProgressMonitor monitor) throws CoreException {
		String projectName = page1.getProjectName();
		IPath projectLocation = page1.getLocationPath();

		// create the project
		monitor.beginTask( new StringBuffer("Creating project '").append(projectName).append("'.").toString(), 2);
		IProject project = null;
		try {
			project = TauUtils.getInstance().CreateProject(projectName, projectLocation);
		}
		catch (CoreException e) {
			String message = new StringBuffer("Failed to create project '").append(projectName).append("'\n").append(e.getMessage()).toString();
			// throwCoreException always throws, so project is non-null from here on.
			throwCoreException(message);
		}
		project.open(null);
		//----------------------------- Populate Project	
		TauProjectDescriptor tp = page1.getProjectDescriptor();
		// The project created and opened above stays in the workspace when this throws.
		if (tp == null) {
			throwCoreException(NO_PROJECT_TYPE_SELECTED);
		}

		IJavaProject jProject = null;
		if (tp.needJavaNature) {
			CreateProjectCommand cpc = new CreateProjectCommand(null);
			jProject = cpc.iProjToJavaProj(project); 
		}

		// Tau project descriptor contains mandatory project and u2 file creation data.
		// Extend this info with the one provided by wizard pages 1 and 2.
		
		TauProjectFile projFile = tp.projectFile;
		// The u2 file path is used twice: as the reference in the project file and as the u2
		// file's own path.
		if (projFile != null) {
			// Set Tau project file path
			// Full path + filename +extension
			projFile.path = page1.getTauProjectFilePath();
			// If a u2 file should be created
			if (page2.shouldCreateU2File()) {
				// Add u2 file reference to Tau Project file 
				IPath u2FilePath = page2.getU2FilePath();
				projFile.setFileReference(u2FilePath);
				
				// Create a u2 file description
				TauU2File u2File = tp.u2File;
				u2File.path = u2FilePath;
				if (!page2.shouldCreatePackage()) {
					u2File.markAsEmpty();
				}
				else {
					// The package is named after the file without its extension, e.g.
					// ".../Model.u2" gives "Model".
					u2File.setPackageName(u2FilePath.removeFileExtension().lastSegment());
				}
			}
		}
		
		// Update workspace
		monitor.worked(1);
		monitor.subTask(" Populating project ...");
		try {
			// For Java types the project is reached through the Java project, so population sees
			// the converted project.
			TauUtils.getInstance().PopulateProject(jProject == null ? project : jProject.getProject(), tp);
			TauUtils.getInstance().setTauProjectDir(jProject == null ? project : jProject.getProject(), projectLocation.toString());			
		} catch (IOException e) {
			String message = new StringBuffer(FAILED_TO_CREATE_PROJECT_CONTENT).append("\n").append(e.getMessage()).toString();
			throwCoreException(message);
		} catch (CoreException e) {
			String message = new StringBuffer(FAILED_TO_CREATE_PROJECT_CONTENT).append("\n").append(e.getMessage()).toString();
			throwCoreException(message);
		} catch (Exception e) {
			String message = FAILED_TO_CREATE_PROJECT_CONTENT + "\n" + INTERNAL_ERROR; 
			throwCoreException(message);
		}		
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		monitor.done();
	}
	
	/**
	 * Always throws; callers rely on it never returning.
	 */
	private void throwCoreException(String message) throws CoreException {
		IStatus status =
			new Status(IStatus.ERROR, "com.torlavex.taug2integration", IStatus.OK, message, null);
		throw new CoreException(status);
	}

	/**
	 * We will accept the selection in the workbench to see if
	 * we can initialize from it.
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}
}
