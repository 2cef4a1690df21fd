package tc65Test;

// parses an incoming SMS (SMS-DELIVER) in PDU mode
public class PDU
{
	public String smsSenderID;
	public String smsTime;
	public String smsText;

	// GSM 03.38 default alphabet, indexed by septet
	private final static String GSM7=
		"@\u00A3$\u00A5\u00E8\u00E9\u00F9\u00EC\u00F2\u00C7\n\u00D8\u00F8\r\u00C5\u00E5"+
		"\u0394_\u03A6\u0393\u039B\u03A9\u03A0\u03A8\u03A3\u0398\u039E\u001B\u00C6\u00E6\u00DF\u00C9"+
		" !\"#\u00A4%&'()*+,-./0123456789:;<=>?"+
		"\u00A1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00C4\u00D6\u00D1\u00DC\u00A7"+
		"\u00BFabcdefghijklmnopqrstuvwxyz\u00E4\u00F6\u00F1\u00FC\u00E0";

	private int octet(String strPDU,int pos)
	{
		return Integer.parseInt(strPDU.substring(pos,pos+2),16);
	}

	// semi-octets: digits swapped in each octet
	private String semiOctets(String strPDU,int pos,int digits)
	{
		StringBuffer sb=new StringBuffer(digits);
		for(int i=0;i<digits;i++)
			sb.append(strPDU.charAt(pos+(i^1)));
		return sb.toString();
	}

	public void ParsePDU(String strPDU)
	{
		int pos=2+2*octet(strPDU,0); // skip service centre address
		pos+=2;                       // first octet
		int digits=octet(strPDU,pos);
		StringBuffer sb=new StringBuffer(digits+1);
		if(octet(strPDU,pos+2)==0x91) // international number
			sb.append('+');
		pos+=4;
		smsSenderID=sb.append(semiOctets(strPDU,pos,digits)).toString();
		pos+=(digits+1)/2*2;
		pos+=2;                       // protocol identifier
		int dcs=octet(strPDU,pos);
		pos+=2;
		String t=semiOctets(strPDU,pos,12); // YYMMDDhhmmss, time zone left out
		smsTime=t.substring(0,2)+"/"+t.substring(2,4)+"/"+t.substring(4,6)+","+t.substring(6,8)+":"+t.substring(8,10)+":"+t.substring(10,12);
		pos+=14;
		int udl=octet(strPDU,pos);
		pos+=2;
		sb=new StringBuffer(udl);
		if((dcs&0x0C)==0x08) // UCS2: udl octets
		{
			for(int i=0;i<udl/2;i++)
				sb.append((char)Integer.parseInt(strPDU.substring(pos+4*i,pos+4*i+4),16));
		}
		else // GSM 7-bit: udl septets
		{
			for(int i=0;i<udl;i++)
			{
				int bit=i*7;
				int septet=octet(strPDU,pos+bit/8*2)>>(bit%8);
				if(bit%8>1)
					septet|=octet(strPDU,pos+bit/8*2+2)<<(8-bit%8);
				sb.append(GSM7.charAt(septet&0x7F));
			}
		}
		smsText=sb.toString();
	}
}
