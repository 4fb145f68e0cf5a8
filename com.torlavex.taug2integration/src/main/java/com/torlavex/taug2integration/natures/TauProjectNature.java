package com.torlavex.taug2integration.natures;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * The nature that every Tau project gets. It only keeps its project; there is nothing to
 * configure or deconfigure.
 */
public class TauProjectNature implements IProjectNature {

	private IProject project = null;

	public void configure() throws CoreException {
	}

	public void deconfigure() throws CoreException {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
