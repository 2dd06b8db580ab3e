/*
 * Moves Msg frames to and from a device over JTAG through a shared on-chip memory and two mailbox
 * register blocks, each reached by its own MasterService. init must run before send or receive,
 * and close releases the services. send hex-encodes "0001", the frame and its CRC, packs the
 * result into byte-swapped 32-bit words, waits for the inbound mailbox, then writes the words, the
 * pointer and the command. receive follows the outbound mailbox pointer, rebuilds a Msg, queues it
 * on the SRT and echoes it to the UI.
 */
package com.quabelia.srt;

import com.quabelia.bts.ClientApp;
import com.quabelia.bts.MasterService;
import com.quabelia.bts.QUARTUS;
import com.quabelia.bts.SysConService;
import com.quabelia.msg.Constants;
import com.quabelia.msg.Msg;

import java.io.IOException;
import java.util.logging.Level;

import javafx.application.Platform;

public class Jtag {
    public Jtag(SRT srt) {
        this.srt = srt;
        clientApp = srt.clientApp;
    }

    /**
     * All three services use the device index of the first MAX info entry. An IOException from any
     * step is only logged, and it leaves the services not yet built as null.
     */
    public void init(String nameKey) {
        try {
            int maxIndex = clientApp.getMainBoardInfo().getMaxInfoArray().get(0).getDeviceIndex();
            cpldNameKey = nameKey;
            memoryMasterService = new MasterService(clientApp, SysConService.DeviceType.MAX, maxIndex, cpldNameKey, Constants.MSG_MBX_ONCHIP_MEM_S1_BASE, 2000, SysConService.AccessMode.READWRITE);
            mailboxInMasterService = new MasterService(clientApp, SysConService.DeviceType.MAX, maxIndex, cpldNameKey, Constants.MAILBOX_IN_JTAG_BASE, 16, SysConService.AccessMode.READWRITE);
            mailboxOutMasterService = new MasterService(clientApp, SysConService.DeviceType.MAX, maxIndex, cpldNameKey, Constants.MAILBOX_OUT_JTAG_BASE, 16, SysConService.AccessMode.READWRITE);
        } catch (IOException e) {
            QUARTUS.myLogger.severe(e.toString());
        }
    }

    /**
     * Each service is closed and its field set to null, so a second call does nothing and a later
     * init can rebuild them.
     */
    public void close() {
        if( null != memoryMasterService) {
            memoryMasterService.closeService();
            memoryMasterService = null;
        }
        if( null != mailboxInMasterService) {
            mailboxInMasterService.closeService();
            mailboxInMasterService = null;
        }
        if( null != mailboxOutMasterService) {
            mailboxOutMasterService.closeService();
            mailboxOutMasterService = null;
        }
    }

    /**
     * IOException from register access reaches the caller. Example: id 0x09 with len 0 gives
     * "0001" + "0900" + four CRC digits, which is 12 characters or 6 bytes, so wordsCnt is 6/4+1 =
     * 2 and the bytes are padded to 8.
     */
    public void send(Msg msg) throws IOException{
        StringBuffer strBuf = new StringBuffer("0001" + msg.msgToStringJtag() + msg.crc16_modbus());
        QUARTUS.myLogger.log(Level.INFO, "    Msg Str: {0}", strBuf.toString());
        byte msgBytes[] = hexStrToBytes(strBuf.toString());
        int wordsCnt = msgBytes.length/4 + 1;///always one word more than the whole words
        byte msgBytes_new[] = msgBytesTo32(msgBytes);

        int mailBoxInStatus = 0xff;
        int cnt = 0;
        QUARTUS.myLogger.info(String.format("    msgBytes OldLen = %d, wordsCnt = %d, NewLen = %d",msgBytes.length, wordsCnt, msgBytes_new.length));
        QUARTUS.myLogger.log(Level.INFO, "    msgBytes_new: {0}", printHexBytes(msgBytes_new));
        String tmpStr;
        long[] swapMsg = new long[wordsCnt];
        String prtSwapMsg = "    Swap Hex Msg:";
        // Each group of four bytes becomes eight hex digits, is parsed as a long and is passed
        // through srt.swap32. With 8 input bytes, wordsCnt is 3 and the last word is all zero.
        for (int i = 0; i < wordsCnt; i++) {
            tmpStr = "";
            for (int j = i * 4; j < i * 4 + 4; j++) {
                tmpStr += String.format("%02X", msgBytes_new[j]);
            }
            swapMsg[i] = srt.swap32(Long.parseLong(tmpStr, 16));
            prtSwapMsg += String.format(" 0x%08X", swapMsg[i]);
        }
        QUARTUS.myLogger.log(Level.INFO, "{0}", prtSwapMsg);
        try {
            // Reads the inbound status up to 10 times with 200 ms sleeps, about 2 s in all. Only a
            // status of 0 goes on; otherwise the send is abandoned with nothing written, and an
            // interrupt during the wait skips the rest of the send.
            while (cnt < 10) {
                mailBoxInStatus = mailboxInMasterService.masterRead32(Constants.MAILBOX_IN_JTAG_BASE + Constants.ALTERA_AVALON_MAILBOX_SIMPLE_STS_OFST);
                if (mailBoxInStatus == 0)
                    break;///mailbox is ready
                Thread.sleep(200);
                cnt++;
            }
            if (cnt == 10) {
                QUARTUS.myLogger.severe(String.format("mailBoxIn is not ready for send msg, Status is %d", mailBoxInStatus));
                return;
            }
        /* write message words to the shared memory */
            for (int i = 0; i < wordsCnt; i++) {
                // Word i goes to the memory base plus 4*i. The pointer and command registers are
                // written only after every word is in place.
                memoryMasterService.masterWrite32(Constants.MSG_MBX_ONCHIP_MEM_S1_BASE+i*4, (int)swapMsg[i]);
                }
            /* write to mailBox */
            mailboxInMasterService.masterWrite32(Constants.MAILBOX_IN_JTAG_BASE + Constants.ALTERA_AVALON_MAILBOX_SIMPLE_PTR_OFST, 0x00020000);///Msg ptr
            mailboxInMasterService.masterWrite32(Constants.MAILBOX_IN_JTAG_BASE + Constants.ALTERA_AVALON_MAILBOX_SIMPLE_CMD_OFST, 0x00000002);
        }catch(InterruptedException ex){
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first, e.g. "0a1F" gives {0x0A,
     * 0x1F}; an odd-length string makes charAt(i+1) throw StringIndexOutOfBoundsException.
     */
    public byte[] hexStrToBytes(String str) {
        int len = str.length();
        byte[] bytes = new byte[len/2];
        for (int i = 0; i < len; i+=2) {
            bytes[i/2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i+1), 16));
        }
        return bytes;
    }

    /**
     * Formatter prints a negative byte such as -16 as F0, so each byte always takes exactly two
     * uppercase digits.
     */
    public String printHexBytes(byte[] msg) {
        String ret = "";
        for (Byte bt : msg) {
            ret += String.format("%02X",bt);
        }
        return ret;
    }

    /**
     * Allocates (n/4+1)*4 bytes, the same count send uses for wordsCnt, copies the input and
     * zero-fills the tail; e.g. 6 bytes become 8 and 8 bytes become 12.
     */
    private byte[] msgBytesTo32(byte[] msgBytes) {
        int msgBytesLen_old = msgBytes.length;
        int wordsCnt = msgBytesLen_old/4 + 1;
        byte[] msgBytes_new = new byte[wordsCnt*4];
        int msgBytesLen_new = msgBytes_new.length;
        for (int i = 0; i < msgBytesLen_old; i++) {
            msgBytes_new[i] = msgBytes[i];
        }
        for (int i = msgBytesLen_old; i < msgBytesLen_new; i++) {
            msgBytes_new[i] = 0x00;
        }
        return msgBytes_new;
    }

    /**
     * Reads a single message that the outbound mailbox points to and queues it on the SRT receive
     * queue, and shows it in the window's JTAG receive area. It always returns 0, and errors are
     * only logged.
     */
    public int receive() {
        try{
            int ptr = mailboxOutMasterService.masterRead32(Constants.MAILBOX_OUT_JTAG_BASE+Constants.ALTERA_AVALON_MAILBOX_SIMPLE_PTR_OFST);
            ///get the command
            int cmd = mailboxOutMasterService.masterRead32(Constants.MAILBOX_OUT_JTAG_BASE+Constants.ALTERA_AVALON_MAILBOX_SIMPLE_CMD_OFST);
            String printStr = String.format("cmd: 0x%08X, ptr: 0x%08X\n      Receive msg words:",cmd,ptr);

            int words[];
            String msgStr = "";
            // The id and length bytes are read first because the length decides how many words to
            // fetch.
            int msgId = memoryMasterService.masterRead8(ptr);
            int msgLen = memoryMasterService.masterRead8(ptr+1);
            QUARTUS.myLogger.info(String.format("Receive msg id:%d len:%d ",msgId, msgLen));
            // Rounds id, length and data up to whole 32-bit words: len 5 gives 7 bytes, which is
            // 7/4 = 1 plus 1 for the remainder, so 2 words; len 2 gives exactly 1.
            int size = (msgLen + 2)/4 + ((msgLen + 2)%4==0 ? 0 : 1);
            words = memoryMasterService.masterReadWords(ptr, size);
            for (int rec : words) {
                // Each word is swapped before formatting so msgStr reads id, length and data in
                // byte order, mirroring the swap in send; printStr keeps the raw words.
                msgStr += String.format("%08X",srt.swap32(rec));///swap
                printStr += String.format(" 0x%08X",rec);
            }
            QUARTUS.myLogger.info(printStr);
            QUARTUS.myLogger.info("Receive msg data: " + msgStr + "\n");
            byte[] msgBytes = hexStrToBytes(msgStr);
            Msg msg = bytes2Msg(msgBytes);
            srt.recvQueue.enqueue(msg);
            String recvStr = msg.msgToString() + "\n";
            // recvStr is built first because the lambda needs an effectively final value, and
            // runLater applies the append on the JavaFX application thread.
            Platform.runLater(() -> srt.uartView.textAreaJtagRecv.appendText(recvStr));
         } catch (IOException | NullPointerException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }

         return 0;
    }

    /**
     * Reads the length byte unsigned and caps it at FM_MAX_MSG_LEN, so msg.len stays between 0 and
     * 28: 0x30 or 0xFF becomes 28, while 0x05 stays 5. msgBytes must hold at least msg.len+2
     * bytes.
     */
    public Msg bytes2Msg(byte[] msgBytes) {
        Msg msg = new Msg();
        msg.id = msgBytes[0];
        msg.len = ((msgBytes[1]&0xff) >= Constants.FM_MAX_MSG_LEN ? Constants.FM_MAX_MSG_LEN : msgBytes[1]);
        msg.data = new byte[msg.len];
        for (int i = 0; i < msg.len; i++) {
            msg.data[i] = msgBytes[i+2];
        }
        return msg;
    }

    /**
     * The four hex digits from crc16_modbus parse as an int, e.g. "1f2a" gives 0x1F2A, so crc16
     * must carry only the low 16 bits to match.
     */
    private boolean verifyMsg(Msg msg, int crc16) {
        int crc = 0;
        boolean pass = false;
        crc = Integer.parseInt(msg.crc16_modbus(), 16);
        pass = (crc == crc16);
        return pass;
    }

    private int crc = 0;
	/**
	 * srt supplies swap32, recvQueue and uartView, and clientApp is taken from it for init.
	 */
	private final SRT srt;
	private ClientApp clientApp;
    /**
     * Overwritten by the key passed to init.
     */
    public String cpldNameKey = "VTAP";
    /**
     * All three services are null before init, after close, and from the failing step onward when
     * init fails partway.
     */
    public MasterService memoryMasterService;
	public MasterService mailboxInMasterService;
    public MasterService mailboxOutMasterService;
}
