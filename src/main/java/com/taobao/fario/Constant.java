package com.taobao.fario;

import android.os.Environment;

import java.io.File;

public class Constant {
	public static class system {
		/** The app's directory on external storage, ending with "/". */
		public static final String FARIO_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/fario/";
		/** Local image posted with shares. */
		public static final String FARIO_IMG_SHARE = FARIO_FILE_PATH + "share.jpg";
	}

	public static class photo {
		/** Where the camera writes captured photos. */
		public static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
	}
}
