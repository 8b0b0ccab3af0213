/*
 * Plays MP3 files from the media folder through one MediaPlayer and lists them in MainActivity's
 * shared playlist. loadPlaylist scans the folder on a background thread and adds one Playlist row
 * per file. playAudio plays a row by index, marks it selected, saves the index through
 * PrefManager, and starts a Handler task that refreshes the time labels and progress bar every 100
 * ms. When a track ends, the repeat and shuffle values in PrefManager decide whether to replay it,
 * move to another row, or stop. init switches between playAudio and stop using the isplay flag.
 */
package com.lanvelio.musicdownloadpro.Utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;

import com.lanvelio.musicdownloadpro.Adapter.Playlist;
import com.lanvelio.musicdownloadpro.App.Constant;
import com.lanvelio.musicdownloadpro.App.PrefManager;
import com.lanvelio.musicdownloadpro.MainActivity;
import com.lanvelio.musicdownloadpro.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SongsManager {

    private static SongsManager instance = null;
    /**
     * Holds the application context, set by the constructor.
     */
    private static Context _context;
    /**
     * True from the start of playAudio until stop or a failed start; init reads it to choose
     * between playing and stopping.
     */
    public boolean isplay=false;
    public MediaPlayer mp;
    private PrefManager prefs;

    private SongsManager(Context context) {
        this._context = context.getApplicationContext();
        prefs=PrefManager.getInstance(context);
    }

    public static synchronized SongsManager getInstance(Context context) {
        if (instance == null) {
            instance = new SongsManager(context);
        }
        return instance;
    }

    public void loadPlaylist(){
        new getSDFile().execute();
    }

    public static void dirChecker(String dir) {
        File f = new File(dir);

        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /************ Play Functions ********************/
    public void playAudio(final int index) {
        // Each call releases the previous MediaPlayer and builds a new one, so mp always refers to
        // the newest one, which is the one stop() acts on.
        isplay=true;
        if (mp != null) mp.release();
        mp = new MediaPlayer();
        // An index outside the playlist throws here, before the try block, so the catch below does
        // not handle it.
        Playlist file=MainActivity.playlist.get(index);
        String filePath= Constant.MEDIA_PATH+file.getPath();

        try {

            MainActivity.playBtn.setImageResource(R.drawable.stop);
            MainActivity.songTItle.setText(file.getTitle());
            // The completion listener clears this flag before moving on.
            MainActivity.playlist.get(index).setSelected(true);
            MainActivity.pa.notifyDataSetChanged();

            mp.setDataSource(filePath);
            mp.prepare();
            mp.setLooping(false);
            mp.start();

            // Saved only after start succeeds, so a file that fails to play does not become the
            // saved index.
            prefs.setCurrentPlaylistIndex(index);

            // Updating progress bar
            MainActivity.songProgressBar.setProgress(0);
            MainActivity.songProgressBar.setMax(100);
            updateProgressBar();

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                @Override
                public void onCompletion(MediaPlayer mp) {
                    int currentSongIndex = 0;
                    // Repeat 1 replays the same row, 2 moves on, and any other value stops.
                    int repeatStatus=prefs.getRepeatStatus();

                    if(repeatStatus==1){

                        currentSongIndex=index;

                        MainActivity.playlist.get(index).setSelected(false);

                        MainActivity.pa.notifyDataSetChanged();

                        playAudio(currentSongIndex);

                    }else if(repeatStatus==2){

                        MainActivity.playlist.get(index).setSelected(false);

                        MainActivity.pa.notifyDataSetChanged();

                        if(prefs.getShuffleStatus()==1){

                            Random rand = new Random();

                            // Any row can be picked, including the one that just ended.
                            currentSongIndex = rand.nextInt(MainActivity.playlist.size());

                        }else{

                            // Advances by one. From the last row currentSongIndex stays 0, so with
                            // 5 rows, index 4 is followed by 0.
                            if (MainActivity.playlist.size()-1 > index) {
                                currentSongIndex = index + 1;
                            }

                        }

                        playAudio(currentSongIndex);

                    }else{
                        stop();
                    }

                }
            });

        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
            // The track never started: the player is dropped, so nothing stops or reads it later.
            isplay=false;
            mp.release();
            mp = null;
            MainActivity.playBtn.setImageResource(R.drawable.play);
        }
    }

    public void stop(){
        isplay=false;
        mHandler.removeCallbacks(mUpdateTimeTask);

        mp.stop();
        MainActivity.songProgressBar.setProgress(0);
        MainActivity.playBtn.setImageResource(R.drawable.play);

    }

    /**
     * Starts the given row when nothing is playing; otherwise stops and ignores index.
     */
    public void init(int index){
        if( isplay == false ){
            playAudio(index);
        }
        else{
            stop();
        }
    }

    class FileExtensionFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            // Matches only the exact endings .mp3 and .MP3, so a name ending in .Mp3 is skipped.
            return (name.endsWith(".mp3") || name.endsWith(".MP3"));
        }
    }

    private class getSDFile extends AsyncTask<Void, Void, Void> {
        // Filled off the UI thread; the adapter's list takes the files in onPostExecute.
        private List<Playlist> found = new ArrayList<Playlist>();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            SongsManager.dirChecker(Constant.MEDIA_PATH);

            File home = new File(Constant.MEDIA_PATH);

            // listFiles returns null when the folder cannot be listed. Each call here lists the
            // folder again.
            if (home.listFiles(new FileExtensionFilter()) != null && home.listFiles(new FileExtensionFilter()).length > 0) {

                for (File file : home.listFiles(new FileExtensionFilter())) {

                    // The title drops the four characters of the extension; the path is the bare
                    // name, later appended to MEDIA_PATH.
                    String title=file.getName().substring(0, file.getName().length()-4);
                    String path=file.getName();

                    Playlist p = new Playlist(title, path, false);
                    found.add(p);
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // addAll appends, so a second loadPlaylist call adds each file again.
            MainActivity.playlist.addAll(found);
            // A saved index past the end, after files were removed, starts again from the first.
            if (prefs.getCurrentPlaylistIndex() >= MainActivity.playlist.size()) prefs.setCurrentPlaylistIndex(0);
            MainActivity.pa.notifyDataSetChanged();

        }

    }

    /**
     * The first update runs 100 ms after this call, and the task then reposts itself.
     */
    public void updateProgressBar() {
        // Keep a single pending update task
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * creates the SongsManager.
     */
    public Handler mHandler = new Handler();

    public Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // With mp null the task does not post itself again, which ends the updates.
            if (mp != null){

                long totalDuration = mp.getDuration();
                long currentDuration = mp.getCurrentPosition();

                // Displaying Total Duration time
                MainActivity.totalDuration.setText(milliSecondsToTimer(totalDuration));
                // Displaying time completed playing
                MainActivity.currentDuration.setText(milliSecondsToTimer(currentDuration));

                // Updating progress bar
                int progress = getProgressPercentage(currentDuration, totalDuration);
                MainActivity.songProgressBar.setProgress(progress);

                // Running this task again after 100 milliseconds
                mHandler.postDelayed(this, 100);

            }
        }
    };

    /**
     * Works in whole seconds: 90,500 of 180,900 ms gives 90 / 180 = 50. A total under one second
     * divides by zero in double; with current also 0 the result is NaN, which intValue turns into
     * 0.
     */
    private int getProgressPercentage(long currentDuration, long totalDuration){
        long currentSeconds = currentDuration / 1000;
        long totalSeconds = totalDuration / 1000;

        Double percentage = (((double)currentSeconds)/totalSeconds)*100;

        return percentage.intValue();
    }

    /**
     * Minutes are not padded but seconds are. For example, 3,725,000 ms gives 1 hour, 2 minutes
     * and 5 seconds, so "1:2:05"; 125,000 ms gives "2:05".
     */
    private String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        int hours = (int)( milliseconds / (1000*60*60));
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);

        if(hours>0){
            finalTimerString = hours + ":";
        }

        if(seconds<10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + minutes + ":" + secondsString;
        return finalTimerString;
    }

    /**
     * Inverse of getProgressPercentage, in whole seconds: progress 50 of 181,000 ms gives 181 s,
     * 90.5 truncated to 90, returned as 90,000 ms.
     */
    public int progressToTimer(int progress, int totalDuration) {
        int currentDuration;
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double)progress) / 100) * totalDuration);

        return currentDuration * 1000;
    }

}
