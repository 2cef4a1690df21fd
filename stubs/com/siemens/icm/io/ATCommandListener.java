/*
 * Stand-in for the Siemens TC65 module: the listener of the AT command interpreter's
 * unsolicited results (com.siemens.icm.io.ATCommandListener), for running the MIDlets off the module.
 */
package com.siemens.icm.io;

public interface ATCommandListener
{
	void ATEvent(String event);

	void RINGChanged(boolean signalState);

	void DCDChanged(boolean signalState);

	void DSRChanged(boolean signalState);

	void CONNChanged(boolean signalState);
}
