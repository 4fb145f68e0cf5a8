package com.torlavex.taug2integration.commands;

import com.torlavex.taug2integration.CommandProcessor;
import com.torlavex.taug2integration.EclipseRemoteAccess;
import com.torlavex.taug2integration.ITauCommand;
import com.torlavex.taug2integration.TauG2IntegrationPlugin;

import java.io.IOException;
import java.util.HashMap;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchResultCollector;
import org.eclipse.jdt.core.search.ISearchPattern;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * Navigates to the java element with the given qualified name.
 */
public class NavigateToJavaElementCommand implements ITauCommand {
	public String getTauCommandID(){
		return "NavigateToJavaElement";
	}

	private CommandProcessor cProcessor = null;

	public NavigateToJavaElementCommand(CommandProcessor commandProcessor) {
		cProcessor = commandProcessor;
	}
	
	/**
	 * Returns the java project found at the given workspace path.
	 * 
	 * Reports an error if there is no resource at the path or it is not a java project.
	 * 
	 * @param resourcePath the workspace path of the project
	 * @return the matching java project, or <code>null</code>
	 * @throws IOException if an I/O error occurred while reporting a problem
	 */
	private IJavaProject readJavaProjectArgument(String resourcePath) throws IOException
	{
		IWorkspaceRoot wRoot = TauG2IntegrationPlugin.getWorkspace().getRoot();
		
		IResource resource = wRoot.findMember(resourcePath);
		if (resource != null) {
			IJavaElement jElement = JavaCore.create(resource);
			if (jElement instanceof IJavaProject) {
				return (IJavaProject) jElement;
			}
			cProcessor.reportProblem("Error while locating Java element: Resource '"+resourcePath+"' is not a Java project");
		} else cProcessor.reportProblem("Error while locating Java element: No resource '"+resourcePath+"' found");
			
		return null;
	}
	
	/**
	 * Reveals packages in the package explorer and opens other elements in an editor.
	 * 
	 * @param jElement the element to show
	 */
	private void NavigateToJavaElement(final IJavaElement jElement) throws CoreException
	{
		// UI work has to run on the display thread. asyncExec returns at once, so success is
		// reported before anything opens, and errors inside the runnable go to the error log only.
		Display.getDefault().asyncExec(
				new Runnable()
				{
					public void run()
					{
						try {
							if(jElement.getElementType() == IJavaElement.PACKAGE_FRAGMENT) {
								IWorkbenchWindow window = TauG2IntegrationPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
					            
								IViewPart packageView = window.getActivePage().showView("org.eclipse.jdt.ui.PackageExplorer");
						        // If the view does not support selection, it is only shown.
						        if (packageView instanceof ISetSelectionTarget) {
						            ISetSelectionTarget browser= (ISetSelectionTarget)packageView;
						            browser.selectReveal(new StructuredSelection(jElement));
						        }
							} else {
								IEditorPart editorPart = JavaUI.openInEditor(jElement);
								JavaUI.revealInEditor(editorPart, jElement);							
							}
						} catch (CoreException e) {
							TauG2IntegrationPlugin.getDefault().getLog().log(e.getStatus());
						}
					}
				});
	}
	
	/**
	 * Search result collector which returns a match.
	 */
	private class SearchResultCollector implements IJavaSearchResultCollector
	{
		private IJavaElement fFound = null;
	
		public SearchResultCollector() {
			fFound= null;
		}
	
		/**
		 * Returns the result.
		 *
		 * @return the result, or <code>null</code> if no match
		 */
		public IJavaElement getResult() {
			return fFound;
		}
	
		/*
		 * @see IJavaSearchResultCollector#aboutToStart()
		 */
		public void aboutToStart() {
		}

		/*
		 * @see IJavaSearchResultCollector#accept(IResource, int, int, IJavaElement, int)
		 */
		public void accept(IResource resource, int start, int end, IJavaElement enclosingElement, int accuracy) {
			// Keeps only the first exact match. With several matching declarations, the result
			// depends on search order.
			if (accuracy != IJavaSearchResultCollector.EXACT_MATCH)
				return;
			if (fFound == null)
				fFound= enclosingElement;
		}
	
		/*
		 * @see IJavaSearchResultCollector#done()
		 */
		public void done() {
		}
		
		/*
		 * @see IJavaSearchResultCollector#getProgressMonitor()
		 */
		public IProgressMonitor getProgressMonitor() {
			// No progress reporting or cancellation.
			return null;
		}
	}
	
	/**
	 * Maps the protocol keyword to a search constant. The lookup is case sensitive, so "Type" is
	 * rejected.
	 */
	private static HashMap javaElementKinds = new HashMap();
	static {
		javaElementKinds.put("type", new Integer(IJavaSearchConstants.TYPE));
		javaElementKinds.put("method", new Integer(IJavaSearchConstants.METHOD));
		javaElementKinds.put("package", new Integer(IJavaSearchConstants.PACKAGE));
		javaElementKinds.put("constructor", new Integer(IJavaSearchConstants.CONSTRUCTOR));
		javaElementKinds.put("field", new Integer(IJavaSearchConstants.FIELD));
	}
	
	private int readElementKind(String elementKindStr) throws IOException
	{
		Integer eKind =(Integer) javaElementKinds.get(elementKindStr);
		if (eKind == null) {
			cProcessor.reportProblem("Error while locating Java element: Wrong element kind");
			// -1 is the sentinel doCommand checks for. The problem has already been reported here.
			return -1;
		}
		return eKind.intValue();
	}
	
	public void doCommand() throws IOException
	{
		//log the last command to the server's console
		EclipseRemoteAccess.getInstance().logg(" NavigateToJavaElement event triggered. \n");

		// All three parameters are read before validation, so the stream stays aligned when a
		// check fails.
		String javaProjectParameter = cProcessor.readParameter();
		String javaQualifiedName = cProcessor.readParameter();
		String javaElementKindParameter = cProcessor.readParameter();

		IJavaProject jProject =	readJavaProjectArgument(javaProjectParameter);
		if (jProject == null) return;

		int elementKind = readElementKind(javaElementKindParameter);
		if (elementKind == -1) return;

		try {
			SearchEngine searchEngine = new SearchEngine();
			// Searches declarations only. true makes the name match case sensitive.
			ISearchPattern searchPattern = SearchEngine
					.createSearchPattern(
							javaQualifiedName,
							elementKind,
							IJavaSearchConstants.DECLARATIONS,
							true);
			// The search is limited to the given project.
			IJavaElement[] scope = {jProject};
			SearchResultCollector collector = new SearchResultCollector();
			
			// The search runs to completion before returning, so the collector holds its result
			// afterwards.
			searchEngine.search(
					TauG2IntegrationPlugin.getWorkspace(),
					searchPattern,
					SearchEngine.createJavaSearchScope(scope),
					collector);
			
			IJavaElement jElement = collector.getResult();
			if (jElement == null) {
				cProcessor.reportProblem("Error while locating Java element: No element found with qualified name '"+javaQualifiedName+"'");
				return;
			}
			
			NavigateToJavaElement(jElement);
			
			cProcessor.reportSuccess();
		} catch (CoreException e) {
			cProcessor.reportProblem(new StringBuffer("Error while locating Java element: ").append(e.getMessage()).toString());
			e.printStackTrace();
			System.out.println(new StringBuffer("Tau Integration: Error while locating Java element: ").append(e.getMessage()).toString());
		}
	}
}
