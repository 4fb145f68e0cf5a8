/*
 * Handles the CreateProject command and builds a Java project from it. doCommand reads the project
 * name, a version keyword and an optional location, and takes the source and output folder names
 * from the JDT new-project preferences. It then creates the project through TauUtils, opens it,
 * adds the Java nature, applies compiler options and writes a three-entry classpath. The read
 * methods and setDefaultArguments/readArguments store into instance fields that initJavaProject
 * reads later, so they must run first. iProjToJavaProj repeats the Java setup on an existing
 * project using whatever folder names the fields hold; until a command has run these are empty,
 * meaning the project root.
 */
package com.torlavex.taug2integration.commands;

import com.torlavex.taug2integration.CommandProcessor;
import com.torlavex.taug2integration.EclipseRemoteAccess;
import com.torlavex.taug2integration.ITauCommand;
import com.torlavex.taug2integration.TauG2IntegrationPlugin;
import com.torlavex.taug2integration.utils.TauUtils;

import java.io.IOException;
import java.util.Hashtable;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.PreferenceConstants;

public class CreateProjectCommand implements ITauCommand {
	public String getTauCommandID(){
		return "CreateProject";
	}
	
	private CommandProcessor cProcessor=null;
	
	public CreateProjectCommand(CommandProcessor cp) {
		cProcessor=cp;
	}
	
	/**
	 * Create a folder if it does not exist yet, creating missing parent folders first.
	 * 
	 * @param folder
	 *            the folder to create
	 * @param force
	 *            a flag controlling how to deal with resources that are not in
	 *            sync with the local file system
	 * 
	 * @param local
	 *            a flag controlling whether or not the folder will be local after the creation
	 * 
	 * @exception CoreException
	 *                if this method fails
	 */
	public static void createFolder(IFolder folder, boolean force, boolean local) throws CoreException {
		// Recurses upward first, so parents exist before children: for /P/a/b with neither folder
		// present, the call for a finds the project as its parent, stops recursing and creates a,
		// and then b is created. An existing folder is left untouched.
		if (!folder.exists()) {
			IContainer parent = folder.getParent();
			if (parent instanceof IFolder) {
				createFolder((IFolder) parent, force, local);
			}
			folder.create(force, local, null);
		}
	}


	private String projectName=null;
	private String projectJavaVersion=null;
	private String projectPath=null;

	private String outputLocationFolder="";
	private String sourceLocationFolder="";
	private String strJREContainer="org.eclipse.jdt.launching.JRE_CONTAINER";
		
	/**
	 * Workspace root location, captured when the command object is built; it is used as the
	 * project location when the optional path parameter is absent.
	 */
	private IPath defaultPath=Platform.getLocation();


	private void setDefaultArguments(){
		
		// A preference value of "false" puts sources and output in the project root, signalled by
		// empty names; otherwise the configured folder names are used.
		if (PreferenceConstants.getPreferenceStore().getString(PreferenceConstants.SRCBIN_FOLDERS_IN_NEWPROJ).compareTo("false")==0){
			outputLocationFolder="";
			sourceLocationFolder="";
		}
		else {
			outputLocationFolder=PreferenceConstants.getPreferenceStore().getString(PreferenceConstants.SRCBIN_BINNAME);
			sourceLocationFolder=PreferenceConstants.getPreferenceStore().getString(PreferenceConstants.SRCBIN_SRCNAME);
		}
		strJREContainer="org.eclipse.jdt.launching.JRE_CONTAINER";
	}



	//command params
	private void  readProjectName() throws IOException
	{
			//Read project's parameter
   	    projectName=cProcessor.readParameter();
	}


	private void  readProjectJavaVersion() throws IOException
	{
			//Read project's parameter
        String tmp = cProcessor.readParameter();
   	    // Maps JAVA_5 to 1.5 and JAVA_6 to 1.6; any other keyword, including an unknown one, falls
   	    // back to 1.4.
   	    if (tmp.compareTo("JAVA_5")==0)
	    	 projectJavaVersion="1.5";
	    else if (tmp.compareTo("JAVA_6")==0)
	    	 projectJavaVersion="1.6";
	    else projectJavaVersion="1.4";
	}


	private void  readProjectPath() throws IOException
	{
        projectPath=cProcessor.readOptionalParameter();
        // A null result means the parameter was not supplied.
        if (projectPath==null) {
        	projectPath=defaultPath.toString();
        }
	}


	private void  readArguments(){
		
		if (PreferenceConstants.getPreferenceStore().getString(PreferenceConstants.SRCBIN_FOLDERS_IN_NEWPROJ).compareTo("false")==0){
			outputLocationFolder="";
			sourceLocationFolder="";
		}
		else {
			outputLocationFolder=PreferenceConstants.getPreferenceStore().getString(PreferenceConstants.SRCBIN_BINNAME);
			sourceLocationFolder=PreferenceConstants.getPreferenceStore().getString(PreferenceConstants.SRCBIN_SRCNAME);
		}
		strJREContainer="org.eclipse.jdt.launching.JRE_CONTAINER";
	}

	private void addJavaNature(IProject project) throws CoreException {
		// The nature is appended after the existing ones, and nothing is written when it is
		// already present, so repeated calls do not duplicate it.
		if (!project.hasNature(JavaCore.NATURE_ID)) {
			IProjectDescription description = project.getDescription();
			String[] prevNatures= description.getNatureIds();
			String[] newNatures= new String[prevNatures.length+1];
			System.arraycopy(prevNatures, 0, newNatures, 0, prevNatures.length);
			newNatures[prevNatures.length]= JavaCore.NATURE_ID;
			description.setNatureIds(newNatures);
			project.setDescription(description, null);
		}
	}
	
	private IJavaProject createJavaProject(IProject projectHandle) throws CoreException {
		// The project is opened first because reading and setting its description below requires
		// an open project.
		projectHandle.open(null);
		//Create the java project handle here
		IJavaProject jProject = JavaCore.create(projectHandle);
		addJavaNature(projectHandle);
		return jProject;
	}

	private void initJavaProject(IJavaProject jProject) throws CoreException {
		IWorkspace workspace = TauG2IntegrationPlugin.getWorkspace();
		
		IPath outputLocationPath = null;
		IPath sourceLocationPath = null;

		IPath libraryTorLocationPath = TauUtils.getInstance().getTorLibTauPath();

		// An empty folder name maps to the project path itself; for project /P and folder bin the
		// path becomes /P/bin.
		if (outputLocationFolder.compareTo("")==0)
			outputLocationPath=jProject.getPath();
		else
			outputLocationPath=jProject.getPath().append(outputLocationFolder);

		if (sourceLocationFolder.compareTo("")==0)
			sourceLocationPath=jProject.getPath();
		else sourceLocationPath=jProject.getPath().append(sourceLocationFolder);

		//If the output location path has not been specified,
		//or else if it is being set as the project root,
		//then do not set the folder to derived
		
		if (outputLocationFolder.compareTo("")!=0) {
			IFolder folder = workspace.getRoot().getFolder(outputLocationPath);
			// The output folder is created and marked derived only when it does not exist yet; a
			// folder that already exists keeps its derived flag as is.
			if (!workspace.getRoot().exists(outputLocationPath)) {
				createFolder(folder, true, true);
				folder.setDerived(true);
			}
		}
		
		if (sourceLocationFolder.compareTo("")!=0) {
			IFolder folder = workspace.getRoot().getFolder(sourceLocationPath);
			if (!workspace.getRoot().exists(sourceLocationPath)) {
				createFolder(folder, true, true);
			} 
		}

		// Replaces the whole raw classpath with the source folder, the JRE container and the
		// library path from TauUtils, in that order, and sets the output location in the same
		// call.
		IClasspathEntry[] newClasspathEntries = new IClasspathEntry[3];
		newClasspathEntries[0] = JavaCore.newSourceEntry(sourceLocationPath);
		newClasspathEntries[1] = JavaCore.newContainerEntry(new Path(strJREContainer));
		newClasspathEntries[2] = JavaCore.newLibraryEntry(libraryTorLocationPath, null, null);

		jProject.setRawClasspath(newClasspathEntries, outputLocationPath, null);
 	}

	//!
	//COMMAND FUNCTION
	//!
	public void	doCommand() throws IOException 
	{
        //log the last command to the server's console
		EclipseRemoteAccess.getInstance().logg(" CreateProject event triggered. \n");
		// Parameters are read in this fixed order. All reads and folder settings finish before the
		// try block because initJavaProject reads the fields they fill; an IOException from a read
		// propagates with no reply sent here.
		readProjectName();
		readProjectJavaVersion();
		readProjectPath();
		setDefaultArguments();
		readArguments();

		try {
			// Starts from the JDT default options; the three entries below set compliance, source
			// and target to the chosen version.
			Hashtable options= JavaCore.getDefaultOptions();
			
			if (projectJavaVersion!=null){
				// jProject.setOptions below applies the table to the new project alone; the
				// workspace-wide defaults stay.
				options.put(JavaCore.COMPILER_COMPLIANCE, projectJavaVersion);
				options.put(JavaCore.COMPILER_SOURCE, projectJavaVersion);
				options.put(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, projectJavaVersion);
			}
			
			// Success is reported only after creation, Java setup, options and classpath all
			// complete; a CoreException at any of these steps yields one problem reply instead.
			IProject projectHandle = TauUtils.getInstance().CreateProject(projectName, new Path(projectPath));
			IJavaProject jProject = createJavaProject(projectHandle);
			jProject.setOptions(options);
			initJavaProject(jProject);

			cProcessor.reportSuccess();

		} catch (CoreException e) {
			cProcessor.reportProblem(new StringBuffer("Error while creating a project: ").append(e.getMessage()).toString());
			e.printStackTrace();
			System.out.println(new StringBuffer("Tau Integration: Error while creating a project: ").append(e.getMessage()).toString());
		}
	}

	public IJavaProject iProjToJavaProj(IProject projectHandle){
		
		// Returns null when opening or converting the project fails; if only the classpath setup
		// fails, the handle already created is still returned.
		IJavaProject jProject = null;
		try {
			jProject = createJavaProject(projectHandle);
			initJavaProject(jProject);
		} catch (CoreException e) {
			;
		}
		return jProject;
	}

}
