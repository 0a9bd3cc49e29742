/*
 * Checks Playlist and its helpers without any screen. The expander turns asset, feed and live
 * entries into items, and the loader saves and reads a list as JSON, including its error cases.
 * DateParser is tried on the date forms feeds use, and advance and previous are checked moving the
 * current index under each repeat and shuffle mode. The stub host serves the feeds, and one test
 * adds its own feed path to it.
 */
package com.ralsator.sourateyasinmichary;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Reading a podcast feed, the saved JSON, feed dates and the moves through a list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Gives every test the stub host; the expander test reads its feed and adds /odd.xml to it.
     */
    @Rule
    public final Host.Stubs stubs = new Host.Stubs();

    @Test
    public void expanderReadsFeedItemsInPlaceOfFeedEntries() throws Exception {
        // A feed built for edge cases: a category tag, an item with no enclosure and each form of
        // itunes:duration, including one that is not a number.
        final String odd = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>C</title>"
                + "<itunes:category text=\"News\"/>"
                + "<item><title>No audio</title><itunes:duration>10</itunes:duration></item>"
                + "<item><title>Long</title><enclosure url=\"http://h/a.mp3\"/><itunes:duration>1:02:03</itunes:duration></item>"
                + "<item><title>Short</title><enclosure url=\"http://h/b.mp3\"/><itunes:duration>04:05</itunes:duration></item>"
                + "<item><title>Plain</title><enclosure url=\"http://h/c.mp3\"/><itunes:duration>75</itunes:duration></item>"
                + "<item><title>Odd</title><enclosure url=\"http://h/d.mp3\"/><itunes:duration>n/a</itunes:duration></item>"
                + "</channel></rss>";
        stubs.server.createContext("/odd.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = odd.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        // The four arrays run in parallel (location, title, description, type); three entries
        // become five items because the feed entry is replaced in place by its three episodes,
        // leaving the live entry at index 4.
        Playlist list = new Playlist.PlaylistExpander("Audio215849/playlist_0", null).addEntries(
                new String[]{"track1.mp3", "http://127.0.0.1:8089/podcast.xml", "http://127.0.0.1:8089/live"},
                new String[]{"Track 1", "Feed", "Live"}, new String[]{"", "", ""},
                new String[]{"asset", "feed", "live"}).build();
        assertEquals(5, list.size());
        assertEquals(AudioItem.TrackType.ASSET, list.get(0).trackType);
        assertEquals(AudioItem.TrackType.LIVE, list.get(4).trackType);
        AudioItem episode = list.get(1);
        assertEquals("Episode 3: Third Time", episode.title);
        assertEquals("The third episode of the stub podcast.", episode.description);
        assertEquals("http://127.0.0.1:8089/episodes/3.mp3", episode.uri);
        assertEquals(AudioItem.TrackType.REMOTE, episode.trackType);
        assertEquals(new Date(1737360000000L), DateParser.parse(episode.pubDate));
        assertEquals(2, episode.duration);
        assertEquals("Stub Host", episode.author);
        // With no title given to the expander the list takes the feed's channel title, and source
        // keeps the feed URL.
        assertEquals("Stub Podcast", list.title);
        assertEquals("http://127.0.0.1:8089/podcast.xml", list.source);
        assertEquals(0, list.getCurrentIndex());

        // items without an enclosure are left out; every duration form is read; a list's own title stays
        list = new Playlist.PlaylistExpander("P/1", "Own title").addEntries(new String[]{"http://127.0.0.1:8089/odd.xml"},
                new String[]{"Odd"}, new String[]{""}, new String[]{"feed"}).build();
        // Five items in the feed minus the one without an enclosure leaves 4.
        assertEquals(4, list.size());
        assertEquals("Long", list.get(0).title);
        // 1:02:03 is 1*3600 + 2*60 + 3 = 3723 seconds; 04:05 is 4*60 + 5 = 245; a bare 75 is
        // seconds; n/a gives 0.
        assertEquals(3723, list.get(0).duration);
        assertEquals(245, list.get(1).duration);
        assertEquals(75, list.get(2).duration);
        assertEquals(0, list.get(3).duration);
        assertEquals("Own title", list.title);
        // The category comes from the text attribute of itunes:category.
        assertEquals("News", list.category);
    }

    @Test
    public void loaderRoundTripsListThroughJsonFile() throws Exception {
        Playlist list = new Playlist("Podcast27190/podcast_playlist_2", "Podcast");
        AudioItem item = new AudioItem("http://h/e.mp3", "Title", "Description", AudioItem.TrackType.REMOTE);
        item.artist = "Artist";
        item.album = "Album";
        item.author = "Author";
        item.narrator = "Narrator";
        item.pubDate = "Mon, 06 Jan 2025 08:00:00 +0000";
        item.duration = 125;
        list.items.add(item);
        list.items.add(new AudioItem("track1.mp3", "Asset", null, AudioItem.TrackType.ASSET));
        list.category = "News";
        list.source = "http://h/feed.xml";
        list.activityClassName = "com.ralsator.sourateyasinmichary.Podcast27190_Episode";
        list.cacheMillis = 1234567L;
        // Save writes the file; a new loader then reads it back in separate open and getPlaylist
        // steps.
        new Playlist.PlaylistLoader(list).save(app, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "round.json");
        assertFalse(loader.hasError());
        // lastModified carries the saved cacheMillis, not the file system's time.
        assertEquals(1234567L, loader.lastModified);
        Playlist read = loader.getPlaylist(app);
        assertTrue(read.hasSameContent(list));
        assertEquals("Podcast", read.title);
        assertEquals("News", read.category);
        assertEquals("http://h/feed.xml", read.source);
        assertEquals(list.activityClassName, read.activityClassName);
        assertEquals(0, read.getCurrentIndex());
        AudioItem back = read.get(0);
        assertEquals(Arrays.asList("Title", "Description", "Artist", "Album", "Author", "Narrator", item.pubDate),
                Arrays.asList(back.title, back.description, back.artist, back.album, back.author, back.narrator, back.pubDate));
        assertEquals(125, back.duration);
        assertEquals(AudioItem.TrackType.ASSET, read.get(1).trackType);
        // A null description comes back as null, not as an empty string.
        assertNull(read.get(1).description);

        try {
            // A missing file fails open() with FileNotFoundException rather than setting the error
            // flag.
            new Playlist.PlaylistLoader().open(app, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE);
        // Truncated JSON: the file exists but cannot be parsed, so open() on the reused loader
        // records an error and getPlaylist returns null.
        out.write("{\"version\":1,\"items\":".getBytes("UTF-8"));
        out.close();
        loader.open(app, "broken.json");
        assertTrue(loader.hasError());
        assertNull(loader.getPlaylist(app));
    }

    @Test
    public void dateParserReadsFeedDates() {
        assertEquals(new Date(1514889000000L), DateParser.parse("Tue, 02 Jan 2018 10:30:00 +0000"));
        // The same instant written three more ways: a zone name, no weekday or seconds with 11:30
        // at +0100 equal to 10:30 at +0000, and a two-digit year with surrounding spaces.
        assertEquals(new Date(1514889000000L), DateParser.parse("Tue, 02 Jan 2018 10:30:00 GMT"));
        assertEquals(new Date(1514889000000L), DateParser.parse("2 Jan 2018 11:30 +0100"));
        assertEquals(new Date(1514889000000L), DateParser.parse(" Tue, 2 Jan 18 10:30:00 +0000 "));
        // A numeric year-month-day form is not accepted and yields null, as does null input.
        assertNull(DateParser.parse("2018-01-02"));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void advanceFollowsRepeatAndShuffleModes() {
        Playlist list = new Playlist("A/1", null);
        for (int i = 0; i < 3; i++) {
            list.items.add(new AudioItem("http://h/" + i + ".mp3", "T" + i, null, AudioItem.TrackType.REMOTE));
        }
        // On the last of three items with repeat off a completed track has nowhere to go, so
        // advance returns false and the index stays 2.
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats on completion, but a manual skip still moves on, wrapping from 2 to 0.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: completed at 2 goes to 0, and previous from 0 goes back to
        // 2.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.OFF;
        // With shuffle on and repeat off, starting at 1, two completions reach new indices and the
        // third returns false; seen confirms all three were reached.
        list.setCurrentIndex(1);
        list.shuffle();
        boolean[] seen = new boolean[3];
        seen[1] = true;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        seen[list.getCurrentIndex()] = true;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        seen[list.getCurrentIndex()] = true;
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(seen[0] && seen[1] && seen[2]);
    }
}
