/*
 * Runs the app's one screen: a song search list with a load-more footer, a player bar, and a
 * playlist panel that slides up over the search area. Every button is wired to SongsManager,
 * PrefManager or DM. Views, adapters and lists sit in public static fields, so code outside the
 * activity can reach them without holding a reference to it. A search clears the result list, sets
 * the page back to 1 and stores the query in static fields, which getPage and getQuery then
 * return. onWindowFocusChanged records the positions the playlist toggle animates between, and
 * onCreate also loads ads, using a stored failure count to choose between two banners.
 */
package com.lanvelio.musicdownloadpro;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelio.musicdownloadpro.Adapter.Playlist;
import com.lanvelio.musicdownloadpro.Adapter.PlaylistAdapter;
import com.lanvelio.musicdownloadpro.Adapter.SearchAdapter;
import com.lanvelio.musicdownloadpro.Adapter.Song;
import com.lanvelio.musicdownloadpro.App.PrefManager;
import com.lanvelio.musicdownloadpro.Utils.DM;
import com.lanvelio.musicdownloadpro.Utils.SongsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.onesignal.OneSignal;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Static view and list references are overwritten by each onCreate, so code elsewhere reading
     * them sees the views of the most recently created instance.
     */
    public static ListView list, listPlaylist;
    public static SearchAdapter sa;
    public static PlaylistAdapter pa;
    public static ProgressBar loading, progressBar1, progressMore;
    public static EditText searchText;
    public static ImageButton searchBtn, playBtn, backBtn, nextBtn, playlistBtn, repeatBtn, shuffleBtn;
    public static TextView title, inque, appName, songTItle, currentDuration, totalDuration;
    public static SeekBar songProgressBar;
    public static Button btnLoadMore;
    DM dm;
    RelativeLayout top, player, playlistWrap;
    public static RelativeLayout downloadWrap;
    /**
     * The search adapter is built on this list, and a new search clears it in place rather than
     * replacing it, so the adapter keeps working on the same list object.
     */
    public static List<Song> songList;
    public static List<Playlist> playlist;
    /**
     * Starts at 1 and is set back to 1 by every non-empty search from the button or the keyboard.
     */
    private static int page = 1;
    private static String query;
    public static int dCount = 0;
    public static byte[] urlPartB = {0x6c, 0x6f};
    public static byte[] urlPartC = {0x75, 0x64};
    public static byte[] urlPartD = {0x75, 0x6e};
    public static byte[] urlPartE = {0x64, 0x63};
    byte[] keyPartFive = {0x2e};
    /**
     * These hold 0 until the window first gains focus, when they take the top bar's bottom edge,
     * the player's top and the player's height.
     */
    public static int th, ph, playerHeight;
    private static final String TAG = "asd";
    SongsManager songsManager;
    private PrefManager prefs;
    Banner banners;


    public static int getPage() {
        return page;
    }

    public static void setPage(int v) {
        page = v;
    }

    public static String getQuery() {
        return query;
    }

    public static void setQuery(String v) {
        query = v;
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OneSignal.startInit(this).init();
        setContentView(R.layout.activity_main);
        dm = DM.getInstance(MainActivity.this);
        songsManager = SongsManager.getInstance(MainActivity.this);
        prefs = PrefManager.getInstance(MainActivity.this);

        StartAppSDK.init(this, getResources().getString(R.string.startappid), false);
        StartAppAd.disableSplash();

        banners = (Banner) findViewById(R.id.startAppBanner);
        // The fallback banner stays hidden while the stored ad failure count is below 5.
        // onAdFailedToLoad increments that count and shows the banner, and onAdLoaded resets the
        // count to 0 and hides the banner again.
        if(prefs.getAdmobFailed() < 5) banners.hideBanner();

        list = (ListView) findViewById(R.id.list);
        listPlaylist = (ListView) findViewById(R.id.listPlaylist);
        loading = (ProgressBar) findViewById(R.id.loading);
        searchText = (EditText) findViewById(R.id.searchText);
        searchBtn = (ImageButton) findViewById(R.id.searchBtn);
        playlistBtn = (ImageButton) findViewById(R.id.playlistBtn);
        playBtn = (ImageButton) findViewById(R.id.playBtn);
        backBtn = (ImageButton) findViewById(R.id.backBtn);
        nextBtn = (ImageButton) findViewById(R.id.nextBtn);
        repeatBtn = (ImageButton) findViewById(R.id.repeatBtn);
        shuffleBtn = (ImageButton) findViewById(R.id.shuffleBtn);
        top = (RelativeLayout) findViewById(R.id.top);
        player = (RelativeLayout) findViewById(R.id.player);
        playlistWrap = (RelativeLayout) findViewById(R.id.playlistWrap);
        downloadWrap = (RelativeLayout) findViewById(R.id.downloadWrap);
        title = (TextView) findViewById(R.id.title);
        inque = (TextView) findViewById(R.id.inque);
        appName = (TextView) findViewById(R.id.appName);
        songTItle = (TextView) findViewById(R.id.songTItle);
        currentDuration = (TextView) findViewById(R.id.currentDuration);
        totalDuration = (TextView) findViewById(R.id.totalDuration);
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
        // setPadding takes raw pixels, not dp, so the bar's side inset changes with screen
        // density.
        songProgressBar.setPadding(15, 0, 15, 0);

        songList = new ArrayList<Song>();
        // The footer is added before setAdapter is called, which older Android versions require
        // for ListView footers.
        ViewGroup footer = (ViewGroup) getLayoutInflater().inflate(
                R.layout.load_more, null, false);
        btnLoadMore = (Button) footer.findViewById(R.id.btnLoadMore);
        progressMore = (ProgressBar) footer.findViewById(R.id.progressMore);
        list.addFooterView(footer);
        sa = new SearchAdapter(MainActivity.this, songList);
        list.setAdapter(sa);


        playlist = new ArrayList<Playlist>();
        pa = new PlaylistAdapter(this, playlist);
        listPlaylist.setAdapter(pa);
        songsManager.loadPlaylist();

        // Shuffle status is 0 or 1; any other stored value matches no case and leaves the layout's
        // default icon.
        switch (prefs.getShuffleStatus()) {
            case 0:
                shuffleBtn.setImageResource(R.drawable.shuffle_off);
                break;
            case 1:
                shuffleBtn.setImageResource(R.drawable.shuffle_on);
                break;
        }

        // Repeat status is 0, 1 or 2, and each value gets its own icon; any other stored value
        // keeps the default icon.
        switch (prefs.getRepeatStatus()) {
            case 0:
                repeatBtn.setImageResource(R.drawable.repeat_off);
                break;
            case 1:
                repeatBtn.setImageResource(R.drawable.repeat_1);
                break;
            case 2:
                repeatBtn.setImageResource(R.drawable.repeat_all);
                break;
        }

        repeatBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each tap moves the repeat status 0 → 1 → 2 → 0, saving the new value before it
                // swaps the icon. A stored value outside 0–2 matches no case, so the button then
                // does nothing.
                switch (prefs.getRepeatStatus()) {
                    case 0:
                        prefs.setRepeatStatus(1);
                        repeatBtn.setImageResource(R.drawable.repeat_1);
                        break;
                    case 1:
                        prefs.setRepeatStatus(2);
                        repeatBtn.setImageResource(R.drawable.repeat_all);
                        break;
                    case 2:
                        prefs.setRepeatStatus(0);
                        repeatBtn.setImageResource(R.drawable.repeat_off);
                        break;
                }
            }
        });

        shuffleBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Flips the shuffle status between 0 and 1 and saves it. Any other stored value
                // leaves the button without effect.
                switch (prefs.getShuffleStatus()) {
                    case 0:
                        prefs.setShuffleStatus(1);
                        shuffleBtn.setImageResource(R.drawable.shuffle_on);
                        break;
                    case 1:
                        prefs.setShuffleStatus(0);
                        shuffleBtn.setImageResource(R.drawable.shuffle_off);
                        break;
                }
            }
        });

        playlistBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                System.out.println(player.getY() + " - " + th + " - " + ph);
                ObjectAnimator anim, pla;
                // A player Y above its laid-out top means the player is raised and the panel is
                // open. This branch lowers both and re-enables search; the else branch raises them
                // and disables search. For example, with the top bar ending at 120 and a 200-tall
                // player laid out at 1500, opening moves the player from 1500 to 120 and the panel
                // from 1700 to 320.
                if (player.getY() < ph) {
                    searchBtn.setEnabled(true);
                    searchText.setEnabled(true);
                    list.setEnabled(true);
                    anim = ObjectAnimator.ofFloat(playlistWrap, "y", th + playerHeight, ph + playerHeight);
                    pla = ObjectAnimator.ofFloat(player, "y", th, ph);
                    playlistBtn.setImageResource(R.drawable.open_playlist);
                } else {
                    searchBtn.setEnabled(false);
                    searchText.setEnabled(false);
                    list.setEnabled(false);
                    anim = ObjectAnimator.ofFloat(playlistWrap, "y", ph + playerHeight, th + playerHeight);
                    pla = ObjectAnimator.ofFloat(player, "y", ph, th);
                    playlistBtn.setImageResource(R.drawable.close_playlist);
                }
                // Both animators share one 500 ms set, so the panel stays directly below the
                // player for the whole slide.
                AnimatorSet animSet = new AnimatorSet();
                animSet.play(anim).with(pla);
                animSet.setDuration(500);
                animSet.setInterpolator(new AccelerateDecelerateInterpolator());
                animSet.start();
            }
        });

        playBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Playback starts from the current playlist index stored in PrefManager, not from
                // the first entry.
                if (playlist.size() > 0)
                    songsManager.init(prefs.getCurrentPlaylistIndex());
                else
                    Toast.makeText(MainActivity.this, "Playlist is empty, Please download a song", Toast.LENGTH_SHORT).show();
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only exactly empty text is ignored; whitespace-only input still starts a search.
                // The list is cleared, the page reset and the query stored before dm.getItem() is
                // called, so all three are in place when it runs.
                if (!searchText.getText().toString().equals("")) {
                    songList.clear();
                    setPage(1);
                    setQuery(searchText.getText().toString());
                    dm.getItem();
                }
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // This does the same as searchBtn. Returning true for the search action consumes
                // it even when the text is empty, so the keyboard's default action for that key
                // does not run.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!searchText.getText().toString().equals("")) {
                        songList.clear();
                        setPage(1);
                        setQuery(searchText.getText().toString());
                        dm.getItem();
                    }

                    handled = true;
                }
                return handled;
            }
        });

        btnLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dm.addItem();
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                AlertDialog.Builder downloadDialog = new AlertDialog.Builder(MainActivity.this);
                downloadDialog.setTitle("Download");
                downloadDialog.setMessage("Download " + songList.get(position).getTitle() + "?");
                downloadDialog.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dm.runDownload(position);
                        dialog.dismiss();
                    }
                });


                downloadDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                downloadDialog.show();

            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Playback is stopped, the current entry's selected flag is cleared and the
                // adapter is refreshed before the previous entry plays. Index 0 wraps to the last
                // entry: with 5 entries, index 0 plays index 4.
                if (playlist.size() == 0) return;
                if (songsManager.isplay) songsManager.stop();
                playlist.get(prefs.getCurrentPlaylistIndex()).setSelected(false);
                pa.notifyDataSetChanged();
                int i = prefs.getCurrentPlaylistIndex() == 0 ? playlist.size() - 1 : prefs.getCurrentPlaylistIndex() - 1;
                songsManager.playAudio(i);
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (playlist.size() == 0) return;
                if (songsManager.isplay) songsManager.stop();
                playlist.get(prefs.getCurrentPlaylistIndex()).setSelected(false);
                pa.notifyDataSetChanged();
                // The last entry wraps to the first: with 5 entries, index 3 goes to 4 and index 4
                // goes to 0.
                int i = (playlist.size() - 1) > prefs.getCurrentPlaylistIndex() ?
                        prefs.getCurrentPlaylistIndex() + 1 : 0;
                songsManager.playAudio(i);
            }
        });

        listPlaylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                if (songsManager.isplay) songsManager.stop();
                songsManager.playAudio(position);
            }
            });

        songProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the thumb is dragged, the scheduled update task is removed.
                // updateProgressBar in onStopTrackingTouch starts the updates again.
                if (songsManager.mp != null)
                    songsManager.mHandler.removeCallbacks(songsManager.mUpdateTimeTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (songsManager.mp != null) {
                    songsManager.mHandler.removeCallbacks(songsManager.mUpdateTimeTask);

                    // progressToTimer turns the bar's progress into a seek position, using the
                    // duration from songsManager.mp. updateProgressBar then starts the periodic
                    // updates again.
                    int totalDuration = songsManager.mp.getDuration();
                    int currentPosition = songsManager.progressToTimer(seekBar.getProgress(), totalDuration);


                    songsManager.mp.seekTo(currentPosition);

                    songsManager.updateProgressBar();
                }
            }
        });

        // This Banner is not kept in a field or added to a view here. Its listener only hides the
        // app name when an ad arrives and shows it again when one fails.
        new Banner(this, new BannerListener() {
            @Override
            public void onReceiveAd(View banner) {
                appName.setVisibility(View.GONE);
            }

            @Override
            public void onFailedToReceiveAd(View banner) {
                appName.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClick(View banner) {

            }
        });
        // The AdView requests ads only while the failure count is below 50. From 5 failures on,
        // onCreate has already left the fallback banner visible, so it shows even when the AdView
        // is skipped.
        if(prefs.getAdmobFailed() < 50) {
            final AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    mAdView.setVisibility(View.VISIBLE);
                    prefs.setAdmobFailed(0);
                    banners.hideBanner();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    prefs.setAdmobFailed(prefs.getAdmobFailed()+1);
                    banners.showBanner();
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Positions are read here and not in onCreate because views have no layout there yet.
            // getTop ignores the animators' translation, so it keeps the lowered player position
            // even when focus returns while the panel is open.
            playerHeight = player.getHeight();
            th = top.getBottom();
            ph = player.getTop();

            // The panel sits one player height below the player, where the toggle's animations
            // expect it, and is made visible only once it is placed.
            playlistWrap.setY(player.getY() + playerHeight); // default y
            playlistWrap.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onBackPressed() {
        // The ad SDK gets the back press before the default handling runs and finishes the
        // activity.
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The update task is removed before the player is released so it never runs against a
        // released player, which is then dropped so a later screen's onDestroy doesn't stop it.
        songsManager.mHandler.removeCallbacks(songsManager.mUpdateTimeTask);
        if (songsManager.mp != null) {
            songsManager.stop();
            songsManager.mp.release();
            songsManager.mp = null;
        }
        super.onDestroy();
    }
}
