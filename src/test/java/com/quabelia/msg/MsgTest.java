/*
 * Checks Msg's hex text forms and Modbus CRC, and MsgType's lookup by id.
 */
package com.quabelia.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quabelia.msg.Constants.MsgType;
import org.junit.jupiter.api.Test;

class MsgTest {
    @Test
    void encodesBothFrameFormsAndModbusCrc() {
        Msg msg = new Msg();
        msg.id = 0x0a;
        msg.len = 2;
        msg.data = new byte[] {0x01, (byte) 0xff};
        // Id, len and data print in order as lowercase hex, with 0xff as ff.
        assertEquals("0a0201ff", msg.msgToStringJtag());
        assertEquals("FMSG0a0201ff", msg.msgToString());

        // The Modbus frame 01 04 00 00 00 01 ends in the CRC bytes 31 ca.
        Msg modbus = new Msg();
        modbus.id = 0x01;
        modbus.len = 4;
        modbus.data = new byte[] {0, 0, 0, 1};
        // The CRC comes back as one value with the high byte first, so the wire bytes 31 ca read
        // ca31.
        assertEquals("ca31", modbus.crc16_modbus());
    }

    @Test
    void unknownIdMapsToNone() {
        assertEquals(MsgType.FM_MSG_GUI_TICK_REPLY, MsgType.getMsgType((byte) 0x0a));
        assertEquals(MsgType.FM_MSG_NONE, MsgType.getMsgType((byte) 0x10));
    }
}
