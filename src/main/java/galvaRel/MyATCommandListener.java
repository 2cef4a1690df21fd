package galvaRel;

import com.siemens.icm.io.ATCommandListener;

import tc65Test.Tc65SerialPort;

public class MyATCommandListener implements ATCommandListener {
	String strMessage;
	Tc65SerialPort tc65SerialPort;
	boolean HasNewEvent = false;
	boolean ProcessIo = false;

	public MyATCommandListener(boolean bProcessIo, Tc65SerialPort tc65SerialPort) {
		this.tc65SerialPort = tc65SerialPort;
		this.ProcessIo = bProcessIo;
	}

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
		strMessage = event;
		HasNewEvent = true;
	}

	public void CONNChanged(boolean ring) {
	}

	public void DSRChanged(boolean ring) {
	}

	public void DCDChanged(boolean ring) {
	}
}
