// Stand-in for the board, not its firmware: no board and no system console exist here, so this one
// JDK-only program plays the system console server (TCP, one command line in, one result line out),
// the board's memories and mailboxes behind its JTAG master, the serial line (made with socat at
// /dev/ttyUSB0, which needs root) and the Nios firmware that answers messages on both links. Every
// answer is computed from what was sent and from the firmware's state: lock flag, registers, fans.
// Start: java stubs/Board.java   (port: -Dsyscon.port, default 40404, as ClientApp)

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.StringJoiner;

public class Board {
    static final HexFormat HEX = HexFormat.of();
    static final String MAX = "/devices/10M08SA@2#USB-1";
    static final String OTHER = "/devices/5CEBA4@1#USB-1";
    static final String MAX_MASTER = MAX + "/VTAP_master";
    static final String MASTERS = OTHER + "/VTAP_master " + MAX + "/debug_master " + MAX_MASTER;
    static final int MAILBOX_IN = 0x1000, MAILBOX_OUT = 0x1010, SHARED = 0x10000, SHARED_SIZE = 2000;
    static final int NIOS_SHARED = 0x20000, REPLY_SLOTS = 0x100;

    // the firmware's state
    boolean locked;
    final Map<Long, Integer> registers = new HashMap<>();
    final byte[][] fans = new byte[4][5];
    // what the JTAG master reaches: CMD, PTR, STS, INTR of each mailbox, and the shared memory
    final int[] mailboxIn = new int[4], mailboxOut = new int[4];
    final byte[] shared = new byte[SHARED_SIZE];
    final ArrayDeque<byte[]> waitingReplies = new ArrayDeque<>();
    int repliesPosted;
    // claim path -> {base, span}
    final Map<String, long[]> claims = new HashMap<>();
    int claimsMade;

    public static void main(String[] args) throws Exception {
        Board board = new Board();
        board.startSerialLine();
        int port = Integer.getInteger("syscon.port", 40404);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("board ready: system console on port " + port);
        while (true) {
            Socket client = server.accept();
            new Thread(() -> board.serve(client)).start();
        }
    }

    /** The firmware: the reply (id, len, data) to a request, or null for an id it does not know. */
    synchronized byte[] answer(byte id, byte[] data) {
        byte[] out;
        switch (id) {
            case 0x01:
                locked = data[0] != 0;
                out = new byte[] {data[0]};
                break;
            case 0x03:
                out = Arrays.copyOf(data, 12);
                setInt(out, 8, registers.getOrDefault(register(data), 0));
                break;
            case 0x05:
                registers.put(register(data), getInt(data, 8));
                out = Arrays.copyOf(data, 12);
                break;
            case 0x09:
                out = new byte[] {data[0]};
                break;
            case 0x0b:
                for (int i = 0; i < fans.length && 5 * i + 6 <= data.length; i++) {
                    if ((data[0] >> i & 1) != 0) {
                        fans[i] = Arrays.copyOfRange(data, 1 + 5 * i, 6 + 5 * i);
                    }
                }
                out = new byte[] {data[0]};
                break;
            case 0x0d:
                out = new byte[1 + 5 * fans.length];
                out[0] = data[0];
                for (int i = 0; i < fans.length; i++) {
                    System.arraycopy(fans[i], 0, out, 1 + 5 * i, 5);
                }
                break;
            default:
                return null;
        }
        byte[] reply = new byte[2 + out.length];
        reply[0] = (byte) (id + 1);
        reply[1] = (byte) out.length;
        System.arraycopy(out, 0, reply, 2, out.length);
        System.out.println("firmware: " + HEX.formatHex(data) + " to 0x" + HEX.toHexDigits(id) + ", answers " + HEX.formatHex(reply) + (locked ? " (locked)" : ""));
        return reply;
    }

    /** Checks the CRC of id, len, data, crc (2 bytes, high first) and answers; null when bad or unknown. */
    byte[] take(byte[] frame) {
        try {
            int len = frame[1] & 0xff;
            if (!crc(frame, 2 + len).equals(HEX.formatHex(frame, 2 + len, 4 + len))) {
                System.out.println("firmware: bad CRC in " + HEX.formatHex(frame));
                return null;
            }
            return answer(frame[0], Arrays.copyOfRange(frame, 2, 2 + len));
        } catch (RuntimeException e) {
            System.out.println("firmware: no answer to " + HEX.formatHex(frame) + ": " + e);
            return null;
        }
    }

    /** CRC-16/MODBUS of the first n bytes, as 4 lowercase hex digits. */
    static String crc(byte[] bytes, int n) {
        int crc = 0xffff;
        for (int i = 0; i < n; i++) {
            crc ^= bytes[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xa001 : crc >> 1;
            }
        }
        return String.format("%04x", crc);
    }

    static long register(byte[] data) {
        return (long) getInt(data, 0) << 32 | getInt(data, 4) & 0xffffffffL;
    }

    static int getInt(byte[] bytes, int at) {
        return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8 | (bytes[at + 2] & 0xff) << 16 | (bytes[at + 3] & 0xff) << 24;
    }

    static void setInt(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[at + i] = (byte) (value >> 8 * i);
        }
    }

    // ---- the serial line: frames as text, FMSG then id, len, data and CRC in hex ----

    void startSerialLine() throws Exception {
        Path end = Files.createTempDirectory("board").resolve("uart");
        Process socat;
        try {
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyUSB0", "pty,raw,echo=0,link=" + end).inheritIO().start();
        } catch (IOException e) {
            System.out.println("no serial line (socat: " + e.getMessage() + "), JTAG only");
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        for (int i = 0; i < 50 && !(Files.exists(end) && Files.exists(Path.of("/dev/ttyUSB0"))); i++) {
            Thread.sleep(100);
        }
        if (!socat.isAlive() || !Files.exists(end)) {
            System.out.println("no serial line (socat did not start), JTAG only");
            return;
        }
        InputStream in = new FileInputStream(end.toFile());
        OutputStream out = new FileOutputStream(end.toFile());
        new Thread(() -> serveSerial(in, out)).start();
        System.out.println("serial line: /dev/ttyUSB0");
    }

    void serveSerial(InputStream in, OutputStream out) {
        String text = "";
        byte[] buf = new byte[256];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                text += new String(buf, 0, n, StandardCharsets.US_ASCII);
                int start;
                while ((start = text.indexOf("FMSG")) >= 0 && text.length() >= start + 8) {
                    int end;
                    try {
                        end = start + 4 + 2 * (Integer.parseInt(text.substring(start + 6, start + 8), 16) + 4);
                    } catch (NumberFormatException e) {
                        text = text.substring(start + 4);
                        continue;
                    }
                    if (text.length() < end) {
                        break;
                    }
                    byte[] reply;
                    try {
                        reply = take(HEX.parseHex(text.substring(start + 4, end)));
                    } catch (IllegalArgumentException e) {
                        reply = null;
                    }
                    text = text.substring(end);
                    if (reply != null) {
                        out.write(("FMSG" + HEX.formatHex(reply) + crc(reply, reply.length)).getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                }
                if (!text.contains("FMSG") && text.length() > 3) {
                    text = text.substring(text.length() - 3);
                }
            }
        } catch (IOException e) {
            System.out.println("serial line closed: " + e);
        }
    }

    // ---- JTAG: the system console server and what its master reaches ----

    void serve(Socket client) {
        try (client; BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII))) {
            OutputStream out = client.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                out.write((command(line) + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("system console client gone: " + e);
        }
    }

    synchronized String command(String line) {
        String[] w = line.trim().split(" +");
        try {
            switch (w[0]) {
                case "get_service_paths":
                    switch (w[1]) {
                        case "device": return OTHER + " " + MAX;
                        case "master": return MASTERS;
                        default: throw new IllegalArgumentException("no service type " + w[1]);
                    }
                case "claim_service":
                    if (!w[1].equals("master") || !Arrays.asList(MASTERS.split(" ")).contains(w[2])) {
                        throw new IllegalArgumentException("no " + w[1] + " service " + w[2]);
                    }
                    String claim = "/claims/" + ++claimsMade + w[2];
                    claims.put(claim, new long[] {Long.decode(w[3]), Long.decode(w[4])});
                    System.out.println("claimed " + claim + " " + w[3] + " " + w[4] + " " + w[5]);
                    return claim;
                case "master_read_32":
                case "master_read_8": {
                    int size = w[0].endsWith("32") ? 4 : 1;
                    int address = access(w[1], w[2], size * Integer.parseInt(w[3]));
                    StringJoiner values = new StringJoiner(" ");
                    for (int i = 0; i < Integer.parseInt(w[3]); i++) {
                        values.add(size == 4 ? String.format("0x%08x", read32(address + 4 * i)) : String.format("0x%02x", shared(address + i, 1)[0] & 0xff));
                    }
                    return values.toString();
                }
                case "master_write_32":
                    write32(access(w[1], w[2], 4), Long.decode(w[3]).intValue());
                    return "";
                case "close_service":
                    if (claims.remove(w[2]) == null) {
                        throw new IllegalArgumentException("no claim " + w[2]);
                    }
                    System.out.println("closed " + w[2]);
                    return "";
                default:
                    throw new IllegalArgumentException("unknown command " + w[0]);
            }
        } catch (RuntimeException e) {
            return "error: " + e;
        }
    }

    /** The address, when [address, address+size) lies in the claim and its master reaches memory. */
    int access(String claim, String addressText, int size) {
        long[] range = claims.get(claim);
        long address = Long.decode(addressText);
        if (range == null) {
            throw new IllegalArgumentException("no claim " + claim);
        }
        if (address < range[0] || address + size > range[0] + range[1]) {
            throw new IllegalArgumentException(addressText + " is outside the claim " + claim);
        }
        if (!claim.endsWith(MAX_MASTER)) {
            throw new IllegalArgumentException("nothing answers behind " + claim);
        }
        return (int) address;
    }

    /** A copy of the shared memory's bytes at a JTAG address. */
    byte[] shared(int address, int size) {
        if (address < SHARED || address + size > SHARED + SHARED_SIZE) {
            throw new IllegalArgumentException(String.format("no memory at 0x%x", address));
        }
        return Arrays.copyOfRange(shared, address - SHARED, address - SHARED + size);
    }

    /** The register index (CMD 0, PTR 1, STS 2, INTR 3) of an address in a mailbox, or -1. */
    static int mailboxRegister(int mailbox, int address) {
        return address >= mailbox && address < mailbox + 16 && address % 4 == 0 ? (address - mailbox) / 4 : -1;
    }

    int read32(int address) {
        int index = mailboxRegister(MAILBOX_OUT, address);
        if (index >= 0) {
            int value = mailboxOut[index];
            if (index == 0 && mailboxOut[2] != 0) {
                // reading CMD takes the message; the next waiting reply, if any, is posted
                mailboxOut[2] = 0;
                postReply();
            }
            return value;
        }
        index = mailboxRegister(MAILBOX_IN, address);
        return index >= 0 ? mailboxIn[index] : getInt(shared(address, 4), 0);
    }

    void write32(int address, int value) {
        int in = mailboxRegister(MAILBOX_IN, address), out = mailboxRegister(MAILBOX_OUT, address);
        if (in >= 0) {
            mailboxIn[in] = value;
            if (in == 0) {
                // the firmware takes the message at once, so STS is back to 0 before it can be read
                takeMailboxIn();
            }
        } else if (out >= 0) {
            mailboxOut[out] = value;
        } else {
            shared(address, 4);
            setInt(shared, address - SHARED, value);
        }
    }

    /** The message at PTR (as the Nios sees it): 00 01, then id, len, data and CRC. */
    void takeMailboxIn() {
        int at = mailboxIn[1] - NIOS_SHARED + SHARED;
        try {
            byte[] head = shared(at, 4);
            if (head[0] != 0 || head[1] != 1) {
                System.out.println("firmware: no 00 01 lead-in at " + Integer.toHexString(mailboxIn[1]));
                return;
            }
            byte[] reply = take(shared(at + 2, 4 + (head[3] & 0xff)));
            if (reply != null) {
                waitingReplies.add(reply);
                postReply();
            }
        } catch (IllegalArgumentException e) {
            System.out.println("firmware: " + e.getMessage());
        }
    }

    /** Writes the next waiting reply (id, len, data) to its own slot and posts it in mailbox out. */
    void postReply() {
        if (mailboxOut[2] != 0 || waitingReplies.isEmpty()) {
            return;
        }
        byte[] reply = waitingReplies.poll();
        int at = REPLY_SLOTS + (repliesPosted++ % 8) * 32;
        System.arraycopy(reply, 0, shared, at, reply.length);
        mailboxOut[1] = SHARED + at;
        mailboxOut[0] = 1;
        mailboxOut[2] = 1;
    }
}
