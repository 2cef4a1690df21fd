package galvaRel;

import com.siemens.icm.io.ATCommandListener;

import tc65Test.Tc65SerialPort;

/**
 * Keeps only the newest unsolicited AT result. All other line-change callbacks do nothing.
 */
public class MyATCommandListener implements ATCommandListener {
	String strMessage;
	boolean HasNewEvent = false;

	// every event is kept for GalvaRel: there is no I/O to process and nothing printed here
	public MyATCommandListener(boolean bProcessIo, Tc65SerialPort tc65SerialPort) {
	}

	/**
	 * Reports an event once: the flag is cleared on reading, so the next call gives false until
	 * ATEvent runs again.
	 */
	public boolean hasNewEvent() {
		if( HasNewEvent ) {
			HasNewEvent = false;
			return true;
		}
		else {
			return false;
		}
	}

	public void RINGChanged(boolean ring) {
	}

	/**
	 * An event not yet read is overwritten by a later one.
	 */
	public void ATEvent(String event) {
		strMessage = event;
		HasNewEvent = true;
	}

	public void CONNChanged(boolean conn) {
	}

	public void DSRChanged(boolean dsr) {
	}

	public void DCDChanged(boolean dcd) {
	}
}
