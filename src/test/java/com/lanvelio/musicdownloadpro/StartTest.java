/*
 * Checks MainActivity right after launch: the playlist built from a scan of the media folder, the
 * repeat and shuffle icons restored from PrefManager, and the back key. It also checks the switch
 * between the AdMob view and the StartApp banner, driven by a failure count kept in PrefManager.
 * Ad loads fail here unless a test calls the listener itself, so each launch that requests an ad
 * adds one failure once the looper runs.
 */
package com.lanvelio.musicdownloadpro;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.lanvelio.musicdownloadpro.App.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the screen shows at start, the ads, and the back key. */
public class StartTest extends AppCase {
    private PrefManager prefs;

    @Before
    public void prefs() {
        // AppCase's @Before has already run, so this is a fresh instance.
        prefs = PrefManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static View view(ActivityController<MainActivity> controller, int id) {
        return controller.get().findViewById(id);
    }

    @Test
    public void startFillsPlaylistFromMediaFolderAndShowsStoredModes() throws Exception {
        mp3("One.mp3");
        // An upper-case extension and a text file: the scan must match .mp3 without regard to case
        // and skip other files, giving two entries.
        mp3("Two.MP3");
        mp3("notes.txt");
        prefs.setRepeatStatus(1);
        prefs.setShuffleStatus(1);
        List<Runnable> background = new ArrayList<Runnable>();
        // Holds back the scan's background part so the state before delivery can be checked.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Robolectric.buildActivity(MainActivity.class).setup();
        background.forEach(Runnable::run);
        // The background part has run, but the playlist stays empty until its result is delivered.
        assertEquals(0, MainActivity.playlist.size());
        idle();
        // Compared as sets, since the scan order is not asserted.
        assertEquals(new HashSet<String>(Arrays.asList("One", "Two")), new HashSet<String>(Arrays.asList(
                MainActivity.playlist.get(0).getTitle(), MainActivity.playlist.get(1).getTitle())));
        // The playlist adapter must report the same two entries.
        assertEquals(2, MainActivity.pa.getCount());
        assertEquals(R.drawable.repeat_1, shadowOf(MainActivity.repeatBtn.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.shuffle_on, shadowOf(MainActivity.shuffleBtn.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void emptyPlaylistPlaySaysSoAndBackAndNextDoNothing() {
        // Launches with an empty media folder.
        start();
        MainActivity.playBtn.performClick();
        // Play on an empty playlist only shows this toast. Back and next must neither fail nor
        // start playback, so the icon stays play.
        assertEquals("Playlist is empty, Please download a song", ShadowToast.getTextOfLatestToast());
        MainActivity.backBtn.performClick();
        MainActivity.nextBtn.performClick();
        assertEquals(R.drawable.play, shadowOf(MainActivity.playBtn.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void adMobFailureCountsAndShowsStartAppBannerAndLoadResets() throws Exception {
        ActivityController<MainActivity> controller = start();
        // One launch and one delivered failure take the count from 0 to 1. The StartApp banner and
        // the app name then show in the ad's place.
        assertEquals(1, prefs.getAdmobFailed());
        assertEquals(View.VISIBLE, view(controller, R.id.startAppBanner).getVisibility());
        assertEquals(View.VISIBLE, MainActivity.appName.getVisibility());
        View adView = view(controller, R.id.adView);
        // The listener is read from AdView's private field by reflection. Calling onAdLoaded
        // stands for a successful load.
        Field listener = adView.getClass().getDeclaredField("listener");
        listener.setAccessible(true);
        ((AdListener) listener.get(adView)).onAdLoaded();
        // A success resets the count to 0, shows the ad view and hides the StartApp banner.
        assertEquals(0, prefs.getAdmobFailed());
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals(View.GONE, view(controller, R.id.startAppBanner).getVisibility());
    }

    @Test
    public void storedFailuresDecideStartAppBannerAndAdMobRequest() {
        prefs.setAdmobFailed(4);
        // After create() alone the banner is still hidden, because the ad failure is posted and
        // not yet handled.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(View.GONE, view(controller, R.id.startAppBanner).getVisibility());
        idle();
        // Once the failure is delivered, 4 becomes 5 and the banner shows.
        assertEquals(5, prefs.getAdmobFailed());
        assertEquals(View.VISIBLE, view(controller, R.id.startAppBanner).getVisibility());
        prefs.setAdmobFailed(50);
        controller = start();
        // With 50 stored, this launch records no new failure, yet the StartApp banner still shows.
        assertEquals(50, prefs.getAdmobFailed());
        assertEquals(View.VISIBLE, view(controller, R.id.startAppBanner).getVisibility());
    }

    @Test
    public void backKeyFinishes() {
        ActivityController<MainActivity> controller = start();
        // Back must finish the activity straight away.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
