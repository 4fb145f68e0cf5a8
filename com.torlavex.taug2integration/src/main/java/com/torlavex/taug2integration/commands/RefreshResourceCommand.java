/*
 * Handles RefreshResource: it reads one workspace path and refreshes that resource and everything
 * beneath it from the local file system. It replies with success, or with a problem when nothing
 * exists at the path or the refresh throws.
 */
package com.torlavex.taug2integration.commands;

import com.torlavex.taug2integration.CommandProcessor;
import com.torlavex.taug2integration.ITauCommand;
import com.torlavex.taug2integration.TauG2IntegrationPlugin;

import java.io.IOException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;

public class RefreshResourceCommand implements ITauCommand {
	public String getTauCommandID(){
		return "RefreshResource";
	}
	
	private CommandProcessor cProcessor=null;
	
	public RefreshResourceCommand(CommandProcessor cp) {
		cProcessor=cp;
	}
	
	public void doCommand() throws IOException	{
		IWorkspaceRoot wRoot = TauG2IntegrationPlugin.getWorkspace().getRoot();

		String resourcePath=cProcessor.readParameter();

		try {
			IResource resource = wRoot.findMember(resourcePath);
			if (resource != null) {
				// DEPTH_INFINITE covers the whole subtree, so refreshing a project path also picks
				// up files changed in any of its folders.
				resource.refreshLocal(IResource.DEPTH_INFINITE, null);
				
				cProcessor.reportSuccess();
			} else cProcessor.reportProblem(new StringBuffer("Error while refreshing a resource: No resource '").append(resourcePath).append("' found").toString());
		} catch (CoreException e) {
			cProcessor.reportProblem(new StringBuffer("Error while refreshing a resource: ").append(e.getMessage()).toString());
			e.printStackTrace();
			System.out.println(new StringBuffer("Tau Integration: Error while refreshing a resource: ").append(e.getMessage()).toString());
		}
	}
}
