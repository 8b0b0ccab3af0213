/*
 * Stores player state and the AdmobFailed counter as integers in the app's private preferences
 * file, which is named after the package. All callers share one lazily created instance. Each
 * setter writes one key and commits synchronously, so the value is on disk when the setter
 * returns.
 */
package com.lanvelio.musicdownloadpro.App;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private static Context _context;
    private static PrefManager instance = null;

    private PrefManager(Context context) {
        // Sets a static field from the instance constructor. Keeping the application context means
        // no activity is held.
        this._context = context.getApplicationContext();
        prefs = _context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Lazily creates one shared instance; the application context of the first call is kept for
     * the life of the process.
     */
    public static synchronized PrefManager getInstance(Context context) {
        if (instance == null) {
            instance = new PrefManager(context);
        }
        return instance;
    }

    public  int getCurrentPlaylistIndex() {
        // Defaults to 0, the first playlist entry.
        return prefs.getInt("CurrentPlaylistIndex", 0);
    }

    public void setCurrentPlaylistIndex(int CurrentPlaylistIndex) {
        prefsEditor = prefs.edit();
        prefsEditor.putInt("CurrentPlaylistIndex", CurrentPlaylistIndex);
        prefsEditor.commit();
    }

    public int getRepeatStatus() {
        // Defaults to 2, which SongsManager treats as moving on to another row when a track ends.
        return prefs.getInt("RepeatStatus", 2);
    }

    public void setRepeatStatus(int RepeatStatus) {
        prefsEditor = prefs.edit();
        prefsEditor.putInt("RepeatStatus", RepeatStatus);
        prefsEditor.commit();
    }

    public int getShuffleStatus() {
        return prefs.getInt("ShuffleStatus", 0);
    }

    public void setShuffleStatus(int ShuffleStatus) {
        prefsEditor = prefs.edit();
        prefsEditor.putInt("ShuffleStatus", ShuffleStatus);
        prefsEditor.commit();
    }

    public int getAdmobFailed() {
        return prefs.getInt("AdmobFailed", 0);
    }

    public void setAdmobFailed(int AdmobFailed) {
        prefsEditor = prefs.edit();
        prefsEditor.putInt("AdmobFailed", AdmobFailed);
        prefsEditor.commit();
    }

}
