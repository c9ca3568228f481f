// Stand-in for the document-scanning library, which no registry serves here: where images and the
// downloaded APK go on external storage.
package com.scanlibrary;

import android.os.Environment;

public class ScanConstants {
    public static final String IMAGE_PATH = Environment.getExternalStorageDirectory().getPath() + "/MTeDelivery";
}
