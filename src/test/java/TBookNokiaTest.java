import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;
import org.microemu.app.Main;

/**
 * Backlight on a Nokia phone: MicroEmulator's window (MIDP 2) with the Nokia stand-ins on the class
 * path, so TBookMIDlet takes TBookN2Canvas. Needs a display; xvfb-run gives one.
 */
public class TBookNokiaTest extends Phone {
  @Test
  public void backlightFollowsTheSettings() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      Main.main(new String[] {"--rms", "memory", "TBookMIDlet"});
      waitForPage();
      // The Nokia classes on the class path make the MIDlet take the MIDP 2 Nokia canvas.
      assertEquals("TBookN2Canvas", current().getClass().getName());
      light(1, 50);
      waitFor(() -> out.toString().contains("level 50"));
      light(0, 50);
      // Mode 0 turns the light off, whatever the brightness.
      waitFor(() -> out.toString().contains("level 0"));
    } finally {
      System.setOut(stdout);
    }
  }

  private void light(int mode, int brightness) throws Exception {
    key(Canvas.KEY_NUM3);
    waitForTitle("BackLight setup");
    // The BackLight form offers six modes in item 0 and a brightness gauge in item 1.
    assertEquals(6, ((ChoiceGroup) item(0)).size());
    ((ChoiceGroup) item(0)).setSelectedIndex(mode, true);
    ((Gauge) item(1)).setValue(brightness);
    command("Apply");
    waitForPage();
  }
}
