package com.torlavex.taug2integration.utils;

import java.util.Vector;

import org.eclipse.core.runtime.IPath;

/**
 * Description of a Tau project (.ttp) file: the properties of the project type and a reference
 * to the project's u2 file.
 */
public class TauProjectFile {
	// Full path of the .ttp file
	public IPath path = null;
	// Properties, each in the form {"<n>", "<name>", "<value>", NULL, {<options>}}
	private Vector properties = new Vector();
	// The u2 file, relative to the folder of the .ttp file
	private String fileReference = null;

	public void addProperty(String property) {
		properties.add(property);
	}

	/**
	 * Needs path to be set first; the reference is written relative to the .ttp file's folder.
	 */
	public void setFileReference(IPath u2FilePath) {
		fileReference = TauUtils.getRelativePath(u2FilePath, path.removeLastSegments(1));
	}

	public String getContent() {
		StringBuffer content = new StringBuffer();
		for (int i = 0; i < properties.size(); i++) {
			content.append(properties.elementAt(i)).append("\r\n");
		}
		if (fileReference != null) {
			content.append("{\"File\", \"").append(fileReference).append("\"}\r\n");
		}
		return content.toString();
	}
}
