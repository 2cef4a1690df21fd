/*
 * Stand-in for the Siemens TC65 module's serial port, for running the MIDlets off the module:
 * MicroEmulator's Connector opens "comm:..." here, wired to this process's standard input and output.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, CommConnection
{
	int baudRate = 115200;

	/**
	 * Name, mode and timeouts are ignored here. MicroEmulator opens the named serial port.
	 */
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
	{
		return this;
	}

	public InputStream openInputStream()
	{
		return System.in;
	}

	public DataInputStream openDataInputStream()
	{
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream()
	{
		return System.out;
	}

	public DataOutputStream openDataOutputStream()
	{
		return new DataOutputStream(openOutputStream());
	}

	public int getBaudRate()
	{
		return baudRate;
	}

	public int setBaudRate(int baudrate)
	{
		int old = baudRate;
		baudRate = baudrate;
		return old;
	}

	public void close()
	{
	}
}
