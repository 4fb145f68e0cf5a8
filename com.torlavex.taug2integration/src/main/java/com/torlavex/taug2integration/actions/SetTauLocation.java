/*
 * Shows an input dialog for the Tau installation directory, filled in with the stored one, and
 * stores the trimmed entry when OK is pressed. The validator keeps OK disabled while the entry
 * names no directory with a Tau executable.
 */
package com.torlavex.taug2integration.actions;

import com.torlavex.taug2integration.utils.TauUtils;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Asks for the Tau installation directory and stores it. Only a directory holding the Tau
 * executable is accepted.
 */
public class SetTauLocation implements IWorkbenchWindowActionDelegate {

	public static final String DIALOG_TITLE = "Tau Location";
	public static final String DIALOG_MESSAGE = "Tau installation directory:";
	public static final String INVALID_LOCATION = "No Tau executable (bin/tau or binD/tau) found in this directory.";

	private IWorkbenchWindow window = null;

	/**
	 * Must run on the display thread. Cancel stores nothing.
	 */
	public void run(IAction action) {
		// Without init there is no window, so the dialog is parented to the active shell of the
		// default display.
		Shell shell = (window != null) ? window.getShell() : Display.getDefault().getActiveShell();
		IInputValidator validator = new IInputValidator() {
			public String isValid(String newText) {
				// Returning null marks the text valid and enables OK; otherwise the message is
				// shown. Trimming here matches the trimmed value that is stored below.
				return TauUtils.getInstance().isValidTauInstallationDir(newText.trim()) ? null : INVALID_LOCATION;
			}
		};
		InputDialog dialog = new InputDialog(shell, DIALOG_TITLE, DIALOG_MESSAGE,
				TauUtils.getInstance().getTauInstallationDir(false), validator);
		if (dialog.open() == Window.OK) {
			TauUtils.getInstance().setTauInstallationDir(dialog.getValue().trim());
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}
}
