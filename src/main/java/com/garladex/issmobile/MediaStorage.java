/*
 * Builds directory paths for recordings and snapshot images under a fixed folder on external
 * storage, creating the folder and its subfolder on demand. Both getters return null when external
 * storage is not mounted, so callers must check the result before writing.
 */
package com.garladex.issmobile;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class MediaStorage {
	String folderName = null;

	public MediaStorage(Context c) {
		folderName = "tempdata";
	}

	public String getRecordDir() {
		String ret = null;
		if (folderName != null
				&& Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED)) {
			String rootStr = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// The parent folder is made first because mkdir creates only the last directory of the
			// path, so the subfolder could not be made without it.
			File rootdir = new File(rootStr + "/" + folderName + "/");
			if (!rootdir.exists())
				rootdir.mkdir();
			File tempdir = new File(rootStr + "/" + folderName + "/record/");
			if (!tempdir.exists())
				tempdir.mkdir();
			ret = rootStr + "/" + folderName + "/record/";
		}
		return ret;
	}

	public String getSnapImageDir() {
		String ret = null;
		if (folderName != null
				&& Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED)) {
			String rootStr = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			File rootdir = new File(rootStr + "/" + folderName + "/");
			if (!rootdir.exists())
				rootdir.mkdir();
			File tempdir = new File(rootStr + "/" + folderName + "/snapImage/");
			if (!tempdir.exists())
				tempdir.mkdir();
			ret = rootStr + "/" + folderName + "/snapImage/";
		}
		return ret;
	}
}
