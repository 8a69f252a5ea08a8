/*
 * Drives the extension-lookup MIDlet in headless MicroEmulator, with assertions on the screens it
 * shows. Before each test, launch starts a fresh MIDlet and waits for it through the static
 * MIDletBridge access that every helper shares. Tests then call press or enter, which fire
 * commandAction on the current screen and call settle, so each assertion sees the screen that
 * results.
 */
package jaldenia.extme;

import static org.junit.Assert.*;

import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDletStateChangeException;
import org.junit.*;
import org.microemu.*;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Runs the MIDlet in headless MicroEmulator and presses its commands by label, as the soft keys do.
public class ExtMEMIDletTest
{
  private static final String MIDLET = "jaldenia.extme.ExtMEMIDlet";

  @Before public void launch() throws Exception { launch(MIDLET); }

  private static void launch(String... args) throws Exception {
    Headless.main(args);
    // Headless.main can return before the MIDlet runs, so this polls up to 50 times at 100 ms
    // (about 5 s) for the class under test; the loop ends quietly if it never appears.
    for (int i = 0; i < 50 && !host().midlet.getClass().getName().equals(MIDLET); i++) Thread.sleep(100);
    settle();
  }

  private static MIDletAccess host() { return MIDletBridge.getMIDletAccess(); }
  private static Displayable current() { return host().getDisplayAccess().getCurrent(); }

  // Waits until the host has shown every screen asked for so far.
  private static void settle() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    // callSerially queues behind the pending display changes, so the latch opens only after those
    // screens are shown.
    host().getDisplayAccess().getDisplay().callSerially(done::countDown);
    assertTrue(done.await(5, TimeUnit.SECONDS));
  }

  private static List<Command> commands() {
    List<Command> commands = new ArrayList<>();
    // Unwraps each CommandUI of the current screen to its Command, in the host's order;
    // startShowsInputScreen relies on index 0 being OK and 1 being Exit.
    for (Object ui : host().getDisplayAccess().getCurrentUI().getCommandsUI()) commands.add(((CommandUI) ui).getCommand());
    return commands;
  }

  /**
   * Fires every command whose label matches, not just the first; with no match only settle runs.
   */
  private static void press(String label) throws Exception {
    for (Command command : commands())
      if (command.getLabel().equals(label)) host().getDisplayAccess().commandAction(command, current());
    settle();
  }

  /**
   * Assumes the current screen is the input TextBox, since the cast fails otherwise.
   */
  private static Displayable enter(String text) throws Exception {
    ((TextBox) current()).setString(text);
    press("ОК");
    return current();
  }

  private static List<String> items(Displayable info) {
    Form form = (Form) info;
    assertEquals("Информация о расширении", form.getTitle());
    List<String> items = new ArrayList<>();
    // Renders each item as label, space, text, and requires every item to be a StringItem.
    for (int i = 0; i < form.size(); i++) items.add(form.get(i).getLabel() + " " + ((StringItem) form.get(i)).getText());
    return items;
  }

  private static void assertAlertReturnsToInput(String text, String title, String message) throws Exception {
    Alert alert = (Alert) enter(text);
    // Joins title and message so one assertion reports both.
    assertEquals(title + ": " + message, alert.getTitle() + ": " + alert.getString());
    press("ОК");
    assertEquals("Введите расширение", current().getTitle());
  }

  @Test public void startShowsInputScreen() {
    assertEquals("Введите расширение", current().getTitle());
    assertEquals("ОК", commands().get(0).getLabel());
    assertEquals("Выход", commands().get(1).getLabel());
  }

  @Test public void emptyInputStaysOnInputScreen() throws Exception {
    Displayable input = current();
    // assertSame proves that blank, spaces and a lone dot leave the same TextBox instance showing.
    for (String blank : new String[] {"", "  ", "."}) assertSame(input, enter(blank));
  }

  @Test public void exitDestroysMidlet() throws Exception {
    press("Выход");
    // The launcher taking over the MIDlet slot shows that the MIDlet was destroyed.
    assertEquals("org.microemu.app.launcher.Launcher", host().midlet.getClass().getName());
  }

  @Test public void pauseAndResumeKeepScreenAndConditionalDestroyIsRefused() throws Exception {
    TextBox input = (TextBox) current();
    input.setString("doc");
    MIDletAccess host = host();
    host.pauseApp();
    host.startApp();
    settle();
    assertSame(input, current());
    assertEquals("doc", input.getString());
    try {
      // An unconditional refusal must throw; reaching fail() means the destroy was accepted.
      host.destroyApp(false);
      fail();
    } catch (MIDletStateChangeException refused) {}
  }

  @Test public void lookUpReadsLetterDigitAndOtherFiles() throws Exception {
    // " .PDF " expecting "pdf" checks trimming, dot removal and lowercasing.
    assertEquals(Arrays.asList("Расширение: pdf", "1. Документ Adobe Portable Document Format",
        "2. Открывается Adobe Reader, Foxit Reader"), items(enter(" .PDF ")));
    for (String ext : new String[] {"3gp", "$$$"}) {
      press("Назад");
      assertEquals("Расширение: " + ext, items(enter(ext)).get(0));
    }
  }

  @Test public void backEmptiesFormAndInput() throws Exception {
    enter("jar");
    press("Назад");
    assertEquals("", ((TextBox) current()).getString());
    // Exactly three items after an earlier jar lookup prove that Back cleared the form.
    assertEquals(Arrays.asList("Расширение: zip", "1. Архив ZIP", "2. Открывается WinZip, WinRAR, 7-Zip"), items(enter("zip")));
  }

  @Test public void unknownExtensionShowsNotFoundAlert() throws Exception {
    assertAlertReturnsToInput("xyzzy", "Извините", "По данному расширению в базе нет информации");
  }

  // src/test/data/q.dat stops inside its only record.
  @Test public void truncatedRecordShowsReadErrorAlert() throws Exception {
    // Relaunches, after the @Before launch, with src/test/data on the app classpath so the
    // truncated record is read.
    launch("--appclasspath", "src/test/data", MIDLET);
    assertAlertReturnsToInput("qq", "Ошибка", "Ошибка чтения базы данных");
  }
}
