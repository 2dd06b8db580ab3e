package com.quabelia.srt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelia.msg.Constants.SrtType;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WindowTest {
    @BeforeAll
    static void startToolkit() {
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    static <T> T fx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    static SRT open(SrtType link) throws Exception {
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

    @Test
    void startShowsTheWindowAndCloseClosesIt() throws Exception {
        SRT srt = open(SrtType.UART);
        Stage stage = srt.uartView.stageUart;
        assertTrue(stage.isShowing());
        Scene scene = stage.getScene();
        for (String field : new String[] {"#textAreaReceive", "#textFieldSend", "#textAreaJtagRecv", "#textFieldJtagSend"}) {
            assertNotNull(scene.lookup(field), field);
        }
        assertNotNull(srt.serialPort);

        pressClose(srt);
        assertFalse(stage.isShowing());
        assertNull(srt.serialPort);
    }
}
