package com.torlavex.taug2integration.utils;

import java.util.UUID;

import org.eclipse.core.runtime.IPath;

/**
 * Description of a u2 model file: an empty model, or a model holding one package.
 */
public class TauU2File {
	// Full path of the u2 file
	public IPath path = null;
	private String packageStereotypes = "";
	private String packageName = null;
	private boolean empty = false;

	public void setPackageStereotypes(String stereotypes) {
		packageStereotypes = stereotypes;
	}

	public void setPackageName(String name) {
		packageName = name;
	}

	public void markAsEmpty() {
		empty = true;
	}

	/**
	 * Each package gets a fresh guid in its Guid attribute; references to it take the form
	 * R="uid:&lt;guid&gt;".
	 */
	public String getContent() {
		StringBuffer content = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Model>\r\n");
		if (!empty && packageName != null) {
			content.append("<Package Guid=\"").append(UUID.randomUUID()).append("\" Name=\"").append(packageName).append("\">\r\n");
			content.append(packageStereotypes);
			content.append("</Package>\r\n");
		}
		content.append("</Model>\r\n");
		return content.toString();
	}
}
