/*
 * Tests SYDnfcReaderHelper, which passes an NFC-B card's replies on to a decoding server and
 * reports results through a Handler. The first test runs a whole read against a DecodeServer
 * attached for the test and waits for the decoded IdentityCardInfo. The second drives
 * CardResponseHandler directly on one card frame at a time, capturing what the helper writes to
 * its transport and which codes reach the Handler.
 */
package com.pelvobex.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.tech.NfcB;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.jalvinor.example.standin.DecodeServer;
import com.jalvinor.example.standin.NfcCard;
import com.pelvobex.SYDReader.IdentityCardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pelvobex.jni.CommcenterDc;

@RunWith(RobolectricTestRunner.class)
public class SYDnfcReaderHelperTest {

    @Test
    public void deliversTheCardThroughTheDecodeServer() throws Exception {
        // Only four fields are set; the test checks that name and id number come back.
        Properties card = new Properties();
        card.setProperty("name", "张三");
        card.setProperty("sex", "1");
        card.setProperty("nation", "01");
        card.setProperty("idNumber", "110101199001011234");
        NfcB nfcB = NfcCard.tag(card);
        nfcB.connect();
        DecodeServer.attach();
        // The Handler runs on its own HandlerThread and copies each Message, since Android
        // recycles the original after dispatch; the test thread then blocks on the queue.
        BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
        HandlerThread thread = new HandlerThread("nfc");
        thread.start();
        SYDnfcReaderHelper helper = new SYDnfcReaderHelper(new Handler(thread.getLooper(), m -> messages.add(Message.obtain(m))),
                RuntimeEnvironment.getApplication());
        // The host is resolved to a numeric address before it is passed to setTheServer.
        helper.setTheServer(InetAddress.getByName("iddec.hengonda-soap.com").getHostAddress(), 23800);
        helper.readCard(nfcB);
        // Waits up to 15 seconds; a null result makes the first assert throw. The helper and
        // server are shut down before the checks, so they are released even when a check fails.
        Message message = messages.poll(15, TimeUnit.SECONDS);
        helper.close();
        DecodeServer.detach();
        assertEquals(0, message.what);
        assertEquals("张三", ((IdentityCardInfo) message.obj).name);
        assertEquals("110101199001011234", ((IdentityCardInfo) message.obj).idNumber);
    }

    /** Runs CardResponseHandler on frame: what it wrote to the server, unescaped (null: nothing). */
    private static byte[] run(SYDnfcReaderHelper helper, byte... frame) {
        // Writes go to an in-memory stream and the frame is loaded into recvBuffer and recvLength,
        // the fields CardResponseHandler reads, so no socket or tag is needed.
        ByteArrayOutputStream server = new ByteArrayOutputStream();
        helper.transport = server;
        System.arraycopy(frame, 0, helper.recvBuffer, 0, frame.length);
        helper.recvLength = frame.length;
        new CardResponseHandler(helper).run();
        // Idling the main looper delivers any Message posted to the Handler before codes is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Outgoing frames are escaped, so ReverseTransferredMeaning undoes that before offsets are
        // checked.
        return server.size() == 0 ? null : CommcenterDc.ReverseTransferredMeaning(server.toByteArray());
    }

    @Test
    public void cardResponseHandlerPassesOnTheCardAndItsSearch() {
        List<Integer> codes = new ArrayList<>();
        SYDnfcReaderHelper helper = new SYDnfcReaderHelper(new Handler(Looper.getMainLooper(), m -> codes.add(m.what)),
                RuntimeEnvironment.getApplication());
        // pass-through: the frame itself goes to the server in a terminal's frame
        byte[] reply = {0x7E, 0x01, 0x00, 0x03, 0x00, (byte) 0x90, 0x00, 0x00, 0x7F};
        byte[] sent = run(helper, reply);
        // In the unescaped frame, byte 11 is the terminal type and the forwarded data starts at
        // offset 19.
        assertEquals(0x02, sent[11]);
        assertArrayEquals(reply, Arrays.copyOfRange(sent, 19, 19 + reply.length));
        // search found: the card's search data goes to the server in a phone's frame, aid FFFF
        helper.aid = "0102";
        sent = run(helper, (byte) 0x7E, (byte) 0x06, (byte) 0x01, (byte) 0x05, (byte) 0x00, (byte) 0x00,
                (byte) 0x24, (byte) 0x33, (byte) 0x90, (byte) 0x00, (byte) 0x7F);
        assertEquals(0x01, sent[11]);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF}, Arrays.copyOfRange(sent, 13, 15));
        assertArrayEquals(new byte[]{0x24, 0x33}, Arrays.copyOfRange(sent, 19, 21));
        // Neither forwarded frame posts a message.
        assertEquals(0, codes.size());
        // search failed: -4; an unknown frame type: -7; nothing sent
        assertEquals(null, run(helper, (byte) 0x7E, (byte) 0x06, (byte) 0x01, (byte) 0x03, (byte) 0x00, (byte) 0x01,
                (byte) 0x90, (byte) 0x00, (byte) 0x7F));
        assertEquals(null, run(helper, (byte) 0x7E, (byte) 0x09, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x7F));
        assertEquals(Arrays.asList(-4, -7), codes);
    }
}
