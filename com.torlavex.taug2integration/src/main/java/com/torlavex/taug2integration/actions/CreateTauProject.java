/*
 * Opens the New Tau project wizard in a modal dialog from a workbench window action. The window
 * comes from init or from the second constructor, and it must be set before run is called.
 */
package com.torlavex.taug2integration.actions;

import com.torlavex.taug2integration.wizards.TauProjectWizard;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Opens the New Tau project wizard.
 */
public class CreateTauProject implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window = null;

	public CreateTauProject() {
	}

	public CreateTauProject(IWorkbenchWindow window) {
		this.window = window;
	}

	/**
	 * Must run on the display thread. Returns when the wizard is closed.
	 */
	public void run(IAction action) {
		TauProjectWizard wizard = new TauProjectWizard();
		// The wizard starts with an empty selection, so nothing selected in the workbench feeds
		// into it.
		wizard.init(window.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
		// Runs the dialog's own event loop on the display thread until the dialog is closed.
		dialog.open();
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}
}
