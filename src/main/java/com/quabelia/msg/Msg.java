/*
 * Holds one message frame, made of an id, a length byte and a data array. It renders the frame as
 * lowercase hex text, either bare or after the FMSG prefix, and computes a four-digit
 * CRC-16/MODBUS over the same bytes.
 */
package com.quabelia.msg;

public class Msg {
    public byte id;
    public byte len;
    public byte[] data;

    /**
     * Prints id, len and the first len data bytes as two hex digits each, e.g. id 0x09, len 1,
     * data {0x05} gives "090105"; data must hold at least len bytes.
     */
    public String msgToStringJtag() {
        int index;
        String str = String.format("%02x",id&0xff) + String.format("%02x",len&0xff);
        for (index = 0; index < len; index++) {
            str += String.format("%02x", data[index]&0xff);
        }
        return str;
    }

    public String msgToString() {
        int index;
        String str = Constants.FM_MSG_PREFIX + String.format("%02x",id&0xff) + String.format("%02x",len&0xff);
        for (index = 0; index < len; index++) {
            str += String.format("%02x", data[index]&0xff);
        }
        return str;
    }

    /**
     * Starts at 0xFFFF and, for each of id, len and data[0..len-1] in that order, shifts right
     * eight times, XORing 0xA001 whenever a 1 bit drops out; the result is returned as four
     * lowercase hex digits.
     */
    public String crc16_modbus() {
        int CRC = 0x0000ffff;
        int POLYNOMIAL = 0x0000a001;
        int i, j;

        for (i = 0; i < 2 + len; i++) {
            switch(i){
                case 0:
                    CRC ^= id&0xff;///ignore overflow of byte
                    break;
                case 1:
                    CRC ^= len&0xff;
                    break;
                default:
                    CRC ^= data[i - 2]&0xff;
                    break;
            }
            for (j = 0; j < 8; j++) {
                if ((CRC & 0x00000001) != 0) {
                    CRC = (CRC >> 1);
                    CRC = (CRC ^ POLYNOMIAL);
                } else {
                    CRC = (CRC >> 1);
                }
            }
        }

        return String.format("%04x",CRC&0xffff);
    }
}
