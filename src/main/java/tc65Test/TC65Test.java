/*
 * A MIDlet that ties a serial console, an AT command channel and SMS send and receive together
 * into a test loop on the module. The constructor builds the helpers, with the serial port first
 * so that every later step can report, and registers the listener for unsolicited events. startApp
 * resets the modem, enters the PIN and sets up I/O and SMS, then polls every 150 ms while the menu
 * object reports alive. Each pass sends a test SMS when the menu has set SendTestSMS, then handles
 * any pending unsolicited event. When the menu ends, destroyApp closes I/O and the menu.
 */
package tc65Test;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TC65Test extends MIDlet {

  ATCommand  atCommand;
  MyATCommandListener atCommandListener;
  MenuSettings menuSettings;
  Tc65Io tc65Io;
  Tc65SerialPort tc65SerialPort;
  SMSSendReceive smsSendReceive;

  public TC65Test() {

    // Any exception here prints to standard output and ends the MIDlet, so fields built after the
    // failing step stay null.
    try {
      tc65SerialPort = new Tc65SerialPort();
      tc65SerialPort.serialOut("\n\rStarting...\n\r");
      atCommand= new ATCommand( false );
      tc65Io=new Tc65Io(atCommand, tc65SerialPort);
      menuSettings=new MenuSettings(tc65SerialPort, atCommand);

      atCommandListener=new MyATCommandListener(tc65SerialPort);
      smsSendReceive=new SMSSendReceive(atCommand, tc65SerialPort);
// Register the unsolicited event listener
      atCommand.addListener( atCommandListener );
      menuSettings.start();

      serialOut("\n\r\n\rTC65 Java app created.\n\r"); //debug
   }

    catch(Exception e) {
      System.out.println(e);      // Informational message
      // Inform the system that the MIDlet wants to exit
      notifyDestroyed();
    }
  }

  /**
   * Sends a factory reset and then the PIN, pausing 1 s and 5 s; these sum to the six seconds
   * announced in startApp. A failed command skips the remaining steps, and the error is only
   * reported.
   */
  void  init() {
    try {
      atCommand.send("AT&F\r");
      Thread.sleep(1000);
      atCommand.send("AT+CPIN=0000\r");
      Thread.sleep(5000);
    }
    catch (ATCommandFailedException e) {
      serialOut("ERROR: init failed\n\r");
    }
    catch (InterruptedException e) {
      serialOut("ERROR: init interrupted\n\r");
    }
  }

  /**
   * getBytes() uses the platform default encoding, so non-ASCII text may not reach the console as
   * written.
   */
  void serialOut(String outString){
    tc65SerialPort.serialOut(outString.getBytes());

  }

  void serialOut(byte[] outBytes){
    tc65SerialPort.serialOut(outBytes);
  }

  public void startApp() throws MIDletStateChangeException {

serialOut("\n\rStarting TC65 test app...\n\r");
   if ( tc65Io.initIo()==true)
     serialOut("\n\rI/O initialized.\n\r");
   else
     serialOut("\n\rERROR initialization I/O!\n\r");
    serialOut("\n\rSending PIN \"0000\"(wait 6 sec).\n\r");
    init();
    tc65Io.initIo();
    smsSendReceive.init();
    // A number counts as usable only if it starts with '+' or '8'; charAt(0) needs Number1 to be
    // non-empty.
    char FirstCharOfNumber= menuSettings.Number1.charAt(0);
    if (FirstCharOfNumber =='+' || FirstCharOfNumber =='8')
       serialOut("TC65 Java app is ready for operation.\n\rPress ENTER to see menu.\n\r\n\r");
       else
       serialOut("Telephone number is bad or not set.\n\rPress ENTER to see menu.\n\r\n\r");
   while(menuSettings.isAlive()){
   try{
     Thread.sleep(150);
      // SendTestSMS is set from the menu side and cleared here after one attempt, so each request
      // gives at most one send, whether the number was valid or not.
      if (menuSettings.SendTestSMS){
        FirstCharOfNumber= menuSettings.Number1.charAt(0);
        if (FirstCharOfNumber =='+' || FirstCharOfNumber =='8')
            NotifyOnEvent(menuSettings.Number1,"Пример работы с ТС65. Текстовое сообщение по-русски. www.demo-site.example");
        else
            serialOut("Telephone number ("+menuSettings.Number1+") is bad or not set, cannot send SMS\n\r");
        menuSettings.SendTestSMS=false;
        }
      // Exceptions thrown in the loop body, including from the number check, are printed and
      // polling goes on.
      ProcessUnsolicitedEvents();
    }
   catch(Exception ioe) {
     serialOut("Excp "+ioe.getMessage()+">");
   }
   }

   serialOut("\n\rJava app closed");
   // Called here once the menu loop ends, so closing resources does not wait for the system.
   destroyApp(true); //Освобождаем подключение
 }

  /**
   * RING is checked first, so an event containing both RING and +CMTI: is reported as a ring and
   * no SMS is read. Other events are echoed unprocessed.
   */
  void ProcessUnsolicitedEvents()
  {
    if(atCommandListener.hasNewEvent()) {
      if(atCommandListener.strATCommand.indexOf("RING") == -1)
      {
            if(atCommandListener.strATCommand.indexOf("+CMTI:") == -1){
                serialOut("\n\rNew event (not processed): "+atCommandListener.strATCommand);//debug
                serialOut("\n\r");
            } else  {
                   // Sender, time and text are printed only when receiveSMS returns true.
                   if (smsSendReceive.receiveSMS()) {
                        serialOut("\n\rNew incoming SMS from "+smsSendReceive.pdu.smsSenderID+" at "+smsSendReceive.pdu.smsTime+": "+smsSendReceive.pdu.smsText+"\n\r");  //debug
             }
       }
      }
      else
        serialOut("\n\rNew event: incoming ring\n\r");  //debug

    }
  }

  public void pauseApp() {
  }

  //Called by system to indicate that a Midlet is about
  //to be destroyed and should release all resources
  public void destroyApp( boolean unconditional )
  {
      tc65Io.closeIo();
      menuSettings.close();
      // Inform the system that the MIDlet is destroyed
      notifyDestroyed();
  }

  /**
   * Only the console copy is transliterated; sendSMS gets the original text.
   */
  private void NotifyOnEvent (String num, String msg){
    serialOut("\n\rMessage: "+Translit(msg)+"\n\r");
    smsSendReceive.sendSMS(num,msg);
  }

  /**
   * Maps each Cyrillic letter to exactly one Latin character, so the output is as long as the
   * input; other characters pass through unchanged. For example, "Пример" becomes "Primer". Some
   * letters share a result, such as ж and з both giving 'z' and both signs giving an apostrophe.
   */
  private String Translit (String Text){
    StringBuffer buffer=new StringBuffer(Text.length()+10);
    for(int i=0; i<Text.length(); i++){
      char cc=Text.charAt(i);
      char cr=cc;
      switch (cc) {
      case 'а': cr = 'a'; break;
      case 'б': cr = 'b'; break;
      case 'в': cr = 'v'; break;
      case 'г': cr = 'g'; break;
      case 'д': cr = 'd'; break;
      case 'е': cr = 'e'; break;
      case 'ж': cr = 'z'; break;
      case 'з': cr = 'z'; break;
      case 'и': cr = 'i'; break;
      case 'й': cr = 'j'; break;
      case 'к': cr = 'k'; break;
      case 'л': cr = 'l'; break;
      case 'м': cr = 'm'; break;
      case 'н': cr = 'n'; break;
      case 'о': cr = 'o'; break;
      case 'п': cr = 'p'; break;
      case 'р': cr = 'r'; break;
      case 'с': cr = 's'; break;
      case 'т': cr = 't'; break;
      case 'у': cr = 'u'; break;
      case 'ф': cr = 'f'; break;
      case 'х': cr = 'h'; break;
      case 'ц': cr = 'c'; break;
      case 'ч': cr = 'h'; break;
      case 'ш': cr = 's'; break;
      case 'щ': cr = 's'; break;
      case 'ъ': cr = '\''; break;
      case 'ы': cr = 'y'; break;
      case 'ь': cr = '\''; break;
      case 'э': cr = 'e'; break;
      case 'ю': cr = 'u'; break;
      case 'я': cr = 'a'; break;
      case 'А': cr = 'A'; break;
      case 'Б': cr = 'B'; break;
      case 'В': cr = 'V'; break;
      case 'Г': cr = 'G'; break;
      case 'Д': cr = 'D'; break;
      case 'Е': cr = 'E'; break;
      case 'Ж': cr = 'Z'; break;
      case 'З': cr = 'Z'; break;
      case 'И': cr = 'I'; break;
      case 'Й': cr = 'J'; break;
      case 'К': cr = 'K'; break;
      case 'Л': cr = 'L'; break;
      case 'М': cr = 'M'; break;
      case 'Н': cr = 'N'; break;
      case 'О': cr = 'O'; break;
      case 'П': cr = 'P'; break;
      case 'Р': cr = 'R'; break;
      case 'С': cr = 'S'; break;
      case 'Т': cr = 'T'; break;
      case 'У': cr = 'U'; break;
      case 'Ф': cr = 'F'; break;
      case 'Х': cr = 'H'; break;
      case 'Ц': cr = 'C'; break;
      case 'Ч': cr = 'H'; break;
      case 'Ш': cr = 'S'; break;
      case 'Щ': cr = 'S'; break;
      case 'Ъ': cr = '\'';  break;
      case 'Ы': cr = 'Y'; break;
      case 'Ь': cr = '\'';  break;
      case 'Э': cr = 'E'; break;
      case 'Ю': cr = 'U'; break;
      case 'Я': cr = 'A'; break;
      }
      buffer.append(cr);
     }
    return buffer.toString();
  }

}
