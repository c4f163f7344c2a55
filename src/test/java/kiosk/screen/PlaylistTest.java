package kiosk.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    static final String MEDIA = "http://127.0.0.1:9124/";
    /**
     * Rules open on every date and at every hour.
     */
    static final String RULES = "{\"date_start\":\"Everyday\",\"date_end\":\"Everyday\",\"time_start\":\"All day\",\"time_end\":\"All day\"}";
    /**
     * 5242880 bytes is 5 MB; with the image's 3145728 bytes (3 MB) the playlist totals 8388608
     * bytes, the 8 MB in the download text and in the bandwidth record.
     */
    static final String VIDEO = "{\"uuid\":\"vid1\",\"name\":\"Clip\",\"type\":\"video\",\"ext\":\"mp4\",\"cover\":\"\",\"file\":\"" + MEDIA + "clip.mp4\",\"size\":5242880,\"duration\":5}";
    static final String PLAYLIST = "{\"slideshow\":[{\"rules\":" + RULES + ",\"media\":["
            + "{\"uuid\":\"img1\",\"name\":\"Image\",\"type\":\"image\",\"ext\":\"jpg\",\"cover\":\"" + MEDIA + "image@size.jpg\",\"file\":\"\",\"size\":3145728,\"duration\":5},"
            + VIDEO + ","
            + "{\"uuid\":\"web1\",\"name\":\"Page\",\"type\":\"webapp\",\"ext\":\"webapp\",\"cover\":\"\",\"file\":\"http://127.0.0.1:9124/page.html?speed=20\",\"size\":0,\"duration\":5}]}]}";
    /**
     * MainActivityTest's node with rotation 0 and the playlist switched from none to pl1 with a
     * non-zero size.
     */
    static final String NODE = MainActivityTest.NODE.replace("\"orientation\":90", "\"orientation\":0")
            .replace("\"uuid\":\"none\",\"size\":0", "\"uuid\":\"pl1\",\"size\":2034");
    /**
     * Written from the server's threads and read by the test, hence a concurrent map; merge with
     * Integer::sum counts repeat fetches of the same path.
     */
    private final Map<String, Integer> fetched = new ConcurrentHashMap<>();
    /**
     * Volatile because the server thread reads it; a delay on clip.mp4 keeps a download open long
     * enough to change playlists mid-way.
     */
    private volatile long clipDelay;
    private HttpServer media;
    private final File downloads = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download");
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        media = HttpServer.create(new InetSocketAddress("127.0.0.1", 9124), 0);
        media.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            fetched.merge(name, 1, Integer::sum);
            try {
                if (name.equals("clip.mp4")) Thread.sleep(clipDelay);
            } catch (InterruptedException ignored) {
            }
            File file = new File("stubs/media", name);
            // A missing file gets 404 and no body; -1 as the length tells HttpServer there is no
            // body, where 0 would mean chunked.
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        media.start();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        StandIn.close(controller);
        media.stop(0);
        StandIn.stop();
    }

    private MainActivity launch(String... options) throws Exception {
        MainActivityTest.link(NODE, options);
        downloads.mkdirs();
        StandIn.request("PUT", "users/owner1/playlists/data/pl1", PLAYLIST);
        controller = StandIn.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        return controller.get();
    }

    private static JSONObject only(String json) throws Exception {
        JSONObject all = new JSONObject(json);
        return all.getJSONObject(all.keys().next());
    }

    @Test
    public void fetchesDownloadsAndPlaysInOrder() throws Exception {
        downloads.mkdirs();
        // An empty vid1.mp4 already in the folder must not count as downloaded: the clip is still
        // fetched once and the file ends at 1786 bytes.
        new File(downloads, "vid1.mp4").createNewFile();
        MainActivity main = launch();
        assertTrue(StandIn.await(() -> main.image.getVisibility() == View.VISIBLE, 15000));
        assertTrue(MainActivityTest.pref().getString("JSON", "").contains("img1"));
        assertEquals(Map.of("image@1920.jpg", 1, "clip.mp4", 1), fetched);
        assertEquals(248, new File(main.save_location, "img1.jpeg").length());
        assertEquals(1786, new File(main.save_location, "vid1.mp4").length());
        assertEquals("Downloading 3 MB of 8 MB (File: 2/3)", main.tvDownloading.getText().toString());
        JSONObject bandwidth = only(StandIn.request("GET", "users/owner1/bandwidth", null));
        assertEquals(8388608, bandwidth.getLong("size"));
        assertEquals("pl1", bandwidth.getString("playlistID"));
        assertTrue(StandIn.request("GET", "users/owner1/logs/scr1", null).contains("Download playlist"));

        assertTrue(StandIn.await(() -> main.video.getVisibility() == View.VISIBLE, 7000));
        assertEquals(View.INVISIBLE, main.image.getVisibility());
        // The WebView does not run the page by itself, so StandIn.loadPage makes its client hear
        // the start and finish that reveal the page.
        assertTrue(StandIn.await(() -> shadowOf(main.webapp).getLastLoadedUrl() != null, 7000));
        StandIn.loadPage(main.webapp);
        assertEquals(View.VISIBLE, main.webapp.getVisibility());
        assertEquals(View.INVISIBLE, main.video.getVisibility());
        assertTrue(main.scrollPageRunnable != null || StandIn.await(() -> main.scrollPageRunnable != null, 1000));
        assertTrue(StandIn.await(() -> main.image.getVisibility() == View.VISIBLE, 7000));

        // A second playlist: the image is there already, only the new clip is fetched, and the
        // image on screen comes back after the download screen.
        StandIn.request("PUT", "users/owner1/playlists/data/pl2", PLAYLIST.replace("\"web1\"", "\"vid2\"").replace("page.html?speed=20", "clip.mp4").replace("\"webapp\"", "\"mp4\"").replace("\"type\":\"mp4\"", "\"type\":\"video\""));
        // Pointing the node at pl2 with a higher modified value makes the activity read the new
        // playlist, which is pl1 with the page replaced by a second clip, vid2.
        StandIn.request("PATCH", MainActivityTest.SCREEN + "/playlist", "{\"uuid\":\"pl2\",\"modified\":2}");
        assertTrue(StandIn.await(() -> new File(main.save_location, "vid2.mp4").length() > 0, 15000));
        assertTrue(StandIn.await(() -> main.image.getVisibility() == View.VISIBLE, 2000));
        // The image is not fetched again, and the clip is fetched a second time only for vid2,
        // since vid1 is already on disk.
        assertEquals(Map.of("image@1920.jpg", 1, "clip.mp4", 2), fetched);
        assertEquals("Downloading 0 MB of 8 MB (File: 3/3)", main.tvDownloading.getText().toString());
        assertEquals(0, main.progressBar.getProgress());

        new File(main.save_location, "old.mp4").createNewFile();
        // deleteUnused removes old.mp4, which no item uses, and keeps the three files that pl2's
        // items use.
        main.deleteUnused(0);
        assertEquals(Set.of("img1.jpeg", "vid1.mp4", "vid2.mp4"), Set.of(main.save_location.list()));
    }

    @Test
    public void newPlaylistDuringADownloadTakesOver() throws Exception {
        // The 3 s delay holds the first clip download open while pl2, with only vid2, is
        // published; the activity must drop pl1 and end up playing vid2.
        clipDelay = 3000;
        MainActivity main = launch();
        assertTrue(StandIn.await(() -> fetched.containsKey("clip.mp4"), 15000));
        StandIn.request("PUT", "users/owner1/playlists/data/pl2", "{\"slideshow\":[{\"rules\":" + RULES + ",\"media\":[" + VIDEO.replace("vid1", "vid2") + "]}]}");
        StandIn.request("PATCH", MainActivityTest.SCREEN + "/playlist", "{\"uuid\":\"pl2\",\"modified\":2}");
        assertTrue(StandIn.await(() -> main.video.getVisibility() == View.VISIBLE, 15000));
        assertEquals("vid2", main._media_uuid);
    }

    @Test
    public void finishingDropsPendingTimersAndReleasesTheVideo() throws Exception {
        controller = MainActivityTest.launchLinked(MainActivityTest.NODE);
        MainActivity main = controller.get();
        assertTrue(StandIn.await(() -> main.tvDebugInfo.getText().toString().contains("Online"), 10000));
        // In mediaArray the schedule sits under scheduled, not under rules as in the stored
        // playlist data.
        main.mediaArray = new JSONArray("[" + VIDEO.replace("}", ",\"scheduled\":" + RULES + "}") + "]");
        main.startPlaylist(0);
        assertNotNull(main.player);
        StandIn.request("PUT", "users/owner1/playlists/data/pl1", PLAYLIST);
        // A 60 s refresh delay, a playlist read and a reconnect leave timers pending when the
        // activity is closed.
        main.delay_refresh = 60;
        main.playlistJSON("pl1");
        assertTrue(StandIn.await(() -> MainActivityTest.pref().getString("JSON", "").contains("img1"), 5000));
        main.reconnectFirebase();
        StandIn.close(controller);
        assertNull(main.player);
        // A minute after close nothing may run: _json stays null and the icon does not turn
        // transparent in the next two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(main._json);
        assertFalse(StandIn.await(() -> shadowOf(main.showSettings.getDrawable()).getCreatedFromResId() == R.drawable.transparent, 2000));
    }

    private void cache(String... files) throws Exception {
        MainActivityTest.pref().edit().putString("JSON", PLAYLIST).putInt("screen_options_orientation", 180)
                .putString("screenName", "Lobby").putString("playlistName", "Welcome").commit();
        downloads.mkdirs();
        // The cached JSON, orientation 180 and names are what the activity falls back on; each
        // stub is copied under the name it would be saved as, images as img1.jpeg and anything
        // else as vid1.mp4.
        for (String file : files) Files.copy(new File("stubs/media", file).toPath(), new File(downloads, file.startsWith("image") ? "img1.jpeg" : "vid1.mp4").toPath());
    }

    @Test
    public void refusedPlaylistPlaysTheCachedCopy() throws Exception {
        cache();
        // Refusing reads under playlists makes the activity log NO BANDWIDTH LEFT, report itself
        // offline and play the cached copy.
        MainActivity main = launch("--deny", "users/owner1/playlists");
        assertTrue(StandIn.await(() -> StandIn.request("GET", "users/owner1/logs/scr1", null).contains("NO BANDWIDTH LEFT"), 10000));
        assertTrue(StandIn.await(() -> main.image.getVisibility() == View.VISIBLE, 15000));
        assertTrue(main.tvDebugInfo.getText().toString().contains("Status: Offline"));
    }

    @Test
    public void withoutConnectionPlaysTheCachedCopy() throws Exception {
        MainActivityTest.link(NODE);
        // StandIn stops after link but before launch, so the activity starts with no connection at
        // all; an empty fetched shows nothing was downloaded.
        StandIn.stop();
        cache("image@1920.jpg", "clip.mp4");
        controller = StandIn.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        MainActivity main = controller.get();
        assertTrue(StandIn.await(() -> main.image.getVisibility() == View.VISIBLE, 15000));
        String info = main.tvDebugInfo.getText().toString();
        assertTrue(info, info.contains("Name: Lobby") && info.contains("Status: Offline") && info.contains("Playlist: Welcome"));
        assertEquals(180f, main.llParent.getRotation(), 0);
        assertTrue(fetched.isEmpty());

        main.manualRefresh.performClick();
        assertTrue(StandIn.await(() -> "No Internet!".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Refresh without internet only shows a toast and leaves the current item playing instead
        // of switching to the default type.
        assertFalse(main._type.equals("default"));
    }

    private static String item(String uuid, String rules) {
        // The file is MEDIA plus the uuid, so the last loaded URL shows which item played.
        return "{\"uuid\":\"" + uuid + "\",\"name\":\"" + uuid + "\",\"type\":\"webapp\",\"ext\":\"webapp\",\"cover\":\"\",\"file\":\"" + MEDIA + uuid
                + "\",\"size\":0,\"duration\":5,\"scheduled\":" + rules + "}";
    }

    @Test
    public void scheduleRulesSkipAndWait() throws Exception {
        controller = MainActivityTest.launchLinked(MainActivityTest.NODE);
        MainActivity main = controller.get();
        // A zone in which it is 12:00:30 now.
        TimeZone.setDefault(new SimpleTimeZone((int) (43230000 - System.currentTimeMillis() % 86400000), "noon"));
        // Today's date in the shifted zone, split into day, month and year parts the way checkDate
        // receives them.
        String[] today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()).split("/");
        assertTrue(main.checkDate(new String[]{"Everyday"}, new String[]{"Everyday"}));
        assertTrue(main.checkDate(today, today));
        assertFalse(main.checkDate("01/01/2000".split("/"), "31/12/2000".split("/")));
        // Unpadded day and month parts are accepted too.
        assertTrue(main.checkDate("1/1/2000".split("/"), "1/1/2999".split("/")));
        assertTrue(main.checkTime(new String[]{"All day"}, new String[]{"All day"}));
        // At 12:00:30 a 12:00 to 12:01 window holds the current time, while 11:00 to 12:00 has
        // already ended.
        assertTrue(main.checkTime("12:00".split(":"), "12:01".split(":")));
        assertFalse(main.checkTime("11:00".split(":"), "12:00".split(":")));

        String past = "{\"date_start\":\"01/01/2000\",\"date_end\":\"31/12/2000\",\"time_start\":\"All day\",\"time_end\":\"All day\"}";
        main.mediaArray = new JSONArray("[" + item("a", past) + "," + item("b", RULES) + "]");
        // Item a's schedule ended in 2000, so playback skips to b at index 1.
        main.startPlaylist(0);
        assertEquals(1, main._mediaSlide);
        assertEquals(MEDIA + "b", shadowOf(main.webapp).getLastLoadedUrl());

        main.mediaArray = new JSONArray("[" + item("c", past) + "]");
        main.startPlaylist(0);
        // With its only item out of schedule the placeholder shows and a retry follows a minute
        // later. Once the schedule is made valid, the web view still shows b after 59 s and shows
        // c after 60 s.
        assertEquals(View.VISIBLE, main.placeholder.getVisibility());
        main.mediaArray.getJSONObject(0).put("scheduled", new JSONObject(RULES));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(MEDIA + "b", shadowOf(main.webapp).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MEDIA + "c", shadowOf(main.webapp).getLastLoadedUrl());
    }
}
