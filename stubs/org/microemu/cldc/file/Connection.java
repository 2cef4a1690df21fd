/*
 * Stand-in for the Siemens TC65 module's flash drive a:, for running the MIDlets off the module:
 * MicroEmulator's Connector opens "file:///a:/NAME" here, as the file NAME in the host folder
 * named by -Dtc65.fs (default: the working folder). What a program writes reaches the file when its
 * stream is flushed or closed.
 */
package org.microemu.cldc.file;

import com.siemens.icm.io.file.FileConnection;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, FileConnection
{
	File file;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
	{
		int pos = name.indexOf("a:/");
		if (pos == -1)
			throw new IOException("No such drive: " + name);
		Connection conn = new Connection();
		conn.file = new File(System.getProperty("tc65.fs", "."), name.substring(pos + 3));
		return conn;
	}

	public boolean exists()
	{
		return file.exists();
	}

	public long fileSize() throws IOException
	{
		return file.length();
	}

	public void create() throws IOException
	{
		file.createNewFile();
	}

	public void truncate(long byteOffset) throws IOException
	{
		RandomAccessFile f = new RandomAccessFile(file, "rw");
		f.setLength(byteOffset);
		f.close();
	}

	public InputStream openInputStream() throws IOException
	{
		return new FileInputStream(file);
	}

	public DataInputStream openDataInputStream() throws IOException
	{
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream() throws IOException
	{
		// FileOutputStream empties the file when opened. JSR-75's openOutputStream writes from the
		// start without shortening the file.
		return new BufferedOutputStream(new FileOutputStream(file)); // written to flash when flushed or closed
	}

	public DataOutputStream openDataOutputStream() throws IOException
	{
		return new DataOutputStream(openOutputStream());
	}

	public void close()
	{
	}
}
