/*
 * Drives IdCardModule with a USB card reader that holds one card from a properties file, plus a
 * decode server that can be attached or detached. A read goes to the listener registered by
 * monitor, while readCard's own reply only confirms the call. Calls made before init or without a
 * listener are refused, and a missing server reaches the listener as a failure.
 */
package com.jalvinor.idcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalvinor.example.Host;
import com.jalvinor.example.standin.DecodeServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class IdCardModuleTest {
    /**
     * Shared by the host's consumer and by reply(), which removes the lines it consumes while
     * others may still be appended.
     */
    private final List<String> out = new CopyOnWriteArrayList<>();

    // The decode server's port is free again for the next test.
    @After
    public void noServer() throws Exception {
        DecodeServer.detach();
    }

    /** The reply that the page got from that call (waits for it up to 5 s). */
    private JSONObject reply(Host host, String call) throws Exception {
        // Up to 100 rounds of 50 ms each; a matched line is removed, so the next reply call with
        // the same name gets a later answer.
        for (int i = 0; i < 100; i++) {
            for (String line : out) {
                if (line.startsWith(call + ": ")) {
                    out.remove(line);
                    return JSON.parseObject(line.substring(call.length() + 2));
                }
            }
            host.idle(50);
        }
        throw new AssertionError("no reply to " + call + " in " + out);
    }

    private Host reader(boolean server) throws Exception {
        // The decode server is attached or detached through its static methods, outside the host's
        // script.
        Host host = new Host(out::add);
        host.run("attach UsbCardReader 5678:1434 example/idcard-card.properties");
        if (server) {
            DecodeServer.attach();
        } else {
            DecodeServer.detach();
        }
        return host;
    }

    @Test
    public void readCardSendsTheReadersCardToTheMonitor() throws Exception {
        Host host = reader(true);
        host.run("IdCardModule init {}");
        assertEquals("05012026121700000012345678000001", reply(host, "IdCardModule.init").getString("data"));
        host.run("IdCardModule monitor {}");
        // monitor comes first because readCard is refused unless a listener is set, as
        // callsBeforeInitOrWithoutListenerAreRefused shows.
        host.run("IdCardModule readCard {}");
        assertEquals("读卡", reply(host, "IdCardModule.readCard").getString("msg"));
        JSONObject card = reply(host, "IdCardModule.monitor").getJSONObject("data");
        host.close();
        assertEquals("李秀英", card.getString("name"));
        assertEquals("女", card.getString("sex"));
        assertEquals("回族", card.getString("nation"));
        assertEquals("19851203", card.getString("birth"));
        assertEquals("620102198512030025", card.getString("cardNo"));
        assertEquals("兰州市公安局城关分局", card.getString("certorg"));
        assertEquals("20180301-20380301", card.getString("period"));
        // avatar holds a file path, and the photo decoded from it is 102 by 126 pixels.
        Bitmap avatar = BitmapFactory.decodeFile(card.getString("avatar"));
        assertEquals(102, avatar.getWidth());
        assertEquals(126, avatar.getHeight());
    }

    @Test
    public void nationCodesGiveTheirOwnNations() {
        assertEquals("苗族", IdCardService.getNation((byte) 6));
        assertEquals("水族", IdCardService.getNation((byte) 25));
        assertEquals("东乡族", IdCardService.getNation((byte) 26));
    }

    @Test
    public void callsBeforeInitOrWithoutListenerAreRefused() throws Exception {
        // Clears the static helper so that an init from an earlier test does not carry over into
        // this one.
        IdCardModule.syDotgReaderHelper = null;
        Host host = reader(true);
        host.run("IdCardModule readCard {}");
        assertEquals("请先初始化连接", reply(host, "IdCardModule.readCard").getString("msg"));
        host.run("IdCardModule readCardMonitor {}");
        assertEquals("请先初始化连接", reply(host, "IdCardModule.readCardMonitor").getString("msg"));
        // After init but without monitor, readCard is refused with status false.
        host.run("IdCardModule init {}");
        host.run("IdCardModule readCard {}");
        JSONObject refused = reply(host, "IdCardModule.readCard");
        host.close();
        assertEquals(false, refused.getBoolean("status"));
        assertEquals("请先设置监听事件", refused.getString("msg"));
    }

    @Test
    public void withTheServerDownTheListenerGetsTheFailure() throws Exception {
        Host host = reader(false);
        host.run("IdCardModule init {}");
        host.run("IdCardModule monitor {}");
        host.run("IdCardModule readCard {}");
        // The server failure reaches the monitor listener, not readCard's reply.
        JSONObject failure = reply(host, "IdCardModule.monitor");
        host.close();
        assertEquals(false, failure.getBoolean("status"));
        assertEquals("连接解码服务器失败", failure.getString("msg"));
    }
}
