/*
 * Provides a single shared helper that connects Eclipse workspace and JDT selections to a TAU
 * installation and TAU projects. It reads the installation directory from plugin preferences,
 * finds the Java project or element behind a selection, and keeps each project's TAU project
 * directory in a properties file under that project's plugin working location. When a needed value
 * is missing, it can run a UI command synchronously on the display thread and then reads the
 * stored value again. It also creates projects and files, fills a new project from a template or
 * descriptor, copies templates with optional guid rewriting in u2 files, builds relative paths and
 * asks TAU to open a file. The one instance field that any method here assigns is the cached
 * executable path, so isValidTauInstallationDir must run before getReleaseOrDebugExecutable can
 * report the debug choice.
 */
package com.torlavex.taug2integration.utils;

import com.torlavex.taug2integration.EclipseRemoteAccess;
import com.torlavex.taug2integration.TauG2IntegrationPlugin;
import com.torlavex.taug2integration.TauRemoteAccess;
import com.torlavex.taug2integration.actions.CreateTauProject;
import com.torlavex.taug2integration.actions.SetTauLocation;
import com.torlavex.taug2integration.wizards.TauProjectDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.IWorkingCopyManager;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.ITextEditor;

public class TauUtils {

	private static TauUtils tauUtils = null;
	/**
	 * The executable path is relative to the installation directory, and the OS name decides
	 * between the Windows program and the Unix one; the binD variant below has the same layout.
	 */
	String TAU_EXECUTABLE = (System.getProperty("os.name").startsWith("Windows") ? "bin/vcs.exe" : "bin/tau");
	String TAU_EXECUTABLE_D = (System.getProperty("os.name").startsWith("Windows") ? "binD/vcs.exe" : "binD/tau");
	/**
	 * Relative path of the add-in jar under the installation directory, appended by
	 * getTorLibTauPath.
	 */
	String TAU_JAVAADDIN_TORJAR = "addins/JavaApplication/Etc/TOR/tor.jar";
	
	// Cache the executable name for tau, to work with either normal (bin)
	// or debug (binD) versions
	private String strCurrentExecutable = TAU_EXECUTABLE;
	
	private TauUtils() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static TauUtils getInstance() {
		if (tauUtils == null) {
			tauUtils = new TauUtils();
		}
		return tauUtils;
	}
	
	/**
	 * Reports the executable chosen by the most recent isValidTauInstallationDir call, or the
	 * release path if that method has not run.
	 */
	public String getReleaseOrDebugExecutable() {
		return strCurrentExecutable;
	}

	/**
	 * Tries the release executable first and falls back to the debug one, caching whichever was
	 * tried last. For example, if only binD exists under the directory, the cache becomes the binD
	 * path and the result is true; if neither exists, the cache also holds binD but the result is
	 * false.
	 */
	public boolean isValidTauInstallationDir(String tauDir) {
		IPath tauExecutable = new Path(tauDir);
		tauExecutable = tauExecutable.append(TAU_EXECUTABLE);
		strCurrentExecutable = TAU_EXECUTABLE;
		File tauVcs = new File(tauExecutable.toString());
		if(!tauVcs.exists()) {
			tauExecutable = new Path(tauDir);
			tauExecutable = tauExecutable.append(TAU_EXECUTABLE_D);
			tauVcs = new File(tauExecutable.toString());
			strCurrentExecutable = TAU_EXECUTABLE_D;
		}
		return tauVcs.exists();
	}
	
	public String getTauInstallationDir() {
		return getTauInstallationDir(true);
	}
	
	/**
	 * If the preference is empty and asking is allowed, SetTauLocation runs through syncExec,
	 * which blocks this thread until the command finishes on the UI thread. The preference is then
	 * read again, so a value the command stored is returned, and the result may still be empty.
	 */
	public String getTauInstallationDir(boolean askIfUndefined) {
		final Preferences prefs = TauG2IntegrationPlugin.getDefault().getPluginPreferences();
		String tauDir = prefs.getString("TAU_INSTALLATION_DIR");
		if ((tauDir == null || tauDir.length() == 0) && askIfUndefined) {
			final SetTauLocation command = new SetTauLocation();
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					command.run(null);
				}
			});
		}
		tauDir = prefs.getString("TAU_INSTALLATION_DIR");
		return tauDir;
	}
	
	public IPath getTorLibTauPath() {
		// This goes through the asking overload, so it may prompt for the location. For example,
		// "/opt/tau" becomes "/opt/tau/addins/JavaApplication/Etc/TOR/tor.jar".
		IPath torDir = new Path(getTauInstallationDir());
		torDir = torDir.append(TAU_JAVAADDIN_TORJAR);
		return torDir;
	}

	public void setTauInstallationDir(String tauDir) {
		Preferences prefs = TauG2IntegrationPlugin.getDefault().getPluginPreferences();
		prefs.setValue("TAU_INSTALLATION_DIR", tauDir);
	}
	
	/**
	 * Returns null unless the selection resolves to a Java element. An element inside a type is
	 * prefixed with that type's dot-separated qualified name, so method foo in com.a.B yields
	 * "com.a.B.foo".
	 */
	public String getFullyQualifiedName(ISelection inSelect) {
		String result = null;
		ISelection selection = inSelect;

		// A text selection carries only offsets, so it is replaced by the Java element at the
		// caret of the active Java editor when there is one.
		if (selection instanceof ITextSelection) {
			// Get the 'real' selection from the active editor
			IWorkbenchWindow wWindow = TauG2IntegrationPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();  
			if ((wWindow != null) && (wWindow.getActivePage() != null) && 
					(wWindow.getActivePage().getActivePart() instanceof ITextEditor)) {
				IJavaElement jElement = getElementAtOffset((ITextEditor)wWindow.getActivePage().getActivePart());
				if (jElement != null) {
					selection = new StructuredSelection(jElement);
				}
			}
		}
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structSel = (IStructuredSelection)selection;
			Object first = structSel.getFirstElement();
			if (first instanceof IJavaElement) {
				IJavaElement jElement = (IJavaElement)first;
				result = jElement.getElementName();
				IType jType = (IType)jElement.getAncestor(IJavaElement.TYPE);
				if (jType != null) {
					// getAncestor returns the element itself when it is a type, so a selected type
					// gets just its qualified name and no duplicated simple name.
					if (jType == jElement) {
						result = jType.getFullyQualifiedName('.');
					} else {
						result = jType.getFullyQualifiedName('.') + "." + result;
					}
				}
			}
		}
		return result;
	}

	private IJavaProject getJavaProject(ISelection inSelect) {
		IJavaProject result = null;
		ISelection selection = inSelect;

		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structSel = (IStructuredSelection)selection;
			Object[] structSels = structSel.toArray();
			Object first = null;
			// Stops at the first Java element; if there is none, first is left holding the last
			// selected object, which is then tried as a resource.
			for (int i = 0; i < structSels.length; i++ ) {
				first = structSels[i];
				if (first instanceof IJavaElement) {
					break;
				}
			}
			if (first instanceof IJavaElement) {
				IJavaElement jElement = (IJavaElement)first;
				result = jElement.getJavaProject();
			} else if (first instanceof IResource) {
				// A resource with no Java counterpart yields null, so its enclosing project is
				// converted instead.
				Object o = JavaCore.create((IResource)first);
				if (o == null) {
					IProject pro= ((IResource)first).getProject();
					o = JavaCore.create(pro);
				}
				if(o != null) {
					result = ((IJavaElement)o).getJavaProject();
				}
			}
		} else if (selection instanceof ITextSelection) {
			IWorkbenchWindow wWindow = TauG2IntegrationPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();  
			if ((wWindow != null) && (wWindow.getActivePage() != null) && 
					(wWindow.getActivePage().getActivePart() instanceof ITextEditor)) {
				IJavaElement jElement = getElementAtOffset((ITextEditor)wWindow.getActivePage().getActivePart());
				if (jElement != null) {
					result = jElement.getJavaProject();
				}
			}
		}
		// Any failure to resolve a project is logged before null is returned, and each public
		// caller then returns null or does nothing.
		if (result == null) {
			EclipseRemoteAccess.getInstance().logg("Get project name failed! \n");
		}
		return result;
	}

	public String getTauProjectDir(IWorkbenchWindow window, ISelection inSelect) {
		return getTauProjectDir(window, inSelect, true);
	}
	
	/**
	 * Returns null when the selection has no Java project. If no directory is stored and creation
	 * is allowed, CreateTauProject runs synchronously on the UI thread, and the preferences file
	 * is loaded again so that a directory saved in the meantime is seen.
	 */
	public String getTauProjectDir(IWorkbenchWindow window, ISelection inSelect, boolean createIfUndefined) {
		IJavaProject jProject = getJavaProject(inSelect);
		if (jProject == null) return null;
		IProject project = jProject.getProject();
		Preferences prefs = loadProjectPreferences(project);
		String tauProjectDir = prefs.getString("com.torlavex.taug2integration.TauProjectDir");
		if ((tauProjectDir == null || tauProjectDir.length() == 0) && createIfUndefined) {
			final CreateTauProject command = new CreateTauProject(window);
			Display.getDefault().syncExec(new Runnable() {
				public void run(){
					command.run(null);
				}
			});
			tauProjectDir = loadProjectPreferences(project).getString("com.torlavex.taug2integration.TauProjectDir");
		}
		return tauProjectDir;
	}

	public String getJavaProjectName(ISelection inSelect) {
		IJavaProject jProject = getJavaProject(inSelect);
		if (jProject == null) return null;
		IProject project = jProject.getProject();
		return project.getName();
	}

	/**
	 * Joins the filesystem locations of the project's source folders as quoted, space-separated,
	 * forward-slash paths inside braces, for example {"/ws/p/src" "/ws/p/test"}. It gives "{}"
	 * when none resolve and null when there is no project.
	 */
	public String getJavaSourceLocations(ISelection inSelect) {
		String result = "";
		IJavaProject jProject = getJavaProject(inSelect);
		if (jProject == null) return null;

		IWorkspaceRoot wRoot = TauG2IntegrationPlugin.getWorkspace().getRoot();
		IClasspathEntry classpathEntries[] = null;
		try {
			// The true flag skips classpath entries that cannot be resolved instead of failing;
			// any exception leaves the array null and yields "{}".
			classpathEntries = jProject.getResolvedClasspath(true);
		} catch (Exception e) {
		}

		if(classpathEntries != null) {
			for(int i=0; i < classpathEntries.length; i++) {
				if (classpathEntries[i].getEntryKind() == IClasspathEntry.CPE_SOURCE) {
					IPath path = classpathEntries[i].getPath();
					if (path != null) {
						// Source entries are workspace-relative paths, so they are mapped to
						// resources and then to local locations; entries without a resource or a
						// local location are dropped.
						IResource resource = wRoot.findMember(path.makeAbsolute());
						path = (resource == null) ? null : resource.getLocation();
						if (path != null) {
							if (result.length() > 0) {
								result += " ";
							}
							result +="\"" +path.makeAbsolute().toString().replace('\\', '/') +"\"";
						}
					}
				}
			}
		}

		return "{"+result+"}";
	}

	public String getJavaVersion(ISelection inSelect) {
		IJavaProject jProject = getJavaProject(inSelect);
		// getOption with true falls back to the workspace default when the project sets no
		// compiler source level.
		String res = (jProject == null) ? null : jProject.getOption(JavaCore.COMPILER_SOURCE, true);
		if(res == null)
			return "JAVA_1_4";
		else {
			// 1.3 and 1.4 keep their own names, 1.5 maps to JAVA_5, and every other level,
			// including both older and newer ones, maps to JAVA_6; a null result maps to JAVA_1_4.
			if(res.equals(JavaCore.VERSION_1_3))
				return "JAVA_1_3";
			else if(res.equals(JavaCore.VERSION_1_4))
				return "JAVA_1_4";
			else if(res.equals(JavaCore.VERSION_1_5))
				return "JAVA_5";
			else
				return "JAVA_6";
		}
	}
	
	public void setTauProjectDir(ISelection inSelect, String tauProjectDir) {
		IJavaProject jProject = getJavaProject(inSelect);
		if (jProject == null) return;
		IProject project = jProject.getProject();
		setTauProjectDir(project, tauProjectDir);
	}
	
	/**
	 * Loads the whole file, changes one key and writes it back, so other keys stored in the file
	 * are kept.
	 */
	public void setTauProjectDir(IProject project, String tauProjectDir) {
		Preferences prefs = loadProjectPreferences(project);
		prefs.setValue("com.torlavex.taug2integration.TauProjectDir", tauProjectDir);
		saveProjectPreferences(project, prefs);
	}

	/**
	 * Lives in the project's working location for this plugin's bundle, inside workspace metadata
	 * and not in the project tree.
	 */
	public static final String PREF_FILENAME = ".tauprefs";

	private void saveProjectPreferences(IProject project, Preferences preferences) {
		File prefFile = project.getWorkingLocation(TauG2IntegrationPlugin.getDefault().getBundle().getSymbolicName()).append(PREF_FILENAME).toFile();
		// An empty preference set is stored as the absence of the file, which
		// loadProjectPreferences reads back as empty.
		if (preferences.propertyNames().length == 0) {
			// No properties.  Just remove the pref file.
			if (prefFile.exists()) {
				prefFile.delete();
			}
			return;
		}
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(prefFile));
			preferences.store(out, null);
		} catch (IOException e) {
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Load the project's tau preferences by reading the preferences file, 
	 * if it exists.  Otherwise, return a preferences object with no properties.
	 * @param project
	 * @return
	 */
	private Preferences loadProjectPreferences(IProject project) {
		Preferences preferences = new Preferences();
		IPath projectMetaLocation = project.getWorkingLocation(TauG2IntegrationPlugin.getDefault().getBundle().getSymbolicName());
		// A project with no working location gets an empty preferences object and no file access.
		if (projectMetaLocation != null) {
			// Read from the preferences file, if it exists
			File prefFile = projectMetaLocation.append(PREF_FILENAME).toFile();
			if (prefFile.exists()) {
				InputStream in = null;
				try {
					in = new BufferedInputStream(new FileInputStream(prefFile));
					preferences.load(in);
					return preferences;
				} catch (IOException e) {
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		return preferences;
	}
	
	/**
	 * Returns the innermost element at the selection offset, or the unit or class file itself when
	 * the offset falls outside any element. Inputs of other kinds and CoreException both give
	 * null.
	 */
	private IJavaElement getElementAtOffset(IJavaElement input, ITextSelection selection) {
		try {
			if (input instanceof ICompilationUnit) {
				ICompilationUnit cunit= (ICompilationUnit) input;
				if (cunit.isWorkingCopy()) {
					synchronized (cunit) { // avoid concurrent access to unit
						// Reconciling brings the working copy's element structure up to date with
						// the editor's unsaved text, so the offset maps to the right element.
						cunit.reconcile();
					} 
				}
				IJavaElement ref= cunit.getElementAt(selection.getOffset());
				if (ref == null) {
					return input;
				}
				return ref;
			} else if (input instanceof IClassFile) {
				IJavaElement ref= ((IClassFile)input).getElementAt(selection.getOffset());
				if (ref != null)
					return ref;
				return input;
			}
		} catch (CoreException e) {
		}
		return null;
	}

	private IJavaElement getInput(ITextEditor editor) {
		if (editor == null)
			return null;

			IEditorInput input= editor.getEditorInput();
			IWorkingCopyManager manager= JavaUI.getWorkingCopyManager();
			// For a Java source editor this is the compilation unit working copy; other inputs
			// lead to a null result further on.
			return manager.getWorkingCopy(input);
	}

	/**
	 * The editor must be non-null, because its selection provider is used directly, and its
	 * selection must be a text selection for the cast to hold.
	 */
	public IJavaElement getElementAtOffset(ITextEditor editor) {
		return getElementAtOffset(getInput(editor), (ITextSelection) editor.getSelectionProvider().getSelection());
	}


	public IProject CreateProject(String name, IPath location) throws CoreException {
		IWorkspace workspace = TauG2IntegrationPlugin.getWorkspace();
		IProject projectHandle = workspace.getRoot().getProject(name);
		// A location equal to the workspace root is replaced by null, which places the project at
		// the default location under the root.
		if(Platform.getLocation().equals(location.makeAbsolute())) {
			location = null;
		}
		IProjectDescription description = workspace.newProjectDescription(projectHandle.getName());
		description.setLocation(location);
		String [] stringArray = {"com.torlavex.taug2integration.natures.project"};
		description.setNatureIds(stringArray);
		// An existing project is returned as it is, without applying this description or its
		// nature.
		if(!projectHandle.exists()) {
			projectHandle.create(description, null);
		}
		
		return projectHandle;
	}

	/**
	 * When location is the project's own directory, the file is created inside the project and an
	 * existing file is left unchanged. Otherwise the file is written on disk at location/name,
	 * overwriting it, and linked into the project. For example, a project at /ws/p with location
	 * /ext and name m.u2 writes /ext/m.u2 and links p/m.u2 to it.
	 */
	public IFile CreateFile(IProject project, String name, IPath location, String contents) throws CoreException, IOException  {

		IFile file = project.getFile(new Path(name));
		
		if(project.getLocation().equals(location.makeAbsolute())) {

			InputStream stream = null;

			try {

				// getBytes uses the platform default encoding, and null contents produce an empty
				// file.
				stream = new ByteArrayInputStream(contents != null ? contents.getBytes() : "".getBytes());
				if(!file.exists()) {
					file.create(stream, true, null);
				}

			} finally {
				if(stream != null)
					try {stream.close();} catch (IOException e) {}
			}

		} else {

			createFile(contents, location.append(name).makeAbsolute());
	
			file.createLink(location.append(name).makeAbsolute(), IResource.ALLOW_MISSING_LOCAL, null);
	
		}
		return file;
	}


	/**
	 * Does nothing for a project without a local location. A template is copied into the project
	 * directory, guids being replaced as copyGuids says. Otherwise the .ttp file is written
	 * directly on disk and named after the project, and the u2 file is split into name and parent
	 * directory so that CreateFile decides between an in-project file and a link.
	 */
	public void PopulateProject(IProject project, TauProjectDescriptor descriptor) throws IOException, CoreException {

		IPath dir = project.getLocation();
		if(dir == null) return;
		if(descriptor.isTemplate()) {
			copyRecursively(descriptor.templateDirectory.toFile(), dir.toFile(), descriptor.copyGuids);
		} else {
			TauProjectFile projFile = descriptor.projectFile;
			if(projFile != null) {
				createFile(projFile.getContent(), dir.append(project.getName() + ".ttp"));
			}
			TauU2File u2File = descriptor.u2File;
			if(u2File != null && u2File.path != null) {
				CreateFile(project, u2File.path.lastSegment(), u2File.path.removeLastSegments(1), u2File.getContent());
			}
		}

	}

	/**
	 * FileWriter truncates an existing file and uses the default encoding; null contents leave an
	 * empty file.
	 */
	public void createFile(String contents, IPath filePath) throws IOException {
		File file = filePath.toFile();
		FileWriter fr = null;
		try {
			fr = new FileWriter(file);
			if(contents != null) {
				fr.write(contents);
			}
		} finally {
			if (fr != null)
				fr.close();
		}
	}

	/**
	 * Walks the tree depth first and mirrors each entry under dest with the same name; mkdir also
	 * succeeds when the directory already exists.
	 */
	protected static void copyRecursivelyAndReplaceGuidsHelper(File source, File dest, GuidReplacer guidReplacer) throws IOException {
		if(source.isDirectory()) {
			dest.mkdir();
			File[] files = source.listFiles();
			for(int i=0; i<files.length; i++) {
				IPath destinationPath = new Path(dest.toString());
				copyRecursivelyAndReplaceGuidsHelper(files[i], new File(destinationPath.append(files[i].getName()).toString()), guidReplacer);
			}
		} else {
		  // Copy the source file to the destination file
			// In case the file is a u2 file, replace the guids
			if (guidReplacer != null && isU2File(source)) {
				// Only u2 files go through the replacer; all other files are copied byte for byte
				// through a read-only memory map of the source.
				guidReplacer.copyFileAndReplaceGuids(source, dest);
			} else {
				// just copy the file without any modifications
				FileChannel in = null, out = null;
				try 
				{                                                   
					in = new FileInputStream(source).getChannel();
					out = new FileOutputStream(dest).getChannel();

					long size = in.size();
					MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, 0, size);

					out.write(buf);
				}                                                
				finally {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				}
			}

		}
	}

	/**
	 * Copy the given source directory to the destination directory, while optionally replacing
	 * guids in U2Files of the copied templates.
	 * @param sourceDir
	 * @param destDir
	 * @param replaceGuids
	 * @throws IOException
	 */
	public static void copyRecursively(File sourceDir, File destDir, boolean replaceGuids) throws IOException {
		if (!sourceDir.isDirectory())
			return;
		
		// All u2 files are scanned before any copy starts, so the replacer has seen every one of
		// them by the time the first file is rewritten.
		GuidReplacer guidReplacer = null;
		if (replaceGuids) {
			guidReplacer = new GuidReplacer();
			// first the part of guids replacement - scan for guids and create their replacements
			Vector u2Files = new Vector();
			collectU2Files(sourceDir, u2Files);
			
			for (int i=0; i<u2Files.size(); i++) {
				guidReplacer.scanFile((File)u2Files.elementAt(i));
			}

		}
		copyRecursivelyAndReplaceGuidsHelper(sourceDir, destDir, guidReplacer);
	}

	/** 
	 * Check if the given file represents a u2 file
	 * (has a file extension of "u2" (but any letter case is acceptable))
	 * @param file
	 * @return
	 */
	public static boolean isU2File(File file) {
		IPath path = new Path(file.toString());
		String extension = path.getFileExtension();
		// The file must also exist as a regular file, so a directory named like x.u2 is not
		// counted and is searched into instead.
		if (file.isFile() && (extension != null) && extension.equalsIgnoreCase("u2"))		{
			return true;
		}
		else
			return false;
	}
	/**
	 * Search for u2 files in the directory represented by dir, 
	 * and collect the [file objects of the] found u2 files in the result vector
	 * @param dir
	 * @param result
	 * @throws IOException
	 */
	public static void collectU2Files(File dir, Vector result)
	throws IOException {
		if(!dir.isDirectory()) return;
		File[] files = dir.listFiles();
		// Files are gathered in the order listFiles returns them, each subdirectory's files being
		// added as it is reached.
		for(int i=0; i<files.length; i++) {
			File file = files[i];
			if (isU2File(file))
				result.add(file);
			else if (file.isDirectory())
				collectU2Files(file, result);
		}
	}

	/**
	 * Relative paths, or paths with no leading segment in common, are returned unchanged. /a/b/c
	 * relative to /a gives "b/c", and /a/b/c relative to /a/x/y matches one segment and climbs
	 * two, giving "../../b/c"; equal paths give an empty string. Device prefixes are removed from
	 * the result.
	 */
	public static String getRelativePath(IPath path, IPath relativeToPath) {
	
		if(!path.isAbsolute() || !relativeToPath.isAbsolute()) return path.toString();
	
		int matchingSegments = path.matchingFirstSegments(relativeToPath);
	
		if(matchingSegments == 0) {
			return path.toString();
		}
		else {
	
			String result = "";
	
			if(relativeToPath.isPrefixOf(path))
			{
				return path.setDevice(null).removeFirstSegments(matchingSegments).makeRelative().toString();
			}
			else
			{
				int diff = relativeToPath.segmentCount() - matchingSegments;
				for(int i=0; i< diff; i++)
				{
	
					result += "../";
				}
				IPath remainingPath = path.setDevice(null).removeFirstSegments(matchingSegments).makeRelative();
				return result + remainingPath;
			}
		}
	}

	/**
	 * Open the file in TAU, either by launching tau with the file as parameter
	 * or by sending an OpenDocument command to a running tau.
	 * The file path is supposed to be tau-readable (the project should be loaded in tau, etc)
	 * @param path
	 */
	public static void openFileInTAU(IPath path) {
		// Quoting keeps a path that contains spaces as a single argument.
		String parameter = "\"" + path.toString() + "\"";
		
		// When launchTauWithParameters returns false, the same quoted path is sent as an
		// OpenDocument script between %% lines, without waiting for an acknowledgement.
		if(!TauRemoteAccess.launchTauWithParameters(parameter)) {
      String script = "";
      script += "%%\n";
      script += "OpenDocument " + parameter + "\n";
      script += "%%\n";
      TauRemoteAccess.getInstance().sendCommandToTauNoAck(script);
		}
	}
	
}
