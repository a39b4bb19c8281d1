/*
 * Drives the banner module through a Host that runs script lines and passes every reply and device
 * line to out, then checks those lines. The tests check that slides advance by themselves and
 * answer clicks, that a download is fetched once and then served from a cache, that unusable data
 * answers empty, that planned sounds play in their minute, and that a card read while the banner
 * shows answers with the card. Servers and card readers are attached by script line, and the
 * static decode server is detached before and after each test.
 */
package com.jalvinor.banner;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalvinor.example.Host;
import com.jalvinor.example.standin.DecodeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BannerModuleTest {
    /**
     * One image slide and one video slide, both kinds the module shows, unlike the gif slide
     * further down, which counts as unusable.
     */
    private static final String SLIDES = "[{type:'image',url:'http://127.0.0.1:9/a.png'},{type:'video',url:'http://127.0.0.1:9/b.mp4'}]";

    private final List<String> out = Collections.synchronizedList(new ArrayList<>());
    private final Host host = new Host(out::add);

    // No decode server left from an earlier test (a reader kept in the SDK's statics could read),
    // nor for a later one.
    @Before
    @After
    public void noServer() throws Exception {
        DecodeServer.detach();
    }

    /**
     * Returns the collected lines that start with start, in arrival order, or an empty list when
     * none match.
     */
    private List<String> lines(String start) {
        // A synchronizedList does not guard iteration by itself, so the lock on out is held for
        // the whole stream.
        synchronized (out) {
            return out.stream().filter(line -> line.startsWith(start)).collect(Collectors.toList());
        }
    }

    @Test
    public void adMovesOnByItselfAndSkipOrASlideClickAnswersClick() throws Exception {
        // First showing: the pager is looked at after 0.5 s and again 5 s later, expecting page 0
        // and then page 1, so it advanced without a tap.
        host.run("BannerModule ad {data:" + SLIDES + ",plan:[]}");
        host.run("wait 500");
        host.run("look view_pager");
        host.run("wait 5000");
        host.run("look view_pager");
        // Closing with the close button answers click, the same as tapping a slide does in the
        // second showing below.
        host.run("tap close_ad_btn");
        host.run("wait 200");
        host.run("BannerModule ad {data:" + SLIDES + ",plan:[]}");
        host.run("wait 500");
        host.run("tap view_pager");
        host.run("wait 200");
        host.close();
        // Only the two look lines may mention view_pager, and exactly two click answers with empty
        // data reach the page.
        assertEquals(asList("view_pager: page 0", "view_pager: page 1"), lines("view_pager"));
        String click = "BannerModule.ad: {\"data\":\"\",\"type\":\"click\"}";
        assertEquals(asList(click, click), lines("BannerModule"));
    }

    @Test
    public void downloadFetchesOnceThenAnswersFromTheCacheAndAnswersAFailure() throws Exception {
        File root = Files.createTempDirectory("files").toFile();
        byte[] bytes = "a video, say".getBytes("UTF-8");
        Files.write(new File(root, "f.bin").toPath(), bytes);
        // The file server serves this temp directory on port 18091 and logs each GET it receives.
        host.run("attach FileServer 18091 " + root);
        host.run("BannerModule download {url:'http://127.0.0.1:18091/f.bin'}");
        host.run("wait 1000");
        // Second download of the same URL: the expected lines hold only one GET for f.bin, so this
        // one is answered from the cache.
        host.run("BannerModule download {url:'http://127.0.0.1:18091/f.bin'}");
        host.run("wait 200");
        // A missing file makes the server answer 404, which reaches the page as status false with
        // msg HTTP 404.
        host.run("BannerModule download {url:'http://127.0.0.1:18091/none.bin'}");
        host.run("wait 1000");
        host.close();
        String done = "BannerModule.download: {\"msg\":\"下载完成\",\"data\":null,\"status\":true}";
        String failed = "BannerModule.download: {\"msg\":\"HTTP 404\",\"data\":null,\"status\":false}";
        // The whole of out is compared, so the order matters: GET, done, done, GET, failed.
        assertEquals(asList("FileServer: GET /f.bin", done, done, "FileServer: GET /none.bin", failed), out);
        // The cached copy sits under banner_cache in the app's external files directory, under the
        // name given here, and holds the served bytes unchanged.
        File cached = new File(host.page.getExternalFilesDir(null), "banner_cache/efa1f6c80a62a0b446bc03cfae9f4eed");
        assertArrayEquals(bytes, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void emptyDataAndNoUsableSlideAnswerEmpty() throws Exception {
        host.run("BannerModule ad {data:[]}");
        // Empty data is answered at once, before any wait, so exactly one line is in out right
        // after run.
        assertEquals(1, out.size());
        // The only slide is a gif, so no slide is usable and the module answers empty again.
        host.run("BannerModule ad {data:[{type:'gif',url:'http://127.0.0.1:9/a.gif'}],plan:[]}");
        host.run("wait 200");
        host.close();
        String empty = "BannerModule.ad: {\"data\":\"\",\"type\":\"empty\"}";
        assertEquals(asList(empty, empty), lines("BannerModule"));
    }

    @Test
    public void plansPlayTheirSoundOnceInTheirMinuteOneSoundAtATime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // System.err is captured so that exceptions the activity prints can be searched
        // afterwards; both it and the default zone are restored in finally, even if a step throws.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        List<String> first;
        try {
            System.setErr(new PrintStream(printed, true));
            // A zone where it is now 12:00:50: the checks come at about 12:00:51, 12:00:56 and 12:01:01.
            TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600_000L + 50_000 - System.currentTimeMillis() % 86400_000L), "plan"));
            // This is the day of the week in the shifted zone, from 1 to 7; today % 7 + 1 is the
            // next day, so 7 gives 1 and that weekly plan is never due.
            int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            String plans = "[{healthPlanType:0,isWeek:false,remind:{hours:['11:00','12:00']}},"
                    + "{healthPlanType:1,isWeek:true,lock:true,remind:{weeks:" + today + ",hours:['12:01']}},"
                    + "{healthPlanType:2,isWeek:true,remind:{weeks:" + (today % 7 + 1) + ",hours:['12:00']}},"
                    + "{healthPlanType:3,isWeek:false,lock:true,remind:{hours:['12:00']}},"
                    + "{healthPlanType:2,isWeek:false,remind:{hours:['12:00']}}]";
            host.run("attach Speaker");
            host.run("BannerModule ad {data:" + SLIDES + ",plan:" + plans + "}");
            host.run("wait 3000");
            // After 3 s only the check at about 12:00:51 has run.
            first = lines("Speaker");
            // The further 10 s cover the checks at about 12:00:56 and 12:01:01.
            host.run("wait 10000");
            host.close();
        } finally {
            TimeZone.setDefault(zone);
            System.setErr(err);
        }
        // No call to a player out of its order (the activity prints what it throws).
        assertFalse(printed.toString(), printed.toString().contains("IllegalStateException"));
        // daily: once in its minute; weekly, locked: unlocked by 12:00, plays at 12:01; another
        // day: never; locked in its minute: never; daily, while another plays: at the next check.
        assertEquals(asList("Speaker: plays tj"), first);
        assertEquals(asList("Speaker: plays tj", "Speaker: plays fy", "Speaker: plays hs"), lines("Speaker"));
    }

    @Test
    public void aCardReadWhileTheBannerShowsAnswersIdCard() throws Exception {
        // A reader with USB ids 5678:1434 holds the card from the properties file, and with the
        // decode server attached a read can complete while the banner is up.
        host.run("attach UsbCardReader 5678:1434 example/idcard-card.properties");
        host.run("attach DecodeServer");
        host.run("BannerModule ad {data:" + SLIDES + ",plan:[]}");
        host.run("wait 6000");
        host.close();
        List<String> answers = lines("BannerModule.ad: ");
        assertEquals(1, answers.size());
        // The answer's data is itself a JSON string, so it is parsed a second time to reach status
        // and the card fields.
        JSONObject answer = JSON.parseObject(answers.get(0).substring("BannerModule.ad: ".length()));
        assertEquals("idCard", answer.getString("type"));
        JSONObject card = JSON.parseObject(answer.getString("data"));
        assertEquals(true, card.getBoolean("status"));
        assertEquals("李秀英", card.getJSONObject("data").getString("name"));
        assertEquals("620102198512030025", card.getJSONObject("data").getString("cardNo"));
    }
}
