/*
 * A background thread that runs a serial-console menu for viewing and editing one telephone
 * number, switching a GPIO line through AT commands, and leaving the program. run reads the
 * settings file once, then polls the port every 50 ms and passes each received character, or
 * MS_NODATA when none is waiting, to ProcessMenu. ProcessMenu is a state machine keyed on
 * CurrMenu. Its return code tells run whether to send atCmd2Execute or to stop. The number is kept
 * in Number1 and persisted as a single writeUTF string by SaveToFile and LoadFromFile.
 */
package tc65Test;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;
import com.siemens.icm.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;

public class MenuSettings extends Thread
{
	Tc65SerialPort tc65SerialPort;
	ATCommand atCommand;
	/**
	 * Sentinel characters passed to ProcessMenu alongside real keys; the int constants below are
	 * ProcessMenu's return codes.
	 */
	public final static char MS_TIMEOUT=0xFFFF;
	public final static char MS_NODATA=0x0000;
	public final static int MS_DONTEXIT=0,MS_EXITPROG=1,MS_HAVEATCMD=2;
	/**
	 * Compared against 30 and 100 in run; ProcessMenu resets it to zero whenever it handles a
	 * character other than MS_NODATA.
	 */
	int MenuTimeout=0;
	/**
	 * Menu state: 0 idle until Enter, 1 main menu, 8 I/O menu, 9 exit confirmation, 12
	 * change-settings menu; any other value is reset to 0.
	 */
	int CurrMenu=0;
	String Number1; // telephone number
	boolean SendTestSMS=false;
	
	public MenuSettings(Tc65SerialPort tc65SerialPortRef,ATCommand atCommandRef)
	{
		tc65SerialPort=tc65SerialPortRef;
		atCommand=atCommandRef;
		strBuf=new StringBuffer(40);
		atCmd2Execute=new String();
		Number1=new String("(not set)");
	}
	
	/**
	 * Line-input state for menu 12: while FillingBuffer is set, keys go into strBuf,
	 * idxInputBuffer counts them, and NowFillingValue selects which setting receives the text.
	 */
	boolean FillingBuffer=false;
	StringBuffer strBuf;
	int idxInputBuffer=0;
	int NowFillingValue=0;
	String atCmd2Execute;
	
	public void run()
	{
		int retcode;

		// Settings are loaded once, before any key is handled, so the menus start with the stored
		// number.
		LoadFromFile();
		for(;;)
		{
			try {
				sleep(50);
				if(tc65SerialPort.hasData()>0)
				{
					int ch=tc65SerialPort.readByte();
					if(ch>=0)
					{
						retcode=ProcessMenu((char)ch);
						if(retcode==MS_EXITPROG)
						{
							close();
							return;
						}
						// atCmd2Execute was set by ProcessMenu just before it returned this code.
						if(retcode==MS_HAVEATCMD)
						{
							try {
								atCommand.send(atCmd2Execute);
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (ATCommandFailedException e) {
								e.printStackTrace();
							}
							
						}
					}
				}
				else
				{
					ProcessMenu(MS_NODATA);
				}
				// Once the counter reaches 30 the menu falls back to idle state 0; the MS_TIMEOUT
				// character is only delivered at exactly 30.
				if(MenuTimeout>=30)
				{
					if(MenuTimeout==30)
						ProcessMenu(MS_TIMEOUT);
					if(MenuTimeout>=100)
						MenuTimeout=31;
					CurrMenu=0; 
				}
			} catch (InterruptedException e) {
				tc65SerialPort.serialOut("InterruptedException, closing MenuSettings thread");
				close();
				return;
			}
		}
	}
	
	public void close()
	{
		tc65SerialPort.serialOut("\n\rTC65 test Java app application finished\n\r");
		System.out.println("Streams and connection closed");
	}
	
	/**
	 * Handles one character and returns MS_DONTEXIT, MS_EXITPROG or MS_HAVEATCMD. A state can
	 * clear StopProcessing and set NextEntered to '\r' so that the loop runs again in the new
	 * state and prints its menu. For example, '2' in state 1 switches to state 12, and the second
	 * pass prints the change-settings menu.
	 */
	int ProcessMenu(char NextEntered)
	{
		boolean StopProcessing=false;
		int retval=MS_DONTEXIT;
		
		if(NextEntered==MS_NODATA)
			StopProcessing=true;
		while(!StopProcessing)
		{
			StopProcessing=true;
			MenuTimeout=0;
			switch(CurrMenu)
			{
			default:
				tc65SerialPort.serialOut("ERROR! Bad CurrMenu value.\n\r");
				CurrMenu=0; NextEntered=MS_NODATA;
				break;
			case 0:
				// Only Enter wakes the idle menu; other keys are ignored.
				if(NextEntered=='\r')
				{
					CurrMenu=1;
					StopProcessing=false;
				}
				break;
			case 1: // Main menu is shown, choose command
				switch(NextEntered){
				case '1':
					DisplaySettings();
					break;
				case '2':
					CurrMenu=12;
					NextEntered='\r';StopProcessing=false;
					break;
				case '8':
					CurrMenu=8;
					NextEntered='\r';StopProcessing=false;
					break;
				case '9':
					// Waits for the next key in state 9 instead of looping, so the confirmation is
					// a separate keystroke.
					CurrMenu=9;
					tc65SerialPort.serialOut("ARE YOU SURE? Press \"6\" to confirm.\n\r");
					break;
				case '0':
					break;
				case '\r':
					tc65SerialPort.serialOut(
					"TC65 menu\n\r"+
					"-----------------\n\r"+
					"1 - Display settings\n\r"+
					"2 - Change settings\n\r"+
					"8 - I/O menu\n\r"+
					"9 - Exit Java APPLICATION\n\r"+
					"0 - Exit menu\n\r\n\r");
					break;
				default:
					tc65SerialPort.serialOut("Unknown command! Press Enter to display menu.\r\n");
					break;
				}
				break;
			case 8: // I/O settings
				switch(NextEntered){
				case '\r':
					tc65SerialPort.serialOut(
							"I/O menu\n\r"+
							"-----------------\n\r"+
							"1 - Set GPIO0=1\n\r"+
							"2 - Set GPIO0=0\n\r"+
							"5 - Send test SMS in Russian (UCS2)\n\r"+
							"0 - Exit menu\n\r\n\r");
					break;
				case '0':
					CurrMenu=1; NextEntered='\r';StopProcessing=false;
					break;
				case '1':
					atCmd2Execute="AT^SSIO=0,1\r";
					
					// run sends the stored command after this call returns.
					retval=MS_HAVEATCMD;
					break;
				case '2':
					atCmd2Execute="AT^SSIO=0,0\r";
					
					retval=MS_HAVEATCMD;
					break;
				case '5':
					// Only raises the flag; nothing in this method sends a message.
					SendTestSMS=true;
					break;
				default:
					tc65SerialPort.serialOut("Unknown command! Press Enter to display menu.\r\n");
					break;
				}
				break;
			case 9: // exiting
				// Any key other than '6' cancels and returns to the main menu without reprinting
				// it.
				if(NextEntered=='6')
					return MS_EXITPROG;
				else	
					CurrMenu=1;
				break;
			case 12: // Change settings
				if(FillingBuffer==true)
				{
					// Printable characters above space are stored and echoed; space, CR or any
					// control character ends the entry.
					if(NextEntered>' ')
					{
						if(idxInputBuffer<39)
						{
							strBuf.append(NextEntered);
							idxInputBuffer++;
							tc65SerialPort.serialOut(NextEntered);
						}
						else
						{
							FillingBuffer=false;
							NextEntered='\r';
						}
					}
					else
					{
						FillingBuffer=false;
						NextEntered='\r';
						tc65SerialPort.serialOut("\n\rDEBUG: Entered "+strBuf.toString()+"\n\r");
						switch(NowFillingValue)
						{
						case 1:
							// An empty entry leaves Number1 unchanged.
							if(idxInputBuffer>0)
								Number1=strBuf.toString();
							tc65SerialPort.serialOut("\n\rNew telephone number: "+Number1+"\n\r");
							break;
						}
					}
				}
				if(FillingBuffer==false)
				{
					// When input has just ended, NextEntered was set to '\r', so execution falls
					// through and the menu is printed again.
					idxInputBuffer=0;
					switch(NextEntered){
					case '\r':
						tc65SerialPort.serialOut(
								"\n\r"+
								"Change settings menu\n\r"+
								"-----------------\n\r"+
								"1 - Change telephone number\n\r"+
								"8 - Save settings to file\n\r"+
								"0 - Exit menu\n\r\n\r");
						break;
					case '0':
						CurrMenu=1; NextEntered='\r';StopProcessing=false;
						break;
					case '1':
						NowFillingValue=1;
						FillingBuffer=true;
						tc65SerialPort.serialOut(
								"\n\r"+
								"Change telephone number\n\r"+
								"-----------------------\n\r"+
								"Current telephone number:"+Number1+"\n\r"+
								"Enter new telephone number:\n\r");
						break;
					case '8':
						tc65SerialPort.serialOut("\n\rSave settings to file\n\r"+"---------------------\n\r");
						SaveToFile();
						break;
					default:
						tc65SerialPort.serialOut("Unknown command! Press Enter to display menu.\r\n\n\r");
						break;
					}
					// The buffer is cleared only when a new entry starts, so the last entered text
					// stays in strBuf until then.
					if(FillingBuffer==true)
						strBuf.delete(0, strBuf.length());
				}
				break;
			}
		}

		return retval;
	}
	
	void DisplaySettings()
	{
		tc65SerialPort.serialOut(
			"TC65 test Java app settings\n\r"+
			"-----------------\n\r"+
			"Telephone number: "+Number1+"\n\r\n\r");
	}
	
	void LoadFromFile()
	{
		try{
			FileConnection fconn=(FileConnection) Connector.open("file:///a:/tc65test.dat", Connector.READ);
			if(fconn.exists())
			{
				long size=fconn.fileSize();
				tc65SerialPort.serialOut("\n\rtc65test.dat filesize="+size+"\n\r");
				// writeUTF stores a two-byte length followed by the characters, so a 39-character
				// ASCII number gives a 41-byte file. Anything of 42 bytes or more is rejected.
				if(size<42) // a number of up to 39 characters
				{
					DataInputStream dis=fconn.openDataInputStream();
					Number1=dis.readUTF();
				}
				else tc65SerialPort.serialOut("Probably wrong contents of settings file; using defaults\n\r");
			}
			else
			{
				tc65SerialPort.serialOut("Settings file not found; using defaults\n\r");
			}
			fconn.close();
		}catch(IOException ioe)
		{
			tc65SerialPort.serialOut("File read operation error: "+ioe.getMessage()+"\n\r");
		}
	}
	
	void SaveToFile()
	{
		try{
			FileConnection fconn=(FileConnection) Connector.open("file:///a:/tc65test.dat");
			if(fconn.exists()==false)
				fconn.create();
			if(fconn.exists()==true)
			{
				// Truncating first means a shorter number does not leave bytes of an older, longer
				// entry in the file.
				fconn.truncate(0);
				DataOutputStream dos=fconn.openDataOutputStream();
				dos.writeUTF(Number1);
				dos.close();
				tc65SerialPort.serialOut("\n\rThe \"tc65test.dat\" file has been saved to module file system\n\r");
			}
			else {
				tc65SerialPort.serialOut("Could not create output file, settings not stored\n\r");
			}
			fconn.close();
		}catch(IOException ioe)
		{
			tc65SerialPort.serialOut("File write operation error: "+ioe.getMessage()+"\n\r");
		}
	}
}
