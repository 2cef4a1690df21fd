/*
 * Drives the module's general-purpose pins with AT commands sent over one shared ATCommand
 * channel, and keeps per-pin state in three ten-slot arrays indexed by pin number. initIo sends a
 * fixed sequence of SPIO, SCPIN and SCPOL commands, and closeIo sends SPIO=0. Input changes arrive
 * in two ways: RefreshInputs polls pins through inIo, and OnReceiveSCPOL parses ^SCPOL text handed
 * to it. GetChanged reports a pin's pending change and clears it, and ResetAllInputs returns every
 * pin to its inactive value with nothing pending.
 */
package norvoLia;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;

public class Tc65Io 
{
	

    //Class members
    ATCommand atCommand;
    MenuSettings menuSettings;
	boolean InputValue[];
	/**
	 * Level that counts as active for each pin; OnReceiveSCPOL flags a change only when the new
	 * value equals it.
	 */
	boolean InputActiveLevel[];
	/**
	 * Pending-change marker per pin: RefreshInputs increments it, OnReceiveSCPOL sets it to 1, and
	 * GetChanged treats any value above zero as a change.
	 */
	int InputChanged[];
    boolean constructOk;
    
    
    //Constructor
    public Tc65Io(ATCommand at, MenuSettings menuSet)
    {
        constructOk = false;

        try
        {
            atCommand = at;
            constructOk = true;
        }
        catch ( IllegalStateException ie )
        {
            constructOk = false;
        }
    
        menuSettings = menuSet;
        InputChanged = new int[10];
        InputValue = new boolean[10];
        InputActiveLevel = new boolean[10];

		for(int i=0; i < 10; ++i)
			InputActiveLevel[i] = false;
		
		// TODO: This is board specific... Should be in input paramaters above...
		InputActiveLevel[NorvoLia.INPUT_DOOR] = true;     // inverted logic
		InputActiveLevel[NorvoLia.INPUT_WINDOW] = true;     // inverted logic
		
	if (constructOk==false)
	{
            menuSettings.DebugOut("ERROR initializing Tc65Io!\n\r");
        }
    }

    public boolean initIo()
    {
        // Starting from constructOk means a failed constructor makes initIo return false even if
        // every command succeeds.
        boolean bRet = constructOk;
        try
        {
            // config outputs
            menuSettings.DebugOut(atCommand.send("AT^SPIO=0\r"));
	    Thread.sleep(200);  // sleep
            menuSettings.DebugOut(atCommand.send("AT^SPIO=1\r"));
	    Thread.sleep(200);  // sleep
            menuSettings.DebugOut(atCommand.send("AT^SCPIN=1,0,1,0\r"));
	    Thread.sleep(200);  // sleep
            menuSettings.DebugOut(atCommand.send("AT^SCPIN=1,1,1,0\r"));
	    Thread.sleep(200);  // sleep

            // config inputs and register for polling
            menuSettings.DebugOut(atCommand.send("AT^SCPIN=1,2,0\r"));
	    Thread.sleep(200);  // sleep
            menuSettings.DebugOut(atCommand.send("AT^SCPOL=1,2\r"));
	    Thread.sleep(200);  // sleep
            menuSettings.DebugOut(atCommand.send("AT^SCPIN=1,3,0\r"));
	    Thread.sleep(200);  // sleep
            menuSettings.DebugOut(atCommand.send("AT^SCPOL=1,3\r"));
	    Thread.sleep(200);  // sleep
            menuSettings.DebugOut(atCommand.send("AT^SCPIN=1,4,0\r"));
	    Thread.sleep(200);  // sleep
            menuSettings.DebugOut(atCommand.send("AT^SCPOL=1,4\r"));
	    Thread.sleep(200);  // sleep
            menuSettings.DebugOut(atCommand.send("AT^SCPIN=1,5,1,1\r"));
	    Thread.sleep(200);  // sleep
        }
        catch (ATCommandFailedException ie)
        {
            menuSettings.DebugOut("ERROR: I/O init failed\n\r");
            bRet = false;
        }
	catch(InterruptedException e)
	{
	  menuSettings.DebugOut("ERROR: I/O init failed\n\r");
	  bRet = false;
	}
        return bRet;
    }
    
    public void RefreshInputs()
    {
		// Only pins 2-4 are polled. Every transition in either direction is counted here, so two
		// flips before GetChanged leave the count at 2.
		for(int i=2; i<5; ++i)
		{
			boolean in = inIo(i);
			if(InputValue[i] != in)
			{
				InputValue[i] = in;
				InputChanged[i]++;
	    	}
    	}
    	return;
    }
    
    public void OnReceiveSCPOL(String pol)
    {
    	menuSettings.DebugOut(pol);		
    	// For input "^SCPOL: 3,1", pos2 is the comma, the digit before it gives pin 3 and the
    	// digit after it gives state 1. Only single-digit pin numbers parse correctly.
    	int pos = pol.indexOf("^SCPOL:");
    	if(pos  != -1)
    	{
    	    // calculate pos to start of first param
    	    pos += 7;
    	    // find pos of paramater divider
    	    int pos2 = pol.indexOf(",", pos);
			if(pos2 == -1)
				return;
    		// extract values
    		int input = pol.charAt(pos2 - 1) - '0';
    		int state = pol.charAt(pos2 + 1) - '0';
    		// validate inputs
    		if( input > 0 && input < 10 )
			{
    			boolean in = (state == 1);
				if(InputValue[input] != in)
				{
					InputValue[input] = in;
					// With an active level of true, a 0→1 change sets the flag, while 1→0 only
					// updates the stored value.
					if(InputValue[input] == InputActiveLevel[input])
					{
						InputChanged[input] = 1;
						menuSettings.DebugOut("Changed:" + input + "\r\n");
					}
				}	
			}		    					
  	}
  	return;
}
    

    
    public void closeIo()
    {
        try
        {
            menuSettings.DebugOut(atCommand.send("AT^SPIO=0\r"));
	    Thread.sleep(200);  // sleep
        }
        catch (ATCommandFailedException ie)
        {
            menuSettings.DebugOut("ERROR: I/O cleanup failed\n\r");
        }
	catch(InterruptedException e)
	{
      	  menuSettings.DebugOut("ERROR: I/O cleanup failed\n\r");
    	}
	  
    }
    
    public boolean GetChanged(int pin)
    {
        // Read-and-clear: a second call returns false until another change is recorded.
        boolean changed = InputChanged[pin] > 0;
        InputChanged[pin] = 0;
        if(changed)
	{
		 menuSettings.DebugOut("Changed=1@pin " + pin + "\n\r");
	}
        return changed;
    }

	public void ResetAllInputs()
	{
		for(int i=0; i<10; ++i)
		{
			InputChanged[i] = 0;
			// Starting from the inactive value means the first active reading counts as a change.
			InputValue[i] = !InputActiveLevel[i];
		}
	}
	
    //------------ Support functions -----------------
    boolean outIo(int pin, boolean value)
    {
        boolean bRet = true;
        try
        {
            // For example, outIo(0, true) sends "AT^SSIO=0,1\r". A failed command is reported only
            // through the false return.
            atCommand.send(
                "AT^SSIO=" + pin + ((value == false) ? ",0\r" : ",1\r"));
        }
        catch (ATCommandFailedException ie)
        {
            bRet = false;
        }
        return bRet;
    }

    boolean outIo(int pin, int value)
    {
        // Any nonzero value drives the pin high.
        return outIo(pin, value != 0);
    }
    
    boolean inIo(int pin)
    {   
        boolean bRet = false;
        try
        {
            String str = atCommand.send("AT^SGIO=" + pin + "\r");
            int idx = str.indexOf("^SGIO:");
            // The reply must contain "^SGIO:" past its first character. Offset 7 skips the six
            // marker characters plus one more, so "^SGIO: 1" reads '1'. A missing marker or any
            // other character gives false.
            if(idx > 0)
            {
                char c = str.charAt(idx + 7);
            	if(c == '1')
            	{
                    bRet = true;
            	}
            }
        }
        catch (ATCommandFailedException ie)
        {
            menuSettings.DebugOut("ATCommandFailedException");
            bRet = false;
        }
        return bRet;
    }
}
