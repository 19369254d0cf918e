package org.solrefen.mycpd.utils;

/**
 * Stores the names of all our SharedPreference xml files in one place
 * 
 */
public class PreferenceFiles {

	public enum PreferenceFile {

		/**
		 * Renaming a file here leaves existing stored values in the old file, where they are no
		 * longer read.
		 */
		Default("shprefs"), SessionInfo("shprefs.sessionInfo"), Tutorial(
				"shprefs.tutorial");

		private final String fileName;

		PreferenceFile(String fileName) {
			this.fileName = fileName;
		}

		public String getFileName() {
			return fileName;
		}
	}

}
