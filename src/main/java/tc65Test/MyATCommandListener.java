/*
 * Receives unsolicited AT events, keeping only the latest event text and setting a flag. The
 * line-state callbacks ignore their changes.
 */
package tc65Test;

import com.siemens.icm.io.ATCommandListener;

public class MyATCommandListener implements ATCommandListener
{
	String strATCommand;
	boolean HasNewEvent=false;

	// TC65Test prints the events itself
	public MyATCommandListener(Tc65SerialPort tc65SerialPortRef)
	{
	}

	/**
	 * Reports a pending event once and clears the flag. Several events before a poll count as one,
	 * and only the last text is kept.
	 */
	public boolean hasNewEvent()
	{
		if(HasNewEvent)
		{
			HasNewEvent=false;
			return true;
		}
		return false;
	}

	public void ATEvent(String event)
	{
		strATCommand=event;
		HasNewEvent=true;
	}

	public void RINGChanged(boolean ring)
	{
	}

	public void DCDChanged(boolean dcd)
	{
	}

	public void DSRChanged(boolean dsr)
	{
	}

	public void CONNChanged(boolean conn)
	{
	}
}
