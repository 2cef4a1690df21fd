package tc65Test;

import com.siemens.icm.io.ATCommandListener;

public class MyATCommandListener implements ATCommandListener
{
	String strATCommand;
	Tc65SerialPort tc65SerialPort;
	boolean HasNewEvent=false;

	public MyATCommandListener(Tc65SerialPort tc65SerialPortRef)
	{
		tc65SerialPort=tc65SerialPortRef;
	}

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
