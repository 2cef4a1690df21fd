/*
 * Runs a menu on the module's serial port for viewing, editing, testing and storing alarm
 * settings. The thread loads settings from the flash file first. It then polls the port every 50
 * ms and feeds each received byte into a state machine keyed by CurrMenu. The machine prints menus
 * and edits fields, and it reports back through return codes so that run sends the AT command or
 * the test SMS outside it. SaveToFile and LoadFromFile write and read the settings in one fixed
 * field order. Entering a value spans many calls, with its progress held in FillingBuffer, strBuf,
 * idxInputBuffer and NowFillingValue.
 */
package norvoLia;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;
import com.siemens.icm.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;

import tc65Test.SMSSendReceive;
import tc65Test.Tc65SerialPort;

public class MenuSettings extends Thread {

	Tc65SerialPort tc65SerialPort;
	ATCommand atCommand;
	SMSSendReceive smsSendReceive;
	
	/**
	 * Pseudo-characters fed to ProcessMenu in place of real input, so a received zero byte is
	 * handled the same as no data.
	 */
	public static final char MS_TIMEOUT = 0xFFFF;
	public static final char MS_NODATA  = 0x0000;
	
	/**
	 * Return codes of ProcessMenu; run acts on every one of them except MS_DONTEXIT.
	 */
	public static final int MS_SENDTESTSMS  = 3;
	public static final int MS_HAVEATCMD  = 2; 	
	public static final int MS_EXITPROG = 1;
	public static final int MS_DONTEXIT = 0;

	/**
	 * CurrMenu selects the state in ProcessMenu: 0 waits for Enter, 1 is the main menu, 6 the PIN
	 * menu, 8 the test menu, 9 the exit confirmation and 12 the change settings menu. ProcessMenu
	 * clears MenuTimeout whenever it handles anything other than MS_NODATA.
	 */
	int MenuTimeout = 0;
	int CurrMenu = 0;
	
	/**
	 * Settings that are saved to and loaded from the settings file; these initial values stay in
	 * use when loading fails.
	 */
	String Number1;
	int DelayArmed = 10;
	int DelayAfterDoorOpen = 10;
	int DelayRearm = 20;
	String PINCode;
	
	boolean sendSMSOnReboot = true;
	boolean DebugInfoToCOM = false;

	/**
	 * Text-entry state for the change settings menu: strBuf collects up to 39 characters,
	 * idxInputBuffer counts them, and NowFillingValue (1 to 5) picks which setting receives them.
	 */
	boolean FillingBuffer = false;
	StringBuffer strBuf; 
	
	int idxInputBuffer = 0;
    int NowFillingValue = 0;

    /**
     * Set by ProcessMenu together with the MS_HAVEATCMD return, and sent by run.
     */
    String atCmd2Execute;
    
    public MenuSettings(Tc65SerialPort tc65SerialPort, ATCommand atCommand) {
		super();
		this.tc65SerialPort = tc65SerialPort;
		this.atCommand = atCommand;

		strBuf = new StringBuffer(40);
		atCmd2Execute = new String();
		
		Number1 = new String("(not set)");
		PINCode = new String("0000");
	}


	public void run() {
		// Settings load before the loop so that menus and DebugOut use the stored values.
		LoadFromFile();
		
		try {

			int ch;
			while (true) {
				// Polling interval; each pass reads at most one byte.
				sleep(50);
				if( tc65SerialPort.hasData() > 0 ) {
					ch = tc65SerialPort.readByte();
					if( ch >= 0 ) {
						int retcode = ProcessMenu((char)ch);
						if (retcode == MS_EXITPROG) {
							DebugOut("\nClosing MenuSettings thread.");
							close();
							return;
						}else if(retcode == MS_HAVEATCMD){
							try {
								// The module's response is shown only when debug output is on; a
								// failed command is printed and the loop keeps running.
								DebugOut(atCommand.send(atCmd2Execute));
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (ATCommandFailedException e) {
								e.printStackTrace();
							}
						}else if(retcode == MS_SENDTESTSMS){
							// Only a number starting with '+' or '8' gets the SMS, so the default
							// "(not set)" is skipped.
							if (Number1.charAt(0) == '+' || Number1.charAt(0) == '8')
								smsSendReceive.sendSMS(Number1, "Проверка работоспособности устройства - тестовый SMS");
						}
					}
					
				}
				else {
					ProcessMenu(MS_NODATA);								
				}
				// Once MenuTimeout reaches 30, the timeout pseudo-character is processed at
				// exactly 30 and the menu drops back to waiting for Enter on every such pass.
				if( MenuTimeout >= 30 ) {
					if( MenuTimeout == 30) {
						ProcessMenu(MS_TIMEOUT);
					}
					if( MenuTimeout >= 100) {
						// keep the counter from growing without bound
						MenuTimeout = 31;
					}
					CurrMenu = 0;
				}  
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
			DebugOut("InterruptedException, closing MenuSettings thread");
			close();
		}
        
		
	}

	
	/**
	 * Prints only when debug output is on.
	 */
	public void close() {
		DebugOut("\n\rGSM alarm application finished\n\r");
	}

	

	/**
	 * Handles one input character or pseudo-character and returns one of the MS_ codes. A branch
	 * may set StopProcessing to false and rewrite NextEntered so the loop replays the input into
	 * the new state. For example, '2' at the main menu moves to state 12 and replays '\r', which
	 * prints the change settings menu within the same call.
	 */
	int ProcessMenu(char NextEntered) {
		boolean StopProcessing = false;
		int retval = MS_DONTEXIT;
		
		// With no input, no state changes and MS_DONTEXIT is returned.
		if( NextEntered == MS_NODATA ) {
			StopProcessing = true;
		}
		
		while(!StopProcessing) {			
			StopProcessing = true;
			MenuTimeout = 0;
			switch(CurrMenu) {
			case 0: // Entrance
				// The same Enter is replayed into state 1, which prints the main menu.
				if( NextEntered == '\r' ) {
					CurrMenu = 1;
					StopProcessing = false;
				}
				break;
			case 1: // Main Menu
				switch( NextEntered ) {
				case '1': // Display settings
					DisplaySettings();
					break;
				case '2': // Change settings
					CurrMenu = 12;
					StopProcessing = false;
					NextEntered = '\r';
					break;
				case '8': // Test settings
					CurrMenu = 8;
					StopProcessing = false;
					NextEntered = '\r';
					break;
				case '6': // PIN settings
					CurrMenu = 6;
					StopProcessing = false;
					NextEntered = '\r';
					break;
				// Only asks for confirmation here; state 9 decides on the next key.
				case '9': // Exit Java APPLICATION
					CurrMenu = 9;
					tc65SerialPort.serialOut("ARE YOU SURE? Press \"6\" to confirm.\n\r");
					break;
				case '0': // Exit menu - do nothing
					break;
				case '\r': // Display menu
					tc65SerialPort.serialOut("GSM alarm menu\n\r-----------------\n\r1 - Display settings\n\r2 - Change settings\n\r6 - PIN menu\n\r8 - Test menu\n\r9 - Exit Java APPLICATION\n\r0 - Exit menu\n\r\n\r");
					break;
				default:
					tc65SerialPort.serialOut("Unknown command! Press Enter to display menu.\r\n");
					break;
				};
				break;
				
				case 6: // PIN menu
					switch( NextEntered ) {
					case '1': // Enter current PIN
						// Sends the stored PIN to the module; with PIN 0000 this gives
						// AT+CPIN=0000 followed by a carriage return.
						atCmd2Execute = new StringBuffer().append("AT+CPIN=").append(PINCode).append("\r").toString();
						retval = MS_HAVEATCMD;
						break;
					case '0': // Return to main menu
						CurrMenu = 1;
						NextEntered = '\r';
						StopProcessing = false;
						break;
					case '\r': // Display menu
						tc65SerialPort.serialOut(new StringBuffer()
						.append("PIN menu\n\r-----------------------------------------------------------------\n\r")
						.append("- ATTENTION. Please use this menu ONLY if your current PIN code -\n\r")		
						.append("- is NOT accepted. To change PIN code press 0, 2, 5.            -\n\r")
						.append("- IMPORTANT. After entering correct PIN code please save it in  -\n\r")
						.append("- local file system (press 0, 2, 9).                            -\n\r")
						.append("-----------------------------------------------------------------\n\r")
						.append("Current PIN is: ").append(PINCode).append("\n\r\n\r")
						.append("1 - Enter current PIN\n\r")
						.append("0 - Exit menu\n\r\n\r")
						.toString());
						break;
					default:
						tc65SerialPort.serialOut("Unknown command! Press Enter to display menu.\r\n");
						break;
					};
					break;
					
				case 8: // Test menu
					switch( NextEntered ) {
					case '1': // Set GPIO0=1
						atCmd2Execute = "AT^SSIO=0,1\r";
						retval = MS_HAVEATCMD;					
						break;
					case '2': // Set GPIO0=0
						atCmd2Execute = "AT^SSIO=0,0\r";
						retval = MS_HAVEATCMD;					
						break;
					case '3': // Set GPIO1=1
						atCmd2Execute = "AT^SSIO=1,1\r";
						retval = MS_HAVEATCMD;						
						break;
					case '4': // Set GPIO1=0
						atCmd2Execute = "AT^SSIO=1,0\r";
						retval = MS_HAVEATCMD;					
						break;
					case '9': // Send test SMS
						retval = MS_SENDTESTSMS;					
						break;
					case '0': // Return to main menu
						CurrMenu = 1;
						NextEntered = '\r';
						StopProcessing = false;
						break;
					case '\r': // Display menu
						tc65SerialPort.serialOut(new StringBuffer()
						.append("Test menu\n\r-----------------\n\r")
						.append("1 - Set GPIO0=1\n\r")
						.append("2 - Set GPIO0=0\n\r")
						.append("3 - Set GPIO1=1\n\r")
						.append("4 - Set GPIO1=0\n\r")
						.append("9 - Send test SMS to ").append(Number1).append("\n\r")
						.append("0 - Exit menu\n\r\n\r")
						.toString());
						break;
					default:
						tc65SerialPort.serialOut("Unknown command! Press Enter to display menu.\r\n");
						break;
					};
					break;
				
				// '6' ends the program at once; any other key returns to the main menu without
				// reprinting it.
				case 9: 
					if (NextEntered == '6')
						return MS_EXITPROG;
					else
						CurrMenu = 1;
					break;
				
				case 12:	// Change settings menu
					// During text entry, any character above space is stored and echoed. Space,
					// Enter or a control character ends the entry and commits the value.
					if( FillingBuffer) {
						if( NextEntered > ' ') {

							// At most 39 characters fit. The 40th printable one ends entry without
							// storing the value, and the replayed Enter reprints the settings
							// menu.
							if( idxInputBuffer < 39 ) {
								strBuf.append(NextEntered);
								idxInputBuffer++;
								tc65SerialPort.serialOut(NextEntered);
							} else {
								FillingBuffer = false;
								NextEntered = '\r';
							}
							
						} else {
							FillingBuffer = false;
							// Replaying Enter makes the block below reprint the settings menu
							// after the new value is reported.
							NextEntered = '\r';
							tc65SerialPort.serialOut(new StringBuffer().append("\n\rDEBUG: Entered ").append(strBuf.toString()).append("\n\r").toString());
							switch(NowFillingValue) {
							case 1:
								// Empty input keeps the previous value.
								if(idxInputBuffer > 0) {
									Number1 = strBuf.toString();
								};
								tc65SerialPort.serialOut(new StringBuffer().append("\n\rNew telephone number: ").append(Number1).append("\n\r").toString());
								break;
							case 2:
								if(idxInputBuffer > 0) {
									try {
										DelayArmed = Integer.valueOf(strBuf.toString(), 10).intValue();
									} catch (NumberFormatException e) {
										// not a number: the delay stays
									}
								}
								tc65SerialPort.serialOut(new StringBuffer().append("\n\rNew delay before armed state: ").append(DelayArmed).append("\n\r").toString());
								break;
							case 3:
								if(idxInputBuffer > 0) {
									try {
										DelayAfterDoorOpen = Integer.valueOf(strBuf.toString(), 10).intValue();
									} catch (NumberFormatException e) {
										// not a number: the delay stays
									}
								}
								tc65SerialPort.serialOut(new StringBuffer().append("\n\rNew alarm delay after door open: ").append(DelayAfterDoorOpen).append("\n\r").toString());
								break;
								
							case 4:
								tc65SerialPort.serialOut(new StringBuffer().append("\n\rNew re-arm delay: ").append(DelayRearm).append("\n\r").toString());
								if(idxInputBuffer > 0) {
									try {
										DelayRearm = Integer.valueOf(strBuf.toString(), 10).intValue();
									} catch (NumberFormatException e) {
										// not a number: the delay stays
									}
								}
								tc65SerialPort.serialOut(new StringBuffer().append("\n\rNew re-arm delay: ").append(DelayRearm).append("\n\r").toString());
								break;
							case 5:
								if(idxInputBuffer > 0) {
									PINCode = strBuf.toString();
								}
								tc65SerialPort.serialOut(new StringBuffer().append("\n\rNew PIN code: ").append(PINCode).append("\n\r").toString());
								break;
								
							default:
								break;							
							};
						}
					}
					// Also reached right after an entry ends, with NextEntered already set to
					// Enter.
					if( !FillingBuffer) {
						idxInputBuffer = 0;
						switch( NextEntered ) {
						case '1': // Change telephone number 
							NowFillingValue = 1;
							FillingBuffer = true;
							tc65SerialPort.serialOut(new StringBuffer()
							.append("\n\rChange telephone number\n\r-----------------------\n\r")
							.append("Current telephone number:").append(Number1).append("\n\r")
							.append("Enter new telephone number:").append("\n\r")
							.toString());
							break;
						
						case '2': // Change delay before armed state 
							NowFillingValue = 2;
							FillingBuffer = true;
							tc65SerialPort.serialOut(new StringBuffer()
							.append("\n\rChange delay before armed state\n\r-------------------------------\n\r")
							.append("Current delay before armed state:").append(DelayArmed).append("\n\r")
							.append("Enter new delay before armed state:").append("\n\r")
							.toString());
							break;
							
						case '3': // Change alarm delay after door open 
							NowFillingValue = 3;
							FillingBuffer = true;
							tc65SerialPort.serialOut(new StringBuffer()
							.append("\n\rChange alarm delay after door open\n\r----------------------------------\n\r")
							.append("Current alarm delay after door open:").append(DelayAfterDoorOpen).append("\n\r")
							.append("Enter new alarm delay after door open:").append("\n\r")
							.toString());
							break;
							
						case '4': // Change re-arm delay 
							NowFillingValue = 4;
							FillingBuffer = true;
							tc65SerialPort.serialOut(new StringBuffer()
							.append("\n\rChange re-arm delay\n\r-------------------\n\r")
							.append("Current re-arm delay:").append(DelayRearm).append("\n\r")
							.append("Enter new re-arm delay:").append("\n\r")
							.toString());
							break;
							
						case '5': // Change PIN code 
							NowFillingValue = 5;
							FillingBuffer = true;
							tc65SerialPort.serialOut(new StringBuffer()
							.append("\n\rChange PIN code\n\r-------------------\n\r")
							.append("Current PIN code:").append(PINCode).append("\n\r")
							.append("Enter new PIN code:").append("\n\r")
							.toString());
							break;
							
						case '6': // Send SMS on reboot 
							// Each press flips the value; the change lasts past a restart only
							// after saving with 8.
							sendSMSOnReboot = !sendSMSOnReboot;
							tc65SerialPort.serialOut(new StringBuffer()
							.append("\n\rSend SMS on reboot\n\r-------------------\n\r")
							.append("Send SMS on reboot = ").append(sendSMSOnReboot).append("\n\r")
							.toString());
							break;
							
						case 'd': // Show debug info in terminal
						case 'D':
							// Both upper and lower case toggle the flag that DebugOut checks.
							DebugInfoToCOM = !DebugInfoToCOM;
							tc65SerialPort.serialOut(new StringBuffer()
							.append("\n\rShow debug info in terminal\n\r-------------------\n\r")
							.append("Show debug info = ").append(DebugInfoToCOM).append("\n\r")
							.toString());
							break;
							
						case '8': // Save settings to file
							tc65SerialPort.serialOut("\n\rSave settings to file\n\r---------------------\n\r");
							// Only this option writes the settings to the file; other edits last
							// until restart.
							SaveToFile();
							break;

						case '0': // Return to previous menu
							CurrMenu = 1;
							NextEntered = '\r';
							StopProcessing = false;
							break;
							
						case '\r': // Display menu
							tc65SerialPort.serialOut(new StringBuffer()
							.append("\n\rChange settings menu\n\r-----------------\n\r")
							.append("1 - Change telephone number\n\r")
							.append("2 - Change delay before armed state\n\r")
							.append("3 - Change alarm delay after door open\n\r")
							.append("4 - Change re-arm delay\n\r")
							.append("5 - Change PIN code\n\r")
							.append("6 - Send SMS on reboot\n\r")
							.append("8 - Save settings to file\n\r")
							.append("D - Show debug info in terminal\n\r")
							.append("0 - Exit menu\n\r\n\r")
							.toString());
							break;

						default:
							tc65SerialPort.serialOut("Unknown command! Press Enter to display menu.\r\n\n\r");
							break;
						};
						// The buffer is cleared when an entry starts rather than when it ends, so
						// the DEBUG line after an entry still shows the typed text.
						if( FillingBuffer ) {
							strBuf.delete(0, strBuf.length());
						}
					} 
					break;
				
				default:
					// Recovers from an unknown state by going back to waiting for Enter; the loop
					// ends because StopProcessing stays true.
					tc65SerialPort.serialOut("ERROR! Bad CurrMenu value.\n\r");
					CurrMenu = 0;
					NextEntered = MS_NODATA;
					break;
			};
		}
		return retval;
	}

	void DisplaySettings() {
		
		tc65SerialPort.serialOut(new StringBuffer()
		.append("GSM alarm settings\n\r-----------------\n\r")
		.append("Telephone number: ").append(Number1).append("\n\r")
		.append("Delay before armed state: ").append(DelayArmed).append("\n\r")
		.append("Alarm delay after door open: ").append(DelayAfterDoorOpen).append("\n\r")
		.append("Re-arm delay: ").append(DelayRearm).append("\n\r")
		.append("Show debug info: ").append(DebugInfoToCOM).append("\n\r")
		.append("Send SMS on reboot: ").append(sendSMSOnReboot).append("\n\r")
		.append("PIN code: ").append(PINCode).append("\n\r\n\r")
		.toString());
	}
	
	/**
	 * Reads the fields in the order SaveToFile writes them: three ints for the door-open, armed
	 * and re-arm delays, two UTF strings for the number and PIN, then two booleans.
	 */
	void LoadFromFile() {
		FileConnection fconn;
		
		try {
            fconn = (FileConnection)Connector.open("file:///a:/norvolia.dat",Connector.READ);
           	if( fconn.exists()) {
           		long sz = fconn.fileSize();
           		
               // Printed only if debug output is already on, because the stored flag is read
               // further down.
               DebugOut(new StringBuffer().append("\n\rnorvolia.dat filesize=").append(sz).append("\n\r").toString());
           		
               // The fixed part is 18 bytes: three 4-byte ints, two 2-byte UTF length prefixes and
               // two 1-byte booleans. The defaults "(not set)" and "0000" give 18+9+4 = 31 bytes,
               // which is inside the range. The upper bound of 96 leaves 78 bytes, or 39 one-byte
               // characters for each string.
               if(sz > 30 && sz < 97) { // a number and a PIN of up to 39 characters each
                    DataInputStream dis = fconn.openDataInputStream();
                    
                    DelayAfterDoorOpen = dis.readInt();
                    DelayArmed = dis.readInt();
                    DelayRearm = dis.readInt();
                    Number1 = dis.readUTF();
                    PINCode = dis.readUTF();
                    sendSMSOnReboot = dis.readBoolean();
                    DebugInfoToCOM = dis.readBoolean();
               } else {
               		tc65SerialPort.serialOut("Probably wrong contents of settings file; using defaults\n\r");
               }
           	} else {
           		tc65SerialPort.serialOut("Settings file not found; using defaults\n\r");
           	}
            fconn.close();
            
        } catch(IOException ioe) {
        	tc65SerialPort.serialOut(new StringBuffer().append("File read operation error: ").append(ioe.getMessage()).append("\n\r").toString());
        }
	}
	
	void SaveToFile() {
		FileConnection fconn;
				
		try {
            // Opened in the default read-write mode so the file can be created and truncated.
            fconn = (FileConnection)Connector.open("file:///a:/norvolia.dat");
           	if( !fconn.exists()) {
        		fconn.create();
           	}
           	if( fconn.exists()) {
           		// Truncating first drops any bytes left over from a longer earlier record.
           		fconn.truncate(0);
            
                DataOutputStream dos = fconn.openDataOutputStream();
                // This field order must match LoadFromFile.
                dos.writeInt(DelayAfterDoorOpen);
                dos.writeInt(DelayArmed);
                dos.writeInt(DelayRearm);
                dos.writeUTF(Number1);
                dos.writeUTF(PINCode);
                dos.writeBoolean(sendSMSOnReboot);
                dos.writeBoolean(DebugInfoToCOM);
                dos.close();
                tc65SerialPort.serialOut("\n\rThe \"norvolia.dat\" file has been saved to module file system\n\r");
           	} else {
           		tc65SerialPort.serialOut("Could not create output file, settings not stored\n\r");
           	}
            fconn.close();
            
        } catch(IOException ioe) {
        	tc65SerialPort.serialOut(new StringBuffer().append("File write operation error: ").append(ioe.getMessage()).append("\n\r").toString());
        }
	}
	
	/**
	 * Diagnostic messages pass through here and appear only when DebugInfoToCOM is on.
	 */
	void DebugOut(String strMsg) {
		if( DebugInfoToCOM ) {
			tc65SerialPort.serialOut(strMsg);
		}
	}
	
}
