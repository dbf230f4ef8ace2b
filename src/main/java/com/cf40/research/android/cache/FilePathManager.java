/*
 * Builds fixed paths for a zip archive and the folder it unpacks to, both under the app's internal
 * files folder.
 */
package com.cf40.research.android.cache;

import android.content.Context;

public class FilePathManager {

    private static FilePathManager instance = null;

    private Context mContext;

    private String WEB_PUBLIC_ZIP_DIRECTORY = "Zips";

    private String publicPath;

    private FilePathManager(Context context) {
        this.mContext = context;
        this.publicPath = context.getFilesDir().getAbsolutePath();
    }

    /**
     * Only the first context's files folder is kept; later contexts are ignored.
     */
    public static FilePathManager getInstance(Context context) {
        if(instance == null){
            instance = new FilePathManager(context);
        }
        return instance;
    }

    /**
     * publicPath is the app's files folder, set when the instance is made.
     */
    public String getWebPublicZipPath() {
        return publicPath + "/" + WEB_PUBLIC_ZIP_DIRECTORY + "/matt.zip";
    }

    public String getWebPublicUnZipPath() {
        // Same folder as the zip path, with the name minus the .zip suffix.
        return publicPath + "/" + WEB_PUBLIC_ZIP_DIRECTORY + "/matt";
    }
}
