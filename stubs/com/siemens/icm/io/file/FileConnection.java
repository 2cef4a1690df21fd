/*
 * Stand-in for the Siemens TC65 module's flash file API (com.siemens.icm.io.file.FileConnection),
 * for running the MIDlets off the module; org.microemu.cldc.file.Connection implements it.
 */
package com.siemens.icm.io.file;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection
{
	boolean exists();

	long fileSize() throws IOException;

	void create() throws IOException;

	void truncate(long byteOffset) throws IOException;
}
