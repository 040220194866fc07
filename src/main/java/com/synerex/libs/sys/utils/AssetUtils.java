package com.synerex.libs.sys.utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class AssetUtils {

	/**
	 * Reads an asset file as UTF-8 text. A missing or unreadable file is logged and gives an empty
	 * string.
	 */
	public static String getFileContent(Context context, String fileName) {
		InputStream in = null;
		try {
			in = context.getAssets().open(fileName);
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.e("AssetUtils", "Cannot read asset " + fileName, e);
			return "";
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
