/*
 * Stand-in for the Siemens TC65 module: the failure of the AT command interpreter
 * (com.siemens.icm.io.ATCommandFailedException), for running the MIDlets off the module.
 */
package com.siemens.icm.io;

public class ATCommandFailedException extends Exception
{
}
