/*
 * Holds shared static settings: the download folder name and its path on external storage, the
 * search host, path and client id, and one URL byte fragment.
 */
package com.lanvelio.musicdownloadpro.App;

import android.os.Environment;

public class Constant {
    public static String folderName = "Free Mp3 Music";
    /**
     * Computed once when the class loads, so a later change to folderName does not change it.
     */
    public static final String MEDIA_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + folderName + "/";
    public static String host = "http://api.jamendo.com/";
    public static String path = "v3.0/tracks";
    public static String client_id = "YOUR_CLIENT_ID";
    public static byte[] urlBytes = { 99, 111, 109 };
}
