/*
 * Drives SRT's decoders directly, with no window: Uart text rebuilt into queued frames, swap32,
 * and Jtag's length cap.
 */
package com.quabelia.srt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelia.bts.ClientApp;
import com.quabelia.msg.Msg;
import org.junit.jupiter.api.Test;

class FrameDecodeTest {
    /**
     * ClientApp opens its socket only on its first command.
     */
    private final SRT srt = new SRT(new ClientApp());

    @Test
    void uartQueuesWholeFramesWithGoodCrcOnly() {
        srt.recvQueue = new Queue<>();
        Uart uart = new Uart(srt);
        // A header alone stays pending until the next chunk completes the frame.
        uart.msgCacheAssemble("FMSG0a01");
        assertTrue(srt.recvQueue.isEmpty());
        uart.msgCacheAssemble("2a8dd1");
        Msg msg = srt.recvQueue.dequeue();
        assertEquals(0x0a, msg.id);
        assertEquals(0x2a, msg.data[0]);
        assertTrue(srt.recvQueue.isEmpty());

        // The first frame's CRC 0000 does not match, so only the 02 frame is queued.
        uart.msgCacheAssemble("FMSG0a012a0000FMSG0201015010");
        assertEquals(0x02, srt.recvQueue.dequeue().id);
        assertTrue(srt.recvQueue.isEmpty());

        uart.msgCacheAssemble("junkFMSG0a012a8dd1");
        assertTrue(srt.recvQueue.isEmpty());
        uart.msgCacheAssemble("FMSG0a012a8dd1");
        assertFalse(srt.recvQueue.isEmpty());

        srt.recvQueue.dequeue();
        // A declared length of 0x80 with a zero CRC, then a non-hex length, must queue nothing and
        // not block the good frame after them.
        uart.msgCacheAssemble("FMSG0a80" + "00".repeat(128) + "0000");
        uart.msgCacheAssemble("FMSG0azz");
        uart.msgCacheAssemble("FMSG0a012a8dd1");
        assertEquals(0x2a, srt.recvQueue.dequeue().data[0]);
        assertTrue(srt.recvQueue.isEmpty());
    }

    @Test
    void swap32KeepsATopByteOf0x80OrMore() {
        // Bytes 80 01 0a 04 come back as 04 0a 01 80, with the 0x80 byte carrying no sign bits.
        assertEquals(0x040a0180L, srt.swap32(0x80010a04));
    }

    @Test
    void jtagCutsDeclaredLengthTo28() {
        Jtag jtag = new Jtag(srt);
        // 0x1e declares 30 bytes and 30 follow, but len stops at 28; 0x80 below is 128, a negative
        // byte, and is cut the same way.
        Msg msg = jtag.bytes2Msg(jtag.hexStrToBytes("0e1e" + "ab".repeat(30)));
        assertEquals(0x0e, msg.id);
        assertEquals(28, msg.len);
        assertEquals((byte) 0xab, msg.data[27]);
        assertEquals(28, jtag.bytes2Msg(jtag.hexStrToBytes("0e80" + "ab".repeat(30))).len);
    }
}
