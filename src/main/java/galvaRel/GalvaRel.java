/*
 * A MIDlet that reads single characters from a serial port, builds a USSD code from '*' and
 * digits, and on '#' sends it as an ATD dial command through an ATCommand, echoing the returned
 * text. The constructor wires the ATCommand to a listener that shares the same serial port.
 * startApp polls every 250 ms, handles at most one character, then reports any listener event and
 * advances a spinner. 'Q' ends the loop and destroys the MIDlet.
 */
package galvaRel;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import tc65Test.Tc65SerialPort;

public class GalvaRel extends MIDlet {
  
	int Animation = 0; //used in Animate() to process a rotating bar animation
	ATCommand    atCommand;
	MyATCommandListener atCommandListener;
	Tc65SerialPort      tc65SerialPort;
	String              strUSSD;

	/**
	 * If any setup step throws, the MIDlet asks to be destroyed.
	 */
	public GalvaRel() {
		try {
			atCommand  = new ATCommand(false);
			tc65SerialPort = new Tc65SerialPort();
			atCommandListener = new MyATCommandListener(false, tc65SerialPort);
			strUSSD = new String();
			atCommand.addListener(atCommandListener);
			serialOut("\n\r\n\rUSSD receiver Java app started (090814).\n\r");
		} catch (ATCommandFailedException e) {
			serialOut(e.getMessage());
			notifyDestroyed();
		} catch (Exception e) {
    		System.out.println(e);
			notifyDestroyed();
			}
	}

	void serialOut(String s) {
		tc65SerialPort.serialOut(s.getBytes());
	}

	void serialOut(byte[] bytes) {
		tc65SerialPort.serialOut(bytes);
	}

	// --------------
	//  Main loop
	// --------------
	public void startApp() throws MIDletStateChangeException {
		boolean bEnd = false;
		int ch;
		serialOut("USSD receiver (build 0.1) is ready for operation.\n\r"
				+ "Enter USSD starting with * and ending with #, press Q to quit.\n\r\n\r");
		while (!bEnd) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			/* Check COM port if any pending input */
			if (tc65SerialPort.hasData() > 0) {
				/* read a character and evaluate it as a command */
				ch = tc65SerialPort.readByte();
				switch(ch) {
				case '*':
					// '*' resets the buffer, so digits typed before it are discarded.
					strUSSD = "*";
				break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					// Digits are appended without a length limit; typing "*", "1", "0", "0", "#"
					// sends "ATD*100#;".
					strUSSD += (char) ch;
				break;
				case '#':
					serialOut("Sending ATD" + strUSSD + "#;...\r\n");
					try {
						// The '#' and ';' are added here, so strUSSD never holds them; strUSSD is
						// not cleared afterwards, so another '#' resends the same code.
						String strErr = atCommand.send("ATD" + strUSSD + "#;" + "\r" + "\r\n");
						serialOut("atCommand.send() returns " + strErr);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (ATCommandFailedException e) {
						e.printStackTrace();
					}
				break;
				case 'q':
				case 'Q':
					bEnd = true;
				break;
				case '\r':
				case '\n':
				break;
				default:
					serialOut("Unknown option. Press R to send \"*100#\" request, Q to quit.\n\r");
				break;
			
				}
			}
			// Runs on every tick, whether or not a character arrived.
			ProcessUnsolicitedEvents();
			Animate();
		}
		serialOut("\r\nGoodbye.\r\n");
		destroyApp(true);
		}


	// --------------------------
	//  Makes a rotating bar
	// --------------------------
	void Animate () {
		switch (Animation) {
			// The leading backspace overwrites the previous bar character, so the bar turns in
			// place.
			case 0: serialOut("\b|"); break;
			case 1: serialOut("\b/"); break;
			case 2: serialOut("\b-"); break;
			case 3: serialOut("\b\\"); break;
		}
		Animation++;
		// Wraps the counter back to 0 after 3, giving a four-step cycle.
		if (Animation > 3) Animation = 0;
	}

	void ProcessUnsolicitedEvents() {
		if (atCommandListener.hasNewEvent()) {
			serialOut("\n\rNew event:" + atCommandListener.strMessage + "\n\r");
			}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
