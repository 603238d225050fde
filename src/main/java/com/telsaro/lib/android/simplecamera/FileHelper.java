package com.telsaro.lib.android.simplecamera;

public class FileHelper {
	private static final String LOG_TAG = "FileUtils";
	private static final String _DATA = "_data";

	public static String stripFileProtocol(String imagePath) {
		if (imagePath.startsWith("file://")) {
			imagePath = imagePath.substring(7);
		}
		return imagePath;
	}

}
