package com.torlavex.taug2integration.wizards;

import com.torlavex.taug2integration.utils.TauProjectFile;
import com.torlavex.taug2integration.utils.TauU2File;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.widgets.Text;

/**
 * Describes one selectable project type. A non-null templateDirectory marks it as a template read
 * from the installation.
 */
public class TauProjectDescriptor {
	// Tau Project name
	public String  name = ""; 
	// icon file from plugin directory
	public String  iconFile = "";     
	// Project file to be used.
	public TauProjectFile projectFile = null;
	// Model file to be used.
	public TauU2File u2File = null;
	// Whether to generate new guids
	public boolean copyGuids = true;
	// True if Java Nature is to be added
	public boolean needJavaNature = false;
	// Description string
	private String description = "";
	// Template directory
	public IPath templateDirectory = null;
	// True if description has been read
	private boolean descriptionRead = false;
	
	public TauProjectDescriptor() {
		projectFile = new TauProjectFile(); 		
		u2File = new TauU2File();
	}
	
	public boolean isTemplate() {
		if (templateDirectory != null) {
			return true;
		}
		return false;
	}
	
	public void setDescription(String desc) {
		description = desc;
	}
	
	/**
	 * Readme lines are appended to the current description, each followed by Text.DELIMITER.
	 * descriptionRead is set even when the file is missing or reading fails, so the file is read
	 * at most once. After an I/O error, the lines read so far are kept.
	 */
	public String getDescription() {
		// If this is a template, and description hasn't been read yet, 
		// read description from readme file (lazy read)
		if ((isTemplate()) && (!descriptionRead) && (templateDirectory != null)) {
			IPath readMeFilePath = templateDirectory.append(TauProjectTree.TAU_README_FILE);
			File readMeFile = readMeFilePath.toFile();
			if (readMeFile.exists()) {
				BufferedReader br = null;
				try {
					FileReader fr = new FileReader (readMeFile);
					br = new BufferedReader(fr);
					String line = null;
					while ((line = br.readLine()) != null) {
						description += line;
						description += Text.DELIMITER;
					}
				} catch (IOException e) {
				}
				finally {
					if (br != null) {
						try { 
							br.close();
						} catch (IOException e) {
						};
					}
				}
			}
			descriptionRead = true;
		}
		
		return description;
	}
}
