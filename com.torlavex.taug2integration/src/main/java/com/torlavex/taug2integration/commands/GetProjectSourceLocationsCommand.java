/*
 * Handles GetProjectSourceLocations: it reads a workspace path, resolves it to a Java project and
 * replies with the absolute file-system locations of that project's source classpath entries.
 * doCommand checks the resource and its Java element kind, and reports a problem when either is
 * wrong. reportProjectSourceLocations collects the locations and sends success followed by the
 * list of strings.
 */
package com.torlavex.taug2integration.commands;

import com.torlavex.taug2integration.CommandProcessor;
import com.torlavex.taug2integration.EclipseRemoteAccess;
import com.torlavex.taug2integration.ITauCommand;
import com.torlavex.taug2integration.TauG2IntegrationPlugin;

import java.io.IOException;
import java.util.Vector;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class GetProjectSourceLocationsCommand implements ITauCommand {
	public String getTauCommandID(){
		return "GetProjectSourceLocations";
	}
	
	private CommandProcessor cProcessor=null;
	
	public GetProjectSourceLocationsCommand(CommandProcessor cp) {
		cProcessor=cp;
	}
	
	void reportProjectSourceLocations(IJavaProject jProject) throws CoreException, IOException
	{		
		IWorkspaceRoot wRoot = TauG2IntegrationPlugin.getWorkspace().getRoot();
		
		Vector sourceLocations = new Vector();
		
		// Passing true ignores classpath entries that cannot be resolved instead of failing; only
		// source entries are kept below.
		IClasspathEntry[] classpathEntries = jProject.getResolvedClasspath(true);
		
		for (int i=0; i<classpathEntries.length; i++)
		{
			if (classpathEntries[i].getEntryKind() == IClasspathEntry.CPE_SOURCE)
			{
				IPath path = classpathEntries[i].getPath();
				if (path != null)
				{
					// Source entry paths are workspace paths, so each is mapped to its resource
					// and then to its local location; an entry whose resource is missing or has no
					// local location is skipped.
					IResource resource = wRoot.findMember(path.makeAbsolute());					
					path = resource != null ? resource.getLocation() : null;	
					if (path != null) {
						sourceLocations.add(path.makeAbsolute().toString());
					}
				} 
			}
		}
		
		// With no usable source entries the array is empty, and the reply is still a success with
		// zero values.
		String[] returnValues = (String[])sourceLocations.toArray(new String[0]);
		
		// Success is sent only once the values are collected, right before them.
		cProcessor.reportSuccess();
		cProcessor.returnValues(returnValues);
	}
	
	public void doCommand() throws IOException
	{
		//log the last command to the server's console
		EclipseRemoteAccess.getInstance().logg(" GetProjectSourceLocations event triggered. \n");

		IWorkspaceRoot wRoot = TauG2IntegrationPlugin.getWorkspace().getRoot();

		String resourcePath=cProcessor.readParameter();

		try {
			IResource resource = wRoot.findMember(resourcePath);
			if (resource != null) {
				// A project resource yields an IJavaProject here; other resources give another
				// element kind or null and fall into the error branch.
				IJavaElement jElement = JavaCore.create(resource);
				if (jElement instanceof IJavaProject){
					IJavaProject jProject = (IJavaProject) jElement;
					reportProjectSourceLocations(jProject);
				} else {
					cProcessor.reportProblem(new StringBuffer("Error while retrieving project source locations: Resource '").append(resourcePath).append("' is not a Java project").toString());
				}
			} else cProcessor.reportProblem(new StringBuffer("Error while retrieving project source locations: No resource '").append(resourcePath).append("' found").toString());
		} catch (CoreException e) {
			cProcessor.reportProblem(new StringBuffer("Error while retrieving project source locations: ").append(e.getMessage()).toString());
			e.printStackTrace();
			System.out.println(new StringBuffer("Tau Integration: Error while retrieving project source locations: ").append(e.getMessage()).toString());
		}
	}
	
}
