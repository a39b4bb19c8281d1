/*
 * Handles one frame that the helper has already placed in recvBuffer, with its length in
 * recvLength. Byte 1 picks the frame type and byte 2 the sub-command. Type 1 frames are re-encoded
 * with FrameCodec, using the factory key and helper.aid, and written back to the transport. For
 * type 6 with sub-command 1, card data is packed with PacketCodec and written. Any other type
 * reports error -7, and any exception reports -11 and closes the transport.
 */
package com.pelvobex.nfc;

import android.os.SystemClock;

import com.pelvobex.SYDReader.Commen;
import com.pelvobex.SYDReader.Logger;
import com.pelvobex.SYDReader.PacketCodec;
import com.pelvobex.protocol.FrameCodec;

import java.io.IOException;

final class CardResponseHandler implements Runnable
{
    final SYDnfcReaderHelper helper;

    CardResponseHandler(SYDnfcReaderHelper helper_)
    {
        helper = helper_;
    }

    public final void run()
    {
        try
        {
            switch (helper.recvBuffer[1])
            {
            default:
                helper.err_tip(-7, false);
                return;

            case 1:
                // pass-through frame
                byte response[] = new byte[4096];
                // recvLength is overwritten with the encoded size, so from here on it measures
                // response, not the received frame.
                helper.recvLength = FrameCodec.encodeFrame(helper.recvBuffer, helper.recvLength, SYDnfcReaderHelper.factoryKey, response, helper.aid, false);
                Logger.debug("nfcpro", "\u900F\u4F20\u6570\u636E");
                helper.transport.write(response, 0, helper.recvLength);
                // For sub-command 5 the handler waits 30 ms before asking the helper for an
                // immediate info read.
                if (helper.recvBuffer[2] == 5)
                {
                    SystemClock.sleep(30L);
                    helper.Protocol_read_info_now();
                }
                return;

            case 6:
                break;
            }
            // Only type 6 frames get here.
            if (helper.recvBuffer[2] == 1)
            {
                // Byte 5 is the status; zero means card data starts at byte 6.
                byte status = helper.recvBuffer[5];
                byte cardData[] = new byte[2048];
                if (status == 0)
                {
                    // The payload skips 6 header bytes and the last 3 bytes: with recvLength 20,
                    // 11 bytes are copied from offsets 6 to 16.
                    System.arraycopy(helper.recvBuffer, 6, cardData, 0, helper.recvLength - 9);
                    Logger.verbose("nfcpro", "\u5BFB\u5361\u83B7\u53D6\u5230\u7684\u6570\u636E\u4E3A :");
                    Commen.printhax(cardData, helper.recvLength - 9, "nfcpro", 'e');
                    byte packet[] = new byte[4096];
                    // aid stays "FFFF" on the helper, so later type 1 frames are encoded with it
                    // too.
                    helper.aid = "FFFF";
                    int length = PacketCodec.pack(helper.recvLength - 9, cardData, packet, helper.aid);
                    // A packed length under 8 counts as failure and nothing is written.
                    if (length < 8)
                    {
                        helper.err_tip(-7, false);
                        return;
                    }
                    helper.transport.write(packet, 0, length);
                    return;
                }
                // Any nonzero status reports -4.
                helper.err_tip(-4, false);
                return;
            }
            // Sub-command 3 is only logged with its byte 5 value.
            if (helper.recvBuffer[2] == 3)
                Logger.debug("nfcpro", "\u5173\u95ED\u5929\u7EBF" + helper.recvBuffer[5]);
        }
        catch (Exception exception)
        {
            // After an error the transport is closed; a failure while closing is only printed.
            helper.err_tip(-11, false);
            try
            {
                helper.transport.close();
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
            exception.printStackTrace();
        }
    }
}
