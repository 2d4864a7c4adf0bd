package com.synotor.moneyquiz.utils;

import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import com.synotor.moneyquiz.classes.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class FileCopy {

	private static final FileCopy instance = new FileCopy();
	static AssetManager am;
	static List<String> mapList = null;
	static List<String> imagesList = null;

	private FileCopy() {

	}

	public static FileCopy Instance() {
		return instance;
	}

	/**
	 * Caches an image in the app's external data folder, named after the last URL segment, so URLs
	 * that end alike share one file. An existing file is returned without downloading. A missing
	 * file returns "" when download is false, null when free space is too small, and "" when the
	 * download fails.
	 */
	public static String downloadImg(String purl, final String folder, boolean download) {
		String path = "";
		
		String[] splits = purl.split("/");
		String fileName = splits[splits.length - 1];

		File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + App.getContext().getPackageName() + "/" + folder + "/" + fileName);
		File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + App.getContext().getPackageName() + "/" + folder + "/");

		if (!dir.exists()) {
			dir.mkdirs();
		}

		if (file.exists()) {
			return file.getAbsolutePath();
		}

		if (!download) {
			return "";
		}

		try {

			final URL url = new URL(purl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);

			connection.setConnectTimeout(10000);
			connection.connect();

			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
			// An unknown content length is -1, so the check passes.
			if (sdAvailSize < connection.getContentLength()) {
				return null;
			}

			InputStream input = connection.getInputStream();
			FileOutputStream fileOutputStream = new FileOutputStream(file.getAbsolutePath());

			byte[] buffer = new byte[4096];
			int byteCount = 0; 
			while ((byteCount = input.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, byteCount); 
			}
			fileOutputStream.flush();
			fileOutputStream.close();	
			
			path = file.getAbsolutePath();

		} catch (Exception e) {
			e.printStackTrace();
			// A partly written image would pass for a cached one on the next call.
			file.delete();
			if (!download) {
				path = file.getAbsolutePath();
			}
		}

		return path;
	}

}
