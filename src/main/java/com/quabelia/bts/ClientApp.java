package com.quabelia.bts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Connection to the system console server, at the system properties syscon.host and syscon.port.
 * Each command is one line out and one result line back; a result "error: <why>" is thrown as an
 * IOException. The connection is opened on the first command.
 */
public class ClientApp {
    private final String host = System.getProperty("syscon.host", "localhost");
    private final int port = Integer.getInteger("syscon.port", 40404);
    private OutputStream out;
    private BufferedReader in;

    public synchronized String sendCommand(String command) throws IOException {
        // The socket opens on first use and is kept. If the connect fails, out stays null and the
        // next command tries again.
        if (out == null) {
            Socket socket = new Socket(host, port);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            out = socket.getOutputStream();
        }
        out.write((command + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        // Each command gets exactly one reply line. The method is synchronized so two callers
        // cannot read each other's replies.
        String result = in.readLine();
        if (result == null) {
            throw new IOException("system console closed the connection");
        }
        if (result.startsWith("error: ")) {
            // 7 is the length of "error: ", and the thrown message names the command that failed.
            throw new IOException(command + ": " + result.substring(7));
        }
        return result;
    }

    public BoardInfo getMainBoardInfo() throws IOException {
        // An empty reply splits into one empty path, which matches no type and gives an empty
        // list.
        return new BoardInfo(sendCommand("get_service_paths device").split(" "));
    }
}
