/*
 * Drives MainActivity's search and download UI through its static views against MusicServer, which
 * serves stubs/music and is started once for the class. A test sets the query, clicks, then calls
 * idle() to deliver AsyncTask results. Where it must look at the state between background work and
 * its delivery, it swaps the AsyncTask executor for a list and runs that list by hand. Downloads
 * are compared byte for byte with the served files.
 */
package com.lanvelio.musicdownloadpro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lanvelio.musicdownloadpro.Adapter.Song;
import com.lanvelio.musicdownloadpro.App.Constant;
import com.lanvelio.musicdownloadpro.Utils.DM;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import musicserver.MusicServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search, load more and download against the catalogue stand-in in stubs/. */
public class CatalogueTest extends AppCase {
    /**
     * Shared by every test in the class: started before the first test and stopped after the last.
     */
    private static HttpServer server;

    @BeforeClass
    public static void serve() throws IOException {
        server = MusicServer.start(new File("stubs/music"));
    }

    @AfterClass
    public static void stopServing() {
        // stop(0) closes at once, without waiting for exchanges still open.
        server.stop(0);
    }

    private static void search(String words) {
        MainActivity.searchText.setText(words);
        MainActivity.searchBtn.performClick();
    }

    /**
     * Binds a new row for position through the adapter, since a null convertView forces inflation,
     * and reads one text view. This checks the adapter's binding, not the rows the list has on
     * screen.
     */
    private static String row(int position, int id) {
        return ((TextView) MainActivity.sa.getView(position, null, MainActivity.list).findViewById(id)).getText().toString();
    }

    /** Taps a result row and answers the dialog with the given button; the click
     * and the dismissal are posted, and run here. */
    private static void tapRow(int position, int button) {
        // Passes a null view, with position as both position and id, so an item click listener
        // that read the view argument would fail here.
        MainActivity.list.performItemClick(null, position, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog text is built from the row's title, so a click that resolved to the wrong
        // position shows up here.
        assertEquals("Download " + MainActivity.songList.get(position).getTitle() + "?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(button).performClick();
        while (dialog.isShowing()) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    @Test
    public void searchShowsFirstSourceRowsAndHidesListWhileLoading() {
        start();
        search("morning");
        // With the inline executor the background part has already run, but its result still waits
        // on the looper, so the list is hidden and the spinner shown.
        assertEquals(View.GONE, MainActivity.list.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.loading.getVisibility());
        idle();
        assertEquals(View.VISIBLE, MainActivity.list.getVisibility());
        assertEquals(View.GONE, MainActivity.loading.getVisibility());
        // The first catalogue has two matches for "morning". The server's duration of 2 seconds is
        // shown as "2 Secs", and these rows carry source "J".
        assertEquals(2, MainActivity.songList.size());
        assertEquals("Morning Light", row(0, R.id.rowTitle));
        assertEquals("2 Secs", row(0, R.id.rowDuration));
        assertEquals("J", MainActivity.songList.get(0).getSource());
    }

    @Test
    public void searchFallsBackWhenFirstSourceHasNone() {
        start();
        MainActivity.searchText.setText("rain");
        // Submits through the keyboard's search action instead of the button, so both paths must
        // start a search.
        MainActivity.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // No title under first/ has the word rain, so the single row comes from the fallback
        // query. Its duration arrives in milliseconds, yet it still shows as "2 Secs".
        assertEquals(1, MainActivity.songList.size());
        assertEquals("Night Rain", row(0, R.id.rowTitle));
        assertEquals("2 Secs", row(0, R.id.rowDuration));
        // The size text must equal DM.readableFileSize of the file's byte length, the same number
        // the server sends as original_content_size.
        assertEquals(sizeOf("fallback/Night Rain.mp3"), row(0, R.id.rowSize));
    }

    private static String sizeOf(String file) {
        return DM.readableFileSize(new File("stubs/music", file).length());
    }

    @Test
    public void blankSearchDoesNothing() {
        start();
        search("morning");
        idle();
        // An empty query must neither show the spinner nor clear the two results already listed.
        search("");
        assertEquals(View.GONE, MainActivity.loading.getVisibility());
        assertEquals(2, MainActivity.songList.size());
    }

    @Test
    public void loadMoreAppendsNextFallbackPage() {
        start();
        search("night");
        idle();
        // Twelve fallback titles match "night", and the first page stops at ten. Load more must
        // fetch offset 10 to bring in the last two.
        assertEquals(10, MainActivity.songList.size());
        List<Runnable> background = new ArrayList<Runnable>();
        // From here background parts are queued, not run, so the state between the click and the
        // delivered result can be checked.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        MainActivity.btnLoadMore.performClick();
        assertEquals(View.GONE, MainActivity.btnLoadMore.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.progressMore.getVisibility());
        background.forEach(Runnable::run);
        // Running the background part alone must not touch songList; rows are appended only when
        // the result is delivered on the main thread.
        assertEquals(10, MainActivity.songList.size());
        idle();
        assertEquals(12, MainActivity.songList.size());
        assertEquals("Night Train", MainActivity.songList.get(11).getTitle());
        // After appending, the list smooth-scrolls to position 10, the first of the new rows.
        assertEquals(10, shadowOf(MainActivity.list).getSmoothScrolledPosition());
        assertEquals(View.VISIBLE, MainActivity.btnLoadMore.getVisibility());
        assertTrue(MainActivity.list.isEnabled());
    }

    @Test
    public void downloadSavesUnderFirstFreeNameAndAddsToPlaylist() throws Exception {
        start();
        search("morning");
        idle();
        tapRow(0, DialogInterface.BUTTON_POSITIVE);
        // The download bar shows at once, with the name the file will be saved under.
        assertEquals(View.VISIBLE, MainActivity.downloadWrap.getVisibility());
        assertEquals("Morning Light.mp3", MainActivity.title.getText().toString());
        // Runs posted tasks one by one until a progress update has landed, or until no download is
        // counted as running. The assert below can then see progress made mid-download.
        while (MainActivity.progressBar1.getProgress() == 0 && MainActivity.dCount > 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(MainActivity.progressBar1.getProgress() > 0);
        idle();
        assertEquals(View.GONE, MainActivity.downloadWrap.getVisibility());
        // The saved file must match the served one byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/music/first/Morning Light.mp3").toPath()),
                Files.readAllBytes(new File(Constant.MEDIA_PATH + "Morning Light.mp3").toPath()));
        // A second download of the same title must not overwrite the first. It is saved with the
        // suffix " (2)", and both files appear in the playlist, the new entry titled without its
        // extension.
        tapRow(0, DialogInterface.BUTTON_POSITIVE);
        idle();
        assertTrue(new File(Constant.MEDIA_PATH + "Morning Light (2).mp3").exists());
        assertEquals(2, MainActivity.playlist.size());
        assertEquals("Morning Light (2)", MainActivity.playlist.get(1).getTitle());
    }

    @Test
    public void downloadOfFallbackRowFollowsRedirectAndQueueShowsWaitingCount() {
        start();
        search("night");
        idle();
        List<Runnable> background = new ArrayList<Runnable>();
        // Holds back every background part from here on, including the search started below.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Row 1 is a fallback result. Its URL points at /stream/, which the server answers with a
        // 302 redirect to the file.
        String second = MainActivity.songList.get(1).getTitle() + ".mp3";
        tapRow(1, DialogInterface.BUTTON_POSITIVE);
        tapRow(2, DialogInterface.BUTTON_POSITIVE);
        // With two downloads and their background work held back, one counts as running and the
        // other as waiting, so the counter reads 1.
        assertEquals(View.VISIBLE, MainActivity.inque.getVisibility());
        assertEquals("1", MainActivity.inque.getText().toString());
        // A new search while downloads are queued must not drop them; both still finish below.
        search("morning");
        background.forEach(Runnable::run);
        // The background parts have written the files, but the playlist grows only when their
        // results are delivered.
        assertEquals(0, MainActivity.playlist.size());
        idle();
        assertEquals(View.GONE, MainActivity.inque.getVisibility());
        // A length equal to the source file's shows the redirect was followed to the bytes instead
        // of saving the 302 answer.
        assertEquals(new File("stubs/music/fallback", second).length(), new File(Constant.MEDIA_PATH + second).length());
        assertEquals(2, MainActivity.playlist.size());
    }

    @Test
    public void cancelAndTitlesOutsideMediaFolderWriteNothing() {
        start();
        search("morning");
        idle();
        // The negative button must download nothing.
        tapRow(0, DialogInterface.BUTTON_NEGATIVE);
        // A working URL paired with a title that climbs out of the media folder, appended as row
        // 2. Its download must write no file, inside the folder or beside it.
        MainActivity.songList.add(new Song(MainActivity.songList.get(0).getUrl(), "../outside", "J", "", ""));
        tapRow(2, DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals(0, new File(Constant.MEDIA_PATH).list().length);
        assertFalse(new File(Constant.MEDIA_PATH + "../outside.mp3").exists());
        assertEquals(0, MainActivity.playlist.size());
    }

    @Test
    public void failedDownloadSaysSo() {
        start();
        search("morning");
        idle();
        // Appending x gives a URL the server has no file for, so it answers 500. The app must
        // toast the failure and leave no partial file behind.
        MainActivity.songList.add(new Song(MainActivity.songList.get(0).getUrl() + "x", "Gone", "J", "", ""));
        tapRow(2, DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(Constant.MEDIA_PATH).list().length);
    }
}
