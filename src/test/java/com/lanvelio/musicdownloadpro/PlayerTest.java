/*
 * Exercises MainActivity's player controls and SongsManager against three small files, A, B and C.
 * Each test writes the files before launch, so the startup scan lists them. It then clicks buttons
 * and moves the paused main looper forward in fake time to pass track ends and progress updates.
 * Checks read the stored index and modes from PrefManager, the live player from SongsManager.mp,
 * and the resource ids the buttons' drawables were made from.
 */
package com.lanvelio.musicdownloadpro;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.lanvelio.musicdownloadpro.App.Constant;
import com.lanvelio.musicdownloadpro.App.PrefManager;
import com.lanvelio.musicdownloadpro.Utils.SongsManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback, repeat, shuffle, seeking and the playlist panel, with three 10-second tracks that
 * the host's MediaPlayer knows.
 */
public class PlayerTest extends AppCase {
    private ActivityController<MainActivity> controller;
    private SongsManager songs;
    private PrefManager prefs;

    @Before
    public void tracks() throws Exception {
        mp3("A.mp3");
        mp3("B.mp3");
        mp3("C.mp3");
        // Every data source gets a 10000 ms duration and no preparation delay, whatever its path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // JUnit runs AppCase's @Before first, so this is a fresh instance after the reset.
        prefs = PrefManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private void open() {
        controller = start();
        songs = SongsManager.getInstance(controller.get());
    }

    private static int icon(ImageButton button) {
        // Gives the drawable resource the button currently shows, so icon changes are checked by
        // id.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void elapse(int millis) {
        // Moves the main looper forward in fake time, firing posted progress updates and, at 10000
        // ms, the player's completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Checks that only the track at index is highlighted and named, and that it plays. */
    private void assertPlaying(int index) {
        // Exactly one entry may be selected, the one at index.
        for (int i = 0; i < MainActivity.playlist.size(); i++) {
            assertEquals(i == index, MainActivity.playlist.get(i).isSelected());
        }
        assertEquals(MainActivity.playlist.get(index).getTitle(), MainActivity.songTItle.getText().toString());
        assertEquals(index, prefs.getCurrentPlaylistIndex());
        assertTrue(songs.mp.isPlaying());
        assertEquals(R.drawable.stop, icon(MainActivity.playBtn));
    }

    @Test
    public void playStartsSavedTrackAndSecondPressStops() {
        // Stored before launch, so the first press plays track 1, not 0.
        prefs.setCurrentPlaylistIndex(1);
        open();
        MainActivity.playBtn.performClick();
        assertPlaying(1);
        MainActivity.playBtn.performClick();
        // A second press stops playback, and the icon goes back to play.
        assertFalse(songs.mp.isPlaying());
        assertEquals(R.drawable.play, icon(MainActivity.playBtn));
    }

    @Test
    public void savedIndexPastTheEndCountsFromFirstTrack() {
        // Index 3 is past the end of three tracks. Next treats it as track 0 and moves to 1.
        prefs.setCurrentPlaylistIndex(3);
        open();
        MainActivity.nextBtn.performClick();
        assertPlaying(1);
    }

    @Test
    public void nextAndBackWrapAround() {
        open();
        MainActivity.playBtn.performClick();
        // Back from track 0 wraps to the last track, 2. The next press then wraps from 2 to 0.
        MainActivity.backBtn.performClick();
        assertPlaying(2);
        MainActivity.nextBtn.performClick();
        assertPlaying(0);
        MainActivity.nextBtn.performClick();
        assertPlaying(1);
    }

    @Test
    public void tappingPlaylistRowPlaysIt() {
        open();
        MainActivity.listPlaylist.performItemClick(null, 2, 2);
        assertPlaying(2);
    }

    @Test
    public void repeatCyclesAndShuffleToggles() {
        open();
        // From fresh preferences the presses give mode 0 (off), then 1 (repeat one), then 2
        // (repeat all), each with its icon.
        int[] icons = {R.drawable.repeat_off, R.drawable.repeat_1, R.drawable.repeat_all};
        for (int mode : new int[]{0, 1, 2}) {
            MainActivity.repeatBtn.performClick();
            assertEquals(mode, prefs.getRepeatStatus());
            assertEquals(icons[mode], icon(MainActivity.repeatBtn));
        }
        MainActivity.shuffleBtn.performClick();
        assertEquals(1, prefs.getShuffleStatus());
        assertEquals(R.drawable.shuffle_on, icon(MainActivity.shuffleBtn));
        MainActivity.shuffleBtn.performClick();
        assertEquals(0, prefs.getShuffleStatus());
        assertEquals(R.drawable.shuffle_off, icon(MainActivity.shuffleBtn));
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        open();
        // Mode 1 repeats the current track.
        prefs.setRepeatStatus(1);
        MainActivity.playBtn.performClick();
        MediaPlayer first = songs.mp;
        // This is 100 ms past the 10 s end, so completion has fired. Repeat one must replay track
        // 0 on a new MediaPlayer, and the old player must be released into END.
        elapse(10100);
        assertNotSame(first, songs.mp);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertPlaying(0);
        // Mode 2 moves on at each end: 0 to 1, then 2, then back to 0 after two more ends.
        prefs.setRepeatStatus(2);
        elapse(10100);
        assertPlaying(1);
        elapse(10100);
        elapse(10100);
        assertPlaying(0);
        // With shuffle on, the next track is not fixed, so the test checks only that something
        // plays.
        prefs.setShuffleStatus(1);
        elapse(10100);
        assertTrue(songs.isplay && songs.mp.isPlaying());
        // With mode 0, playback stops at the end of the track and isplay turns false.
        prefs.setRepeatStatus(0);
        elapse(10100);
        assertFalse(songs.isplay);
        assertEquals(R.drawable.play, icon(MainActivity.playBtn));
    }

    @Test
    public void progressFollowsPlaybackAndBarSeeks() {
        open();
        MainActivity.playBtn.performClick();
        // At 5050 ms into a 10 s track the label reads 0:05 and the bar 50, so the bar counts
        // percent of the duration.
        elapse(5050);
        assertEquals("0:05", MainActivity.currentDuration.getText().toString());
        assertEquals("0:10", MainActivity.totalDuration.getText().toString());
        assertEquals(50, MainActivity.songProgressBar.getProgress());
        // Replays a user drag: start, set 80, stop. Eighty percent of 10 s seeks to 8 s.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(MainActivity.songProgressBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(MainActivity.songProgressBar);
        MainActivity.songProgressBar.setProgress(80);
        drag.onStopTrackingTouch(MainActivity.songProgressBar);
        // Gives the posted progress update time to run, so the label shows the new position.
        elapse(150);
        assertEquals("0:08", MainActivity.currentDuration.getText().toString());
        assertEquals(80, MainActivity.songProgressBar.getProgress());
    }

    @Test
    public void panelButtonSlidesPanelAndLocksSearch() {
        open();
        // Delivers window focus, which the other tests skip, before the panel positions are
        // checked against th, ph and playerHeight.
        controller.windowFocusChanged(true);
        MainActivity activity = controller.get();
        View player = activity.findViewById(R.id.player);
        View panel = activity.findViewById(R.id.playlistWrap);
        MainActivity.playlistBtn.performClick();
        // Enough fake time for the slide to finish.
        elapse(600);
        // When open, the player sits at th and the panel directly below it; search and the result
        // list are disabled.
        assertEquals(MainActivity.th, player.getY(), 0);
        assertEquals(MainActivity.th + MainActivity.playerHeight, panel.getY(), 0);
        assertFalse(MainActivity.searchBtn.isEnabled() || MainActivity.searchText.isEnabled() || MainActivity.list.isEnabled());
        assertEquals(R.drawable.close_playlist, icon(MainActivity.playlistBtn));
        MainActivity.playlistBtn.performClick();
        elapse(600);
        // When closed, the player is back at ph and search works again.
        assertEquals(MainActivity.ph, player.getY(), 0);
        assertTrue(MainActivity.searchBtn.isEnabled() && MainActivity.searchText.isEnabled() && MainActivity.list.isEnabled());
        assertEquals(R.drawable.open_playlist, icon(MainActivity.playlistBtn));
    }

    @Test
    public void trackThatCannotBeOpenedLeavesPlayerStopped() {
        open();
        // The path must match what the player is given exactly, MEDIA_PATH plus the entry's path,
        // for the exception to apply.
        String path = Constant.MEDIA_PATH + MainActivity.playlist.get(1).getPath();
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        // Track 0 plays, and at its end the next track fails to open. The player must end up
        // stopped, showing the play icon.
        MainActivity.playBtn.performClick();
        elapse(10100);
        assertFalse(songs.isplay);
        assertEquals(R.drawable.play, icon(MainActivity.playBtn));
        elapse(150);
        // A later press starts playback again, so the failed open left nothing stuck.
        MainActivity.playBtn.performClick();
        assertTrue(songs.mp.isPlaying());
    }

    @Test
    public void destroyStopsAndReleasesPlayer() {
        open();
        MainActivity.playBtn.performClick();
        MediaPlayer played = songs.mp;
        // Tearing down the activity must stop and release the current player, leaving it in END.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
    }
}
