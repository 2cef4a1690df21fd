/*
 * Opens the com0 serial connection at 115200 baud in the constructor and keeps its input and
 * output streams for byte reads and writes. The read methods catch IOException and return 0 or -1;
 * writes flush every call and print errors to System.out.
 */
package tc65Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;

public class Tc65SerialPort
{
	private CommConnection commConn;
	private InputStream inStream;
	private OutputStream outStream;

	public Tc65SerialPort() throws IOException
	{
		commConn=(CommConnection) Connector.open("comm:com0;baudrate=115200");
		inStream=commConn.openInputStream();
		outStream=commConn.openOutputStream();
	}

	// number of received bytes waiting to be read
	public int hasData()
	{
		try {
			return inStream.available();
		} catch (IOException e) {
			return 0;
		}
	}

	public int readByte()
	{
		try {
			return inStream.read();
		} catch (IOException e) {
			return -1;
		}
	}

	public void serialOut(byte[] outBytes)
	{
		try {
			outStream.write(outBytes);
			outStream.flush();
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	public void serialOut(String outString)
	{
		// Uses the platform's default character encoding.
		serialOut(outString.getBytes());
	}

	public void serialOut(char outChar)
	{
		// The cast keeps only the low eight bits of the char.
		serialOut(new byte[] { (byte) outChar });
	}
}
