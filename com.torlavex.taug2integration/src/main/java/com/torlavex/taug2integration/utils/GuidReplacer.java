package com.torlavex.taug2integration.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives each guid that the scanned u2 files define a fresh value, and copies u2 files with every
 * occurrence of those guids replaced. One replacer serves all files of a template, so references
 * from one file to another follow the new guids.
 */
public class GuidReplacer {

	// A guid is defined by a Guid attribute, as TauU2File writes it
	private static final Pattern GUID_DEFINITION = Pattern.compile("Guid=\"([^\"]+)\"");
	private HashMap guids = new HashMap();

	public void scanFile(File u2File) throws IOException {
		Matcher matcher = GUID_DEFINITION.matcher(new String(Files.readAllBytes(u2File.toPath()), "UTF-8"));
		while (matcher.find()) {
			if (!guids.containsKey(matcher.group(1))) {
				guids.put(matcher.group(1), UUID.randomUUID().toString());
			}
		}
	}

	public void copyFileAndReplaceGuids(File source, File dest) throws IOException {
		String content = new String(Files.readAllBytes(source.toPath()), "UTF-8");
		for (Iterator it = guids.entrySet().iterator(); it.hasNext();) {
			Map.Entry guid = (Map.Entry) it.next();
			content = content.replace((String) guid.getKey(), (String) guid.getValue());
		}
		Files.write(dest.toPath(), content.getBytes("UTF-8"));
	}
}
