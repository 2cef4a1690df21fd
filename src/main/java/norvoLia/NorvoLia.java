/*
 * Runs a GSM alarm as a MIDlet on two AT command channels. The constructor wires the serial
 * console, the settings menu thread, the I/O pins, SMS handling and the LED indicator thread.
 * startApp first retries the SIM PIN until it is accepted. It then runs a 150 ms polling loop that
 * moves between starting, disarmed and armed states from the button, door and window inputs. On an
 * alarm it sounds the siren, sends an SMS and dials the stored number, and it keeps going only
 * while the menu thread is alive.
 */
package norvoLia;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import tc65Test.SMSSendReceive;
import tc65Test.Tc65SerialPort;

/**
 * Main Class.
 */
public class NorvoLia extends MIDlet
{
	/**
	 * atCommand carries the alarm's own commands and URCs; atCommandForTc65Io is a second channel
	 * shared by MenuSettings and Tc65Io.
	 */
	ATCommand atCommand;
	ATCommand atCommandForTc65Io;

	MenuSettings menuSettings;
	MyATCommandListener atCommandListener;
	MyATCommandListener atioCommandListener;
	Tc65Io tc65Io;
	Tc65SerialPort tc65SerialPort;
	SMSSendReceive smsSendReceive;
	Indicator indicator;

	public NorvoLia()
	{
		try {
			atCommand = new ATCommand(false);
			atCommandForTc65Io = new ATCommand(false);
			tc65SerialPort = new Tc65SerialPort();

			menuSettings = new MenuSettings(tc65SerialPort, atCommandForTc65Io);
			tc65Io = new Tc65Io(atCommandForTc65Io, menuSettings);
			atCommandListener = new MyATCommandListener(false, tc65Io, tc65SerialPort);
			atioCommandListener = new MyATCommandListener(true, tc65Io, tc65SerialPort);
			smsSendReceive = new SMSSendReceive(atCommand, tc65SerialPort);
			indicator = new Indicator(tc65Io, OUTPUT_LED, tc65SerialPort);

			// Assigned before menuSettings.start() so the menu thread already sees the SMS object
			// when it begins running.
			menuSettings.smsSendReceive = smsSendReceive;
			tc65Io.atCommand.addListener(atioCommandListener);
			atCommand.addListener(atCommandListener);
			menuSettings.start();
			indicator.start();

			serialOut("\n\r\n\rGSM alarm Java app started (build 090815).\n\r");
		}
		catch (ATCommandFailedException e) {
			serialOut(e.getMessage());
			notifyDestroyed();
		}
		catch (Exception e) {
			System.out.println(e);
			notifyDestroyed();
		}

	}

	/**
	 * Pin numbers passed to Tc65Io; inputs are read through GetChanged, outputs driven with outIo.
	 */
	static final int INPUT_BUTTON = 2;
	static final int INPUT_DOOR = 3;
	static final int INPUT_WINDOW = 4;

	static final int OUTPUT_LED = 0;
	static final int OUTPUT_SIREN = 1;

	/**
	 * Main-loop ticks left before a forced ATH; 0 means no pending hang-up, and 50 ticks of 150 ms
	 * give roughly 7.5 s after dialing.
	 */
	int HangupTimer = 0;
	/**
	 * These flags keep each PIN error message to one printing across the repeated init() calls
	 * made by startApp.
	 */
	boolean PinErrorMsg1Displayed = false;
	boolean PinErrorMsg2Displayed = false;
	private int DebugMsgCount = 3;

	/**
	 * Returns true only once the SIM reports its PIN counter at 3 after the stored PIN was sent,
	 * and false on any AT failure or interrupt.
	 */
	boolean init()
	{
		boolean bRet = true;
		try {
			String str;
			
			menuSettings.DebugOut(atCommand.send("AT&F\r"));
			Thread.sleep(1000);

            str = atCommand.send("AT^SPIC\r");
            menuSettings.DebugOut(str);
            // The ERROR position is taken from the first query's response and later picks which
            // error message is shown.
            int pos = str.indexOf("^SPIC:");
            int posError = str.indexOf("ERROR");
            // remaining PIN attempts reported by "^SPIC:"; a PIN is only sent when all 3 are left
			char count = '2';
            if (pos != -1) {
            	// Skips "^SPIC:" plus one space, so "^SPIC: 3" yields '3'.
            	pos += 7;
    			count = str.charAt(pos);
            }
            else {
            	// display at most 3 debug messages
            	if (DebugMsgCount > 0) {
                    serialOut("DEBUG(init()): "+str+"\n\r");
                    DebugMsgCount--;            				
            	}
            }
			// Because the PIN is sent only with all attempts left, a wrong stored PIN costs at
			// most one attempt, and later retries just report the error.
			if (count == '3') {
				menuSettings.DebugOut(atCommand.send("AT+CPIN="+menuSettings.PINCode+"\r"));
				Thread.sleep(5000);
                str = atCommand.send("AT^SPIC\r");
				menuSettings.DebugOut(str);
	            pos = str.indexOf("^SPIC:");
	            if (pos != -1) {
	            	pos += 7;
	    			// After a wrong PIN the counter no longer reads 3, so the attempt counts as
	    			// failed.
	    			if (str.charAt(pos) != '3')
	    				bRet = false;
	            }
	            else {
	            	bRet = false;
	            }
			} 
			else {
				if (!PinErrorMsg1Displayed) {
					PinErrorMsg1Displayed = true;
					if (posError != -1)
						serialOut("ERROR: Something is wrong with SIM card (maybe not accepted by operator).\n\r");
					else
						serialOut("ERROR: PIN enter attempts is less than 3. Probably wrong PIN is used.\n\r");
				}				
				bRet = false;
			}
		} catch (ATCommandFailedException e) {
			serialOut("ERROR: init failed\n\r");
			bRet = false;
		} catch (InterruptedException e) {
			serialOut("ERROR: init interrupted\n\r");
			bRet = false;
		}
		return bRet;
	}
	
	void serialOut(String str)
	{
		tc65SerialPort.serialOut(str.getBytes());	
	}

	void serialOut(byte[] data)
	{
		tc65SerialPort.serialOut(data);
	}

	/**
	 * Blocks for the whole lifetime of the alarm and calls destroyApp itself when the menu thread
	 * stops or the PIN wait is interrupted.
	 */
	public void startApp() throws MIDletStateChangeException
	{
		if(tc65Io.initIo())
			menuSettings.DebugOut("\n\rI/O initialized.\n\r");
		else
			menuSettings.DebugOut("\n\rERROR initialization I/O!\n\r");

		serialOut("\n\rSending PIN " + menuSettings.PINCode + "(wait 6 sec).\n\r");
		boolean bPinOK = false;
		while(!bPinOK) {
			bPinOK = init();
			if(!bPinOK) {
				if (!PinErrorMsg2Displayed) {
					PinErrorMsg2Displayed = true;
					serialOut("PIN code " + menuSettings.PINCode + " is PROBABLY invalid. Change PIN and try again.\n\r");
				}
				// With the indicator's 15-bit cycle this mask gives one 150 ms off slot and 14 on
				// slots.
				indicator.SetMask(0xFFFE);
			}
			// The menu thread's liveness is the app's run flag, so quitting the menu also ends the
			// PIN retry loop.
			if(!menuSettings.isAlive()) {
				destroyApp(true);
				return;
			}
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				destroyApp(true);
				return;
			}
		}

		smsSendReceive.init();

		char FirstCharOfNumber = menuSettings.Number1.charAt(0);
		// A number counts as set only if it starts with '+' or '8'.
		if (FirstCharOfNumber != '+' && FirstCharOfNumber != '8') {
			serialOut("Telephone number is wrong or not set, cannot start normally.\n\r"
					+ "Use menu to enter and save telephone number.\r\n"
					+ "Press ENTER to see menu.\r\n" + "\r\n");
		} else {
			serialOut("GSM alarm (build 0.14) is ready for operation.\n\r"
					+ "Press ENTER to see menu.\n\r" +
					"\n\r");
		}


		// Clears input changes gathered during startup so they don't trigger the first state.
		tc65Io.ResetAllInputs();
		try {
			// Enables +COLP connected-line reports, which ProcessUnsolicitedEvents uses to hang up
			// as soon as a dialed call connects.
			menuSettings.DebugOut(atCommand.send("AT+COLP=1\r"));
		}
		catch(IllegalStateException e) {
			e.printStackTrace();
		}
		catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch(ATCommandFailedException e) {
			e.printStackTrace();
		}

		// SMS polling fires when this reaches 20 and it resets at 30, so new SMS are polled once
		// every 30 ticks, about 4.5 s.
		int countLoops = 0;

		final int STARTING = 1;
		final int DISARMED = 2;
		final int ARMED = 3;

		int state = STARTING;

		// Alternating bits make the LED toggle every 150 ms while no valid number is set.
		indicator.SetMask(0x5555);

		while(menuSettings.isAlive()) {
			try {
				Thread.sleep(150);
				countLoops++;

				// Read again on every tick so a number saved from the menu takes effect without a
				// restart.
				FirstCharOfNumber = menuSettings.Number1.charAt(0);

				switch (state) {
				case STARTING:
					if (FirstCharOfNumber == '+' || FirstCharOfNumber == '8') {
						state = DISARMED;
						indicator.SetMask(0x0001);
						if (menuSettings.sendSMSOnReboot)
							NotifyOnEvent(menuSettings.Number1, "Сигнализация перезагружена и готова к работе. Снято с охраны.");
					}
					break;

				case DISARMED:
					// Reapplied on every tick so the single short blink is restored after the
					// alarm branches change the mask.
					indicator.SetMask(0x0001);
					if(tc65Io.GetChanged(INPUT_BUTTON)) {
						menuSettings.DebugOut("\n\rButton pressed\n\r");
						indicator.SetMask(0x5555);
						state = ARMED;
						// The exit delay ignores the button, and it blocks the loop, so URCs and
						// the hang-up timer wait until it ends.
						Wait(menuSettings.DelayArmed, false);
						
						indicator.SetMask(0x0005);
						NotifyOnEvent(menuSettings.Number1, "Поставлено на охрану.");
						tc65Io.ResetAllInputs();
					}
					break;
				case ARMED:
					if(tc65Io.GetChanged(INPUT_BUTTON)) {
						menuSettings.DebugOut("\n\rButton pressed\n\r");
						tc65Io.ResetAllInputs();
						state = DISARMED;
					}

					// A door change allows DelayAfterDoorOpen seconds for a button press to disarm
					// before the siren starts.
					if(tc65Io.GetChanged(INPUT_DOOR)) {
						menuSettings.DebugOut("\n\rDoor open\n\r");
						indicator.SetMask(0x3333);
						if(Wait(menuSettings.DelayAfterDoorOpen))
						{
							tc65Io.ResetAllInputs();
							state = DISARMED;
						}
						else
						{
							indicator.SetMask(0x5555);
							tc65Io.outIo(OUTPUT_SIREN, true);
							NotifyOnEvent(menuSettings.Number1, "ОТКРЫТА ДВЕРЬ.");
							// The siren stays on for DelayRearm seconds unless the button stops it
							// early; either way it is switched off and the armed blink pattern is
							// restored.
							if(Wait(menuSettings.DelayRearm))
							{
								tc65Io.ResetAllInputs();
								state = DISARMED;
							}
							indicator.SetMask(0x0005);
							tc65Io.outIo(OUTPUT_SIREN, false);
						}
					}

					// A window change has no entry delay and sounds the siren at once.
					if(tc65Io.GetChanged(INPUT_WINDOW)) {
						menuSettings.DebugOut("\n\rWindow open\n\r");
						indicator.SetMask(0x5555);
						tc65Io.outIo(OUTPUT_SIREN, true);
						NotifyOnEvent(menuSettings.Number1, "ОТКРЫТО ОКНО.");
						if(Wait(menuSettings.DelayRearm)) {
							state = DISARMED;
							tc65Io.ResetAllInputs();
						}
						tc65Io.outIo(OUTPUT_SIREN, false);
						indicator.SetMask(0x0005);
					}
					break;
				default:
					state = STARTING;
					break;
				}

				// Runs on every tick in every state, but not while a Wait call is blocking.
				ProcessUnsolicitedEvents();

				if(countLoops == 20)
				{
					smsSendReceive.PollNewSMS();
				}
				if(countLoops >= 30) {
					countLoops = 0;
				}

				// hang up 50 loops after dialing
				if(HangupTimer == 1) {
					menuSettings.DebugOut("Hanging up on timeout:" + atCommand.send("ATH\r"));
					HangupTimer = 0;
				} else if(HangupTimer > 0) {
					HangupTimer--;
				}
			}
			catch(Exception ioe) {
				serialOut("Excp " + ioe.getMessage() + ">");
			}
		}
		serialOut("\n\rJava app closed");
		destroyApp(true);

	}

	/**
	 * Handles one pending URC from the main channel per call, chosen by substring match; +CMTI
	 * reads the new SMS, and anything else unmatched is only logged.
	 */
	void ProcessUnsolicitedEvents()
	{
		if(atCommandListener.hasNewEvent())
		{
			menuSettings.DebugOut("\n\rURC: "+atCommandListener.strATCommand + "\n\r");
			if(atCommandListener.strATCommand.indexOf("RING") != -1) {
				// incoming call: ignored
			} else if(atCommandListener.strATCommand.indexOf("+CMTI:") != -1) {
				if(smsSendReceive.receiveSMS()) {
			    	menuSettings.DebugOut("\n\rNew incoming SMS from " + smsSendReceive.pdu.smsSenderID + " at " + smsSendReceive.pdu.smsTime + ": " + smsSendReceive.pdu.smsText + "\n\r");
				}
			}
			else if(atCommandListener.strATCommand.indexOf("+COLP:") != -1)
			{
				// hang up once the dialed call is connected
				try {
					atCommand.send("ATH\r");
				}
				catch(IllegalStateException e) {
					e.printStackTrace();
				}
				catch(IllegalArgumentException e) {
					e.printStackTrace();
				}
				catch(ATCommandFailedException e) {
					e.printStackTrace();
				}
			} else {
				menuSettings.DebugOut("\n\rNew event (not processed): "+atCommandListener.strATCommand + "\n\r");
			}
		}
	}

	/**
	 * Methods of MIDlet.
	 */
	public void pauseApp()
	{}

	/**
	 * Sets the flag and joins the indicator thread before closeIo, so the LED thread cannot drive
	 * a pin after I/O is closed; the join lasts up to one 150 ms tick.
	 */
	public void destroyApp(boolean cond)
	{
		indicator.bTerminateThread = true;
		try
		{
			indicator.join();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		tc65Io.closeIo();
		menuSettings.close();
		notifyDestroyed();
	}

	// send an SMS and then dial the number
	private void NotifyOnEvent(String num, String msg)
	{
		// Only the debug copy is transliterated; the SMS itself is sent with the original Cyrillic
		// text.
		menuSettings.DebugOut("\n\rMessage: "+ Translit(msg) + "\n\r");
		smsSendReceive.sendSMS(num, msg);
		try {
			// The trailing ';' makes ATD a voice call; HangupTimer ends it if no +COLP hang-up
			// happens first.
			menuSettings.DebugOut(atCommand.send("ATD" + num + ";\r"));
			HangupTimer = 50;
		}
		catch(IllegalStateException e) {
			e.printStackTrace();
		}
		catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch(ATCommandFailedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Maps each character from U+0410 to U+044F to one Latin letter or an apostrophe and passes
	 * all others through unchanged, so the length never changes; for example "ОКНО" becomes
	 * "OKNO".
	 */
	private String Translit(String text)
	{
		StringBuffer sb = new StringBuffer(text.length()+10);

		for (int i=0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '\u0410': c = 'A'; break;
				case '\u0411': c = 'B'; break;
				case '\u0412': c = 'V'; break;
				case '\u0413': c = 'G'; break;
				case '\u0414': c = 'D'; break;
				case '\u0415': c = 'E'; break;
				case '\u0416': c = 'Z'; break;
				case '\u0417': c = 'Z'; break;
				case '\u0418': c = 'I'; break;
				case '\u0419': c = 'J'; break;
				case '\u041A': c = 'K'; break;
				case '\u041B': c = 'L'; break;
				case '\u041C': c = 'M'; break;
				case '\u041D': c = 'N'; break;
				case '\u041E': c = 'O'; break;
				case '\u041F': c = 'P'; break;
				case '\u0420': c = 'R'; break;
				case '\u0421': c = 'S'; break;
				case '\u0422': c = 'T'; break;
				case '\u0423': c = 'U'; break;
				case '\u0424': c = 'F'; break;
				case '\u0425': c = 'H'; break;
				case '\u0426': c = 'C'; break;
				case '\u0427': c = 'H'; break;
				case '\u0428': c = 'S'; break;
				case '\u0429': c = 'S'; break;
				case '\u042A': c = '\''; break;
				case '\u042B': c = 'Y'; break;
				case '\u042C': c = '\''; break;
				case '\u042D': c = 'E'; break;
				case '\u042E': c = 'U'; break;
				case '\u042F': c = 'A'; break;

				case '\u0430': c = 'a'; break;
				case '\u0431': c = 'b'; break;
				case '\u0432': c = 'v'; break;
				case '\u0433': c = 'g'; break;
				case '\u0434': c = 'd'; break;
				case '\u0435': c = 'e'; break;
				case '\u0436': c = 'z'; break;
				case '\u0437': c = 'z'; break;
				case '\u0438': c = 'i'; break;
				case '\u0439': c = 'j'; break;
				case '\u043A': c = 'k'; break;
				case '\u043B': c = 'l'; break;
				case '\u043C': c = 'm'; break;
				case '\u043D': c = 'n'; break;
				case '\u043E': c = 'o'; break;
				case '\u043F': c = 'p'; break;
				case '\u0440': c = 'r'; break;
				case '\u0441': c = 's'; break;
				case '\u0442': c = 't'; break;
				case '\u0443': c = 'u'; break;
				case '\u0444': c = 'f'; break;
				case '\u0445': c = 'h'; break;
				case '\u0446': c = 'c'; break;
				case '\u0447': c = 'h'; break;
				case '\u0448': c = 's'; break;
				case '\u0449': c = 's'; break;
				case '\u044A': c = '\''; break;
				case '\u044B': c = 'y'; break;
				case '\u044C': c = '\''; break;
				case '\u044D': c = 'e'; break;
				case '\u044E': c = 'u'; break;
				case '\u044F': c = 'a'; break;
			}
			sb.append(c);
		}

		return sb.toString();
	}

	private boolean Wait(int seconds)
	{
		return Wait(seconds, true);
	}

	// true if button pressed
	private boolean Wait(int seconds, boolean AbortOnButton)
	{
		boolean pressed = false;
		try
		{
			for(int i=0;i<seconds;i++) {
				Thread.sleep(1000);
				if(AbortOnButton && tc65Io.GetChanged(INPUT_BUTTON)) {
					// exit
					i = seconds;
					pressed = true;
				}
			}
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return pressed;
	}
}
