/*
 * Loads a serialized map of URL to file name from a file and resolves file names against the
 * directory that holds the map file. Deserialization admits only String and java.util map or
 * comparator classes. The constructor also builds a list of the URLs, sorted by their file names
 * in descending order.
 */
package net.velvator.iasoft.mailru.html;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class Mappings {
	private final Map<String, String> urlToFile;
	private final List<String> entries;
	private final String directory;

	/**
	 * Any read, filter or cast failure surfaces as IllegalArgumentException, and the fields are
	 * then never assigned.
	 */
	public Mappings(String file) throws IllegalArgumentException {
		urlToFile = readMap(file);
		directory = new File(file).getAbsoluteFile().getParent();

		// Entries are ordered by file name, descending
		final SortedMap<String, String> reverseMap;
		try {
			reverseMap = new TreeMap<>(Collections.reverseOrder());
			for (String key : urlToFile.keySet()) {
				// Keys here are file names, so two URLs sharing a file collapse to one: for a→x
				// and b→x only one survives, and entries can be shorter than the map.
				reverseMap.put(urlToFile.get(key), key);
			}
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(e);
		}
		// The values are URLs, so entries lists URLs, not file names.
		this.entries = new ArrayList<>(reverseMap.values());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> readMap(String file) throws IllegalArgumentException {
		try (ObjectInputStream oin = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				final Class<?> type = super.resolveClass(desc);
				// Checking in resolveClass rejects a class before any instance of it is built from
				// the stream.
				if (!isMapContentClass(type)) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in map file");
				}
				return type;
			}
		}) {
			return (Map<String, String>) oin.readObject();
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't read map from " + file, e);
		}
	}

	private static boolean isMapContentClass(Class<?> type) {
		if (type == String.class) {
			return true;
		}
		final String name = type.getName();
		// java.util.TreeMap passes, but java.util.concurrent.ConcurrentHashMap fails because
		// another dot follows the prefix.
		final boolean inJavaUtil = name.startsWith("java.util.") && name.indexOf('.', "java.util.".length()) < 0;
		return inJavaUtil && (Map.class.isAssignableFrom(type) || Comparator.class.isAssignableFrom(type));
	}

	public Map<String, String> getUrlToFile() {
		return urlToFile;
	}

	public List<String> getEntries() {
		return entries;
	}

	public String getFile(String url) {
		final String file = urlToFile.get(url);
		// Returns null for an unknown URL instead of a path.
		return file != null ? directory + File.separator + file : null;
	}
}
