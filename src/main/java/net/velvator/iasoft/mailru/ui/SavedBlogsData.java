/*
 * Holds a fixed snapshot of which saved blog versions (normal, mobile) are present and the path
 * for each. It reads and writes these values to a Preferences node under four fixed keys.
 */
package net.velvator.iasoft.mailru.ui;

import java.util.prefs.Preferences;

public class SavedBlogsData {
	
	
	private static final String PREFS_HAVENORMAL = "haveNormal";
	
	private static final String PREFS_PATHNORMAL = "pathNormal";
	
	private static final String PREFS_HAVEMOBILE = "haveMobile";
	
	private static final String PREFS_PATHMOBILE = "pathMobile";
	
	
	private final boolean haveNormal;

	private final String pathNormal;

	private final boolean haveMobile;

	private final String pathMobile;
	
	
	/**
	 * Missing keys read back as false and an empty path, so a fresh node gives no versions.
	 */
	public SavedBlogsData(Preferences prefs) {
		this(prefs.getBoolean(PREFS_HAVENORMAL, false),
				 prefs.get(PREFS_PATHNORMAL, ""),
				 prefs.getBoolean(PREFS_HAVEMOBILE, false),
			   prefs.get(PREFS_PATHMOBILE, ""));
	}
	
	public SavedBlogsData(boolean haveNormal, String pathNormal,
			boolean haveMobile, String pathMobile) {
		
		this.haveNormal = haveNormal;
		this.pathNormal = pathNormal;
		this.haveMobile = haveMobile;
		this.pathMobile = pathMobile;
	}
	
	
	/**
	 * Writes every field under the same keys the reading constructor uses, so a later read
	 * restores equal values. The paths must be non-null, because Preferences.put rejects null.
	 */
	public void saveData(Preferences prefs) {
		prefs.putBoolean(PREFS_HAVENORMAL, haveNormal);
		prefs.put(PREFS_PATHNORMAL, pathNormal);
		prefs.putBoolean(PREFS_HAVEMOBILE, haveMobile);
		prefs.put(PREFS_PATHMOBILE, pathMobile);
	}

	public boolean isHaveNormal() {
		return haveNormal;
	}

	public String getPathNormal() {
		return pathNormal;
	}

	public boolean isHaveMobile() {
		return haveMobile;
	}

	public String getPathMobile() {
		return pathMobile;
	}	

}
