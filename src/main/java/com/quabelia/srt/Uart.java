/*
 * Opens the first serial port whose descriptive name contains "Serial", at 115200 baud, 8 data
 * bits, 1 stop bit and no parity, and turns incoming text into Msg objects. The data listener
 * gathers the available bytes, shows them in the view's receive area on the FX thread, and passes
 * the text to msgCacheAssemble. That method accumulates text across events and parses hex-encoded
 * frames that begin with "FMSG". Frames whose CRC text matches are enqueued on the owning SRT's
 * recvQueue.
 */
package com.quabelia.srt;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.quabelia.msg.Msg;

import javafx.application.Platform;

public class Uart
{

	// #####private variable ######
	private final SRT srt;
	private SerialPort mSerialPort;
	/**
	 * Static, so all Uart instances share it; each constructor resets it.
	 */
	private static String msgCache;
	
	public Uart(SRT srt)
	{
		this.srt = srt;
		msgCache = "";
	}

	/**
	 * Returns early when no port matches or opening fails. The port is then either null or not
	 * open, and write returns 0.
	 */
	public void init() 
	{
		System.out.println("\nUsing Library Version v" + SerialPort.getVersion());
		SerialPort[] ports = SerialPort.getCommPorts();
		System.out.println("\nAvailable Ports:\n");

		int portToUse = -1;	// no port chosen yet
		for(int i = 0; i < ports.length; ++i)
		{
			if(ports[i].getDescriptivePortName().contains("Serial"))
			{
				System.out.println(ports[i].getSystemPortName() + ": " + ports[i].getDescriptivePortName() + " - " + ports[i].getPortDescription());
				portToUse = i;
				break;
			}
		}

		if (portToUse < 0)
		{
			System.out.println("No relevant serial usb found on this system!");
			return;
		}

		mSerialPort = ports[portToUse];
		System.out.println("\nPre-setting RTS: " + (mSerialPort.setRTS() ? "Success" : "Failure"));

		if(!mSerialPort.openPort())
		{
			System.out.println("open seriaport error!");
			return;
		}
		System.out.println("\nOpening " + mSerialPort.getSystemPortName() + ": " + mSerialPort.getDescriptivePortName() + " - " + mSerialPort.getPortDescription());

		mSerialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
		mSerialPort.setComPortParameters(115200, 8, 1, SerialPort.NO_PARITY);
		mSerialPort.setComPortTimeouts(272, 1000, 1000);

		mSerialPort.addDataListener(new SerialPortDataListener()
		{
			@Override
			public int getListeningEvents()
			{
				return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
			}

			@Override
			public void serialEvent(SerialPortEvent event)
			{
				String data = "";
				if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE)
					return;
				// Keeps reading until no bytes remain, so a burst arriving in pieces is joined
				// into one string.
				while(mSerialPort.bytesAvailable() != 0)
				{
					byte[] newData = new byte[mSerialPort.bytesAvailable()];
					mSerialPort.readBytes(newData, newData.length);
					String newDataString = new String(newData);
					data += newDataString;
				}
				try
				{
					Thread.sleep(20);
				}
				catch (InterruptedException ex)
				{
					System.out.println(ex.toString());
				}
				String recvStr = data;
				Platform.runLater(() -> srt.uartView.textAreaReceive.appendText(recvStr));
				msgCacheAssemble(data);
			}
		});
	}
	
	void msgCacheAssemble(String str)
	{
		int msgLen, index, length;
		System.out.println("recv msg:" + str);
		System.out.println("recv cache:" + msgCache);
		msgCache = msgCache + str;
		System.out.println("recv cache1:" + msgCache);
		index = msgCache.indexOf("FMSG");
		length = msgCache.length();
		// When the cache does not start with "FMSG", it is discarded once it holds at least four
		// characters. Shorter text is kept, since it may be the start of a marker.
		if(index != 0)
		{
			if(length >= 4)
				msgCache = "";
			return;
		}
		// frame: "FMSG" + id(2 hex) + len(2 hex) + data(len*2 hex) + crc(4 hex)
		try
		{
			// Each frame needs 12 + len*2 characters; for a length field of "02" that is 16, and
			// fewer means waiting for more input. A frame with a bad CRC is dropped but still
			// removed from the cache. The loop stops when the remaining text does not begin with
			// "FMSG".
			while(length >= 4+2+2)
			{
				msgLen = Integer.valueOf(msgCache.substring(6,8),16)&0xff;
				if(length < 4+2+2+msgLen*2+4)
					break;

				// a valid msg in string?
				Msg msg = new Msg();
				msg.data = new byte[msgLen];
				msg.id = (byte)(Integer.valueOf(msgCache.substring(4,6),16)&0xff);
				msg.len = (byte)msgLen;
				for(int idx=0; idx < msgLen; idx++)
					msg.data[idx] = (byte)(Integer.valueOf(msgCache.substring(8+idx*2,8+idx*2+2),16)&0xff);
				String crc = msgCache.substring(8+msgLen*2,8+msgLen*2+4);
				if(crc.equals(msg.crc16_modbus()))
				{
					System.out.println("recv msg verified(cache):" + msgCache);
					srt.recvQueue.enqueue(msg);
				}
				msgCache = msgCache.substring(8+msgLen*2+4);
				length = msgCache.length();
				index = msgCache.indexOf("FMSG");
				if(index != 0)
					break;
			}
		}
		catch (NumberFormatException ex)
		{
			msgCache = "";
		}
	}

	public void close()
	{
		if (mSerialPort != null && mSerialPort.isOpen())
		{
			mSerialPort.closePort();
		}
	}

	/**
	 * Returns the count reported by writeBytes, or 0 when no port is open.
	 */
	public int write(byte[] data) 
	{
		if (mSerialPort != null && mSerialPort.isOpen()) 
		{
			return mSerialPort.writeBytes(data, data.length);
		}
		return 0;
	}

	/**
	 * Returns the count reported by readBytes, or 0 when no port is open.
	 */
	private int read(byte[] data)
	{
		if (mSerialPort != null && mSerialPort.isOpen()) 
		{
			return mSerialPort.readBytes(data, data.length);
		}
		return 0;
	}
}
