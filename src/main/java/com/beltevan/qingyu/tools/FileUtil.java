package com.beltevan.qingyu.tools;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtil {

	/** Deletes the file at path; returns whether it is gone. */
	public static boolean deleteLocalFile(String path) {
		File file = new File(path);
		return !file.exists() || file.delete();
	}
}
