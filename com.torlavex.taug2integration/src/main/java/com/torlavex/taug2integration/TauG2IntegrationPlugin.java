package com.torlavex.taug2integration;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class. It is also the startup class, so that the plug-in is started with the
 * workbench and opens its listening port for Tau.
 */
public class TauG2IntegrationPlugin extends AbstractUIPlugin implements IStartup {

	//The shared instance.
	private static TauG2IntegrationPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		EclipseRemoteAccess.getInstance().disableRemoteAccess();
		plugin = null;
		super.stop(context);
	}

	/**
	 * The workbench calls this on a second instance of this class, on a worker thread, after the
	 * activated instance has been started.
	 */
	public void earlyStartup() {
		EclipseRemoteAccess.getInstance().enableRemoteAccess(getDefault());
	}

	/**
	 * Returns the shared instance.
	 */
	public static TauG2IntegrationPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the workspace instance.
	 */
	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}

	/**
	 * Writes an info entry to the plug-in's log.
	 */
	public void log(String message) {
		getLog().log(new Status(IStatus.INFO, getBundle().getSymbolicName(), message));
	}
}
