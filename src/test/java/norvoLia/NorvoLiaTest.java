/*
 * The tests share one MidletRun and one temporary folder for the whole class, and the
 * name-ascending order makes each test begin where the previous one left the app, so they only
 * pass when run together in order. Inputs are driven by ^SCPOL lines appended to the events file
 * and by keys typed on the serial port; AT commands are checked in the stub module's log. The
 * settings saved in n2 are what the restart in n8 loads back.
 */
package norvoLia;

import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import tc65Test.MidletRun;

// one walk through the GSM alarm's jobs, in order, on a module whose PIN is not the app's default
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NorvoLiaTest
{
	/**
	 * Length 0B is 11 digits, type 91 is international, then swapped semi-octets: 97 61 21 43 65
	 * F7 read 79 16 12 34 56 7F, the F padding the odd digit count.
	 */
	static final String NUMBER_PDU = "0B919761214365F7"; // +79161234567
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Static so that every test drives the same running app.
	 */
	static MidletRun run;

	@BeforeClass
	public static void start() throws Exception
	{
		// Set before the start, so the stub module rejects the app's default 0000 and accepts only
		// 12345678.
		System.setProperty("tc65.pin", "12345678");
		run = new MidletRun(folder.getRoot());
		run.start("norvoLia.NorvoLia");
	}

	// the input goes low and back high: the button pressed and let go, the door or window opened
	static void pulse(String input) throws Exception
	{
		// The stub stores each level in its io table before passing the line to the listeners, so
		// the input reads 0 and then 1.
		run.event("^SCPOL: " + input + ",0");
		run.event("^SCPOL: " + input + ",1");
	}

	@Test
	public void n1_startSetsUpIoAndReportsWrongPin() throws Exception
	{
		run.expect("GSM alarm Java app started");
		run.expectAT("AT^SCPOL=1,2 -> OK");
		run.expectAT("AT^SCPOL=1,3 -> OK");
		run.expectAT("AT^SCPOL=1,4 -> OK");
		// Three PIN attempts left before the first wrong try.
		run.expectAT("AT^SPIC -> ^SPIC: 3");
		run.expectAT("AT+CPIN=0000 -> +CME ERROR");
		run.expect("PIN code 0000 is PROBABLY invalid");
		run.expectAT("AT^SSIO=0,1"); // the LED blinks
		run.expectAT("AT^SSIO=0,0");
	}

	@Test
	public void n2_menuChangesSettingsAndSavesThem() throws Exception
	{
		run.type("\r");
		run.expect("GSM alarm menu");
		run.type("2");
		run.expect("Change settings menu");
		run.type("5");
		run.type("12345678\r");
		run.expect("New PIN code: 12345678");
		run.type("1");
		run.type("+79161234567\r");
		run.expect("New telephone number: +79161234567");
		run.type("2");
		run.type("1s\r"); // not a number: the delay stays
		run.expect("New delay before armed state: 10");
		run.type("2");
		run.type("1\r");
		run.expect("New delay before armed state: 1");
		run.type("3");
		run.type("2\r");
		run.expect("New alarm delay after door open: 2");
		run.type("4");
		run.type("1\r");
		run.expect("New re-arm delay: 1");
		run.type("1");
		run.type("\r"); // an empty entry keeps the number
		run.expect("New telephone number: +79161234567");
		run.type("D");
		run.expect("Show debug info = true");
		run.type("x");
		run.expect("Unknown command!");
		run.type("8");
		// The file lands in the temporary folder through tc65.fs and stays there for the restart
		// in n8.
		run.expect("The \"norvolia.dat\" file has been saved");
		run.type("0");
		run.type("1");
		run.expect("Telephone number: +79161234567");
	}

	@Test
	public void n3_rightPinFromPinMenuLetsStartGoOn() throws Exception
	{
		run.type("6");
		run.expect("Current PIN is: 12345678");
		run.type("1");
		run.expectAT("AT+CPIN=12345678 -> OK");
		run.expectAT("AT+CMGF=0 -> OK");
		run.expect("GSM alarm (build 0.14) is ready for operation.");
		run.expectAT("AT+COLP=1 -> OK");
		// disarmed: SMS on reboot, then a call
		run.expectAT("AT+CMGS=135 -> >");
		// Only the start of the PDU is matched: SCA 00, first octet 01, reference 00, the number,
		// PID 00, DCS 08 (UCS2), then length 7A = 122 octets; 2 + 8 + 3 + 122 gives the 135 of
		// AT+CMGS.
		run.expectAT("000100" + NUMBER_PDU + "00087A04210438043304"); // "Сиг" in UCS2
		run.expectAT("ATD+79161234567; -> OK");
	}

	@Test
	public void n4_testMenuSwitchesOutputsAndSendsTestSms() throws Exception
	{
		run.type("08");
		run.expect("9 - Send test SMS to +79161234567");
		run.type("3");
		run.expectAT("AT^SSIO=1,1 -> OK");
		run.type("4");
		run.expectAT("AT^SSIO=1,0 -> OK");
		run.type("9");
		// The length is left open; only the command itself is matched.
		run.expectAT("AT+CMGS=");
		// Length 68 is 104 octets, 52 UCS2 characters.
		run.expectAT("000100" + NUMBER_PDU + "000868041F0440043E043204350440043A0430"); // "Проверка" in UCS2
		run.type("0");
	}

	@Test
	public void n5_buttonArmsDoorAndWindowRaiseAlarm() throws Exception
	{
		pulse("2");
		run.expect("Message: Postavleno na ohranu.");
		run.expectAT("ATD+79161234567; -> OK");
		// Reports the dialled number as answered; the test then expects the app to hang up.
		run.event("+COLP: \"+79161234567\",145");
		run.expectAT("ATH -> OK");

		pulse("3");
		run.expect("Door open");
		run.expectAT("AT^SSIO=1,1 -> OK");
		run.expect("Message: OTKRYTA DVER'.");
		run.expectAT("000100" + NUMBER_PDU + "00081C041E0422041A0420042B04220410"); // "ОТКРЫТА" in UCS2
		run.expectAT("ATD+79161234567; -> OK");
		run.expectAT("AT^SSIO=1,0 -> OK");

		pulse("4");
		run.expect("Window open");
		run.expectAT("AT^SSIO=1,1 -> OK");
		run.expect("Message: OTKRYTO OKNO.");
		run.expectAT("AT^SSIO=1,0 -> OK");
	}

	@Test
	public void n6_buttonDisarmsAlsoWithinDoorDelay() throws Exception
	{
		pulse("2"); // armed: disarms
		run.expect("Button pressed");
		pulse("2"); // disarmed: arms again
		run.expect("Message: Postavleno na ohranu.");
		run.expectAT("ATD+79161234567; -> OK");
		// Half a second between arming and opening the door.
		Thread.sleep(500);

		pulse("3");
		run.expect("Door open");
		pulse("2");
		// Pressing the button during the door delay must leave three seconds with no message and
		// output 1 never switched on.
		assertFalse(run.printedWithin(3000).contains("Message:"));
		assertFalse(run.atLogSince().contains("AT^SSIO=1,1"));
		pulse("2"); // disarmed: arms again
		run.expect("Message: Postavleno na ohranu.");
	}

	@Test
	public void n7_incomingSmsIsRead() throws Exception
	{
		// Marks the whole AT log as seen, so the next match must be a poll made from now on.
		run.atLogSince();
		run.expectAT("AT+CMGL=0 -> OK"); // just polled: no poll in the next 4 seconds
		// An even-length all-hex line: the stub stores it as unread with a TPDU length of 36 - 1 -
		// 7 = 28 octets and reports +CMTI; UDL 0A is 10 septets packed in 9 octets, and the time
		// 902111214584 reads 09/12/11,12:54:48.
		run.event("07919730071111F1040B919761981010F20000902111214584210AE8329BFD4697D9EC37");
		run.expect("New incoming SMS from +79168901012 at 09/12/11,12:54:48: hellohello");
	}

	@Test
	public void n8_exitByMenuAndNextStartLoadsSettings() throws Exception
	{
		run.type("\r96");
		run.expect("ARE YOU SURE?");
		run.expectAT("AT^SPIO=0 -> OK");
		run.expect("Java app closed");

		// Same folder and the same static module state, so the app finds norvolia.dat and sends
		// its saved PIN instead of 0000.
		run.start("norvoLia.NorvoLia");
		run.expect("Sending PIN 12345678");
		run.expect("GSM alarm (build 0.14) is ready for operation.");
		run.type("\r1");
		run.expect("Telephone number: +79161234567");
		run.expect("Alarm delay after door open: 2");
		run.expect("Show debug info: true");
	}
}
