/*
 * Builds the SWT tree that lists the kinds of Tau project a user can create: fixed code-generation
 * types at the top level and, under a Templates folder, one entry for each example directory found
 * in the Tau installation. Each item stores its TauProjectDescriptor as item data, and
 * getProjectDescriptor hands that back for a single selection. The constructor adds the predefined
 * types before the templates, so the Templates folder sits below them. Icons loaded from the
 * plugin are kept in a list until dispose frees them, so the owner must call dispose.
 */
package com.torlavex.taug2integration.wizards;

import com.torlavex.taug2integration.TauG2IntegrationPlugin;
import com.torlavex.taug2integration.utils.TauProjectFile;
import com.torlavex.taug2integration.utils.TauU2File;
import com.torlavex.taug2integration.utils.TauUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class TauProjectTree {

	public static final String TAU_EXAMPLES_DIR = "examples";
	public static final String TAU_README_FILE = "readme.txt";
	public static final String TEMPLATES_NODE_NAME = "Templates";
	
	public final static String INSTALLATION_NOT_FOUND_TEXT = "Tau installation not found";
	public final static String TEMPLATE_LOCATION_MESSAGE = "In order to use template projects, the Tau installation directory must be located. This has to be done once only.\n\nPress OK to locate the installation.";
	
	
	/**
	 * Holds only the images created from plugin icons in AddProjectDescriptor; workbench shared
	 * images are never added, since they are not owned here.
	 */
	private List disposableImages;
	private Tree tree;
	/**
	 * Stays null until the first template is added, so the Templates folder appears only when at
	 * least one template directory was accepted.
	 */
	private TreeItem templateNode = null;
	

	public Tree getTree() {
		return tree;
	}
	
	private TreeItem getTemplateNode() {
		if (templateNode == null) {
			templateNode = new TreeItem(tree, SWT.NONE);
			templateNode.setText(TauProjectTree.TEMPLATES_NODE_NAME);
			templateNode.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER));			
		}
		return templateNode;
	}
	
	/**
	 * arg is passed straight to the Tree as its SWT style bits; building the tree can open a
	 * confirmation dialog through AddTemplateProjects.
	 */
	public TauProjectTree(Composite composite, int arg) {
		tree = new Tree(composite, arg);
		disposableImages = new ArrayList();
		AddPredefinedProjectTypes();
		AddTemplateProjects();
	}
	
	public void AddProjectDescriptor(TauProjectDescriptor descriptor) {
		TreeItem ti = null;
		// isTemplate is true once templateDirectory is set, which in this class only
		// AddTemplateProjects does.
		if (descriptor.isTemplate()) {
			ti = new TreeItem(getTemplateNode(), SWT.NONE);
			ti.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE));
		}
		
		else {
			ti = new TreeItem(tree, SWT.NONE);
			// iconFile is resolved against this plugin's bundle; a missing icon leaves the item
			// without an image instead of failing.
			ImageDescriptor id = TauG2IntegrationPlugin.imageDescriptorFromPlugin("com.torlavex.taug2integration", descriptor.iconFile);
            Image image = (id != null) ? id.createImage() : null;
            if (image != null) {
                ti.setImage(image);
                disposableImages.add(image);
            }	
		}
	      
		ti.setText(descriptor.name);
		// The descriptor rides on the item so getProjectDescriptor can cast it back from the
		// selection.
		ti.setData(descriptor);
	}

  /**
   * Frees only the icon images created here; the tree and the shared workbench images are left
   * alone.
   */
  public void dispose() {
    for (int i = 0, size = disposableImages.size(); i < size; i++) {
      Image image = (Image) disposableImages.get(i);
      image.dispose();
    }
  }
	
	/**
	 * Each entry starts from a fresh TauProjectDescriptor, whose constructor creates its own
	 * projectFile and u2File, so properties added here belong to that entry alone.
	 */
	public void AddPredefinedProjectTypes() {
		// AgileC - Code Generation
		TauProjectDescriptor tp = new TauProjectDescriptor ();
		tp.name = "AgileC Code Generation";
		TauProjectFile projectFile = tp.projectFile;
		projectFile.addProperty("{\"5\", \"@ADDINAgileCApplication:STATE\", \"1\", NULL, {\"ACTIVE\"}}");
		projectFile.addProperty("{\"6\", \"@ADDINModelVerifier:STATE\", \"1\", NULL, {\"ACTIVE\"}}");
		projectFile.addProperty("{\"7\", \"@ADDINRTUtilities:STATE\", \"1\", NULL, {\"ACTIVE\"}}");
		tp.iconFile = "icons/u2_agc_cpl.bmp";  
		AddProjectDescriptor(tp);		

		// C - Code Generation
		tp = new TauProjectDescriptor ();
		tp.name = "C Code Generation";
		projectFile = tp.projectFile;
		projectFile.addProperty("{\"5\", \"@ADDINCApplication:STATE\", \"1\", NULL, {\"ACTIVE\"}}");
		projectFile.addProperty("{\"6\", \"@ADDINModelVerifier:STATE\", \"1\", NULL, {\"ACTIVE\"}}");
		projectFile.addProperty("{\"7\", \"@ADDINRTUtilities:STATE\", \"1\", NULL, {\"ACTIVE\"}}");
		tp.iconFile = "icons/u2_c_app.bmp";  

		AddProjectDescriptor(tp);	
		
		// C++ - Code Generation
		tp = new TauProjectDescriptor ();
		tp.name = "C++ Code Generation";
		projectFile = tp.projectFile;
		projectFile.addProperty("{\"5\", \"@ADDINCppTypes:STATE\", \"1\", NULL, {\"ACTIVE\"}}"); 
		projectFile.addProperty("{\"6\", \"@ADDINCppGen:STATE\", \"1\", NULL, {\"ACTIVE\"}}");  
		tp.iconFile = "icons/u2_cplus.bmp";  

		AddProjectDescriptor(tp);					

		// Java - code Generation
		tp = new TauProjectDescriptor ();
		tp.name = "Java Code Generation";
		// The wizard turns the new project into a Java project before populating it when this flag
		// is set.
		tp.needJavaNature = true;
		projectFile = tp.projectFile;
		projectFile.addProperty("{\"5\", \"@ADDINEclipseIntegration:STATE\", \"1\", NULL, {\"ACTIVE\"}}");
		TauU2File u2File = tp.u2File;
		if (u2File != null) {
			// The stereotype markup is passed as one string with CRLF line ends; the wizard later
			// sets a package name on this u2File or marks it empty.
			u2File.setPackageStereotypes(
			"<cStereotypeInstance>\r\n" +
			"<InstanceExpr>\r\n" +
			"<rInstanceOf R=\"uid:@JavaView@javaPackage\"/>\r\n" +
			"</InstanceExpr>\r\n" +
			"<InstanceExpr>\r\n" +
			"<rInstanceOf R=\"uid:@Predefined@openNamespace\"/>\r\n" +
			"</InstanceExpr>\r\n" +
			"</cStereotypeInstance>\r\n" +
			"<cHiddenStereotypeInstance>\r\n" +
			"<InstanceExpr>\r\n" +
			"<rInstanceOf R=\"uid:@TTDLineStyles@packageLanguage\"/>\r\n" +
			"<cExpression>\r\n" +
			"<BinaryExpr>\r\n" +
			"<rOperation>\r\n" +
			"<Ident Name=\"=\">\r\n" +
			"</Ident>\r\n" +
			"</rOperation>\r\n" +
			"<cRightOperand>\r\n" +
			"<IntegerValue ValueString=\"2\">\r\n" +
			"</IntegerValue>\r\n" +
			"</cRightOperand>\r\n" +
			"<cLeftOperand>\r\n" +
			"<Ident Name=\"modelID\">\r\n" +
			"</Ident>\r\n" +
			"</cLeftOperand>\r\n" +
			"</BinaryExpr>\r\n" +
			"</cExpression>\r\n" +
			"</InstanceExpr>\r\n" +
			"</cHiddenStereotypeInstance>\r\n");
		}
		tp.iconFile = "icons/u2_java.bmp";  
		
		AddProjectDescriptor(tp);					
		
		// Model Verification
		tp = new TauProjectDescriptor ();
		tp.name = "Model Verification";
		projectFile = tp.projectFile;
		projectFile.addProperty("{\"5\", \"@ADDINModelVerifier:STATE\", \"1\", NULL, {\"ACTIVE\"}}");
		projectFile.addProperty("{\"6\", \"@ADDINRTUtilities:STATE\", \"1\", NULL, {\"ACTIVE\"}}");
		tp.iconFile = "icons/u2_uml_mv.bmp";  
		AddProjectDescriptor(tp);		

		// Modelling
		tp = new TauProjectDescriptor ();
		// Modelling gets no add-in properties, only a name and icon.
		tp.name = "Modelling";  		
		tp.iconFile = "icons/U2Wizard.bmp";     
		AddProjectDescriptor(tp);		
	}

	/**
	 * Looks up the installation twice at most: first with false, and only if that yields nothing,
	 * there is an active shell and the user presses OK, again with true.
	 */
	public void AddTemplateProjects() {
		String installationDir = TauUtils.getInstance().getTauInstallationDir(false);
		// If installation directory is empty
		if (installationDir == null || installationDir.length() == 0) {
			IWorkbenchWindow window = TauG2IntegrationPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
			// Without an active window no dialog is shown, and the check below returns with no
			// templates listed.
			Shell shell = window != null ? window.getShell() : null;
			if (shell != null && 
				MessageDialog.openConfirm(shell, INSTALLATION_NOT_FOUND_TEXT, TEMPLATE_LOCATION_MESSAGE)) {
				// Ask for location.
				installationDir = TauUtils.getInstance().getTauInstallationDir(true);
			}
		}

		// No installation located, so no templates can be listed
		if (installationDir == null || installationDir.length() == 0) {
			return;
		}

		// For an installation at /opt/tau this gives /opt/tau/examples.
		IPath examplesDirPath = new Path(installationDir);
		examplesDirPath = examplesDirPath.append(TAU_EXAMPLES_DIR);
		File examplesDir = examplesDirPath.toFile();
		
		// A template must be a directory holding readme.txt; that same file later supplies its
		// description through TauProjectDescriptor.getDescription.
		FileFilter exampleDirFilter = new FileFilter () {
			public boolean accept(File file) {
				IPath readMeFile = new Path(file.getAbsolutePath()); 
				readMeFile = readMeFile.append(TAU_README_FILE);
				// Example directory must contain a readme file,
				// othewise it is considered invalid
				if (file.isDirectory() && readMeFile.toFile().exists()) {
					// Accept only directories that contain a readme file
					return true;
				}

				// Reject everything else
			    return false;
			}
		};

		// parent directory must exist
		if (examplesDir.exists() && examplesDir.isDirectory()) {
			// Entries come in the order listFiles returns them, which is not sorted, so the
			// Templates children follow that order.
			File[] examples = examplesDir.listFiles(exampleDirFilter);			
			
			// For each template directory
			for (int i=0; i<examples.length; i++) {
				File example = examples[i];
				TauProjectDescriptor tp = new TauProjectDescriptor();
				tp.name = example.getName();
				// Do not generate new guids for DoDAF Fast Pass example 
				if(tp.name.equals("DoDAFFastPass")) {
					tp.copyGuids = false;
				}
				// Setting templateDirectory is what makes AddProjectDescriptor place this entry
				// under the Templates folder.
				tp.templateDirectory = new Path(example.toString());
				AddProjectDescriptor(tp);
			}
		}
	}

	/**
	 * Returns null when nothing or more than one item is selected; selecting the Templates folder
	 * also gives null, because that item never gets data, and the wizard then reports that no
	 * project type was selected.
	 */
	public TauProjectDescriptor getProjectDescriptor() {
		if (tree == null)
			return null;

		TreeItem[] selection = tree.getSelection();
		if (selection != null && selection.length == 1) {
			return (TauProjectDescriptor)selection[0].getData();

		}

		return null;
	}

}
