/*
 * Stand-in for the Siemens TC65 module's AT command interpreter (com.siemens.icm.io.ATCommand),
 * for running the MIDlets off the module. One module is shared by every ATCommand: its SIM
 * (PIN from -Dtc65.pin, default 0000, 3 attempts), GPIO lines, SMS store and listeners.
 * Answers come in the module's own form; each command and its answer is logged as one line
 * on standard error. Unsolicited results are the lines appended to the file -Dtc65.events
 * while the program runs: a line of hex digits alone is an incoming SMS-DELIVER PDU.
 */
package com.siemens.icm.io;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

public class ATCommand
{
	static final String OK = "\r\nOK\r\n";
	static final String[] OK_COMMANDS = { "AT^SPIO", "AT^SCPIN", "AT^SCPOL", "AT+CMGF", "AT+CSCS", "AT+CPMS",
			"AT+CNMI", "ATH", "AT&F", "AT+COLP=1" };

	static final Vector listeners = new Vector();
	static final Vector unreadSMS = new Vector(); // "+CMGL: <index>,0,,<length>\r\n<PDU>"
	static final int[] io = new int[10];
	static int pinAttempts = 3;
	static int smsSent = 0;
	static int smsStored = 0;
	static boolean pduExpected = false;
	static Thread eventReader;

	public ATCommand(boolean csdSupport) throws ATCommandFailedException
	{
		synchronized (listeners) {
			final String events = System.getProperty("tc65.events");
			if (eventReader == null && events != null) {
				eventReader = new Thread() {
					public void run() {
						readEvents(new File(events));
					}
				};
				eventReader.setDaemon(true);
				eventReader.start();
			}
		}
	}

	public void addListener(ATCommandListener listener)
	{
		listeners.addElement(listener);
	}

	public String send(String cmd) throws ATCommandFailedException
	{
		synchronized (ATCommand.class) {
			String received = cmd;
			if (pduExpected && cmd.indexOf(26) != -1)
				cmd = cmd.substring(0, cmd.indexOf(26));
			String answer = answer(cmd.trim());
			System.err.println("AT " + oneLine(received) + " -> " + oneLine(answer));
			return answer;
		}
	}

	static String answer(String cmd)
	{
		if (pduExpected) {
			pduExpected = false;
			return "\r\n+CMGS: " + (++smsSent) + "\r\n" + OK;
		}
		String c = cmd.toUpperCase();
		try {
			if (c.equals("AT^SPIC"))
				return "\r\n^SPIC: " + pinAttempts + "\r\n" + OK;
			if (c.startsWith("AT+CPIN=")) {
				if (cmd.substring(8).equals(System.getProperty("tc65.pin", "0000"))) {
					pinAttempts = 3;
					return OK;
				}
				if (pinAttempts > 0)
					pinAttempts--;
				return "\r\n+CME ERROR: incorrect password\r\n";
			}
			if (c.startsWith("AT^SSIO=")) {
				int[] line = pair(c.substring(8));
				io[line[0]] = line[1];
				return OK;
			}
			if (c.startsWith("AT^SGIO="))
				return "\r\n^SGIO: " + io[Integer.parseInt(c.substring(8))] + "\r\n" + OK;
			if (c.startsWith("AT+CMGS=")) {
				pduExpected = true;
				return "\r\n> ";
			}
			if (c.equals("AT+CMGL=0")) {
				StringBuffer list = new StringBuffer();
				for (int i = 0; i < unreadSMS.size(); i++)
					list.append("\r\n").append(unreadSMS.elementAt(i));
				unreadSMS.removeAllElements();
				return list.length() == 0 ? OK : list.append("\r\n").append(OK).toString();
			}
			// Any voice dial answers OK at once. The module would set up a call, but here +COLP
			// only comes from the events file.
			if (c.startsWith("ATD") && c.endsWith(";"))
				return OK;
			for (int i = 0; i < OK_COMMANDS.length; i++)
				if (c.startsWith(OK_COMMANDS[i]))
					return OK;
		} catch (RuntimeException e) {
			// a malformed parameter: the module answers ERROR
		}
		return "\r\nERROR\r\n";
	}

	static int[] pair(String s)
	{
		int comma = s.indexOf(',');
		return new int[] { Integer.parseInt(s.substring(0, comma).trim()), Integer.parseInt(s.substring(comma + 1).trim()) };
	}

	static String oneLine(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= ' ')
				sb.append(c);
			else if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ')
				sb.append(' ');
		}
		return sb.toString().trim();
	}

	// follows the events file as lines are appended to it
	static void readEvents(File file)
	{
		long pos = file.length();
		StringBuffer line = new StringBuffer();
		try {
			for (;;) {
				Thread.sleep(100);
				if (file.length() <= pos)
					continue;
				RandomAccessFile f = new RandomAccessFile(file, "r");
				f.seek(pos);
				for (int b; (b = f.read()) != -1; pos++) {
					if (b != '\n') {
						line.append((char) b);
						continue;
					}
					event(line.toString().trim());
					line.setLength(0);
				}
				f.close();
			}
		} catch (Exception e) {
			System.err.println("Events file " + file + ": " + e);
		}
	}

	static void event(String line)
	{
		if (line.length() == 0)
			return;
		synchronized (ATCommand.class) {
			if (isPDU(line)) {
				int tpduLength = line.length() / 2 - 1 - Integer.parseInt(line.substring(0, 2), 16);
				unreadSMS.addElement("+CMGL: " + (++smsStored) + ",0,," + tpduLength + "\r\n" + line.toUpperCase());
				line = "+CMTI: \"SM\"," + smsStored;
			} else if (line.startsWith("^SCPOL:")) {
				int[] input = pair(line.substring(7));
				io[input[0]] = input[1];
			}
		}
		// Only ATEvent is ever called. The module also calls RINGChanged, DCDChanged, DSRChanged
		// and CONNChanged.
		for (int i = 0; i < listeners.size(); i++)
			((ATCommandListener) listeners.elementAt(i)).ATEvent(line);
	}

	static boolean isPDU(String line)
	{
		for (int i = 0; i < line.length(); i++)
			if (Character.digit(line.charAt(i), 16) == -1)
				return false;
		return line.length() % 2 == 0;
	}
}
