package tc65Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

// one walk through the TC65 demo's jobs, in order, on one module
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TC65TestTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Shared by every test in name order. The module state and the saved file carry over from one
	 * test to the next.
	 */
	static MidletRun run;

	@BeforeClass
	public static void start() throws Exception
	{
		run = new MidletRun(folder.getRoot());
		run.start("tc65Test.TC65Test");
	}

	@Test
	public void t1_startSendsPinAndSetsUpSms() throws Exception
	{
		run.expect("Starting...");
		run.expectAT("AT^SCPIN=1,0,1,0 -> OK");
		run.expect("I/O initialized.");
		run.expectAT("AT+CPIN=0000 -> OK");
		run.expectAT("AT+CMGF=0 -> OK");
		run.expectAT("AT+CNMI=1,1 -> OK");
		// A fresh folder holds no tc65test.dat, so there is no number yet.
		run.expect("Telephone number is bad or not set.");
	}

	@Test
	public void t2_ioMenuSetsGpio0AndRefusesSmsToBadNumber() throws Exception
	{
		run.type("\r8");
		run.expect("5 - Send test SMS in Russian (UCS2)");
		run.type("1");
		run.expectAT("AT^SSIO=0,1 -> OK");
		run.type("2");
		run.expectAT("AT^SSIO=0,0 -> OK");
		run.type("5");
		// The number is checked before any AT+CMGS, so the AT log must not show one.
		run.expect("Telephone number ((not set)) is bad or not set, cannot send SMS");
		assertFalse(run.atLogSince().contains("AT+CMGS"));
		run.type("0");
		run.expect("TC65 menu");
	}

	@Test
	public void t3_menuChangesAndSavesNumber() throws Exception
	{
		run.type("1");
		run.expect("Telephone number: (not set)");
		run.type("21");
		run.expect("Enter new telephone number:");
		run.type("+79161234567\r");
		run.expect("New telephone number: +79161234567");
		run.type("8");
		run.expect("The \"tc65test.dat\" file has been saved");
		// writeUTF stores a 2-byte length and then the text, so the number is the file's first
		// entry.
		DataInputStream saved = new DataInputStream(new FileInputStream(new File(folder.getRoot(), "tc65test.dat")));
		assertEquals("+79161234567", saved.readUTF());
		saved.close();
		run.type("0");
		run.expect("TC65 menu");
	}

	@Test
	public void t4_testSmsInUcs2ToNumber() throws Exception
	{
		run.type("85");
		run.expect("Message: Primer raboty s TS65.");
		// "Пример работы" in UCS2, after the + number's semi-octets
		run.expectAT("AT+CMGS=161 -> >");
		run.expectAT("0001000B919761214365F70008940" + "41F04400438043C043504400020044004300431043E0442044B");
		run.expect("Short message has been sent.");
		run.type("0");
	}

	@Test
	public void t5_eventsShown() throws Exception
	{
		run.event("RING");
		run.expect("New event: incoming ring");
		run.event("07919730071111F1040B919761981010F20000902111214584210AE8329BFD4697D9EC37");
		// After the +CMTI raised by the stub, the app fetches the message by listing unread SMS.
		run.expectAT("AT+CMGL=0 -> +CMGL: 1,0,,");
		run.expect("New incoming SMS from +79168901012 at 09/12/11,12:54:48: hellohello");
		run.event("+CREG: 1");
		// Any event the demo does not know is only echoed.
		run.expect("New event (not processed): +CREG: 1");
	}

	@Test
	public void t6_exitByMenuAndNextStartLoadsNumber() throws Exception
	{
		run.type("\r96");
		run.expect("TC65 test Java app application finished");
		run.expect("Java app closed");

		run.start("tc65Test.TC65Test");
		// 14 bytes: the 2-byte writeUTF length plus the 12 characters of +79161234567.
		run.expect("tc65test.dat filesize=14");
		run.expect("TC65 Java app is ready for operation.");
		run.type("\r1");
		run.expect("Telephone number: +79161234567");
	}
}
