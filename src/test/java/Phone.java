import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs TBookMIDlet in MicroEmulator's headless phone in this JVM, as Headless.main
 * does, presses its keys and commands and reads its screen.
 */
public class Phone {
  /**
   * The record store of the last start, kept so that a start with sameStore sees what the previous
   * run saved.
   */
  private static RecordStoreManager store;

  // Starts a new MIDlet; with sameStore it opens the record store of the one before.
  public static void start(boolean sameStore) throws Exception {
    Headless headless = new Headless();
    // Headless keeps its Common in a private field, so reflection reaches it to set the record
    // store before the MIDlet starts.
    Field f = Headless.class.getDeclaredField("emulator");
    f.setAccessible(true);
    Common common = (Common) f.get(headless);
    // With --rms memory, records live in memory only, so each start is empty unless the store is
    // passed on.
    common.initParams(new Vector<String>(Arrays.asList("--rms", "memory", "TBookMIDlet")),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
        false), J2SEDevice.class);
    // This must come before initMIDlet, so that the MIDlet opens this store rather than the new
    // one.
    if (sameStore) {
      common.setRecordStoreManager(store);
    }
    store = common.getRecordStoreManager();
    common.initMIDlet(true);
  }

  // Starts, with a new record store or the one before, and waits until the first page takes keys.
  public static void open(boolean sameStore) throws Exception {
    start(sameStore);
    waitForPage();
  }

  public static void stop() throws Exception {
    MIDletBridge.getMIDletAccess().destroyApp(true);
  }

  public static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  public static Displayable current() {
    return display().getCurrent();
  }

  // A field of the running TBookMIDlet, which MicroEmulator's class loader loaded; with a value
  // given, it is set first.
  public static Object field(String name, Object... value) {
    Object midlet = MIDletBridge.getMIDletAccess().midlet;
    try {
      Field f = midlet.getClass().getDeclaredField(name);
      f.setAccessible(true);
      if (value.length > 0) {
        f.set(midlet, value[0]);
      }
      return f.get(midlet);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  public static int position() {
    return ((Integer) field("position")).intValue();
  }

  public static void key(int keyCode) {
    display().keyPressed(keyCode);
  }

  // Presses a key that turns the page and waits until the phone shows the new page.
  public static void page(int keyCode) throws InterruptedException {
    int[] before = screen();
    key(keyCode);
    // A worker draws the new page after the key returns, so this waits for pixels to change. A key
    // that leaves the page as it is times out after 10 s.
    waitFor(() -> !Arrays.equals(before, screen()));
  }

  // Presses the current screen's command with this label.
  public static void command(String label) throws Exception {
    Displayable d = current();
    // getCommands is not public, so reflection reads it. commandAction then runs the listener as a
    // real press would.
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    for (Object c : (Vector<?>) m.invoke(d)) {
      if (((Command) c).getLabel().equals(label)) {
        display().commandAction((Command) c, d);
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + d.getTitle());
  }

  // Opens the main menu with its command and selects an item once the menu takes commands.
  public static void menu(int item) throws Exception {
    command("Menu");
    waitFor(() -> current() instanceof List);
    // The menu ignores commands just after it opens (see menuCommandOpensTheMenu), and 500 ms
    // waits that out.
    Thread.sleep(500);
    ((List) current()).setSelectedIndex(item, true);
    command("Select");
  }

  public static Item item(int index) {
    return ((Form) current()).get(index);
  }

  // The sample book's text, as the jar holds it.
  public static String book() throws IOException {
    StringBuilder b = new StringBuilder();
    // The book spans book0.dat to book2.dat, each read as 2-byte chars until end of file.
    // Positions count these chars.
    for (int k = 0; k < 3; k++) {
      DataInputStream in = new DataInputStream(
          Phone.class.getResourceAsStream("/book" + k + ".dat"));
      try {
        while (true) {
          b.append(in.readChar());
        }
      } catch (EOFException e) {
        in.close();
      }
    }
    return b.toString();
  }

  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // The limit is 10 s. The message gives position, state and pending task to show where the
    // MIDlet stopped.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out at " + position() + " on " + current()
            + ", state " + field("appState") + ", task " + field("pendingTask"));
      }
      Thread.sleep(20);
    }
  }

  // Waits until the canvas is back and takes keys again, which refresh allows once it has drawn.
  public static void waitForPage() throws InterruptedException {
    waitFor(() -> current() instanceof Canvas && (Boolean) field("canInteract"));
  }

  // Waits for the screen with this title and for the worker to take the task that opening it
  // posted, as it does within a tick; a command posted before that would replace the task.
  public static void waitForTitle(String title) throws InterruptedException {
    waitFor(() -> current() != null && title.equals(current().getTitle())
        && (Integer) field("pendingTask") == 0);
  }

  // The canvas as the phone shows it, row by row.
  public static int[] screen() {
    J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    Rectangle r = d.getDisplayPaintable();
    // Before the first paint there is no image, so an all-zero array of the same size keeps
    // comparisons working.
    if (d.getDisplayImage() == null) {
      return new int[r.width * r.height];
    }
    BufferedImage image = (BufferedImage) ((J2SEMutableImage) d.getDisplayImage()).getImage();
    // ARGB ints, row by row, with width pixels to a row.
    return image.getRGB(r.x, r.y, r.width, r.height, null, 0, r.width);
  }

  // Green pixels of the scrollbar on the canvas's right edge: how far the page reaches.
  public static int scrollbar() {
    J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    int[] s = screen();
    int w = d.getDisplayPaintable().width;
    int n = 0;
    // Starts at the last pixel of row 0 and steps one row at a time. Alpha is masked off, and only
    // pure green counts.
    for (int k = w - 1; k < s.length; k += w) {
      if ((s[k] & 0xffffff) == 0x00ff00) {
        n++;
      }
    }
    return n;
  }
}
