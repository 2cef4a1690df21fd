/*
 * Starts the GalvaRel MIDlet, dials a USSD code typed on the serial port, feeds the module's +CUSD
 * reply as an event and expects it printed, then checks an unknown key and quitting.
 */
package galvaRel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tc65Test.MidletRun;

public class GalvaRelTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void ussdRequestAndReply() throws Exception
	{
		MidletRun run = new MidletRun(folder.getRoot());
		run.start("galvaRel.GalvaRel");
		run.expect("USSD receiver Java app started");
		run.expect("ready for operation");
		// Each frame is a backspace followed by the next of the characters | / - \.
		run.expect("\b|\b/\b-\b\\");

		run.type("*100#");
		run.expectAT("ATD*100#; -> OK");
		run.expect("atCommand.send() returns \r\nOK");
		run.event("+CUSD: 0,\"Balance 10.00\",15");
		run.expect("New event:+CUSD: 0,\"Balance 10.00\",15");

		run.type("x");
		run.expect("Unknown option.");
		run.type("Q");
		run.expect("Goodbye.");
	}
}
