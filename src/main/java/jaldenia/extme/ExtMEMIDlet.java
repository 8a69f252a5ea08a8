/*
 * Looks up a typed file extension in bundled data resources and shows its descriptions. startApp
 * builds the screens once, and a resume after a pause only clears the flag. On OK, commandAction
 * normalizes the input and calls loadExtension, which picks a resource by the first character and
 * scans its records. splitTokens then breaks the matched description string into numbered items on
 * the form, and Back clears the form for the next lookup.
 */
package jaldenia.extme;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ExtMEMIDlet extends MIDlet implements CommandListener
{
  /**
   * Set by pauseApp and cleared by the next startApp, so the screens are created only on the first
   * start.
   */
  private boolean paused = false;

  private Display display;
  private TextBox inputBox;
  private Form infoForm;
  private Alert errorAlert,notFoundAlert;

  private Command exitCommand;
  private Command okCommand;
  private Command backCommand;

  /**
   * With unconditional false it pauses and refuses destruction by throwing; only true reaches
   * notifyDestroyed.
   */
  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    if (unconditional) notifyDestroyed();
    else {
      pauseApp();
      throw new MIDletStateChangeException();
    }
  }
  protected void pauseApp() { paused = true; display.setCurrent(null); }
  protected void startApp()
  {
    if (!paused) {
      display = Display.getDisplay(this);

      exitCommand = new Command("Выход",Command.EXIT,1);
      okCommand = new Command("ОК",Command.OK,1);
      backCommand = new Command("Назад",Command.BACK,1);
      inputBox = new TextBox("Введите расширение","",15,TextField.NON_PREDICTIVE);
      inputBox.addCommand(okCommand);
      inputBox.addCommand(exitCommand);
      inputBox.setCommandListener(this);
      infoForm = new Form("Информация о расширении");
      infoForm.addCommand(backCommand);
      infoForm.addCommand(exitCommand);
      infoForm.setCommandListener(this);
      errorAlert = new Alert("Ошибка","Ошибка чтения базы данных",null,AlertType.ERROR);
      errorAlert.addCommand(okCommand);
      notFoundAlert = new Alert("Извините","По данному расширению в базе нет информации",null,AlertType.INFO);
      notFoundAlert.addCommand(okCommand);

      display.setCurrent(inputBox);
    } else paused = false;
  }

  /**
   * Splits on each occurrence of sdel, trimming pieces and dropping empty ones; for example "a;
   * ;b;" with ";" gives [a, b].
   */
  private static Vector splitTokens(String s,String sdel)
  {
    Vector vres = new Vector();
    int p,sdlen = sdel.length();
    String token;
    do {
      if ((p = s.indexOf(sdel)) < 0) token = s.trim();
      else token = s.substring(0,p).trim();
      if (token.length() > 0) vres.addElement(token);
      // Stops when no delimiter is left or the remainder is blank, so a trailing delimiter adds no
      // token.
      if (p < 0 || (s = s.substring(p + sdlen)).trim().length() == 0) break;
    } while (true);
    return vres;
  }

  // Record format: int marker (0 ends the file), extension, ';'-separated descriptions
  private Vector loadExtension(String sExt) throws IOException
  {
    if (sExt.length() == 0) return null;
    char cf = sExt.charAt(0);
    String path;
    // Input is already lowercased, so "mp3" reads "/m.dat", while a first character outside a-z
    // and 0-9 reads "/00.dat".
    if ((cf < 'a' || cf > 'z') && (cf < '0' || cf > '9')) path = "/00.dat";
    else path = "/" + cf + ".dat";
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
    try {
      do {
        // A zero marker ends the search as not found; running out of data first raises
        // EOFException, which the caller shows as the read error.
        if (in.readInt() == 0) return null;
        String s = in.readUTF();
        if (s.equals(sExt)) {
          s = in.readUTF();
          Vector vres = splitTokens(s,";");
          // A record whose descriptions are all blank counts as not found.
          if (vres.size() == 0) return null;
          return vres;
        }
        // Skips the unmatched record's descriptions so the next readInt lands on the next marker.
        s = in.readUTF();
      } while (true);
    } finally {
      in.close();
    }
  }

  public void commandAction(Command c,Displayable d)
  {
    if (c == exitCommand) {
      try{destroyApp(true);}catch(MIDletStateChangeException e){Runtime.getRuntime().exit(1);}
    } else if (d == inputBox) {
      if (c == okCommand) { 
        String sExt = inputBox.getString().trim().toLowerCase();
        if (sExt.length() == 0) return;
        // ".TXT" and "txt" both look up "txt"; input of only "." is ignored by the next check.
        if (sExt.charAt(0) == '.') sExt = sExt.substring(1);
        if (sExt.length() == 0) return;
        Vector vInfo;
        // Each alert returns to inputBox when dismissed.
        try{vInfo=loadExtension(sExt);}catch(IOException e){display.setCurrent(errorAlert,inputBox);return;}
        if (vInfo == null) { display.setCurrent(notFoundAlert,inputBox);return; }
        // The form keeps its items until Back calls deleteAll, and each lookup leaves the form
        // through Back or exit.
        infoForm.append(new StringItem("Расширение:",sExt));
        for(int i=0;i<vInfo.size();i++)
          infoForm.append(new StringItem((i+1) + ".",(String)vInfo.elementAt(i)));
        display.setCurrent(infoForm);
      } 
    } else if (d == infoForm && c == backCommand) {
      infoForm.deleteAll();
      inputBox.setString("");
      display.setCurrent(inputBox);
    }
  }
}
