/*
 * Runs stubs/Board.java as a separate process, waits for its system console port, and starts the
 * JavaFX toolkit once per class. Each test opens an SRT window for one link on the FX thread,
 * drives it through SRT calls or the window's fields, then presses close even when an assertion
 * fails. All tests share one board process, so its lock flag, registers and fans carry over
 * between tests.
 */
package com.quabelia.srt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelia.bts.MasterService;
import com.quabelia.msg.Constants.SrtType;
import com.quabelia.msg.FanPara;
import com.quabelia.msg.Msg;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingConsumer;

/**
 * The program's window and its jobs, on both links, against the board stand-in stubs/Board.java.
 */
class WindowTest {
    static Process board;

    @BeforeAll
    static void startBoardAndToolkit() throws Exception {
        // The same Java runs the single source file, and its output goes to target/board.log.
        board = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/Board.java")
                .redirectErrorStream(true).redirectOutput(new File("target/board.log")).start();
        // The stand-in listens once its serial line is up.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("localhost", 40404)) {
                break;
            } catch (IOException e) {
                // Gives up after 101 tries, about 20 seconds, or at once if the process has
                // exited.
                if (i == 100 || !board.isAlive()) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        Platform.startup(() -> { });
        // Without this the toolkit would exit when a test closes its last window, and later tests
        // could not open one.
        Platform.setImplicitExit(false);
    }

    @AfterAll
    static void stopBoard() throws Exception {
        board.destroy();
        board.waitFor();
    }

    static <T> T fx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        // Waits up to 30 seconds for the FX thread; an exception thrown by the action comes back
        // wrapped in an ExecutionException.
        return task.get(30, TimeUnit.SECONDS);
    }

    static SRT open(SrtType link) throws Exception {
        // The link is a static setting, so it is set before the SRT is made; the Stage is built
        // inside fx because JavaFX stages must be created on the FX thread.
        SRT.srcType = link;
        SRT srt = new SRT();
        fx(() -> {
            srt.start(new Stage());
            return null;
        });
        return srt;
    }

    static void pressClose(SRT srt) throws Exception {
        fx(() -> {
            ((Button) srt.uartView.stageUart.getScene().lookup("#buttonClose")).fire();
            return null;
        });
    }

    /** Runs body on the window opened with that link, then presses close. */
    static void inWindow(SrtType link, ThrowingConsumer<SRT> body) throws Throwable {
        SRT srt = open(link);
        try {
            body.accept(srt);
        } finally {
            // Closing in finally frees the serial port and the JTAG claim for the next test.
            pressClose(srt);
        }
    }

    static void type(TextField field, String text) throws Exception {
        fx(() -> {
            field.setText(text);
            // The ActionEvent does what pressing Enter does in the field: it runs the field's
            // action.
            field.fireEvent(new ActionEvent());
            return null;
        });
    }

    /** Waits for the board's reply to the tick request 09 01 2a. */
    static void assertTickReply(SRT srt) throws InterruptedException {
        for (int i = 0; i < 30 && srt.recvQueue.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Request id 09 is answered with id 0a and its data byte 2a echoed back; if nothing
        // arrives within about 3 seconds, dequeue gives null and the test fails.
        Msg reply = srt.recvQueue.dequeue();
        assertEquals(0x0a, reply.id);
        assertEquals(0x2a, reply.data[0]);
    }

    @Test
    void startShowsTheWindowAndCloseClosesTheLinks() throws Exception {
        SRT srt = open(SrtType.UART);
        Stage stage = srt.uartView.stageUart;
        assertTrue(stage.isShowing());
        Scene scene = stage.getScene();
        for (String field : new String[] {"#textAreaReceive", "#textFieldSend", "#textAreaJtagRecv", "#textFieldJtagSend"}) {
            assertNotNull(scene.lookup(field), field);
        }
        Process stty = new ProcessBuilder("stty", "-F", "/dev/ttyUSB0", "speed").start();
        assertEquals("115200", new String(stty.getInputStream().readAllBytes()).trim());
        Uart uart = srt.serialPort;
        pressClose(srt);
        assertFalse(stage.isShowing());
        assertNull(srt.serialPort);
        assertEquals(0, uart.write("FMSG".getBytes()));

        srt = open(SrtType.JTAG);
        MasterService memory = srt.jtag.memoryMasterService;
        memory.masterRead32(0x10000);
        pressClose(srt);
        // Closing ended the claim, so the server answers with an error that ClientApp throws as an
        // IOException.
        assertThrows(IOException.class, () -> memory.masterRead32(0x10000));
    }

    void lockRegistersAndFans(SRT srt) {
        assertTrue(srt.getlock(true));
        // The value's second byte is the reply's 12th, the top byte of a JTAG word.
        srt.write(0x6A010203, 0x9a, 0x12348056);
        assertEquals(0x12348056, srt.read(0x6A010203, 0x9a));

        FanPara[] para = new FanPara[4];
        for (int i = 0; i < 4; i++) {
            para[i] = new FanPara((byte) (10 + i), (byte) (90 + i), (byte) 1, (byte) 2, (byte) 3);
        }
        // Only entries 0 and 2 are checked: the board program stores a fan only when its bit in
        // the first data byte is set, and 0x05 sets bits 0 and 2.
        assertTrue(srt.setFanPara((byte) 4, (byte) 0x05, para));
        FanPara[] got = srt.getFanPara((byte) 4, (byte) 0x05);
        assertEquals(90, got[0].getHighThreshold());
        assertEquals(10, got[0].getLowThreshold());
        assertEquals(92, got[2].getHighThreshold());
        assertEquals(12, got[2].getLowThreshold());
        // Releasing the lock leaves the shared board unlocked for the next test.
        assertTrue(srt.getlock(false));
    }

    @Test
    void jtagLockRegistersAndFans() throws Throwable {
        inWindow(SrtType.JTAG, srt -> {
            // Before the lock is taken, a read is expected to give -1.
            assertEquals(-1, srt.read(0x6A010203, 0x9a));
            lockRegistersAndFans(srt);
            // This is the read reply: id 04, len 0c, the register 0x6A010203 as 03 02 01 6a, then
            // 9a 00 00 00, then the value's low bytes 56 80.
            assertTrue(fx(() -> srt.uartView.textAreaJtagRecv.getText()).contains("FMSG040c0302016a9a0000005680"));
        });
    }

    @Test
    void uartLockRegistersAndFans() throws Throwable {
        inWindow(SrtType.UART, this::lockRegistersAndFans);
    }

    @Test
    void jtagFieldSendsThroughTheMailbox() throws Throwable {
        inWindow(SrtType.JTAG, srt -> {
            type(srt.uartView.textFieldJtagSend, "09012a");
            Thread.sleep(500);
            // Without the FMSG lead-in, no reply is expected within half a second.
            assertTrue(srt.recvQueue.isEmpty());

            type(srt.uartView.textFieldJtagSend, "FMSG09012a");
            // The typed text carries no CRC, yet the board program's mailbox handler checks one,
            // so a reply here shows the JTAG path adds the CRC.
            assertTickReply(srt);
        });
    }

    @Test
    void uartFieldSendsOnTheSerialLine() throws Throwable {
        inWindow(SrtType.UART, srt -> {
            type(srt.uartView.textFieldSend, "FMSG09012a8d21");
            assertTickReply(srt);
            assertTrue(fx(() -> srt.uartView.textAreaReceive.getText()).contains("FMSG0a012a8dd1"));
        });
    }
}
