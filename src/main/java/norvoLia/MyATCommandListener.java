/*
 * Receives unsolicited AT events from the module. Lines containing ^SCPOL: go to tc65Io when
 * ProcessIo is set and are dropped otherwise. Any other event is kept in strATCommand and flagged
 * for polling through hasNewEvent.
 */
package norvoLia;

import com.siemens.icm.io.ATCommandListener;

import tc65Test.Tc65SerialPort;

public class MyATCommandListener implements ATCommandListener {
	String strATCommand;
	Tc65SerialPort tc65SerialPort;
	boolean HasNewEvent = false;
	boolean ProcessIo = false;
	
	Tc65Io tc65Io;
	
	public MyATCommandListener(boolean bProcessIo, Tc65Io tc65Io, Tc65SerialPort tc65SerialPort) {
		this.tc65Io = tc65Io;
		this.tc65SerialPort = tc65SerialPort;
		this.ProcessIo = bProcessIo;
	}
	
	/**
	 * Clears the flag as it reports it, so each stored event is reported once; a newer event
	 * overwrites one not yet polled.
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

	public void ATEvent(String event) {
		if( event.indexOf("^SCPOL:") != -1 ) {
			if( ProcessIo ) { 
				tc65Io.OnReceiveSCPOL(event);
			}
		} else {
			strATCommand = event;
			HasNewEvent = true;
		}
			
		
	}

	public void CONNChanged(boolean conn) {
	}

	public void DSRChanged(boolean dsr) {
	}

	public void DCDChanged(boolean dcd) {
	}
		
}
