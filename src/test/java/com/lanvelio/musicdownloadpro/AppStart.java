/*
 * Starts MusicServer on a free local port, which also sets the JVM's HTTP proxy properties. It
 * then builds MainActivity with setup() and prints its title, whether the search box is shown and
 * the proxy port.
 */
package com.lanvelio.musicdownloadpro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import musicserver.MusicServer;

/**
 * Starts the app as its host would: the catalogue stand-in on 127.0.0.1, then MainActivity with
 * its layout. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // This has to come first: start sets http.proxyHost and http.proxyPort, which the println
        // below reads and through which the app's requests go.
        MusicServer.start(new File("stubs/music"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Started " + activity.getTitle() + ", search box "
                + (activity.findViewById(R.id.searchText).isShown() ? "shown" : "hidden")
                + "; catalogues on 127.0.0.1:" + System.getProperty("http.proxyPort"));
    }
}
