/*
 * Handles the CreateLinkToTauFolder command. It reads four parameters in turn: project name,
 * project location, file name and target path. It then checks that the named workspace project
 * exists, records the location through TauUtils, and creates a linked file in the project that
 * points at the target path. Each outcome sends exactly one reply: a problem for a missing project
 * or a failed link, success otherwise.
 */
package com.torlavex.taug2integration.commands;

import com.torlavex.taug2integration.CommandProcessor;
import com.torlavex.taug2integration.EclipseRemoteAccess;
import com.torlavex.taug2integration.ITauCommand;
import com.torlavex.taug2integration.TauG2IntegrationPlugin;
import com.torlavex.taug2integration.utils.TauUtils;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class CreateLinkToTauFolderCommand implements ITauCommand {
	public String getTauCommandID(){
		return "CreateLinkToTauFolder";
	}
	
	private CommandProcessor cProcessor=null;
	public CreateLinkToTauFolderCommand(CommandProcessor cp) {
		cProcessor=cp;
	}
	
	public void doCommand() throws IOException
	{
		String projectName = cProcessor.readParameter();
		String projectLocation = cProcessor.readParameter();
		String projFileName = cProcessor.readParameter();
		String projectPath = cProcessor.readParameter();

		IWorkspace workspace = TauG2IntegrationPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(projectName);
		if (!project.exists()) {
			cProcessor.reportProblem(new StringBuffer("Error while creating a link to Tau project: No project '").append(projectName).append("' found").toString());
			return;
		}
		
		// The location is recorded before the link is attempted, so it stays set even when
		// createLink fails below.
		TauUtils.getInstance().setTauProjectDir(project, projectLocation);
		IFile ttpfile = project.getFile(projFileName); 
		IPath location = new Path(projectPath);
		
		try
		{
			// With update flags 0 the call throws, for instance, when the file already exists in
			// the project; any exception here becomes a warning reply and a log entry rather than
			// propagating.
			ttpfile.createLink(location, 0, null);
			cProcessor.reportSuccess();
		}
		catch(Exception e)
		{
			cProcessor.reportProblem("Warning: Eclipse was unable to create file for links. You will not be able to see a ttp file inside Eclipse. See the Eclipse documentation regarding valid linked locations. Tau-Eclipse integrated projects can be resumed without linked resources.");
			EclipseRemoteAccess.getInstance().logg(new StringBuffer("Warning in createLinkToTauFolder: ").append(e).append("\n").toString());
		}
	}
}
