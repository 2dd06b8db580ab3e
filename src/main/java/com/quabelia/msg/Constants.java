package com.quabelia.msg;

/**
 * Framing sizes and limits for FM messages, plus the register map used to reach the mailbox over
 * JTAG.
 */
public class Constants {
    /**
     * Upper bound on payload bytes; Jtag.bytes2Msg clamps any received length to this value.
     */
    public final static int  FM_MAX_MSG_LEN       = 28;
    public final static String FM_MSG_PREFIX      = "FMSG";
    public final static int  FM_MSG_PREFIX_LEN    = 4;
    public final static int  FM_MSG_CRC_LEN       = 4;
    public final static int  FM_OFFSET_MSGID      = FM_MSG_PREFIX_LEN;
    public final static int  FM_OFFSET_MSGLEN     = 2;
    public final static int  FM_OFFSET_MSGDATA    = 2;
    /**
     * Every byte is sent as two hex characters, so an encoded byte count doubles in text form.
     */
    public final static int  FM_CHARS_PER_BYTE    = 2;

    public final static int  FM_MSG_MAX_CNT       = 5;
    
     /**
      * Selects the link used to carry messages.
      */
     public enum SrtType {
          UART,
          JTAG;
     }

    /**
     * Message ids as sent on the wire. Requests and replies come in pairs, each reply being the
     * request id plus one.
     */
    public enum MsgType {
        FM_MSG_NONE((byte)0x00),                  /* 0x0: reserved id for initialization */

        FM_MSG_GUI_LOCK_REQUEST((byte)0x01),      /* 0x1: BTS request to acquire the CLI lock */
        FM_MSG_GUI_LOCK_REPLY((byte)0x02),        /* 0x2: reply to FM_MSG_GUI_LOCK_REQUEST */

        FM_MSG_GUI_REG_READ_REQUEST((byte)0x03),  /* 0x3: BTS request to read registers */
        FM_MSG_GUI_REG_READ_REPLY((byte)0x04),    /* 0x4: reply to FM_MSG_GUI_REG_READ_REQUEST */

        FM_MSG_GUI_REG_WRITE_REQUEST((byte)0x05), /* 0x5: BTS request to write registers */
        FM_MSG_GUI_REG_WRITE_REPLY((byte)0x06),   /* 0x6: reply to FM_MSG_GUI_REG_WRITE_REQUEST */

        FM_MSG_GUI_REG_RW_REQUEST((byte)0x07),    /* 0x7: write first then read register immediately */
        FM_MSG_GUI_REG_RW_REPLY((byte)0x08),      /* 0x8: reply to FM_MSG_GUI_REG_RW_REQUEST*/

        FM_MSG_GUI_TICK_REQUEST((byte)0x09),      /* 0x9: request by GUI to check if FSG is alive */
        FM_MSG_GUI_TICK_REPLY((byte)0xa),         /* 0xa: reply to FM_MSG_GUI_TICK_REQUEST */

        FM_MSG_GUI_FAN_PARA_SET_REQUEST((byte)0xb), /* 0xb: request by GUI to set fan para individually or in batch */
        FM_MSG_GUI_FAN_PARA_SET_REPLY((byte)0xc),   /* 0xc: reply to FM_MSG_GUI_FAN_PARA_SET_REQUEST */

        FM_MSG_GUI_FAN_PARA_GET_REQUEST((byte)0xd), /* 0xd: request by GUI to get fan para individually or in batch */
        FM_MSG_GUI_FAN_PARA_GET_REPLY((byte)0xe),   /* 0xe: reply to FM_MSG_GUI_FAN_PARA_GET_REQUEST */

        FM_MSG_CLI_LOCK_REQUEST((byte)0x14),      /* 0x14: FSG request to acquire the CLI lock */
        FM_MSG_CLI_LOCK_REPLY((byte)0x15),        /* 0x15: reply to FM_MSG_CLI_LOCK_REQUEST */
        FM_MSG_JUNK((byte)0x16),
        /**
         * Marks the top of the id range. Ids from 0xf to 0x13 are left unassigned.
         */
        FM_MSG_ID_MAX((byte)0x20);

        private final byte index;
        public byte getIndex(){
            return index;}
        MsgType(byte idx) {
            index = idx;
        }

        /**
         * Maps a wire id back to its constant. Any id not listed here, including the unassigned
         * gap, returns FM_MSG_NONE, so an unknown id cannot be told apart from the reserved id 0.
         */
        public static MsgType getMsgType(byte idx) {
            MsgType ret = FM_MSG_NONE;
            switch(idx) {
            case (byte)0x0:
              ret = FM_MSG_NONE;
              break;
            case (byte)0x1:
              ret = FM_MSG_GUI_LOCK_REQUEST;
              break;
            case (byte)0x2:
              ret = FM_MSG_GUI_LOCK_REPLY;
              break;
            case (byte)0x3:
              ret = FM_MSG_GUI_REG_READ_REQUEST;
              break;
            case (byte)0x4:
              ret = FM_MSG_GUI_REG_READ_REPLY;
              break;
            case (byte)0x5:
              ret = FM_MSG_GUI_REG_WRITE_REQUEST;
              break;
            case (byte)0x6:
              ret = FM_MSG_GUI_REG_WRITE_REPLY;
              break;
            case (byte)0x7:
              ret = FM_MSG_GUI_REG_RW_REQUEST;
              break;
            case (byte)0x8:
              ret = FM_MSG_GUI_REG_RW_REPLY;
              break;
            case (byte)0x9:
              ret = FM_MSG_GUI_TICK_REQUEST;
              break;
            case (byte)0xa:
              ret = FM_MSG_GUI_TICK_REPLY;
              break;
            case (byte)0xb:
              ret = FM_MSG_GUI_FAN_PARA_SET_REQUEST;
              break;
            case (byte)0xc:
              ret = FM_MSG_GUI_FAN_PARA_SET_REPLY;
              break;
            case (byte)0xd:
              ret = FM_MSG_GUI_FAN_PARA_GET_REQUEST;
              break;
            case (byte)0xe:
              ret = FM_MSG_GUI_FAN_PARA_GET_REPLY;
              break;
            case (byte)0x14:
              ret = FM_MSG_CLI_LOCK_REQUEST;
              break;
            case (byte)0x15:
              ret = FM_MSG_CLI_LOCK_REPLY;
              break;
            case (byte)0x16:
              ret = FM_MSG_JUNK;
              break;
            case (byte)0x20:
              ret = FM_MSG_ID_MAX;
              break;
            default:
              break;
            }
            return ret;
        }
    }

     public static final int MSG_HEAD_LENGTH = 4;
     public static final int MSG_READREPLY_LENGTH = 12;

	/// Abstraction of hardware registers
	public static final int MSG_MBX_ONCHIP_MEM_S1_BASE                    = 0x00010000;
	/**
	 * The inbound and outbound mailboxes each span 16 bytes, which covers the four 4-byte
	 * registers at the offsets below.
	 */
	public static final int MAILBOX_IN_JTAG_BASE                          = 0x00001000;
	public static final int MAILBOX_OUT_JTAG_BASE                         = 0x00001010;
	public static final int ALTERA_AVALON_MAILBOX_SIMPLE_CMD_OFST        =        0;
	public static final int ALTERA_AVALON_MAILBOX_SIMPLE_PTR_OFST        =        4;
	/**
	 * Jtag.send polls this register and only writes once it reads 0.
	 */
	public static final int ALTERA_AVALON_MAILBOX_SIMPLE_STS_OFST        =        8;
	public static final int ALTERA_AVALON_MAILBOX_SIMPLE_INTR_OFST     	  =        0xc;
    
}
