package com.quabelia.srt;

import com.quabelia.bts.QUARTUS;
import com.quabelia.msg.Msg;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class UartView implements Initializable {
	public SRT srt;

	public Stage stageUart;
	public double dragX;
	public double dragY;

	@FXML
	public TextArea textAreaReceive;
	@FXML
	public TextField textFieldSend;
	@FXML
	public TextArea textAreaJtagRecv;
	@FXML
	public TextField textFieldJtagSend;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Undecorated stage has no system title bar, so the title pane drag handlers and the
		// minimize and close buttons stand in for it.
		stageUart = new Stage(StageStyle.UNDECORATED);
		stageUart.getIcons().add(new Image(this.getClass().getResourceAsStream("/com/quabelia/res/bts.png")));
	}

	/* Register class for main program */
	public void register(SRT srt) {
		this.srt = srt;
	}

	@FXML
	private void paneTitleOnMouseDragged(MouseEvent event) {
		Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
		stage.setX(event.getScreenX() + dragX); // stage is window. so, move window's x position
		stage.setY(event.getScreenY() + dragY);
	}

	@FXML
	private void paneTitleOnMousePressed(MouseEvent event) {
		Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
		// Offset from the cursor to the window corner, kept so the drag handler moves the window
		// without jumping it under the cursor.
		dragX = stage.getX() - event.getScreenX(); // difference between before moving and after moving
		dragY = stage.getY() - event.getScreenY();
	}

	@FXML
	private void buttonMinimizeOnAction(ActionEvent event) {
		QUARTUS.myLogger.config("[Uart Event -- Power window minimize]");
		stageUart.setIconified(true); // true minimize
	}

	@FXML
	private void buttonCloseOnAction(ActionEvent event) {
		QUARTUS.myLogger.config("[Uart Event -- Power window closing]");
		stageUart.close();
		// Order matters: the log handler is removed last so the close of srt can still be logged.
		srt.close();
		srt.closeLogHandler(); // can't get log record after removing log handler
	}

	@FXML
	private void textFieldSendMsgOnAction(ActionEvent event) {
		String str = textFieldSend.getText();
		// Uses the platform default charset, so non-ASCII text may encode differently on other
		// machines.
		byte[] msg = str.getBytes();
		srt.serialPort.write(msg);
	}

	@FXML
	private void textFieldJtagSendMsgOnAction(ActionEvent event) {
		try {
			String str = textFieldJtagSend.getText();
			
			StringBuffer strBuffer = new StringBuffer(str);
			int idx = strBuffer.indexOf("FMSG");
			// If "FMSG" is absent, indexOf returns -1 and delete throws
			// StringIndexOutOfBoundsException, which the catch below only logs, so nothing is
			// enqueued.
			strBuffer.delete(idx, idx+4); // removes the "FMSG" marker, chars [idx, idx+4)
			System.out.println(strBuffer);
			
			byte[] msgBytes = srt.jtag.hexStrToBytes(strBuffer.toString());
			QUARTUS.myLogger.info(srt.jtag.printHexBytes(msgBytes));
			Msg msg = srt.jtag.bytes2Msg(msgBytes);
			srt.sendQueue.enqueue(msg);
		} catch (Exception e) {
			QUARTUS.myLogger.severe(e.toString());
		}
	}
}
