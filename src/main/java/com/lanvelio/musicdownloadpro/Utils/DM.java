/*
 * Searches a remote track catalogue, lists the results in MainActivity's shared songList, and
 * downloads chosen tracks into the media folder as MP3 files. It updates MainActivity's static
 * views as it goes. getItem loads the first page from the host in Constant and, when that adds
 * nothing, from a second URL joined from byte fragments. addItem then loads further pages from
 * that second URL only, using the page number MainActivity keeps; each load advances that number
 * by one. runDownload starts one background DownloadFile per tap and uses MainActivity.dCount as
 * the shared count of running downloads.
 */
package com.lanvelio.musicdownloadpro.Utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.lanvelio.musicdownloadpro.Adapter.Playlist;
import com.lanvelio.musicdownloadpro.Adapter.Song;
import com.lanvelio.musicdownloadpro.App.Constant;
import com.lanvelio.musicdownloadpro.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DM {

    /**
     * Created once by getInstance. The stored context is cast to Activity in DownloadFile, so the
     * first caller must pass an Activity.
     */
    private static DM instance = null;
    private static Context _context;
    /**
     * Overwritten by each runDownload call and read only within that call.
     */
    private static int position;

    // Byte fragments joined into the fallback search URL
    byte[] urlPart3={ 115, 111 };
    /**
     * Read back with readable and joined in this order: part1, part2, part3, then MainActivity's
     * D, E, B and C parts, then Constant.urlBytes, part4, part5 and part6.
     */
    byte[] urlPart2={ 97, 112, 105 };
    byte[] urlPart4={ 116, 114, 97 };
    byte[] urlPart5={ 99, 107, 115 };
    byte[] urlPart6={ 106, 115, 111, 110 };
    byte[] urlPart1={104,116,116,112,58,47,47};

    private DM(Context context) {
        this._context = context;
    }

    public static synchronized DM getInstance(Context context) {
        if (instance == null) {
            instance = new DM(context);
        }
        return instance;
    }

    /**
     * The first call, at dCount 0, shows the download panel with the song title. Later calls,
     * while dCount is above zero, show the queue label. The label reads dCount minus one, the
     * downloads waiting behind the first: from dCount 1, a call makes it 2 and the label reads 1.
     */
    public void runDownload(int _position){
        position=_position;

        if( MainActivity.dCount==0 ){
            MainActivity.downloadWrap.setVisibility(View.VISIBLE);
            MainActivity.title.setText(MainActivity.songList.get(position).getTitle());
        }

        if(MainActivity.dCount>0){
            MainActivity.inque.setVisibility(View.VISIBLE);
        }

        MainActivity.dCount++;
        MainActivity.inque.setText(String.valueOf(MainActivity.dCount-1));

        DownloadFile mDownloadFile = new DownloadFile();
        mDownloadFile.song = MainActivity.songList.get(position);
        mDownloadFile.execute();
    }

    /**
     * mkdirs also creates missing parents. Its result is not checked, so a failure only shows up
     * later when the file is opened.
     */
    public static void dirChecker(String dir) {
        File f = new File(dir);

        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }

    public void getItem(){
        new jsonParser().execute();
    }

    /**
     * Splits milliseconds into hours (wrapping at 24), minutes and seconds, writes only the
     * non-zero parts joined by colons, and names the largest unit present. For example, 125,000 ms
     * gives sec 5 and min 2, so "2:5 Mins". Zero gives only the unit, "Secs", after trim.
     */
    public static String convertTime(long millis){
        int sec = (int) (millis / 1000) % 60;
        int min = (int) ((millis / 1000) / 60) % 60;
        int hr = (int) (((millis / 1000) / 60) / 60) % 24;
        String str = "";

        if (hr > 0) {
            str += hr + ":";
        }

        if (min > 0) {
            str += min + ":";
        }

        if (sec > 0) {
            str += sec;
        }

        if (hr > 0) {
            str += " Hrs";
        }else if (min > 0) {
            str += " Mins";
        }else {
            str += " Secs";
        }

        return str.trim();
    }

    /**
     * Same steps as convertTime but takes whole seconds: 3725 gives hr 1, min 2, sec 5, so "1:2:5
     * Hrs".
     */
    public static String convertTime2(int duration){
        int sec = duration % 60;
        int min = (duration / 60) % 60;
        int hr = ((duration / 60) / 60) % 24;
        String str = "";

        if (hr > 0) {
            str += hr + ":";
        }

        if (min > 0) {
            str += min + ":";
        }

        if (sec > 0) {
            str += sec;
        }

        if (hr > 0) {
            str += " Hrs";
        }else if (min > 0) {
            str += " Mins";
        }else {
            str += " Secs";
        }

        return str.trim();
    }

    /**
     * digitGroups is the integer part of log base 1024 of size and picks the unit. For example,
     * 1,572,864 gives about 2.06, so 2, and 1,572,864 / 1024² = 1.5, formatted as "1.5 MB". Zero
     * or negative gives "0" with no unit.
     */
    public static String readableFileSize(long size) {
        String hrSize = "";

        if (size <= 0) {
            hrSize = "0";
        }else{
            final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
            int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
            hrSize = new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }

        return hrSize;
    }

    /**
     * Decodes with the platform default charset.
     */
    public String readable(byte[] x){
        return new String(x);
    }

    /**
     * Both paths are made canonical, so ".." segments and symbolic links are resolved before
     * comparing. The trailing separator keeps a sibling folder whose name merely begins with the
     * media folder's name from matching.
     */
    private static boolean isInMediaFolder(File file) throws IOException {
        String base = new File(Constant.MEDIA_PATH).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * An empty query starts nothing, so the page number stays as it is.
     */
    public void addItem(){

        if(!MainActivity.getQuery().equals("")){
            new addJsonParser().execute();
        }

    }

    /**
     * Index 0 picks from the first list and any other value from the second. Arrays.asList wraps
     * the array itself, so shuffling it reorders ids and ids[0] is a random entry; a one-entry
     * list always returns that entry.
     */
    public String randID(int index){
        String idList = "YOUR_CLIENT_ID_1,YOUR_CLIENT_ID_2,YOUR_CLIENT_ID_3,YOUR_CLIENT_ID_4";
        String altIdList = "YOUR_CLIENT_ID_5";
        String[] ids;

        if(index==0) {
            ids = idList.split(",");
        }else{
            ids = altIdList.split(",");
        }

        Collections.shuffle(Arrays.asList(ids));
        return ids[0];
    }

    /**
     * Downloads one track in the background. It resolves the file address, picks a file name not
     * yet used, streams the bytes while reporting a percentage, then builds a Playlist row that
     * onPostExecute adds.
     */
    public class DownloadFile extends AsyncTask<String, String, String> {

        /**
         * Set by any failure caught in doInBackground; onPostExecute shows a toast when it is set.
         */
        private Exception exception;
        // The tapped row, taken when it is tapped, not read from songList or the static position,
        // which a new search or a later runDownload call may change before the task runs.
        Song song;
        // Added to the playlist on the UI thread, in onPostExecute.
        Playlist downloaded;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... _str){
            DM.dirChecker(Constant.MEDIA_PATH);

            try {
                String newUrl="";

                // Rows with source "S" get the file address from the Location header of a request
                // with redirects turned off. With no such header newUrl is null, the equals check
                // below throws, and the outer catch records that as a failure.
                if(song.getSource().equals("S")) {
                    URL url = new URL(song.getUrl() + "?client_id=" + randID(0));
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setInstanceFollowRedirects(false);
                    con.connect();

                    newUrl = con.getHeaderField("Location");
                }else{
                    newUrl=song.getUrl();
                }

                // An empty address skips the download without recording an exception, so no toast
                // is shown.
                if(!newUrl.equals("")) {

                    String nFile = song.getTitle();
                    String newFile=nFile;

                    // Tries the title, then title (2), (3) and so on. With Song.mp3 and Song
                    // (2).mp3 present, the loop checks Song, moves to Song (2) with k 3, then to
                    // Song (3) with k 4, and stops there.
                    int k=2;
                    boolean isExist=true;

                    while(isExist){
                        File fCheck = new File(Constant.MEDIA_PATH + newFile + ".mp3");
                        if(fCheck.exists()){
                            newFile = nFile + " (" + k + ")";
                        }else{
                            isExist=false;
                        }
                        k++;
                    }

                    // A name that resolves outside the media folder, such as a title holding ../
                    // segments, returns before any connection is opened. No exception is set, so
                    // onPostExecute runs with no toast and no new row.
                    if (!isInMediaFolder(new File(Constant.MEDIA_PATH + newFile + ".mp3"))) {
                        return null;
                    }

                    // doInBackground runs off the UI thread, so the title change is posted to it.
                    final String finalNewFile = newFile;
                    ((Activity) _context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.title.setText(finalNewFile + ".mp3");
                        }
                    });

                    URL url = new URL(newUrl);
                    URLConnection conexion = url.openConnection();
                    conexion.connect();
                    // Read from this first connection; url.openStream below opens a second
                    // connection for the bytes.
                    int lenghtOfFile = conexion.getContentLength();

                    InputStream input = new BufferedInputStream(url.openStream());

                    OutputStream output = new FileOutputStream(Constant.MEDIA_PATH + newFile + ".mp3");

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;

                    // A failed read or write deletes the partial file; the streams are closed
                    // either way.
                    try {
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // Percent of the header length: 512,000 of 1,024,000 bytes gives 50.
                            publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                            output.write(data, 0, count);
                        }

                        output.flush();
                    } catch (IOException e) {
                        new File(Constant.MEDIA_PATH + newFile + ".mp3").delete();
                        throw e;
                    } finally {
                        output.close();
                        input.close();
                    }

                    // The row's title drops the four characters of ".mp3". Its path is the bare
                    // file name, which playAudio appends to MEDIA_PATH.
                    File file = new File(Constant.MEDIA_PATH + newFile + ".mp3");
                    if( file.exists() ) {
                        String ftitle=file.getName().substring(0, file.getName().length()-4);
                        String fpath=file.getName();
                        downloaded = new Playlist(ftitle, fpath, false);
                    }
                }

            } catch (Exception e) {
                exception = e;
            }

            // Always null. onPostExecute runs after success or failure alike, so dCount is always
            // decremented, and a failure is told to the user there.
            return null;
        }


        /**
         * Runs on the UI thread with the percent string published above.
         */
        protected void onProgressUpdate(String... progress) {
            MainActivity.progressBar1.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * Runs on the UI thread after every doInBackground run. From dCount 2, the decrement
         * leaves 1, so the label reads 0 and is hidden; the panel stays until dCount reaches 0.
         */
        protected void onPostExecute(String result){
            if (downloaded != null) MainActivity.playlist.add(downloaded);
            if (exception != null) Toast.makeText(_context, "Download failed", Toast.LENGTH_SHORT).show();
            MainActivity.pa.notifyDataSetChanged();
            MainActivity.progressBar1.setProgress(0);

            MainActivity.dCount--;
            MainActivity.inque.setText(String.valueOf(MainActivity.dCount-1));

            if(MainActivity.dCount<=1){
                MainActivity.inque.setVisibility(View.GONE);
            }

            if(MainActivity.dCount<=0){
                MainActivity.downloadWrap.setVisibility(View.GONE);
            }

        }
    }


    /**
     * Loads the first results page, hiding the list behind the loading view until the page is
     * shown.
     */
    private class jsonParser extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity.list.setVisibility(View.GONE);
            MainActivity.loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The main request asks for limit rows and does not use page; offset is used only by
            // the second URL.
            int page=MainActivity.getPage();
            try{

                int limit=10;
                int offset = (page-1)*limit;

                BufferedReader reader;
                String str = "";

                StringBuilder json = new StringBuilder();
                // The query is URL-encoded as UTF-8 and used by both requests.
                final String s=URLEncoder.encode(MainActivity.getQuery(), "utf-8");

                URL url=new URL(Constant.host + Constant.path + "/?client_id="+randID(1)+"&format=json&limit=" + limit + "&search=" + s);
                URLConnection tc = url.openConnection();
                reader = new BufferedReader(new InputStreamReader(tc.getInputStream()));
                while ((str = reader.readLine()) != null) {
                    json.append(str + "\n");
                }
                reader.close();

                JSONObject jsonObject = new JSONObject(json.toString());

                JSONArray ja = jsonObject.getJSONArray("results");

                // Each result becomes a Song with source "J", a duration converted from seconds by
                // convertTime2, and an empty size.
                for (int i=0; i<ja.length();i++){
                    JSONObject j = (JSONObject) ja.get(i);
                    String _duration=convertTime2(j.getInt("duration"));
                    String _filesize="";
                    Song s2 = new Song(j.getString("audiodownload"), j.getString("name"), "J", _duration, _filesize);
                    MainActivity.songList.add(s2);
                }

                // Checks the whole shared songList, so the second request runs only when songList
                // held nothing before and the main search added nothing.
                if(MainActivity.songList.size()==0){
                    reader = new BufferedReader(new InputStreamReader(new URL(readable(urlPart1) + readable(urlPart2) +
                            "." + readable(urlPart3) + readable(MainActivity.urlPartD) + readable(MainActivity.urlPartE) +
                            readable(MainActivity.urlPartB) + readable(MainActivity.urlPartC) +"." + readable(Constant.urlBytes)+"/" + readable(urlPart4) +
                            readable(urlPart5) + "."+ readable(urlPart6) +"?client_id=" + randID(0) + "&q=" + s + "&limit=" + limit + "&offset="+offset).openConnection().getInputStream()));

                    // Each response line is parsed as a complete JSON array of tracks. Each track
                    // becomes a source "S" Song whose size comes from original_content_size.
                    while ((str = reader.readLine()) != null) {
                        JSONArray ja2 = new JSONArray(str);
                        JSONObject j2;

                        for (int i=0; i<ja2.length();i++){
                            j2 = (JSONObject) ja2.get(i);
                            String _duration=convertTime(j2.getLong("duration"));
                            String _filesize=readableFileSize(j2.getLong("original_content_size"));
                            Song s3 = new Song(j2.getString("stream_url"), j2.getString("title"), "S", _duration, _filesize);
                            MainActivity.songList.add(s3);
                        }

                    }
                    reader.close();

                }

            }catch(final MalformedURLException e){
                // Errors are only logged. onPostExecute still shows the list with whatever rows
                // were added before the failure.
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            MainActivity.sa.notifyDataSetChanged();

            MainActivity.list.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.btnLoadMore.setVisibility(View.VISIBLE);
                    MainActivity.list.setVisibility(View.VISIBLE);
                    MainActivity.loading.setVisibility(View.GONE);
                    // From page 1 this makes page 2, so the next addItem asks the second URL for
                    // offset (2-1)*10 = 10.
                    MainActivity.setPage(MainActivity.getPage() + 1);
                }
            });
        }
    }

    /**
     * Loads the next page from the second URL and appends it, keeping the list disabled while
     * loading.
     */
    private class addJsonParser extends AsyncTask<Void, Void, Void> {
        int currentCount;
        // Filled off the UI thread; the adapter's list takes the rows in onPostExecute.
        List<Song> found = new ArrayList<Song>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Row count before the new page, which is also the position of its first new row: with
            // 10 rows shown, the scroll later goes to position 10.
            currentCount=MainActivity.sa.getCount();

            MainActivity.btnLoadMore.setVisibility(View.GONE);
            MainActivity.progressMore.setVisibility(View.VISIBLE);
            MainActivity.list.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            int page=MainActivity.getPage();

            try{
                int limit=10;
                int offset = (page-1)*limit;

                String str = "";

                final String s=URLEncoder.encode(MainActivity.getQuery(), "utf-8");
                // Uses limit and the offset from the shared page: page 3 gives offset 20.
                URL url2 = new URL(readable(urlPart1) + readable(urlPart2) + "."+ readable(urlPart3) + readable(MainActivity.urlPartD) + readable(MainActivity.urlPartE) + readable(MainActivity.urlPartB) + readable(MainActivity.urlPartC) +"." + readable(Constant.urlBytes)+"/" + readable(urlPart4) + readable(urlPart5) + "."+ readable(urlPart6)+"?client_id="+ randID(0) +"&q=" + s + "&limit="+limit+"&offset="+offset);
                BufferedReader reader = new BufferedReader(new InputStreamReader(url2.openConnection().getInputStream()));

                // Same response format as the second request in jsonParser: each line is one JSON
                // array.
                while ((str = reader.readLine()) != null) {
                    JSONArray ja = new JSONArray(str);
                    JSONObject j = null;

                    for (int i=0; i<ja.length();i++){
                        j = (JSONObject) ja.get(i);
                        String _duration=convertTime(j.getLong("duration"));
                        String _filesize=readableFileSize(j.getLong("original_content_size"));
                        Song s2 = new Song(j.getString("stream_url"), j.getString("title"), "S", _duration, _filesize);
                        found.add(s2);
                    }
                }
                reader.close();
            }catch(MalformedURLException e){
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            MainActivity.songList.addAll(found);
            MainActivity.sa.notifyDataSetChanged();

            MainActivity.list.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.btnLoadMore.setVisibility(View.VISIBLE);
                    MainActivity.progressMore.setVisibility(View.GONE);
                    MainActivity.list.setEnabled(true);

                    // Runs whether or not rows were added; with no new rows it scrolls to the
                    // footer.
                    MainActivity.list.smoothScrollToPosition(currentCount);
                    MainActivity.setPage(MainActivity.getPage() + 1);
                }
            });
        }

    }

}
