package com.lanvelio.musicdownloadpro;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppCase {

    @Test
    public void startFillsPlaylistFromMediaFolder() throws Exception {
        mp3("One.mp3");
        mp3("Two.MP3");
        mp3("notes.txt");
        MainActivity activity = start();
        assertEquals(2, MainActivity.playlist.size());
    }
}
