package tc65Test;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import org.microemu.app.Headless;

/**
 * Runs a MIDlet as its start command does, in MicroEmulator's headless host, with the serial port
 * (standard input and output), the module's events file and its AT log (standard error) in the test's hands.
 * The flash drive and the events file live in one folder for the whole test class, as the module does.
 */
public class MidletRun
{
	final ByteArrayOutputStream serial = new ByteArrayOutputStream();
	final ByteArrayOutputStream atLog = new ByteArrayOutputStream();
	final File events;
	/**
	 * Offsets just past the last text found in serial and atLog. Searches start from there.
	 */
	int serialSeen, atLogSeen;
	PipedOutputStream keys;

	public MidletRun(File folder) throws IOException
	{
		events = new File(folder, "events.txt");
		events.createNewFile();
		// Set before the MIDlet starts, because the stubs read these to find the drive and the
		// events file.
		System.setProperty("tc65.fs", folder.getPath());
		System.setProperty("tc65.events", events.getPath());
		// Autoflush, so what is printed reaches the buffers the tests search.
		System.setOut(new PrintStream(serial, true));
		System.setErr(new PrintStream(atLog, true));
	}

	public void start(final String midlet) throws IOException
	{
		keys = new PipedOutputStream();
		// A fresh pipe for each start, so a second start after the MIDlet quits gets its own keys.
		System.setIn(new PipedInputStream(keys));
		Thread host = new Thread() {
			public void run() {
				Headless.main(new String[] { "--usesystemclassloader", "--quiet", midlet });
			}
		};
		// A daemon, so a MIDlet that never quits does not keep the test JVM alive.
		host.setDaemon(true);
		host.start();
	}

	/** Types on the serial port; CR is Enter. */
	public void type(String keysTyped) throws IOException
	{
		keys.write(keysTyped.getBytes());
		keys.flush();
	}

	/** Appends a line to the events file, as the module would report it. */
	public void event(String line) throws IOException
	{
		FileWriter w = new FileWriter(events, true);
		w.write(line + "\n");
		w.close();
	}

	/** Waits for the text in what the program printed since the last text found there. */
	public void expect(String text) throws InterruptedException
	{
		serialSeen = find(serial, serialSeen, text);
	}

	/** Waits for the AT command (and the start of its answer) received since the last one found. */
	public void expectAT(String command) throws InterruptedException
	{
		atLogSeen = find(atLog, atLogSeen, "AT " + command);
	}

	/** What the program printed since the last text found, after waiting the given time. */
	public String printedWithin(int millis) throws InterruptedException
	{
		Thread.sleep(millis);
		return tail(serial, serialSeen);
	}

	/** The AT commands received since the last one found; they count as found from now on. */
	public String atLogSince()
	{
		String since = tail(atLog, atLogSeen);
		atLogSeen += since.length();
		return since;
	}

	static String tail(ByteArrayOutputStream stream, int from)
	{
		return stream.toString().substring(from);
	}

	static int find(ByteArrayOutputStream stream, int from, String text) throws InterruptedException
	{
		// Polls every 50 ms, for up to 60 seconds, before failing the test.
		for (int waited = 0; waited < 60000; waited += 50) {
			int pos = tail(stream, from).indexOf(text);
			if (pos != -1)
				return from + pos + text.length();
			Thread.sleep(50);
		}
		fail("\"" + text + "\" not found in:\n" + tail(stream, from));
		// Not reached, because fail throws.
		return from;
	}
}
