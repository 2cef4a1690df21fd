/*
 * Sends and reads SMS messages through the module's AT command interface in PDU mode, using UCS-2
 * text. init selects PDU mode, the UCS2 character set and SIM storage for messages. receiveSMS
 * lists unread messages and passes the first PDU hex string to the pdu field. sendSMS builds a hex
 * SMS-SUBMIT PDU into the shared sbuf, then sends AT+CMGS with the TPDU length and the PDU text
 * after the '>' prompt.
 */
package tc65Test;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;

public class SMSSendReceive 
{
	private ATCommand atCommand;
	private Tc65SerialPort tc65SerialPort;
	/**
	 * ASCII hex text of the outgoing PDU, two characters per octet, followed by Ctrl-Z, CR and a
	 * zero terminator; each sendSMS call overwrites it.
	 */
	private byte[] sbuf;
	public PDU pdu;
	
	public SMSSendReceive(ATCommand atCmd,Tc65SerialPort tc65Ser)
	{
		atCommand=atCmd;
		tc65SerialPort=tc65Ser;
		sbuf=new byte[512];
		pdu=new PDU();
	}
	
	public boolean init()
	{
		boolean bRet=true;
		try {
			// A failing command aborts the remaining ones, and the error is only printed; the
			// method returns true regardless.
			atCommand.send("AT+CMGF=0\r");
			atCommand.send("AT+CSCS=\"UCS2\"\r");
			atCommand.send("AT+CPMS=\"SM\",\"SM\",\"SM\"\r");
			atCommand.send("AT+CNMI=1,1\r");
		} catch (IllegalStateException e) {
			tc65SerialPort.serialOut("\n\r"+e.getMessage()+"\n\r");
		} catch (IllegalArgumentException e) {
			tc65SerialPort.serialOut("\n\r"+e.getMessage()+"\n\r");
		} catch (ATCommandFailedException e) {
			tc65SerialPort.serialOut("\n\r"+e.getMessage()+"\n\r");
		}
		return bRet;
	}
	
	public boolean receiveSMS()
	{
		boolean bRet=false;
		try {
			String strReply=atCommand.send("AT+CMGL=0\r");
			// parse reply format: <CRLF>+CMGL: <index>,<stat>,<number>,<nick>,<total length>,<msg length><CRLF><PDU><CRLF>
			int pos=strReply.indexOf("+CMGL:");
			boolean badFmt=true;
			
			// Replies shorter than 30 characters are treated as an empty list, so no error is
			// printed and the method returns false.
			if(strReply.length()<30) // a few garbage characters
				badFmt=false;
			else if(pos!=-1) {
				// The code skips to the end of the first +CMGL header line, steps over its CRLF,
				// and takes the text up to the next CR as the PDU; later entries are ignored.
				pos++;
				pos=strReply.indexOf('\r',pos); // CRLF
				if(pos!=-1) {
					pos+=2;
					int pos2=strReply.indexOf('\r',pos);
					if(pos2!=-1) {
						String strPDU=strReply.substring(pos,pos2);
						tc65SerialPort.serialOut("PDU: "+strPDU+"(end PDU)\n\r");
						pdu.ParsePDU(strPDU);
						badFmt=false;
						bRet=true;
					}
				}
			}
			if(badFmt)
				tc65SerialPort.serialOut("Bad CMGL: format:"+strReply+"\n\r");
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ATCommandFailedException e) {
			e.printStackTrace();
		}
		
		return bRet;
	}
	
	/**
	 * Maps the low nibble to an uppercase ASCII hex digit, for example 12 to 'C' and 5 to '5'.
	 */
	private byte bin2hex(byte n)
	{
		n &= 0xF;
		if (n > 9)  return (byte) (n - 10 + 'A');
		else return (byte)(n + '0');
		
	}
	
	/**
	 * Fills sbuf with "00" (no SMSC address), first octet "01", reference "00", digit count and
	 * address type, then swapped semi-octet digits, PID 00, DCS 08, the UCS-2 user data length and
	 * data. Both arrays must end in a zero, which stops the digit and character loops. Returns the
	 * octet count without the SMSC octet, which is the length AT+CMGS expects.
	 */
	private int create_pdu_mem(byte [] num, char [] msg)
	{
		int i,j;
		short u;
		byte n;

		for (i = 0; i < 7; i++)
			sbuf[i] = '0';
	sbuf[3] = '1';
	sbuf[9] = '1';        /* tp_mti, first octet of pdu  */
	// Type of address is 91 for a leading '+' and 81 otherwise; the '+' itself is skipped.
	if (num[0] == '+')
	{
	  sbuf[8] = '9';
	  i = 1;
	}
	else
	{
	  sbuf[8] = '8';
	  i = 0;
	}
	// Digits are written in swapped pairs by alternating j-1 and j+3: "12345" becomes "214365"
	// with the last slot then set to F, giving "2143F5".
	for (j=11, n=0; num[i] <= '9' && num[i] >= '0'; n++)
	{
	  sbuf[j] = num[i++];
	  if ((j & 1) != 0)
	    j--;
	  else
	    j += 3;
	}
	if ((n & 1) != 0)
	{
	  sbuf[j] = 'F';
	  j+=2;
	}
	else
	  j--;

	sbuf[7] = bin2hex(n);
	sbuf[6] = bin2hex((byte)( n >> 4));
	/* tp_pid = 00 */
	sbuf[j++] = '0';
	sbuf[j++] = '0';
	/* tp_dcs = UCS-2 */
	sbuf[j++] = '0';
	sbuf[j++] = '8';
	// The position of the two-digit length field is saved so it can be filled in after the message
	// is encoded.
	n = (byte)j;
	j += 2;      /* Will store 'nn' in sbuf[n..n+1] later */
	for (i = 0; (u = (short)msg[i]) !=0; i++)
	{
	  sbuf[j++] = bin2hex((byte)( u >> 12));
	  sbuf[j++] = bin2hex((byte)( u >> 8));
	  sbuf[j++] = bin2hex((byte)( u >> 4));
	  sbuf[j++] = bin2hex((byte)u);
	}
	tc65SerialPort.serialOut("d");
	/* Now update length, and add CtrlZ \r \0 */
	i <<= 1;
	sbuf[n++] = bin2hex((byte)( i >> 4 ));
	sbuf[n++] = bin2hex((byte)i);
	sbuf[j] = 26;         /* Ctrl-Z */
	sbuf[j+1] = 13;                      /* Return */
	sbuf[j+2] = 0;                          /* EOS */
	// For "+12345" and "Hi", j ends at 30, that is 15 octets; minus the SMSC octet, the result is
	// 14.
	return (j>>1) - 1;    /* How much excess header octets */
	}
	
  public void sendSMS(String anum,String  amsg)
  {
	  int len;
	  // Both arrays are zero-padded beyond the copied text, which provides the terminators that
	  // create_pdu_mem relies on.
	  byte[] num=new byte[anum.length()+10]; 
	  byte[] snum=anum.getBytes();
	  char[] smsg=new char[amsg.length()+10];
	  amsg.getChars(0,amsg.length(),smsg,0);
	  int i;
	  for(i=0;i<anum.length();i++)
	  {
		  num[i]=snum[i];
	  }
	  len=create_pdu_mem(num,smsg);
	  try {
		    tc65SerialPort.serialOut("\n\rsending AT+CMGS="+len+"\r"+"\n\r");
			String strAnswer=atCommand.send("AT+CMGS="+len+"\r");

			if(strAnswer.indexOf('>')>0)
			{
				int end=0;
				while(sbuf[end]!=0) end++; // the PDU, Ctrl-Z and CR up to EOS
				String strAT2=new String(sbuf,0,end);
				String strAnswer2=atCommand.send(strAT2);
				if(strAnswer2.indexOf("OK")!=-1)
					tc65SerialPort.serialOut("\n\rShort message has been sent.\n\r");
				else tc65SerialPort.serialOut("\n\rShort message has NOT been sent (no OK found in reply).\n\r");
			}
		} catch (IllegalStateException e) {
			tc65SerialPort.serialOut("IllegalStateException "+e.getMessage()+"\n\r");
		} catch (IllegalArgumentException e) {
			tc65SerialPort.serialOut("IllegalArgumentException "+e.getMessage()+"\n\r");
		} catch (ATCommandFailedException e) {
			tc65SerialPort.serialOut("ATCommandFailedException "+e.getMessage()+"\n\r");
		}
		
  }
  
  public boolean PollNewSMS()
  {
	return receiveSMS();
  }
}
