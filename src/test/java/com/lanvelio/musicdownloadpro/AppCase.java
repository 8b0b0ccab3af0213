/*
 * Base for the Robolectric tests, with helpers that write small files into the media folder,
 * launch MainActivity through its full lifecycle and drain the main looper.
 */
package com.lanvelio.musicdownloadpro;

import android.os.Looper;

import com.lanvelio.musicdownloadpro.App.Constant;
import com.lanvelio.musicdownloadpro.App.PrefManager;
import com.lanvelio.musicdownloadpro.Utils.DM;
import com.lanvelio.musicdownloadpro.Utils.SongsManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts MainActivity as the host would, with fresh singletons and an empty media
 * folder. AsyncTasks run their background part at once; their results come with idle().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    @Before
    public void resetApp() throws Exception {
        // Each class must keep a static field named instance, or every test fails here with
        // NoSuchFieldException.
        for (Class<?> c : new Class<?>[]{DM.class, SongsManager.class, PrefManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // dCount is static, so a count left by the previous test would otherwise carry over into
        // this one.
        MainActivity.dCount = 0;
        // Runnable::run executes each background part on the calling thread; tests that need to
        // hold work back replace this executor with a list.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File media = new File(Constant.MEDIA_PATH);
        media.mkdirs();
        // Only the folder's direct entries are removed; a non-empty subfolder would stay.
        for (File f : media.listFiles()) f.delete();
    }

    static void mp3(String name) throws IOException {
        try (FileOutputStream out = new FileOutputStream(Constant.MEDIA_PATH + name)) {
            // Three arbitrary bytes are enough for the file to exist and be listed. They are not a
            // playable track, so tests that play files set ShadowMediaPlayer media info.
            out.write(new byte[]{1, 2, 3});
        }
    }

    static ActivityController<MainActivity> start() {
        // setup() runs create, start, postCreate, resume and visible. idle() then delivers what
        // startup posted, such as the playlist scan result.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
