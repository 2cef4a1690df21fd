package tc65Test;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.siemens.icm.io.ATCommand;

public class SMSSendReceiveTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sendSMSBuildsSubmitPdu() throws Exception
	{
		MidletRun run = new MidletRun(folder.getRoot());
		// Must come after MidletRun, which redirects standard error, where the stub logs each AT
		// command.
		SMSSendReceive sms = new SMSSendReceive(new ATCommand(false), new Tc65SerialPort());

		// international number, odd digit count: type 91, padded with F; "Тест" in UCS2
		sms.sendSMS("+79161234567", "Тест");
		// 21 TPDU octets: the PDU has 22 octets, less the leading 00 for the SMSC.
		run.expectAT("AT+CMGS=21 -> >");
		run.expectAT("0001000B919761214365F70008080422043504410442 -> +CMGS: 1");

		// national number, even digit count: type 81, no padding
		sms.sendSMS("8912345678", "Hi");
		// 17 PDU octets less the 00 SMSC octet gives 16.
		run.expectAT("AT+CMGS=16 -> >");
		run.expectAT("0001000A8198214365870008040048" + "0069 -> +CMGS: 2");
	}

	@Test
	public void parsePDUOfSmsDeliver()
	{
		PDU pdu = new PDU();
		// GSM 7-bit default alphabet
		pdu.ParsePDU("07919730071111F1040B919761981010F20000902111214584210AE8329BFD4697D9EC37");
		assertEquals("+79168901012", pdu.smsSenderID);
		// The swapped semi-octets 90 21 11 21 45 84 give 09/12/11,12:54:48. The zone octet is not
		// shown.
		assertEquals("09/12/11,12:54:48", pdu.smsTime);
		assertEquals("hellohello", pdu.smsText);

		// UCS2, national sender number
		pdu.ParsePDU("0791972000000000040B819861214365F700089021112145842108041F04400438043C");
		assertEquals("89161234567", pdu.smsSenderID);
		assertEquals("Прим", pdu.smsText);
	}
}
