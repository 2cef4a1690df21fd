package norvoLia;

import tc65Test.Tc65SerialPort;

/**
 * Class for indication operation of guard via leds.
 */
public class Indicator extends Thread
{
    boolean bTerminateThread = false;
    int LEDMask = 0xAA55AA55;
    int IOPin = 0;
    Tc65Io tc65io;
    Tc65SerialPort serial;

    Indicator(Tc65Io tc65io, int pin, Tc65SerialPort serial)
    {
        this.tc65io = tc65io;
        this.serial = serial;
        IOPin = pin;
    }
    public void SetMask(int NewMask) {
    	LEDMask = NewMask;
    }

    public void run()
    {
		int mask = LEDMask;
		int count = 0;
		boolean lastIO = false;

        try {
			while(!bTerminateThread) {
	            // lowest bit drives the output
	            boolean newIO = (mask & 1) != 0;
	    		if(newIO!=lastIO) {
	                tc65io.outIo(IOPin, newIO);
	    		}
	    		lastIO = newIO;
	    		sleep(150);

				// move to the next bit
		        mask >>= 1;

				// reload mask after 15 ticks (period is 15*150ms)
				if(++count >= 15) {
					mask = LEDMask;
					count = 0;
				}
			}
        } catch(InterruptedException e) {
        }
    }
}
