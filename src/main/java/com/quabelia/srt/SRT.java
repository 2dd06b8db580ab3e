/*
 * Runs a JavaFX window that exchanges Msg frames with a target board over either a serial port or
 * JTAG. Callers build requests and put them on sendQueue, and a scheduled send task writes at most
 * one queued message to the link per run. The UART reader places verified replies on recvQueue.
 * The blocking helpers read, getFanPara, setFanPara and sendLockMsg each enqueue a request and
 * then poll recvQueue in fixed sleep steps until a matching reply arrives or the retry count runs
 * out. Register and fan operations refuse to act unless lockFlag is set, and only getlock sets it,
 * after a confirmed lock reply. On JTAG, jtagKeepGoing and jtagUpdating keep a send from starting
 * while a mailbox poll is in progress.
 */
package com.quabelia.srt;

import com.quabelia.bts.ClientApp;
import com.quabelia.msg.Constants;
import com.quabelia.msg.Constants.MsgType;
import com.quabelia.msg.Constants.SrtType;
import com.quabelia.msg.FanPara;
import com.quabelia.msg.Msg;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import static com.quabelia.bts.QUARTUS.myLogger;
import static com.quabelia.msg.Constants.MsgType.*;

/**
 * JavaFX entry point that owns the send and receive queues and the scheduled tasks linking them to
 * the Nios over UART or JTAG. start() shows the window and opens the link through init().
 */
public class SRT extends Application
{
	/**
	 * Queues a tick request whose single payload byte is 1; execMsgAction only prints the matching
	 * reply.
	 */
	private class MsgTickTask implements Runnable
	{
		@Override
		public void run()
		{
			Msg msg = new Msg();
			msg.id = FM_MSG_GUI_TICK_REQUEST.getIndex();
			msg.len = 1;
			msg.data = new byte[msg.len];
			msg.data[0] = 1;
			sendQueue.enqueue(msg);
		}
	}

	/**
	 * Does nothing unless the lock is held; otherwise it makes a blocking read of base 28, offset
	 * 2 and logs the value divided by 256. A failed read returns -1, which logs as 0 because
	 * integer division truncates toward zero.
	 */
	private class MsgExecTask implements Runnable
	{
		@Override
		public void run()
		{
			if(lockFlag == true)
			{
				int data = read(28, 2);
				myLogger.info(String.format("TEMP:%d", data/256));
			}
		}
	}

	/**
	 * Steps through 25 base/offset pairs: idx%5 picks the offset and (idx/5)%5 picks the base. So
	 * idx 0..4 read baseArray[0] with offsets 0x9a..0x9e, idx 5 moves to baseArray[1], and after
	 * idx 24 the cycle repeats. Both words are packed little-endian into 8 bytes.
	 */
	private class MsgReadRegTask implements Runnable
	{
		@Override
		public void run()
		{
			Msg msg = new Msg();
			msg.id = FM_MSG_GUI_REG_READ_REQUEST.getIndex();
			msg.len = 8;
			msg.data = new byte[msg.len];
			msg.data[0] = (byte) (baseArray[(idx/5)%5] & 0xff);
			msg.data[1] = (byte) ((baseArray[(idx/5)%5] >> 8) & 0xff);
			msg.data[2] = (byte) ((baseArray[(idx/5)%5] >> 16) & 0xff);
			msg.data[3] = (byte) ((baseArray[(idx/5)%5] >> 24) & 0xff);
			msg.data[4] = (byte) (offsetArray[idx%5] & 0xff);
			msg.data[5] = (byte) ((offsetArray[idx%5] >> 8) & 0xff);
			msg.data[6] = (byte) ((offsetArray[idx%5] >> 16) & 0xff);
			msg.data[7] = (byte) ((offsetArray[idx%5] >> 24) & 0xff);
			sendQueue.enqueue(msg);
			idx++;
		}
	}

	/**
	 * Sends at most one message per run: the frame text from msgToString followed by the CRC text,
	 * encoded with the platform default charset.
	 */
	private class UartMsgSendTask implements Runnable
	{
		@Override
		public void run()
		{
			if(!sendQueue.isEmpty())
			{
				Msg msg = sendQueue.dequeue();
				String str = msg.msgToString() + msg.crc16_modbus();
				System.out.println("send msg:" + str);
				byte[] send = str.getBytes();
				serialPort.write(send);
			}
		}
	}

	/**
	 * Takes at most one message per run. lock_jtag pauses the mailbox poll before jtag.send, and
	 * the finally block re-enables polling even when send throws.
	 */
	private class JtagMsgSendTask implements Runnable
	{
		@Override
		public void run()
		{
			if(!sendQueue.isEmpty())
			{
				Msg msg = sendQueue.dequeue();
				myLogger.info("JTAG send msg: " + msg.msgToStringJtag()+msg.crc16_modbus());
				try{
					lock_jtag();
					jtag.send(msg);
				}catch(IOException e){
					System.out.println(e);
				}finally{
					unlock_jtag();
				}
			}
		}
	}

	/**
	 * Reads the outgoing mailbox status register and calls jtag.receive when it is nonzero. If the
	 * read throws, nios_out stays 0 and no receive happens. jtagUpdating marks a poll in progress,
	 * which lock_jtag waits on.
	 */
	public class MailboxOutJtagReadTask implements Runnable
	{
		@Override
		public void run()
		{
			int nios_out = 0;
			if(jtagKeepGoing == false)
				return;
			else{
				jtagUpdating = true;
				// Checks again after setting jtagUpdating, so a lock taken between the first check
				// and the flag being set is still honoured.
				if(jtagKeepGoing == false){
					jtagUpdating = false;
					return;
				}
				try{
					nios_out = jtag.mailboxOutMasterService.masterRead32(Constants.MAILBOX_OUT_JTAG_BASE + Constants.ALTERA_AVALON_MAILBOX_SIMPLE_STS_OFST);
				}catch(IOException e){
					System.out.println(e);
				}
				if(nios_out != 0){
					myLogger.info("nios_out: " + nios_out);
					jtag.receive();
				}
			}
			jtagUpdating = false;
		}
	}

	// #####private variable######
	private volatile boolean jtagKeepGoing = true;
	/**
	 * Both flags are volatile because the executor threads, and close() on the caller's thread,
	 * read and write them.
	 */
	private volatile boolean jtagUpdating = false;
	/**
	 * Only getlock sets this, and only after a lock reply echoes the requested state; read, write,
	 * getFanPara and setFanPara return early while it is false.
	 */
	private boolean lockFlag = false;


	// #####public variable######
	public UartView uartView;
	public Uart serialPort;
	public Jtag jtag;
	public ClientApp clientApp;
	public Queue<Msg> recvQueue;
	public Queue<Msg> sendQueue;
	public PrintWriter printWriter;
	/**
	 * These are static so main can set them from the arguments before launch creates the instance;
	 * init overwrites srcType from its index.
	 */
	public static SrtType srcType = SrtType.JTAG;
	public static String nameKey = "VTAP";

	// #####private variable ######
	private ScheduledThreadPoolExecutor exec;

	/**
	 * JavaFX launch builds the application through this public no-argument constructor.
	 */
	public SRT()
	{
		this(new ClientApp());
	}

	public SRT(ClientApp client)
	{
		this.clientApp = client;
	}
	
	/**
	 * Shows the window before opening the link, so uartView already exists when the serial
	 * listener appends received text to it.
	 */
	@Override
	public void start(Stage primaryStage) throws Exception
	{
		FXMLLoader loader = new FXMLLoader(getClass().getResource("UartView.fxml"));
		Parent root = loader.load();
		uartView = loader.getController();
		uartView.register(this);
		uartView.stageUart.setScene(new Scene(root));
		uartView.stageUart.show();
		init(srcType.ordinal(), nameKey);
	}
	
	/**
	 * Arguments: the link, UART or JTAG, then the JTAG master's name key.
	 */
	public static void main(String[] args)
	{
		// args[0] must exactly match an SrtType constant name, or valueOf throws
		// IllegalArgumentException before launch.
		if(args.length > 0)
			srcType = SrtType.valueOf(args[0]);
		if(args.length > 1)
			nameKey = args[1];
		launch(args);
	}

	/**
	 * Creates fresh queues and then opens one link. Any index other than UART's ordinal selects
	 * JTAG.
	 */
	public void init(int srcIdx, String nameKey)
	{
		recvQueue = new Queue<>();
		sendQueue = new Queue<>();
		System.out.println("Hello this is a java program to check ports from nios");
		if(SrtType.UART.ordinal() == srcIdx)
		{
			srcType = SrtType.UART;
			serialPort = new Uart(this);
			serialPort.init();
		}
		else
		{
			srcType = SrtType.JTAG;
			jtag = new Jtag(this);
			jtag.init(nameKey);
		}
		// setupChartUpdateThread reads only delay[2] (send period, 100 ms) and delay[4] (mailbox
		// poll period, 100 ms).
		int[] delay = {5000,5000,100,1000,100};
		// Set to true so that polling still runs after an earlier close() disabled it.
		jtagKeepGoing = true;
		setupChartUpdateThread(delay);
	}
	
	/**
	 * Shuts down any previous executor, waiting up to 8 s for its running tasks, before creating a
	 * two-thread pool. JTAG gets a send task and a mailbox poll. UART gets only a send task,
	 * because the serial data listener handles receiving.
	 */
	public void setupChartUpdateThread(int[] delay)
	{
		// close the process
		if(null != exec && !exec.isTerminated())
		{
			exec.shutdown();
			try
			{
				exec.awaitTermination(8000, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException ex)
			{
				System.out.println(ex.toString());
			}
			exec = null;
		}
		// config the scheduled tasks
		exec = new ScheduledThreadPoolExecutor(2);
		if(srcType == SrtType.JTAG)
		{
			exec.scheduleAtFixedRate(new JtagMsgSendTask(), 0, delay[2], TimeUnit.MILLISECONDS);
			exec.scheduleAtFixedRate(new MailboxOutJtagReadTask(), 0, delay[4], TimeUnit.MILLISECONDS);
		}
		else
		{
			exec.scheduleAtFixedRate(new UartMsgSendTask(), 0, delay[2], TimeUnit.MILLISECONDS);
		}

	}

	/**
	 * Stops new polls from starting, then spins in 10 ms steps until a poll already in progress
	 * ends. This only happens when jtag.memoryMasterService is non-null.
	 */
	public void lock_jtag(){
		if(null != jtag.memoryMasterService){
			jtagKeepGoing = false;
			// An interrupt is only logged; the loop keeps waiting until jtagUpdating is false.
			while(true){
				if(jtagUpdating == true){
					try{
						Thread.sleep(10);
					}catch(InterruptedException ex){
						myLogger.severe(ex.toString());
					}
				}
				else
					break;
			}
		}
	}
	/**
	 * Uses the same condition as lock_jtag, so polling is re-enabled only where lock_jtag could
	 * have disabled it.
	 */
	public void unlock_jtag(){
		if(null != jtag.memoryMasterService)
			jtagKeepGoing = true;
	}

	/**
	 * Dispatches a received message by type. Only a 12-byte register-read reply is acted on: it is
	 * decoded as three little-endian 32-bit words (base, offset, value) and passed to recordData.
	 * Other types are printed or ignored.
	 */
	private void execMsgAction(Msg msg)
	{
		MsgType msgType = MsgType.getMsgType(msg.id);
		switch (msgType)
		{
			case FM_MSG_GUI_LOCK_REPLY:
				{
					System.out.println("exec gui lock reply");
					break;
				}
			case FM_MSG_GUI_TICK_REPLY:
				{
					System.out.println("receive tick reply");
					break;
				}
			case FM_MSG_GUI_REG_READ_REPLY:
				{
					System.out.println("exec read reply");
					int len = msg.len;
					// len = sizeof(__u32) + sizeof(__u32) + sizeof(__u32);
					if(len == 12)
					{
						// Each byte is masked into its own lane; for example, bytes 03 02 01 6A
						// decode to 0x6A010203.
						int base = ((msg.data[0]&0xff) + (msg.data[1]<<8&0xff00) + (msg.data[2]<<16&0xff0000) + (msg.data[3]<<24&0xff000000))&0xffffffff;
						int offset = ((msg.data[4]&0xff) + (msg.data[5]<<8&0xff00) + (msg.data[6]<<16&0xff0000) + (msg.data[7]<<24&0xff000000))&0xffffffff;
						int val = ((msg.data[8]&0xff) + (msg.data[9]<<8&0xff00) + (msg.data[10]<<16&0xff0000) + (msg.data[11]<<24&0xff000000))&0xffffffff;
						recordData(base, offset, val);
					}
					break;
				}
			default:
				{
					break;
				}
		}
	}

	/**
	 * Disables JTAG polling first and sleeps 1 s so a poll in progress can finish. It then shuts
	 * down the executor with a 6 s wait and closes the record writer and whichever link is open.
	 * jtag.close runs only when memoryMasterService is set.
	 */
	public void close()
	{
		jtagKeepGoing = false;
		try{
			Thread.sleep(1000);
		}catch(InterruptedException ex){
			System.out.println(ex.toString());
		}

		// close the process
		if(null != exec && !exec.isShutdown())
		{
			exec.shutdown();
			try
			{
				exec.awaitTermination(6000, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException ex)
			{
				myLogger.severe(ex.toString());
			}
			exec = null;
		}

		if(null != printWriter)
		{
			printWriter.close();
			printWriter = null;
		}

		if(null != jtag && null != jtag.memoryMasterService)
		{
			jtag.close();
		}
		if(null != serialPort)
		{
			serialPort.close();
			serialPort=null;
		}
	}

	/**
	 * Closes every handler attached to the static myLogger.
	 */
	public void closeLogHandler()
	{
		for (Handler h : myLogger.getHandlers()) 
        {
	       h.close();
	    }

	}
	/**
	 * Sends byte 1 to take the lock or 0 to release it, then checks recvQueue after each 100 ms
	 * sleep. The loop condition cnt <= 30 allows up to 31 checks, about 3.1 s. A reply counts only
	 * if it is a lock reply echoing the same byte; any other message dequeued meanwhile is
	 * dropped.
	 */
	private boolean sendLockMsg(boolean flag)
	{
		Msg msg = new Msg();
		boolean receive = false;
		int cnt = 0;

		msg.id = FM_MSG_GUI_LOCK_REQUEST.getIndex();
		msg.len = 1;
		msg.data = new byte[msg.len];

		msg.data[0] = flag?(byte)1:(byte)0;
		sendQueue.enqueue(msg);
		while(receive == false && cnt <= 30)
		{
			try
			{
				Thread.sleep(100);
				cnt++;
			} 
			catch (InterruptedException ex)
			{
				myLogger.severe(ex.toString());
			}
			if(recvQueue.isEmpty() == false)
			{
				Msg msgRep = recvQueue.dequeue();
				if(MsgType.FM_MSG_GUI_LOCK_REPLY == MsgType.getMsgType(msgRep.id) && msg.data[0] == msgRep.data[0])
				{
					receive = true;
				}
			}
		}
		return receive;
	}
	/**
	 * Returns true at once when lockFlag already equals flag. Otherwise it tries sendLockMsg up to
	 * three times and returns false only after all three fail, when cnt reaches 3.
	 */
	public boolean getlock(boolean flag)
	{
		int cnt = 0;
		while(flag != lockFlag)
		{
			if(cnt == 3)
				break;
			else
				System.out.println(String.format("try %d time to ", cnt) + (flag?"get":"free") + "lock...");
			if(sendLockMsg(flag))
			{
				lockFlag = flag;
				break;
			}
			cnt++;
		}
		if(cnt == 3)
		{
			myLogger.severe(String.format("Can not %s lock from Nios in 3 times, please reset the system!", flag?"get":"free"));
			return false;
		}
		else
			return true;
	}

	/**
	 * Requires the lock. Sends the base and offset as little-endian words and checks every 100 ms,
	 * up to five times (about 500 ms). A reply is accepted only when its echoed base and offset
	 * match; unmatched messages are dropped. Returns bytes 8–11 as the value, or -1 on timeout,
	 * which cannot be told apart from a register holding 0xFFFFFFFF.
	 */
	public int read(int base, int offset) {
		if(lockFlag == false)
		{
			myLogger.severe("not lock, can not read data from Nios!");
			return -1;
		}

		boolean receive = false;
		int data = -1;
		int cnt = 0;
		Msg msg = new Msg();

		msg.id = FM_MSG_GUI_REG_READ_REQUEST.getIndex();
		msg.len = 8;
		msg.data = new byte[msg.len];

		msg.data[0] = (byte) (base & 0xff);
		msg.data[1] = (byte) ((base >> 8) & 0xff);
		msg.data[2] = (byte) ((base >> 16) & 0xff);
		msg.data[3] = (byte) ((base >> 24) & 0xff);
		msg.data[4] = (byte) (offset & 0xff);
		msg.data[5] = (byte) ((offset >> 8) & 0xff);
		msg.data[6] = (byte) ((offset >> 16) & 0xff);
		msg.data[7] = (byte) ((offset >> 24) & 0xff);
		sendQueue.enqueue(msg);
		while(receive == false && cnt < 5)
		{
			myLogger.info(String.format("try %d time to read reg from nios!", cnt));
			try
			{
				Thread.sleep(100);
				cnt++;
			} 
			catch (InterruptedException ex)
			{
				myLogger.severe(ex.toString());
			}
			if(recvQueue.isEmpty() == false)
			{
				msg = recvQueue.dequeue();
				if(MsgType.FM_MSG_GUI_REG_READ_REPLY == MsgType.getMsgType(msg.id))
				{
					int baseReply = ((msg.data[0]&0xff) + (msg.data[1]<<8&0xff00) + (msg.data[2]<<16&0xff0000) + (msg.data[3]<<24&0xff000000))&0xffffffff;
					int offsetReply = ((msg.data[4]&0xff) + (msg.data[5]<<8&0xff00) + (msg.data[6]<<16&0xff0000) + (msg.data[7]<<24&0xff000000))&0xffffffff;
					myLogger.info(String.format("read_reg recv reply msg: addr[0x%x] reg[0x%x]", baseReply, offsetReply));
					if(base == baseReply && offset == offsetReply)
					{
						data = ((msg.data[8]&0xff) + (msg.data[9]<<8&0xff00) + (msg.data[10]<<16&0xff0000) + (msg.data[11]<<24&0xff000000))&0xffffffff;
						myLogger.info(String.format("data[0x%x]", data));
						receive = true;
					}
				}
			}
		}
		if(receive == false)
			myLogger.severe(String.format("read_reg: did not get recv msg in 500ms: addr[0x%x] reg[0x%x]", base, offset));
		return data;
	}

	/**
	 * Enqueues the base, offset and data as 12 little-endian bytes and returns without waiting for
	 * any reply.
	 */
	public void write(int base, int offset, int data) {
		if(lockFlag == false)
		{
			myLogger.severe("not lock, can not write data to Nios!");
			return;
		}
		Msg msg = new Msg();
		msg.id = FM_MSG_GUI_REG_WRITE_REQUEST.getIndex();
		msg.len = 12;
		msg.data = new byte[msg.len];

		msg.data[0] = (byte) (base & 0xff);
		msg.data[1] = (byte) ((base >> 8) & 0xff);
		msg.data[2] = (byte) ((base >> 16) & 0xff);
		msg.data[3] = (byte) ((base >> 24) & 0xff);
		msg.data[4] = (byte) (offset & 0xff);
		msg.data[5] = (byte) ((offset >> 8) & 0xff);
		msg.data[6] = (byte) ((offset >> 16) & 0xff);
		msg.data[7] = (byte) ((offset >> 24) & 0xff);
		msg.data[8] = (byte) (data & 0xff);
		msg.data[9] = (byte) ((data >> 8) & 0xff);
		msg.data[10] = (byte) ((data >> 16) & 0xff);
		msg.data[11] = (byte) ((data >> 24) & 0xff);
		sendQueue.enqueue(msg);

	}
	/**
	 * Sends the mask and checks every 500 ms, up to four times (2 s). Each fan occupies five bytes
	 * after the mask byte. For a fan whose bit is set in the mask, only the high and low
	 * thresholds are copied; for example, fan 2 reads data[11] and data[12]. A reply with a
	 * different mask still ends the wait, and the array is returned with its fields left at 0.
	 */
	public FanPara[] getFanPara(byte fanNum, byte mask)
	{
		if(lockFlag == false)
		{
			myLogger.severe("not lock, can not get para from Nios!");
			return null;
		}

		boolean receive = false;
		int cnt = 0;
		Msg msg = new Msg();
		FanPara[] paraArray = new FanPara[fanNum];

		for(int i=0;i<fanNum;i++)
			paraArray[i] = new FanPara((byte)0,(byte)0,(byte)0,(byte)0,(byte)0);

		msg.id = FM_MSG_GUI_FAN_PARA_GET_REQUEST.getIndex();
		msg.len = 1;
		msg.data = new byte[msg.len];

		msg.data[0] = mask;
		sendQueue.enqueue(msg);
		while(receive == false && cnt < 4)
		{
			myLogger.info(String.format("try %d time to get fan para from nios!", cnt));
			try
			{
				Thread.sleep(500);
				cnt++;
			} 
			catch (InterruptedException ex)
			{
				myLogger.severe(ex.toString());
			}
			if(recvQueue.isEmpty() == false)
			{
				msg = recvQueue.dequeue();
				if(MsgType.FM_MSG_GUI_FAN_PARA_GET_REPLY == MsgType.getMsgType(msg.id))
				{
					receive = true;
					byte repMask = msg.data[0];
					if(mask == repMask)
					{
						for(int i=0;i<fanNum;i++)
						{
							if((1<<i&mask)!=0)
							{
								int base = i*5;
								byte high = msg.data[base+1];
								byte low = msg.data[base+2];
								paraArray[i].setHighThreshold(high);
								paraArray[i].setLowThreshold(low);
							}
						}
					}
				}
			}
		}
		if(receive == false)
		{
			myLogger.severe(String.format("getFanPara: did not get recv msg in 2000ms!"));
			return null;
		}
		return paraArray;
	}

	/**
	 * Returns true only for a set reply whose mask matches. A reply with a mismatched mask ends
	 * the wait and falls through to false. para must hold at least fanNum entries.
	 */
	public boolean setFanPara(byte fanNum, byte mask, FanPara[] para)
	{
		if(lockFlag == false)
		{
			myLogger.severe("not lock, can not send para to Nios!");
			return false;
		}

		boolean receive = false;
		int cnt = 0;
		Msg msg = new Msg();
		int base = 0;

		msg.id = FM_MSG_GUI_FAN_PARA_SET_REQUEST.getIndex();
		// Uses five bytes per fan plus the mask byte; for example, 3 fans give 16 bytes.
		msg.len = (byte)(5*fanNum+1);
		msg.data = new byte[msg.len];

		msg.data[0] = mask;
		for(int i=0;i<fanNum;i++)
		{
			base=i*5;
			msg.data[base+1] = (byte)(para[i].getHighThreshold()&0xff);
			msg.data[base+2] = (byte)(para[i].getLowThreshold()&0xff);
			msg.data[base+3] = (byte)(para[i].getProportional()&0xff);
			msg.data[base+4] = (byte)(para[i].getIntegral()&0xff);
			msg.data[base+5] = (byte)(para[i].getDifferential()&0xff);
		}
		sendQueue.enqueue(msg);
		while(receive == false && cnt < 4)
		{
			myLogger.info(String.format("try %d time to get fan para set reply from nios!", cnt));
			try
			{
				Thread.sleep(500);
				cnt++;
			} 
			catch (InterruptedException ex)
			{
				myLogger.severe(ex.toString());
			}
			if(recvQueue.isEmpty() == false)
			{
				msg = recvQueue.dequeue();
				if(MsgType.FM_MSG_GUI_FAN_PARA_SET_REPLY == MsgType.getMsgType(msg.id))
				{
					receive = true;
					byte repMask = msg.data[0];
					if(mask == repMask)
					{
						return true;
					}
				}
			}
		}
		myLogger.severe(String.format("getFanPara: did not get recv msg in 2000ms!"));
		return false;
	}

	/**
	 * Reverses the byte order of the low 32 bits; for example, 0x11223344 becomes 0x44332211.
	 */
	public long swap32(long data)
	{
		long ret = (((data & 0xffL) << 24) + ((data & 0xff00L) << 8) + ((data & 0xff0000L) >> 8) + ((data & 0xff000000L) >> 24))&0xffffffff;
		return ret;
	}
	/**
	 * Swaps the two low bytes, so 0x1234 becomes 0x3412; bits above 16 are ignored.
	 */
	public int swap16(int data)
	{
		int ret = (((data & 0xff) << 8) + ((data & 0xff00) >> 8))&0xffff;
		return ret;
	}

	/**
	 * Writes one line of the form time,base,offset,value in hex, such as 12:00:00,6a010203,9a,5.
	 * printWriter must be assigned before execMsgAction handles a read reply.
	 */
	private void recordData(int base, int offset, int val)
	{
		DateFormat format = new SimpleDateFormat("HH:mm:ss");
		String time = format.format(new Date());
		String record = String.format("%s,%x,%x,%x", time, base, offset, val);
		printWriter.println(record);
	}

	// #####public variable######
	public final int baseArray[] = {0x6A010203, 0x6B010203, 0x6C010203, 0x6D010203, 0x6E010203};
	/**
	 * Paired with baseArray by MsgReadRegTask, which indexes both arrays modulo 5.
	 */
	public final int offsetArray[] = {0x9a, 0x9b, 0x9c, 0x9d, 0x9e};
	/**
	 * Static, so every SRT instance shares it; each MsgReadRegTask run advances it by one.
	 */
	public static int idx = 0;
}
