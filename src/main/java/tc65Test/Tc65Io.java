/*
 * Sets up and releases a GPIO output by sending AT commands through the ATCommand it is given.
 * Failures are written to the serial port, and initIo then returns false.
 */
package tc65Test;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;

// GPIO0, the output that the I/O menu drives
public class Tc65Io
{
	ATCommand atCommand;
	Tc65SerialPort tc65SerialPort;

	public Tc65Io(ATCommand at,Tc65SerialPort tc65SerialPortRef)
	{
		atCommand=at;
		tc65SerialPort=tc65SerialPortRef;
	}

	public boolean initIo()
	{
		try
		{
			// If this command fails, the pin command below is skipped.
			atCommand.send("AT^SPIO=1\r");
			atCommand.send("AT^SCPIN=1,0,1,0\r");
		}
		catch (ATCommandFailedException e)
		{
			tc65SerialPort.serialOut("ERROR: I/O init failed\n\r");
			return false;
		}
		return true;
	}

	public void closeIo()
	{
		try
		{
			atCommand.send("AT^SPIO=0\r");
		}
		catch (ATCommandFailedException e)
		{
			tc65SerialPort.serialOut("ERROR: I/O cleanup failed\n\r");
		}
	}
}
