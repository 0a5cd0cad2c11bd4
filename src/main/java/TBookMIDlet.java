/*
 * A MIDP e-book reader that pages through text stored in the jar as 4096-char blocks, draws it
 * with a system font or with a bitmap font read from jar files, and keeps bookmarks and settings
 * in a record store. The constructor picks a canvas, starts a worker thread and posts TASK_INIT;
 * the worker steps the app through the splash states, then loads the config, the saved state and
 * the font. After that, all page work runs on the worker, which takes one pending task at a time
 * from a single slot that key presses, form commands and its own tick loop overwrite. Each page is
 * rendered into an off-screen image that paint copies to the screen, and the worker then renders
 * the following page into that image ahead of time. Forms for settings, search, navigation and
 * bookmarks are shown over the canvas, and their commands come back through commandAction.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet serves as the worker thread's Runnable and as the listener for the menu and every
 * form; paint, keyPressed, postTask and takeTask are synchronized on this object.
 */
public class TBookMIDlet extends MIDlet
  implements CommandListener, Runnable {
  /**
   * Shown on the splash; initialize replaces it with the string read from cfg.dat.
   */
  private String version = "4.5";
  private Display display;
  private Canvas canvas;
  private TBookCanvasInit canvasInit;
  /**
   * The worker advances appState through 0, splash, start, ready and exit; paintedState records
   * the last state paint actually drew, which waitForState polls.
   */
  private int appState, paintedState;
  /**
   * Static and cumulative: logError puts each new entry in front, and the constructor shows the
   * whole log when no canvas can be created.
   */
  private static String errorLog = "";
  //Splash
  private Image splashImage;
  //Profile and backlight support
  private boolean midp2, hardwareBacklight;
  //Thread
  private Thread worker;
  // RecordStore and config/font data reader
  private RecordStore recordStore;
  /**
   * Shared by initialize for cfg.dat and by readFontInt for the font pages; only one of these
   * files is open at a time.
   */
  private DataInputStream dataStream;
  private InputStream dataInput;
  //DataBaseRecords
  private int openCount, storedReadSeconds;
  /**
   * Persisted in the record store; key 9 repeats the search only when this text is non-empty.
   */
  private String searchText;
  private boolean matchCase, searchFromStart;
  /**
   * fontType 1..12 selects a system font through fontSpecs, while any other value, or rotated
   * text, uses the bitmap font from the jar. The colour parts run 0..255, as the display gauges
   * set them.
   */
  private int fontType, backColorR, backColorG, backColorB;
  private int fontColorR, fontColorG, fontColorB;
  /**
   * autoScrolling pages forward on the tick, rotateText lays lines out top to bottom, and
   * wrapWords lets measureLine end lines at break chars.
   */
  private boolean autoScrolling, rotateText, wrapWords;
  /**
   * lineSpacing holds a choice index 0..2 that stands for -1..+1 pixels, charSpacing holds the
   * pixel offset -1..+1 itself, and autoScrollDelay is in seconds.
   */
  private int lineSpacing, charSpacing, autoScrollDelay;
  /**
   * backlightMode is the backlight choice index 0..5; brightness runs 0..100.
   */
  private int backlightMode, brightness;
  // Canvas variables
  private Image pointImage;
  /**
   * The off-screen page image, created in TASK_INIT; it is also the monitor that refresh waits on
   * and drawBlit notifies.
   */
  private Image backBuffer;
  /**
   * refresh sets this before it calls repaint and drawBlit clears it, so paint copies the buffer
   * only when the worker asked for it.
   */
  private boolean blitPending;
  /**
   * False while a form is shown and before the first page is blitted; keyPressed ignores keys and
   * the tick skips autoscroll until refresh sets it again.
   */
  private boolean canInteract;
  /**
   * Taken from the paint clip by fillBackground and drawSplash; TASK_INIT sizes the back buffer
   * from these values.
   */
  private int screenWidth, screenHeight;
  // Font variables
  private Font font;
  /**
   * When true, drawChar and charWidth use the font field; when false, they use glyphTable.
   */
  private boolean useSystemFont;
  /**
   * Pixel height of one text line: either the system font height or the first int of the bitmap
   * font.
   */
  private int lineHeight;
  /**
   * Sixteen buckets indexed by the low 4 bits of a char code; each bucket is a flat run of entries
   * made of the code, the width, then that many column bitmaps.
   */
  private int[][] glyphTable;
  /**
   * Side output of measureLine that renderPage reads right after each call, to lay that line out
   * right to left.
   */
  private boolean rtlLine;
  //Book
  private final int bookmarkCount = 5;
  /**
   * Number of chars in the book, read from cfg.dat, or 8000 when that value is missing or not
   * positive.
   */
  private int bookSize;
  private String bookTitle, makerDetails, fontDetails;
  /**
   * Slot 0 is the newest bookmark; addBookmark shifts the older ones down, and a position of 0
   * marks a slot that the bookmark list leaves out.
   */
  private int[] bookmarkPositions;
  private String[] bookmarkNames;
  /**
   * The largest page char count renderPage has seen and the time that page took to render; both
   * are shown in Book info.
   */
  private int maxLetters, maxPaintMillis;
  // 4K blocks and recently accessed block cache (4 blocks)
  private char[][] textCache;
  /**
   * Block number held by each cache slot, or -1 while the slot is empty.
   */
  private int[] loadedBlocks;
  // Encoded splash texts
  private short[] titleCodes = {109, 107, 64, 108, 107, 110};
  private short[] footerCodes = {119, 118, 117, 45, 105, 111, 117,
      104, 110, 125, 36, 101, 97, 35, 124, 122};
  private static final int TASK_TICK = 0;
  private static final int TASK_GOTO = 1;
  private static final int TASK_AUTOSCROLL = 2;
  private static final int TASK_SCROLL = 3;
  private static final int TASK_SEARCH = 4;
  private static final int TASK_REDRAW = 5;
  private static final int TASK_RENDER = 6;
  private static final int TASK_INIT = 7;
  /**
   * currentTask and currentArg hold the task the worker is running; pendingTask and pendingArg
   * form a one-slot queue, so a new post overwrites any task not yet taken.
   */
  private int currentTask, currentArg;
  private int pendingTask, pendingArg;
  /**
   * position is the first char of the page on screen; advance is the number of chars that page
   * holds.
   */
  private int position, advance;
  /**
   * Set by any key press; it ends the splash wait in TASK_INIT early.
   */
  private boolean splashSkipped;
  /**
   * Reset by each refresh, so the autoscroll delay counts from the moment the last page appeared.
   */
  private long lastTickTime;
  /**
   * Time of the last key press or command; the timed backlight modes count from it.
   */
  private long lastInputTime;
  /**
   * Start of this reading session; readingTime and saveState add the seconds since then to
   * storedReadSeconds.
   */
  private long sessionStart;
  // face, style, size triples for system fonts 1-12
  private int[] fontSpecs = {
    0, 0, 8, 0, 1, 8, 0, 0, 0, 0, 1, 0, 0, 0, 16,
    0, 1, 16, 64, 0, 8, 64, 1, 8, 64, 0, 0, 64, 1,
    0, 64, 0, 16, 64, 1, 16};
  /**
   * Key labels and descriptions alternate, and showHelp reads them two at a time.
   */
  private static final String[] helpPairs = {
    "Dial, Left softkey, Fire: ", "Open main menu",
    "Key 1: ", "Setup autoscrolling options",
    "Key 2: ", "Setup display options",
    "Key 3: ", "Setup backlight options",
    "Key 4: ", "Open navigator menu",
    "Key 5: ", "Save bookmark",
    "Key 6: ", "Open saved bookmarks",
    "Key 7: ", "Change font",
    "Key 8: ", "Find text",
    "Key 9: ", "Search again",
    "Key 0: ", "Date and Time",
    "Keys *, Up, Left: ", "Go to previous page",
    "Keys #, Down, Right  ", "Go to next page"
  };
  // App states
  private static final int STATE_SPLASH = 1;
  private static final int STATE_START = 2;
  private static final int STATE_READY = 3;
  private static final int STATE_EXIT = 100;
  // --------------------------
  // UI constants
  // --------------------------
  private static final int FORM_APPLY = 100;
  /**
   * Types for showForm: APPLY adds Apply and Cancel, OK adds only Ok, and any other value adds no
   * commands, so the caller adds its own.
   */
  private static final int FORM_OK = 101;
  // synthetic key code that opens the menu
  private static final int KEY_MENU = 8;
  /**
   * The order must match the case numbers of the menu switch in commandAction; the number prefixes
   * name the reader keys that do the same things.
   */
  private final static String[] menuItems = {"5: Save BookMark",
      "6: Load BookMark", "4: Navigator",
      "8: Find text", "2: Display options", "3: BackLight options",
      "1: Autoscroll options", "0: Date and Time", "Book info",
      "Help", "About", "Exit"};
  // UI commands
  private Command exitCommand, menuCommand, cancelCommand, applyCommand,
      selectCommand, gotoCommand, okCommand;
  // UI forms
  private Form dialogForm, searchForm, autoScrollForm;
  private Form backlightForm, navigatorForm;
  private Form searchingForm, bookmarksForm;
  private List menuList;
  private Form displayForm;
  /**
   * Component slots shared by every form; commandAction reads them for whichever form sent the
   * command, and searchFrom updates gauges[0] while the searching form is up.
   */
  private ChoiceGroup[] choices;
  private TextField[] textFields;
  private Gauge[] gauges;
  /**
   * Time at which showMenu put the menu up; commandAction ignores menu commands for the next 400
   * ms.
   */
  private long menuOpenTime;
  /**
   * Set by Cancel on the searching form; searchFrom checks it after every char it scans.
   */
  private boolean searchCancelled;

  /**
   * Empty, because all startup work happens in the constructor and on the worker.
   */
  public void startApp() {
  }

  public TBookMIDlet() {
    appState = 0;
    // A missing splash image leaves splashImage null, and drawSplash then draws the text only.
    try {
      splashImage = Image.createImage("/splash.png");
    } catch (Exception e) {
    }
    hardwareBacklight = false;
    midp2 = false;
    // A missing profiles property throws on indexOf, and Class.forName throws when the class is
    // absent; either way the catch leaves hardwareBacklight false.
    try {
      midp2 = System.getProperty("microedition.profiles").indexOf("2") > 0;
      // check Nokia device control class exists
      if (Class.forName("com.nokia.mid.ui.DeviceControl") != null) {
        hardwareBacklight = true;
      }
    } catch (Throwable e) {
    }
    int step = 0;
    display = Display.getDisplay(this);
    // The canvas class is loaded by name, so the app still links where that class cannot load; on
    // any failure it falls back to TBookCanvas.
    if (hardwareBacklight) {
      try {
        Class c;
        if (midp2) {
          c = Class.forName("TBookN2Canvas");
        } else {
          c = Class.forName("TBookN1Canvas");
        }
        step = 1;
        canvasInit = (TBookCanvasInit) c.newInstance();
      } catch (Throwable e) {
        logError(step, e);
        hardwareBacklight = false;
      }
    }
    // Without a canvas the app cannot run, so it shows the error log and returns before the worker
    // is started.
    if (!hardwareBacklight) {
      try {
        step = 2;
        canvasInit = new TBookCanvas();
      } catch (Throwable e) {
        logError(step, e);
        showFatalError(new String[] {"init display", errorLog});
        return;
      }
    }
    step = 3;
    canvasInit.setMidlet(this);
    canvas = canvasInit.getCanvas();
    step = 4;
    display.setCurrent(canvas);
    step = 5;
    canvas.repaint();
    // Logs the final step with no exception, so the log records which canvas and which flags were
    // chosen.
    logError(step, null);
    // Both clocks start now, so autoscroll and the timed backlight count from launch.
    lastTickTime = System.currentTimeMillis();
    lastInputTime = lastTickTime;
    worker = new Thread(this);
    // The worker starts before TASK_INIT is posted, but run first pauses 200 ms and passes through
    // two splash states before it reads the task slot.
    worker.start();
    // init after splash
    postTask(TASK_INIT, 0);
  }

  /**
   * With quiet set to true, used on exit, this neither writes the store nor shows a dialog;
   * destroyApp saves afterwards.
   */
  private void addBookmark(boolean quiet) {
    int pos = position;
    // Keeps the bookmark at least 100 chars before the end so the name loop has text to read; with
    // bookSize 8000, for example, position 7950 becomes 7900.
    if (bookSize - pos < 100) {
      pos = bookSize - 100;
    }
    // A book shorter than 100 chars would otherwise give a negative position.
    if (pos < 0) {
      pos = 0;
    }
    // do not add a bookmark if similar bookmark exists
    for (int k = bookmarkCount - 1; k >= 0; k--) {
      if (bookmarkPositions[k] == pos) {
        return;
      }
    }
    // Shifts every slot down by one and drops the oldest, in slot 4, to free slot 0.
    for (int k = bookmarkCount - 1; k > 0; k--) {
      bookmarkPositions[k] = bookmarkPositions[k - 1];
      bookmarkNames[k] = bookmarkNames[k - 1];
    }
    bookmarkPositions[0] = pos;
    char[] cs = new char[50];
    int n = 0;
    // Seeding the first cell with a space makes leading chars at or below space get skipped, so
    // the name starts at the first visible char; after that, each such char is stored as a space.
    cs[n] = ' ';
    for (int j = 0; j < 100; j++) {
      char c = textChar(pos + j);
      if (c <= 32) {
        if (cs[n] == ' ') {
          continue;
        }
        cs[n++] = ' ';
      } else {
        cs[n++] = c;
      }
      // The name stops at 40 chars, which fits within the 50-char buffer.
      if (n >= 40) {
        break;
      }
    }
    bookmarkNames[0] = new String(cs, 0, n);
    // Only the interactive path saves at once and confirms with a dialog.
    if (quiet == false) {
      saveState();
      dialogForm = new Form("BookMark");
      dialogForm.append(pointImage);
      dialogForm.append(new StringItem("BookMark saved", null));
      showForm(dialogForm, FORM_OK);
    }
  }

  /**
   * Commands that do not return fall through to the TASK_REDRAW at the end, which shows the canvas
   * again; Cancel and Ok on any form rely on this.
   */
  public void commandAction(Command command, Displayable displayable) {
    // for backlight control
    lastInputTime = System.currentTimeMillis();
    // Only the fatal-error form carries exitCommand.
    if (command == exitCommand) {
      destroyApp(true);
      notifyDestroyed();
    }
    if (command == menuCommand) {
      showMenu();
      return;
    }
    if (displayable == menuList) {
      // ignore commands arriving right after the menu was opened
      if (menuOpenTime + 400 > System.currentTimeMillis()) {
        return;
      }
      // Cancel on the menu drops through to the final redraw.
      if (command == cancelCommand) {
      } else {
        // The cases follow the order of menuItems.
        switch (menuList.getSelectedIndex()) {
          case 0: {
            addBookmark(false);
            return;
          }
          case 1: {
            showBookmarks();
            return;
          }
          case 2: {
            showNavigator();
            return;
          }
          case 3: {
            showSearch();
            return;
          }
          case 4: {
            showDisplaySetup();
            return;
          }
          case 5: {
            showBacklight();
            return;
          }
          case 6: {
            showAutoscroll();
            return;
          }
          case 7: {
            showDateTime();
            return;
          }
          case 8: {
            showInfo();
            return;
          }
          case 9: {
            showHelp();
            return;
          }
          case 10: {
            showAbout();
            return;
          }
          case 11: {
            destroyApp(true);
            notifyDestroyed();
            return;
          }
        }
      }
    }
    if (displayable == displayForm) {
      if (command == applyCommand) {
        // save params
        rotateText = choices[0].isSelected(0);
        wrapWords = choices[1].isSelected(0);
        lineSpacing = choices[2].getSelectedIndex();
        // The choice index 0..2 maps to a char spacing of -1..+1.
        charSpacing = choices[3].getSelectedIndex() - 1;
        // A non-numeric font type throws before applyFont runs, so the current font stays in
        // place.
        try {
          // set font Type
          fontType = Integer.parseInt(textFields[0].getString());
          applyFont();
        } catch (Exception e) {
        }
        backColorR = gauges[0].getValue();
        backColorG = gauges[1].getValue();
        backColorB = gauges[2].getValue();
        fontColorR = gauges[3].getValue();
        fontColorG = gauges[4].getValue();
        fontColorB = gauges[5].getValue();
        saveState();
        // The current page is laid out again because the font, spacing or rotation may have
        // changed how many chars fit on it.
        postTask(TASK_GOTO, position);
        return;
      }
    }
    if (displayable == backlightForm) {
      // There is no return here; after saving, the final redraw brings back the canvas.
      if (command == applyCommand) {
        backlightMode = choices[0].getSelectedIndex();
        brightness = gauges[0].getValue();
        saveState();
      }
    }
    if (displayable == navigatorForm) {
      if (command == gotoCommand) {
        switch (choices[0].getSelectedIndex()) {
          case 0: {
            // first char
            postTask(TASK_GOTO, 0);
            return;
          }
          case 1: {
            // past the end, shows the last page
            postTask(TASK_GOTO, bookSize + 1);
            return;
          }
          case 2: {
            int parsed;
            try {
              parsed = Integer.parseInt(textFields[0].getString());
              // Any percent of 100 or more becomes 101, so the target passes bookSize and
              // TASK_GOTO takes its last-page branch; 50 percent of an 8000-char book, for
              // example, gives 4000.
              if (parsed >= 100) {
                parsed = 101;
              }
            } catch (Exception e) {
              // Input that cannot be parsed goes to the start of the book.
              parsed = 0;
            }
            postTask(TASK_GOTO, parsed * bookSize / 100);
            return;
          }
        }
      }
    }
    if (displayable == bookmarksForm) {
      if (command == gotoCommand) {
        int selectedIndex = choices[0].getSelectedIndex();
        if (selectedIndex >= 0) {
          // The list leaves out slots at position 0, so count only the listed ones.
          int k = -1;
          // Example: with positions {500, 0, 1200} and selection 1, slot 1 is skipped and the loop
          // stops with k = 2.
          while (selectedIndex >= 0) {
            if (bookmarkPositions[++k] > 0) {
              selectedIndex--;
            }
          }
          postTask(TASK_GOTO, bookmarkPositions[k]);
          return;
        }
      }
    }
    if (displayable == autoScrollForm) {
      if (command == applyCommand) {
        autoScrolling = choices[0].isSelected(0);
        int parsed;
        try {
          parsed = Integer.parseInt(textFields[0].getString());
          // A delay below 1, or one that cannot be parsed, keeps the old value.
          if (parsed < 1) {
            parsed = autoScrollDelay;
          }
        } catch (Exception e) {
          parsed = autoScrollDelay;
        }
        autoScrollDelay = parsed;
        saveState();
      }
    }
    if (displayable == searchForm) {
      if (command == applyCommand) {
        searchText = textFields[0].getString().trim();
        // Option 0 is From start of book and option 1 is Match case.
        searchFromStart = choices[0].isSelected(0);
        matchCase = choices[0].isSelected(1);
        // Cleared before the task is posted, so a cancel from an earlier search does not stop the
        // new one.
        searchCancelled = false;
        if (searchFromStart) {
          // start search from first char
          postTask(TASK_SEARCH, 0);
          showSearching(0);
        } else {
          // start search since current position
          postTask(TASK_SEARCH, position);
          showSearching(position);
        }
        return;
      }
    }
    if (displayable == searchingForm) {
      // Only sets the flag; the worker's search loop sees it and updates the form itself.
      if (command == cancelCommand) {
        searchCancelled = true;
        return;
      }
    }
    // Any other command, including Cancel and Ok on the forms, redraws the page.
    postTask(TASK_REDRAW, 0);
  }

  /**
   * Each entry is step:midp2,hardwareBacklight,canvas, followed by the exception class and message
   * when there is one; the newest entry comes first.
   */
  private void logError(int step, Throwable e) {
    String s = step + ":" + midp2 + "," + hardwareBacklight + "," + canvas;
    if (e != null) {
      s += ("," + e.getClass().getName() + " " + e.getMessage());
    }
    errorLog = s + ";" + errorLog;
    System.err.println(errorLog);
  }

  /**
   * Each stored value is XORed with its own index to give the char at that index.
   */
  private String decodeString(short s[]) {
    char c[] = new char[s.length];
    for (int k = 0; k < s.length; k++) {
      c[k] = (char) ((s[k] ^ k) & 0xffff);
    }
    return new String(c);
  }

  /**
   * Sleeps for the given milliseconds and ignores any interruption.
   */
  private void pause(int time) {
    try {
      Thread.sleep(time);
    } catch (Exception e) {
    }
  }

  /**
   * Acts only once the app is ready; switching to STATE_EXIT also makes the worker return at its
   * next tick.
   */
  public void destroyApp(boolean unconditional) {
    try {
      if (appState == STATE_READY) {
        appState = STATE_EXIT;
        // Saves the reading position as a quiet bookmark when it is above 0 and not already saved,
        // so TASK_INIT resumes there on the next launch.
        if (position > 0) {
          addBookmark(true);
        }
        saveState();
        recordStore.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Returns the pixel advance of c, which is 0 for control chars and for chars missing from the
   * bitmap font; nothing is drawn in those cases.
   */
  private int drawChar(Graphics g, int x, int y, char c) {
    if (c < ' ') {
      return 0;
    }
    // use a system font ?
    if (useSystemFont) {
      g.setFont(font);
      g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
      return font.charWidth(c);
    } else {
      int k = 0;
      int width = 0;
      // Searches only the bucket for the low 4 bits of c, and each miss skips the code, the width
      // and the columns: for a bucket {65, 3, a, b, c, 66, ...} and c = 66, k goes to 0, then 1,
      // then 1 + 3 + 1 = 5, the next code.
      int i = c & 0xf;
      while (k < glyphTable[i].length - 1) {
        if (glyphTable[i][k++] == c) {
          width = glyphTable[i][k++];
          break;
        }
        k = k + glyphTable[i][k] + 1;
      }
      // A width of 0 means the char was not found.
      if (width <= 0) {
        return width;
      }
      if (rotateText == false) {
        // draw by vertical 'runs'
        for (int column = 0; column < width; column++) {
          // column bitmap, lowest bit is the top pixel
          int bits = glyphTable[i][k++];
          int run = 0;
          // move from top to bottom, draw runs of filled pixels
          int row;
          // Consecutive set bits become one fillRect; for example, bits 0110 with lineHeight 4
          // draw one 2-pixel run covering rows 1 and 2 when row 3 is reached.
          for (row = 0; row < lineHeight; row++) {
            if ((bits & 1) != 0) {
              run++;
            } else if (run != 0) {
              g.fillRect(x + column, y + row - run, 1, run);
              run = 0;
            }
            bits >>= 1;
          }
          // Closes a run that reaches the bottom row.
          if (run != 0) {
            g.fillRect(x + column, y + row - run, 1, run);
          }
        }
        return width;
      }
      // draw by horizontal 'runs'
      for (int column = 0; column < width; column++) {
        int bits = glyphTable[i][k++];
        int run = 0;
        int row;
        for (row = 0; row < lineHeight; row++) {
          if ((bits & 1) != 0) {
            run++;
          } else if (run != 0) {
            g.fillRect(x - row, y + column, run, 1);
            run = 0;
          }
          bits >>= 1;
        }
        if (run != 0) {
          g.fillRect(x - row, y + column, run, 1);
        }
      }
      return width;
    }
  }

  /**
   * Also records the screen size from the clip, which TASK_INIT later uses to create the back
   * buffer.
   */
  private void drawSplash(Graphics g) {
    screenWidth = g.getClipWidth();
    screenHeight = g.getClipHeight();
    if (screenHeight == 144) {
      screenHeight = 208;
    }
    g.setColor(0xffffff);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (splashImage != null) {
      g.drawImage(
          splashImage,
          (screenWidth - splashImage.getWidth()) >> 1,
          (screenHeight - splashImage.getHeight()) >> 1,
          Graphics.TOP | Graphics.LEFT);
    }
    Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    g.setFont(f);
    String s = decodeString(titleCodes) + " " + version;
    int w = f.stringWidth(s);
    // Centred with a right shift by one; a 100-pixel text on a 176-pixel screen, for example,
    // starts at x 38.
    int x = (screenWidth - w) >> 1;
    int y = 8;
    if (splashImage != null) {
      // yellow text shadow for dark images
      g.setColor(0xffff00);
      g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    }
    g.setColor(0x0);
    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(f);
    int h = f.getHeight();
    s = decodeString(footerCodes);
    w = f.stringWidth(s);
    x = (screenWidth - w) >> 1;
    // The footer sits 2 pixels above the bottom edge.
    y = screenHeight - h - 2;
    if (splashImage != null) {
      g.setColor(0xffff00);
      g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    }
    g.setColor(0x0);
    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Runs inside paint; it copies the buffer only when refresh set blitPending, and it notifies in
   * every case, so a waiting refresh returns before its 1-second timeout.
   */
  private void drawBlit(Graphics g) {
    if (backBuffer == null) {
      return;
    }
    // Takes the monitor that refresh waits on, because notify must be called while it is held.
    synchronized(backBuffer) {
      if (blitPending) {
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      blitPending = false;
      backBuffer.notify();
    }
  }

  /**
   * With draw true it lays out the page that starts at pos and returns how many chars it holds;
   * with draw false it lays out the page that ends at pos, filling lines bottom-up, and returns
   * how many chars come before pos on it. In both cases it clears the whole target first and draws
   * a progress bar along one edge.
   */
  private int renderPage(Graphics g, int pos, boolean draw) {
    long startTime = System.currentTimeMillis();
    g.setColor(backColorR, backColorG, backColorB);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(fontColorR, fontColorG, fontColorB);
    int p1 = pos;
    // lineSpacing is a choice index, so index 1 adds nothing: lineHeight 12 with index 2 gives 13
    // pixels per line, and a 208-pixel screen then fits 16 lines.
    int spacing = lineHeight + (lineSpacing - 1);
    // normal
    if (rotateText == false) {
      int lines = screenHeight / spacing;
      int y;
      if (draw) {
        y = 0;
      } else {
        // Backward layout starts at the bottom line and moves up, so the page ends exactly at pos.
        y = (lines - 1) * spacing;
      }
      for (int k = 0; k < lines; k++) {
        int lineLen = measureLine(p1, draw, screenWidth);
        // A length of zero means there is no more text.
        if (lineLen == 0) {
          break;
        }
        int x;
        // rtlLine was set by the measureLine call just above, for this line.
        if (rtlLine) {
          x = screenWidth - 4;
        } else {
          x = 1;
        }
        boolean skipSpaces = true;
        if (draw == false) {
          // In backward layout, the start of this line is known only after stepping p1 back by its
          // length.
          p1 -= lineLen;
        }
        for (int i = 0; i < lineLen; i++) {
          char ch = textChar(p1 + i);
          // Zero chars fill the rest of the last block past the end of the text.
          if (ch == 0) {
            break;
          }
          // Leading spaces of each line are dropped so wrapped lines start flush.
          if ((skipSpaces == false) || (isSpace(ch) == false)) {
            if (rtlLine) {
              // Right-to-left lines move x left by the glyph advance first and then draw at the
              // new x.
              x = x - charWidth(ch) - charSpacing;
            }
            if (rtlLine) {
              drawChar(g, x, y, ch);
            } else {
              x = x + drawChar(g, x, y, ch) + charSpacing;
            }
            skipSpaces = false;
          }
        }
        if (draw) {
          p1 += lineLen;
          y += spacing;
        } else {
          y -= spacing;
        }
      }
      // draw scrollbar
      if (bookSize == 0) {
        g.setColor(0xff0000);
        g.fillRect(screenWidth - 1, 0, 1, screenHeight);
      } else {
        // p1 is the end of the page after forward layout and its start after backward layout; p1
        // 4000 of 8000 on a 208-pixel screen, for example, gives a 104-pixel green part with a
        // black marker at its end.
        int sbarHeight = (p1 * screenHeight) / bookSize;
        g.setColor(0x00ff00);
        g.fillRect(screenWidth - 1, 0, 1, sbarHeight);
        g.setColor(0xff0000);
        g.fillRect(screenWidth - 1, sbarHeight, 1, screenHeight);
        g.setColor(0x000000);
        g.fillRect(screenWidth - 2, sbarHeight - 2, 2, 4);
      }
    } else {
      // rotate
      int lines = screenWidth / spacing;
      int x;
      if (draw) {
        x = screenWidth;
      } else {
        x = screenWidth - (lines - 1) * spacing;
      }
      for (int k = 0; k < lines; k++) {
        int lineLen = measureLine(p1, draw, screenHeight);
        if (lineLen == 0) {
          break;
        }
        int y;
        if (rtlLine) {
          y = screenHeight - 4;
        } else {
          y = 1;
        }
        boolean skipSpaces = true;
        if (draw == false) {
          p1 -= lineLen;
        }
        for (int i = 0; i < lineLen; i++) {
          char ch = textChar(p1 + i);
          if (ch == 0) {
            break;
          }
          if ((skipSpaces == false) || (isSpace(ch) == false)) {
            if (rtlLine) {
              y = y - charWidth(ch) - charSpacing;
            }
            if (rtlLine == true) {
              drawChar(g, x, y, ch);
            } else {
              y = y + drawChar(g, x, y, ch) + charSpacing;
            }
            skipSpaces = false;
          }
        }
        if (draw) {
          p1 += lineLen;
          x -= spacing;
        } else {
          x += spacing;
        }
      }
      // draw scrollbar
      if (bookSize == 0) {
        g.setColor(0xff0000);
        g.fillRect(0, screenHeight - 1, screenWidth, 1);
      } else {
        // The rotated bar lies on the bottom row and grows leftwards from the right edge.
        int sbarH = p1 * screenWidth / bookSize;
        g.setColor(0x00ff00);
        g.fillRect(screenWidth - sbarH, screenHeight - 1, sbarH, 1);
        g.setColor(0xff0000);
        g.fillRect(0, screenHeight - 1, screenWidth - sbarH, 1);
        g.setColor(0x000000);
        g.fillRect(screenWidth - sbarH - 2, screenHeight - 2, 4, 2);
      }
    }
    int retVal;
    if (draw) {
      retVal = p1 - pos;
    } else {
      retVal = pos - p1;
    }
    // remember the paint time of the fullest page
    if (retVal > maxLetters) {
      maxPaintMillis = (int) (System.currentTimeMillis() - startTime);
      maxLetters = retVal;
    }
    return retVal;
  }

  /**
   * Pads 0..9 with a leading zero, so 7 becomes 07; values of 10 or more pass through unchanged.
   */
  private String twoDigits(int code) {
    return (code < 10 ? "0" : "") + Integer.toString(code);
  }

  /**
   * Maps a char index to a 4096-char block read from /book<block>.dat; pos 9000, for example, is
   * block 2, slot 2, offset 808. Blocks that share their low 2 bits evict each other, so blocks 0
   * and 4 both use slot 0.
   */
  private char textChar(int pos) {
    // 4K blocks
    int block = (pos >> 12);
    int cacheIndex = block & 3;
    // block not cached ?
    if (loadedBlocks[cacheIndex] != block) {
      loadedBlocks[cacheIndex] = block;
      try {
        // load the block from jar
        DataInputStream d = new DataInputStream(getClass().
            getResourceAsStream("/book" + block + ".dat"));
        int offset = 0;
        try {
          // readChar takes two bytes per char; a short last block ends with EOFException, which
          // the empty catch absorbs.
          for (int k = 0; k < 4096; k++) {
            textCache[cacheIndex][offset++] = d.readChar();
          }
        } catch (EOFException e) {
        }
        // fill remains of structure
        for (int k = offset; k < 4096; k++) {
          textCache[cacheIndex][k] = 0;
        }
        d.close();
      } catch (Exception e) {
        System.out.println("data io error: " + e.getMessage());
      }
    }
    return textCache[cacheIndex][pos & 0xfff];
  }

  /**
   * Walks the bucket the same way drawChar does, without drawing; unknown chars return 0, so they
   * take no space in measureLine.
   */
  private int charWidth(char c) {
    if (useSystemFont) {
      return font.charWidth(c);
    }
    int k = 0;
    int i = c & 0xf;
    while (k < glyphTable[i].length - 1) {
      if (glyphTable[i][k++] == c) {
        return glyphTable[i][k];
      }
      k = k + glyphTable[i][k] + 1;
    }
    return 0;
  }

  /**
   * Consumes the pending slot and resets it to TASK_TICK, so the worker keeps ticking until
   * another task is posted.
   */
  private synchronized int takeTask() {
    currentTask = pendingTask;
    currentArg = pendingArg;
    pendingTask = TASK_TICK;
    return currentTask;
  }

  /**
   * Example: 3725 seconds give 01:02:05; hours are not capped at 24.
   */
  private String readingTime() {
    int seconds = storedReadSeconds +
        (int) ((System.currentTimeMillis() - sessionStart) / 1000L);
    String s = twoDigits(seconds / 3600) + ":";
    int secondsOfHour = seconds % 3600;
    s = s + twoDigits(secondsOfHour / 60) + ":";
    return s + twoDigits(secondsOfHour % 60);
  }

  /**
   * Reads with a default of 3, which matches neither case, so missing or unparsable records return
   * defaultValue.
   */
  private boolean readBoolRecord(int index, boolean defaultValue) {
    switch (readIntRecord(index, 3)) {
      case 0: {
        return false;
      }
      case 1: {
        return true;
      }
    }
    return defaultValue;
  }

  /**
   * The default is passed through as text, so an empty record parses back to it.
   */
  private int readIntRecord(int index, int defaultValue) {
    try {
      return Integer.parseInt(readStringRecord(index, Integer.toString(defaultValue)));
    } catch (Exception e) {
      return defaultValue;
    }
  }

  /**
   * Records hold big-endian two-byte chars, as writeRecord stores them; a record of one zero char,
   * which writeRecord stores for null and for new empty records, returns defaultValue.
   */
  private String readStringRecord(int index, String defaultValue) {
    try {
      byte[] b = recordStore.getRecord(index);
      if (b == null || b.length < 1) {
        return defaultValue;
      }
      char[] c = new char[b.length >> 1];
      for (int k = 0; k < c.length; k++) {
        c[k] = (char) ((b[k << 1] & 255) << 8 | b[(k << 1) + 1] & 255);
      }
      if (c.length == 1 && c[0] == 0) {
        return defaultValue;
      }
      return new String(c);
    } catch (RecordStoreException e) {
      return defaultValue;
    }
  }

  /**
   * Returns the char count of one line that starts at pos (next true) or ends at pos (next false),
   * within visibleWidth less a 4-pixel margin, and sets rtlLine if any scanned char is
   * right-to-left.
   */
  private int measureLine(int pos, boolean next, int visibleWidth) {
    // Forward example: with width 96, glyphs 6 pixels wide and charSpacing 0, curWidth reaches 97
    // at the 16th char, so 15 chars are returned when words are not wrapped.
    int curWidth = 1;
    int width = visibleWidth - 4;
    int lastWordEnd = -1;
    rtlLine = false;
    if (next) {
      for (int p = pos; p < bookSize; p++) {
        char ch = textChar(p);
        // char codes in right-to-left order ?
        rtlLine |= isRtl(ch);
        // A newline ends the line and belongs to it.
        if (isNewline(ch)) {
          return p - pos + 1;
        }
        if (isBreak(ch)) {
          lastWordEnd = p;
        }
        curWidth += charWidth(ch) + charSpacing;
        if (curWidth < width) {
          continue;
        }
        // With wrapping on, the line ends just after the last break char beyond pos; if there is
        // none, the char that overflowed starts the next line.
        if (wrapWords) {
          if (lastWordEnd > pos) {
            return (lastWordEnd - pos) + 1;
          } else {
            return p - pos;
          }
        } else {
          return p - pos;
        }
      }
      // The rest of the book fits on this line.
      return bookSize - pos;
    }
    for (int p = pos; p >= 0; p--) {
      char ch = textChar(p);
      rtlLine |= isRtl(ch);
      // In backward layout, a newline ends the line unless it is the char at pos itself.
      if (isNewline(ch)) {
        if (p != pos) {
          return pos - p;
        }
      } else if (isBreak(ch)) {
        lastWordEnd = p;
      }
      curWidth += charWidth(ch) + charSpacing;
      if (curWidth < width) {
        continue;
      }
      if (wrapWords) {
        // lastWordEnd is either -1 or a break no lower than p, so a value below p means no break
        // was seen.
        if (lastWordEnd < p) {
          return pos - p;
        }
        // Moves forward from the break to the first non-break char so the line begins with a word;
        // if only break chars remain, the whole measured span is used.
        for (int p1 = lastWordEnd; p1 < pos; p1++) {
          if (isBreak(textChar(p1)) == false) {
            return pos - p1;
          }
        }
        return pos - p;
      } else {
        return pos - p;
      }
    }
    // The scan reached the start of the book, so all the text before pos forms the line.
    return pos;
  }

  /**
   * Runs once on the worker in TASK_INIT. Fields get built-in defaults, cfg.dat may override them,
   * and loadState then uses those values as the defaults for stored settings, so stored values
   * win.
   */
  private void initialize() {
    cancelCommand = new Command("Cancel", Command.CANCEL, 90);
    applyCommand = new Command("Apply", Command.OK, 20);
    gotoCommand = new Command("GoTo", Command.OK, 20);
    selectCommand = new Command("Select", Command.OK, 20);
    okCommand = new Command("Ok", Command.CANCEL, 20);
    menuCommand = new Command("Menu", Command.HELP, 10);
    choices = new ChoiceGroup[10];
    textFields = new TextField[10];
    gauges = new Gauge[10];
    bookmarkPositions = new int[bookmarkCount];
    bookmarkNames = new String[bookmarkCount];
    backColorR = 255;
    backColorG = 255;
    backColorB = 255;
    fontColorR = 0;
    fontColorG = 0;
    fontColorB = 0;
    fontType = 1;
    glyphTable = new int[16][];
    loadedBlocks = new int[4];
    // -1 marks an empty slot, since no block number for pos of 0 or more is negative.
    for (int k = 0; k < loadedBlocks.length; k++) {
      loadedBlocks[k] = -1;
    }
    textCache = new char[4][4096];
    // book configuration from jar
    try {
      // cfg.dat holds bookSize, lineSpacing, charSpacing, wrap, rotate, six colour ints, then four
      // length-prefixed strings; if a read fails, the fields read before the failure keep their
      // new values.
      dataInput = getClass().getResourceAsStream("/cfg.dat");
      dataStream = new DataInputStream(dataInput);
      bookSize = dataStream.readInt();
      lineSpacing = dataStream.readInt();
      charSpacing = dataStream.readInt();
      wrapWords = dataStream.readInt() != 0;
      rotateText = dataStream.readInt() != 0;
      backColorR = dataStream.readInt();
      backColorG = dataStream.readInt();
      backColorB = dataStream.readInt();
      fontColorR = dataStream.readInt();
      fontColorG = dataStream.readInt();
      fontColorB = dataStream.readInt();
      bookTitle = readString(dataStream);
      fontDetails = readString(dataStream);
      makerDetails = readString(dataStream);
      version = readString(dataStream);
      dataStream.close();
    } catch (Exception e) {
    }
    // Guards against a missing or empty config.
    if (bookSize <= 0) {
      bookSize = 8000;
    }
    try {
      pointImage = Image.createImage("/point.png");
    } catch (Exception e) {
    }
    // Reserves 40 record ids before loadState reads ids 1 through 29.
    openRecords(40);
    loadState();
    // The font is applied after loadState so that the stored font type and rotation decide it.
    applyFont();
    // Counted once per launch; saveState writes openCount + 1 into record 1.
    openCount++;
    // Not stored, so each launch starts with From start of book selected.
    searchFromStart = true;
  }

  /**
   * Also records the screen size from the clip.
   */
  private void fillBackground(Graphics g, int color) {
    screenWidth = g.getClipWidth();
    screenHeight = g.getClipHeight();
    g.setColor(color);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  private boolean isNewline(char c) {
    return c == '\n';
  }

  /**
   * Break chars, where word wrap may end a line, are the period, the comma and any char at or
   * below space.
   */
  private boolean isBreak(char c) {
    return c == '.' || c == ',' || c <= ' ';
  }

  // Hebrew, Arabic and other right-to-left scripts
  private boolean isRtl(char c) {
    return c >= '\u0590' && c <= '\u07ff';
  }

  private boolean isSpace(char c) {
    return c <= ' ';
  }

  // called by the canvas with key code and game action
  public synchronized void keyPressed(int keyCode, int gameAction) {
    // Any key, even during the splash, counts as input and ends the splash wait.
    lastInputTime = System.currentTimeMillis();
    splashSkipped = true;
    if (appState == STATE_READY) {
      // While a form is up or the first page is still pending, keys are ignored.
      if (canInteract == false) {
        return;
      }
      // map soft keys and game actions
      switch (keyCode) {
        // These raw codes open the menu, except when the device reports UP for them, in which case
        // they page back.
        case -11:
        case -10:
        case -7:
        case -6:
        case -1: {
          if (gameAction == Canvas.UP) {
            keyCode = Canvas.KEY_STAR;
            break;
          }
          keyCode = KEY_MENU;
          break;
        }
        // Codes 21 and 22 open the menu only on a MIDP 2 profile and are ignored otherwise.
        case 21:
        case 22: {
          if (midp2 == false) {
            return;
          }
          keyCode = KEY_MENU;
          break;
        }
        // Digit keys and star pass through unchanged.
        case Canvas.KEY_STAR:
        case Canvas.KEY_NUM0:
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9: {
          break;
        }
        // Other keys are mapped by their game action; unmapped ones keep their code and reach the
        // default case below, which pages forward.
        default: {
          switch (gameAction) {
            case Canvas.UP:
            case Canvas.LEFT: {
              keyCode = Canvas.KEY_STAR;
              break;
            }
            case Canvas.RIGHT:
            case Canvas.DOWN: {
              keyCode = Canvas.KEY_POUND;
              break;
            }
            case Canvas.FIRE: {
              keyCode = KEY_MENU;
              break;
            }
          }
          break;
        }
      }
      switch (keyCode) {
        case KEY_MENU: {
          showMenu();
          return;
        }
        // Star stops autoscrolling and pages back.
        case Canvas.KEY_STAR: {
          autoScrolling = false;
          postTask(TASK_SCROLL, 0);
          break;
        }
        case Canvas.KEY_NUM0: {
          autoScrolling = false;
          showDateTime();
          return;
        }
        case Canvas.KEY_NUM1: {
          showAutoscroll();
          return;
        }
        case Canvas.KEY_NUM2: {
          showDisplaySetup();
          return;
        }
        case Canvas.KEY_NUM3: {
          showBacklight();
          return;
        }
        case Canvas.KEY_NUM4: {
          showNavigator();
          return;
        }
        case Canvas.KEY_NUM5: {
          addBookmark(false);
          return;
        }
        case Canvas.KEY_NUM6: {
          showBookmarks();
          return;
        }
        case Canvas.KEY_NUM7: {
          // next font type
          fontType++;
          if (fontType > 12) {
            fontType = 0;
          }
          applyFont();
          postTask(TASK_GOTO, position);
          return;
        }
        case Canvas.KEY_NUM8: {
          autoScrolling = false;
          showSearch();
          return;
        }
        case Canvas.KEY_NUM9: {
          // search again
          if (searchText != null && searchText.length() > 0) {
            autoScrolling = false;
            // The repeated search starts one char past the page start, so the current hit is not
            // found again.
            postTask(TASK_SEARCH, position + 1);
            showSearching(position + 1);
          }
          return;
        }
        default: {
          // Any other key, including pound, stops autoscrolling and pages forward by showing the
          // page that refresh already prepared.
          autoScrolling = false;
          postTask(TASK_AUTOSCROLL, 0);
          break;
        }
      }
    }
  }

  /**
   * Reads the records in the same order saveState writes them; each default applies when its
   * record is empty.
   */
  private void loadState() {
    // first record is Index 1 (not 0)
    int k = 1;
    openCount = readIntRecord(k++, 0);
    for (int i = 0; i < bookmarkCount; i++) {
      bookmarkPositions[i] = readIntRecord(k++, 0);
      bookmarkNames[i] = readStringRecord(k++, "");
    }
    // The backlight defaults to mode 1 at brightness 100.
    backlightMode = readIntRecord(k++, 1);
    brightness = readIntRecord(k++, 100);
    rotateText = readBoolRecord(k++, rotateText);
    wrapWords = readBoolRecord(k++, wrapWords);
    lineSpacing = readIntRecord(k++, lineSpacing);
    charSpacing = readIntRecord(k++, charSpacing);
    backColorR = readIntRecord(k++, backColorR);
    backColorG = readIntRecord(k++, backColorG);
    backColorB = readIntRecord(k++, backColorB);
    fontColorR = readIntRecord(k++, fontColorR);
    fontColorG = readIntRecord(k++, fontColorG);
    fontColorB = readIntRecord(k++, fontColorB);
    autoScrolling = readBoolRecord(k++, false);
    autoScrollDelay = readIntRecord(k++, 3);
    // openCount is read again from the later record, which replaces the value from record 1.
    openCount = readIntRecord(k++, 0);
    storedReadSeconds = readIntRecord(k++, 0);
    // A null default keeps key 9 inactive until a search has been made.
    searchText = readStringRecord(k++, null);
    fontType = readIntRecord(k++, 0);
  }

  /**
   * Creates the store if needed and pads it with empty records so setRecord can address every id
   * that saveState uses; in a new store, the added records take ids from 1 upwards.
   */
  private void openRecords(int minRecords) {
    try {
      recordStore = RecordStore.openRecordStore("book", true);
      // no records till first writeRecord()
      int recordsAvail = recordStore.getNumRecords();
      if (recordsAvail < minRecords) {
        for (int i = recordsAvail; i < minRecords; i++) {
          // new record
          writeRecord(-1, null);
        }
      }
    } catch (RecordStoreException e) {
    }
  }

  /**
   * Draws according to appState and then stores that state in paintedState, so waitForState knows
   * the frame was shown.
   */
  public synchronized void paint(Graphics g) {
    try {
      switch (appState) {
        case 0: {
          fillBackground(g, 0x0);
          break;
        }
        case STATE_SPLASH: {
          if (midp2) {
            // run fullscreen
            canvasInit.setScreenMode(true);
          }
          fillBackground(g, 0xffffff);
          break;
        }
        case STATE_START: {
          drawSplash(g);
          break;
        }
        // STATE_READY and STATE_EXIT both copy the back buffer.
        default: {
          drawBlit(g);
          break;
        }
      }
      paintedState = appState;
    } catch (Exception e) {
      // A failure in paint replaces the canvas with the error form.
      showFatalError(new String[] {"paint ", e.getClass().toString()});
    }
  }

  public void pauseApp() {
  }

  /**
   * Overwrites any task not yet taken; a key press during idle ticks replaces TASK_TICK, and of
   * two quick posts only the second runs.
   */
  private synchronized void postTask(int task, int arg) {
    pendingTask = task;
    pendingArg = arg;
  }

  /**
   * Font file page currently open, or -1 before the first file is opened.
   */
  private int fontPage;
  /**
   * Number of font ints read so far; each font file holds 2048 of them.
   */
  private int fontIndex;

  /**
   * Mode 0 restarts at the first int of /font0.dat, mode 1 reads the next int, and any other mode
   * closes the stream and returns -1. For example, the int at fontIndex 2048 is the first one in
   * /font1.dat.
   */
  private int readFontInt(int mode) throws IOException {
    switch (mode) {
      case 0: {
        fontIndex = 0;
        fontPage = -1;
        break;
      }
      case 1: {
        break;
      }
      default: {
        dataStream.close();
        return -1;
      }
    }
    int page = fontIndex >> 11; // 2048 ints
    if (page != fontPage) {
      // a font spread over several files closes each one before the next
      if (fontPage >= 0) {
        dataStream.close();
      }
      fontPage = page;
      dataInput = getClass().getResourceAsStream("/font" + page + ".dat");
      dataStream = new DataInputStream(dataInput);
    }
    fontIndex++;
    return dataStream.readInt();
  }

  /**
   * Reads an int length followed by that many two-byte chars.
   */
  private String readString(DataInputStream stream) throws IOException {
    int n = stream.readInt();
    char[] ca = new char[n];
    for (int k = 0; k < n; k++) {
      ca[k] = stream.readChar();
    }
    return new String(ca);
  }

  /**
   * Walks the splash states and then loops, taking one task at a time; any exception ends the loop
   * and shows the error form with the task number.
   */
  public void run() {
    int task = -1;
    boolean hasBacklight = true;
    try {
      // Let splash settle
      pause(200);
      appState = STATE_SPLASH;
      // Each wait repaints until paint reports the state, for about 2 seconds at most.
      waitForState(STATE_SPLASH);
      appState = STATE_START;
      waitForState(STATE_START);
      // The worker is alive while it runs this code, so the loop ends only by returning at exit or
      // through an exception.
      while (worker.isAlive()) {
        task = takeTask();
        switch (task) {
          case TASK_GOTO: {
            position = currentArg;
            // A target at or past the end shows the page that ends at the last char.
            if (position >= bookSize) {
              position = bookSize - 1;
              // show last page
              advance = renderPage(backBuffer.getGraphics(), position, false);
              // position becomes the first char of that last page.
              position -= advance;
            } else {
              advance = renderPage(backBuffer.getGraphics(), position, true);
            }
            refresh();
            break;
          }
          case TASK_SEARCH: {
            int found = searchFrom(currentArg, searchText);
            if (found == -1) {
              if (searchCancelled) {
                searchingForm.setTitle("Cancelled");
              } else {
                searchingForm.setTitle("Not Found");
                // Fills the gauge to show that the whole book was scanned.
                gauges[0].setValue(bookSize - 1);
              }
              searchingForm.removeCommand(cancelCommand);
              searchingForm.addCommand(okCommand);
              // Ok redraws the back buffer, which still holds the page ahead when no form rendered
              // the current page back before the search, as after key 9.
              advance = renderPage(backBuffer.getGraphics(), position, true);
              break;
            }
            position = found;
            advance = renderPage(backBuffer.getGraphics(), position, true);
            refresh();
            break;
          }
          // Shows the page that refresh already rendered at nextPosition, so paging forward needs
          // no layout before the blit.
          case TASK_AUTOSCROLL: {
            position = nextPosition;
            advance = nextAdvance;
            refresh();
            break;
          }
          case TASK_SCROLL: {
            // At the start there is no previous page, so the first page is rendered forward;
            // subtracting its advance below goes negative and is clamped to 0.
            if (position <= 0) {
              position = 0;
              // show first page
              advance = renderPage(backBuffer.getGraphics(), position, true);
            } else {
              // Renders the page that ends at position, and advance then holds its char count.
              advance = renderPage(backBuffer.getGraphics(), position, false);
            }
            position -= advance;
            if (position < 0) {
              position = 0;
            }
            refresh();
            break;
          }
          // Posted when a form opens: it puts the current page back into the buffer, which refresh
          // had filled with the next page, so closing the form shows the same page.
          case TASK_RENDER: {
            advance = renderPage(backBuffer.getGraphics(), position, true);
            break;
          }
          case TASK_REDRAW: {
            refresh();
            break;
          }
          case TASK_TICK: {
            // While no other task is posted, ticks run about every 100 ms.
            pause(100);
            if (appState == STATE_EXIT) {
              return;
            }
            long now = System.currentTimeMillis();
            if (autoScrolling) {
              if (canInteract) {
                // Example: a delay of 3 pages forward once 3000 ms have passed since the last
                // refresh.
                if (lastTickTime + autoScrollDelay * 1000 < now) {
                  // post an autoscroll task for this worker
                  postTask(TASK_AUTOSCROLL, 0);
                  lastTickTime = now;
                }
              }
            }
            if (hardwareBacklight && hasBacklight) {
              try {
                int level = 0;
                // Mode 1 keeps the light at brightness. The other modes light it while
                // autoscrolling or for 10 × (mode − 1) seconds after input, so mode 2 gives 10 s,
                // mode 5 gives 40 s, and mode 0 never lights it from input.
                switch (backlightMode) {
                  case 1: {
                    level = brightness;
                    break;
                  }
                  default: {
                    if (autoScrolling) {
                      level = brightness;
                    } else if (lastInputTime + 10000 * (backlightMode - 1) >= now) {
                      level = brightness;
                    }
                    break;
                  }
                }
                canvasInit.setLight(level);
              } catch (Throwable e) {
                // One failure stops all further backlight calls for the rest of the run.
                hasBacklight = false;
              }
            }
            break;
          }
          case TASK_INIT: {
            initialize();
            // show splash until a key is pressed or 2 seconds pass
            for (int k = 0; k < 10; k++) {
              pause(200);
              if (splashSkipped) {
                break;
              }
            }
            // Create backBuffer with the screen size
            backBuffer = Image.createImage(screenWidth, screenHeight);
            sessionStart = System.currentTimeMillis();
            appState = STATE_READY;
            // free memory
            splashImage = null;
            // Only in this setup does the canvas get a Menu command; the other setups reach the
            // menu through keys.
            if (midp2 == false && hardwareBacklight == false) {
              canvas.addCommand(menuCommand);
              canvas.setCommandListener(this);
            }
            // Resumes at the newest bookmark; destroyApp adds the exit position as one when it is
            // above 0 and not already saved.
            currentArg = bookmarkPositions[0];
            // Show last position loaded from state
            position = currentArg;
            if (position >= bookSize) {
              position = bookSize - 1;
              advance = renderPage(backBuffer.getGraphics(), position, false);
              position -= advance;
            } else {
              advance = renderPage(backBuffer.getGraphics(), position, true);
            }
            refresh();
            break;
          }
        }
      }
    } catch (Exception e) {
      showFatalError(new String[] {"run " + task,
          e.getClass() + " " + e.getMessage()});
    }
  }

  /**
   * Record 1 holds the open count and records 2..11 hold bookmark position and name pairs; then
   * come backlight, brightness, rotate, wrap, line and char spacing, six colours, autoscroll,
   * delay, open count, reading seconds, search text and font type, ending at id 29.
   */
  private void saveState() {
    int recordIndex = 1;
    // Record 1 gets openCount + 1, while the later open-count record gets openCount itself.
    writeRecord(recordIndex++, openCount + 1);
    for (int k = 0; k < bookmarkCount; k++) {
      writeRecord(recordIndex++, bookmarkPositions[k]);
      writeRecord(recordIndex++, bookmarkNames[k]);
    }
    writeRecord(recordIndex++, backlightMode);
    writeRecord(recordIndex++, brightness);
    writeRecord(recordIndex++, rotateText);
    writeRecord(recordIndex++, wrapWords);
    writeRecord(recordIndex++, lineSpacing);
    writeRecord(recordIndex++, charSpacing);
    writeRecord(recordIndex++, backColorR);
    writeRecord(recordIndex++, backColorG);
    writeRecord(recordIndex++, backColorB);
    writeRecord(recordIndex++, fontColorR);
    writeRecord(recordIndex++, fontColorG);
    writeRecord(recordIndex++, fontColorB);
    writeRecord(recordIndex++, autoScrolling);
    writeRecord(recordIndex++, autoScrollDelay);
    writeRecord(recordIndex++, openCount);
    // Stores the total seconds including this session; storedReadSeconds is not changed, so each
    // save recomputes from the same base.
    writeRecord(recordIndex++, storedReadSeconds +
        (int) ((System.currentTimeMillis() - sessionStart) / 1000L));
    writeRecord(recordIndex++, searchText);
    writeRecord(recordIndex++, fontType);
  }

  /**
   * Returns the index of the first match at or after pos, or -1 when there is none, when the query
   * is empty, or when the search is cancelled.
   */
  private int searchFrom(int pos, String queryString) {
    if (queryString == null || queryString.length() <= 0) {
      return -1;
    }
    // let the canvas repaint
    try {
      Thread.sleep(200);
    } catch (Exception e) {
    }
    int count = 0;
    if (matchCase == false) {
      // A case-insensitive search lowercases the query once and each book char as it is read.
      queryString = queryString.toLowerCase();
    }
    char firstChar = queryString.charAt(0);
    int qLength = queryString.length();
    for (int k = pos; k < bookSize; k++) {
      char c = textChar(k);
      if (matchCase == false) {
        c = Character.toLowerCase(c);
      }
      if (c == firstChar) {
        boolean equal = true;
        // Once the query no longer fits in the rest of the book, no later start can match either;
        // with bookSize 8000, for example, k at 7998 and a 3-char query return -1.
        if (qLength > bookSize - k) {
          return -1;
        }
        for (int i = 1; i < qLength; i++) {
          char next = textChar(k + i);
          if (matchCase == false) {
            next = Character.toLowerCase(next);
          }
          if (next != queryString.charAt(i)) {
            equal = false;
            break;
          }
        }
        if (equal) {
          return k;
        }
      }
      count++;
      // update counter if count % 1024 == 0
      if ((count & 1023) == 0) {
        gauges[0].setValue(k);
      }
      if (searchCancelled) {
        return -1;
      }
    }
    // not found
    return -1;
  }

  /**
   * Sets useSystemFont and lineHeight, along with either font or glyphTable; callers re-render the
   * page afterwards.
   */
  private void applyFont() {
    // system fonts are used only when text is not rotated
    if (fontType >= 1 && fontType <= 12 && rotateText == false) {
      useSystemFont = true;
      // Each font takes three entries, so fontType 3 reads fontSpecs[6..8].
      int spec = (fontType - 1) * 3;
      font = Font.getFont(fontSpecs[spec], fontSpecs[spec + 1], fontSpecs[spec + 2]);
      lineHeight = font.getHeight();
    } else {
      useSystemFont = false;
      try {
        // The font file holds lineHeight, then for each of the 16 buckets a size followed by that
        // many ints.
        lineHeight = readFontInt(0);
        // load each index
        for (int index = 0; index < 16; index++) {
          int size = readFontInt(1);
          glyphTable[index] = new int[size];
          for (int k = 0; k < size; k++) {
            // code, width, column bitmaps...
            glyphTable[index][k] = readFontInt(1);
          }
        }
        // Mode 2 closes the last font file.
        readFontInt(2);
      } catch (Throwable e) {
        // fall back to the first system font
        fontType = 1;
        rotateText = false;
        // The retry takes the system-font branch, because fontType is 1 and rotateText is false,
        // so the recursion stops after one level.
        applyFont();
      }
    }
  }

  /**
   * Booleans are stored as 1 or 0, which is what readBoolRecord expects.
   */
  private void writeRecord(int index, boolean bValue) {
    if (bValue) {
      writeRecord(index, 1);
    } else {
      writeRecord(index, 0);
    }
  }

  private void writeRecord(int index, int iValue) {
    writeRecord(index, Integer.toString(iValue));
  }

  /**
   * Stores each char as two big-endian bytes, and null as a single zero char, which
   * readStringRecord turns back into its default. An index below 0 appends a new record, and store
   * failures are ignored.
   */
  private void writeRecord(int index, String stringValue) {
    try {
      if (stringValue == null) {
        stringValue = "\0";
      }
      int length = stringValue.length();
      byte[] b = new byte[length << 1];
      for (int k = 0; k < length; k++) {
        char c = stringValue.charAt(k);
        b[k << 1] = (byte) ((c >> 8) & 255);
        b[(k << 1) + 1] = (byte) (c & 255);
      }
      if (index < 0) {
        recordStore.addRecord(b, 0, b.length);
      } else {
        recordStore.setRecord(index, b, 0, b.length);
      }
    } catch (RecordStoreException e) {
    }
  }

  //.........................
  // FORMS and MENUS
  //.........................
  private void showAbout() {
    dialogForm = new Form("About");
    dialogForm.append(new StringItem("Version: ",
        "mjBookReader " + version + "  \n"));
    dialogForm.append(pointImage);
    dialogForm.append(new StringItem("Author: ",
        "Sample Author, 2003-2007  \n"));
    dialogForm.append(new StringItem("WWW: ", "www.reader.example  \n"));
    dialogForm.append(new StringItem("Email: ", "author@reader.example  \n"));
    showForm(dialogForm, FORM_OK);
  }

  /**
   * The delay field is numeric, up to 4 digits, in seconds.
   */
  private void showAutoscroll() {
    autoScrollForm = new Form("Autoscrolling");
    choices[0] = new ChoiceGroup(null, Choice.MULTIPLE);
    choices[0].append("Autoscrolling", null);
    choices[0].setSelectedIndex(0, autoScrolling);
    autoScrollForm.append(choices[0]);
    textFields[0] = new TextField("Delay", Integer.toString(autoScrollDelay),
        4, TextField.NUMERIC);
    autoScrollForm.append(textFields[0]);
    showForm(autoScrollForm, FORM_APPLY);
  }

  /**
   * Lists only slots with a position above 0, each as a percent of the book and its stored name;
   * 2000 of 8000, for example, shows 25%. GoTo is added only when something is listed.
   */
  private void showBookmarks() {
    bookmarksForm = new Form("BookMarks");
    choices[0] = new ChoiceGroup("Saved bookmarks", Choice.EXCLUSIVE);
    int added = 0;
    for (int k = 0; k < bookmarkCount; k++) {
      if (bookmarkPositions[k] > 0) {
        choices[0].append((bookmarkPositions[k] * 100 / bookSize) + "%, " + bookmarkNames[k],
            null);
        added++;
      }
    }
    if (added > 0) {
      choices[0].setSelectedIndex(0, true);
    }
    bookmarksForm.append(choices[0]);
    if (added > 0) {
      bookmarksForm.addCommand(gotoCommand);
    }
    // allow going back for empty bookmarks list
    bookmarksForm.addCommand(cancelCommand);
    showForm(bookmarksForm, 0);
  }

  /**
   * lineSpacing must be 0..2 and charSpacing -1..1, since they index the three-way choices; each
   * gauge runs 0..255.
   */
  private void showDisplaySetup() {
    displayForm = new Form("Display setup");
    choices[0] = new ChoiceGroup(null, Choice.MULTIPLE);
    choices[0].append("Rotate", null);
    choices[0].setSelectedIndex(0, rotateText);
    displayForm.append(choices[0]);
    choices[1] = new ChoiceGroup(null, Choice.MULTIPLE);
    choices[1].append("Word wrap", null);
    choices[1].setSelectedIndex(0, wrapWords);
    displayForm.append(choices[1]);
    choices[2] = new ChoiceGroup("Line spacing", Choice.EXCLUSIVE);
    choices[2].append("-1", null);
    choices[2].append("0", null);
    choices[2].append("+1", null);
    choices[2].setSelectedIndex(lineSpacing, true);
    displayForm.append(choices[2]);
    choices[3] = new ChoiceGroup("Char spacing", Choice.EXCLUSIVE);
    choices[3].append("-1", null);
    choices[3].append("0", null);
    choices[3].append("+1", null);
    choices[3].setSelectedIndex(charSpacing + 1, true);
    displayForm.append(choices[3]);
    textFields[0] = new TextField("Font type (0-12)", Integer.toString(fontType),
        2, TextField.NUMERIC);
    displayForm.append(textFields[0]);
    gauges[0] = new Gauge("Back color (R)", true, 255, backColorR);
    displayForm.append(gauges[0]);
    gauges[1] = new Gauge("Back color (G)", true, 255, backColorG);
    displayForm.append(gauges[1]);
    gauges[2] = new Gauge("Back color (B)", true, 255, backColorB);
    displayForm.append(gauges[2]);
    gauges[3] = new Gauge("Font color (R)", true, 255, fontColorR);
    displayForm.append(gauges[3]);
    gauges[4] = new Gauge("Font color (G)", true, 255, fontColorG);
    displayForm.append(gauges[4]);
    gauges[5] = new Gauge("Font color (B)", true, 255, fontColorB);
    displayForm.append(gauges[5]);
    showForm(displayForm, FORM_APPLY);
  }

  /* Show fatal message directly on Display. No Canvas repaint. */
  public void showFatalError(String[] lines) {
    dialogForm = new Form("Fatal error");
    if (lines != null) {
      for (int k = 0; k < lines.length; k++) {
        dialogForm.append(lines[k]);
      }
    }
    exitCommand = new Command("Exit", Command.EXIT, 10);
    dialogForm.addCommand(exitCommand);
    dialogForm.setCommandListener(this);
    canInteract = false;
    display.setCurrent(dialogForm);
  }

  /**
   * Every form except the fatal-error form goes through here: keys stay blocked until the next
   * refresh, and the worker re-renders the current page into the buffer.
   */
  private void showForm(Displayable form, int type) {
    switch (type) {
      case FORM_APPLY: {
        // 2 commands
        form.addCommand(applyCommand);
        form.addCommand(cancelCommand);
        break;
      }
      case FORM_OK: {
        // 1 command
        form.addCommand(okCommand);
        break;
      }
    }
    form.setCommandListener(this);
    canInteract = false;
    display.setCurrent(form);
    // The searching form is skipped because a TASK_RENDER here would overwrite, in the one-task
    // slot, the TASK_SEARCH posted just before it.
    if (form != searchingForm) {
      postTask(TASK_RENDER, 0);
    }
  }

  /**
   * Each pair becomes a bullet image plus a label with its description.
   */
  private void showHelp() {
    dialogForm = new Form("Help");
    int p = 0;
    for (int k = 0; k < (helpPairs.length >> 1); k++) {
      dialogForm.append(pointImage);
      dialogForm.append(new StringItem
          (helpPairs[p++], helpPairs[p++] + "\n"));
    }
    showForm(dialogForm, FORM_OK);
  }

  /**
   * The percent read is position × 100 / bookSize.
   */
  private void showInfo() {
    dialogForm = new Form("Information");
    dialogForm.append(pointImage);
    dialogForm.append(new StringItem("Book details: ", bookTitle + "  \n"));
    dialogForm.append(pointImage);
    dialogForm.append(new StringItem("Book statistics:  ",
        "Size " + bookSize + " byte(s)" +
        ", readed " + (position * 100 / bookSize) + "%" +
        ", total reading time " + readingTime() +
        ", book was opend " + openCount + " time(s)" +
        "  \n"));
    dialogForm.append(pointImage);
    dialogForm.append(new StringItem("Book maker details: ", makerDetails + "  \n"));
    dialogForm.append(pointImage);
    dialogForm.append(new StringItem("Font details: ", fontDetails + "  \n"));
    dialogForm.append(pointImage);
    String stats = "Max paint time " + maxPaintMillis +
        " ms" + ", max letters in screen " + maxLetters;
    // The rate is skipped when the timed page took 0 ms; 600 letters in 150 ms, for example, give
    // 4000 letters/sec.
    if (maxPaintMillis != 0) {
      stats += (", perfomance " + ((maxLetters * 1000) / maxPaintMillis) +
          " letters/sec");
    }
    dialogForm.append(new StringItem("Statistics: ", stats));
    showForm(dialogForm, FORM_OK);
  }

  /**
   * When hardwareBacklight is off, only a notice is shown. The choice indexes equal the
   * backlightMode values that the tick's 10 × (mode − 1) second rule uses.
   */
  private void showBacklight() {
    if (hardwareBacklight == false) {
      dialogForm = new Form("BackLight setup");
      dialogForm.append(new StringItem(
          "Backlight control works on Nokia phones only", " "));
      showForm(dialogForm, FORM_OK);
      return;
    }
    backlightForm = new Form("BackLight setup");
    choices[0] = new ChoiceGroup("BackLight", Choice.EXCLUSIVE);
    choices[0].append("Always off", null);
    choices[0].append("Always on", null);
    choices[0].append("10 sec", null);
    choices[0].append("20 sec", null);
    choices[0].append("30 sec", null);
    choices[0].append("40 sec", null);
    choices[0].setSelectedIndex(backlightMode, true);
    backlightForm.append(choices[0]);
    gauges[0] = new Gauge("Brightness (1-100%)", true, 100, brightness);
    backlightForm.append(gauges[0]);
    showForm(backlightForm, FORM_APPLY);
  }

  /**
   * Builds a new List each time; the open time is taken after showing it, so commandAction can
   * drop a command that arrives within 400 ms.
   */
  private void showMenu() {
    menuList = new List("Menu", List.IMPLICIT);
    for (int k = 0; k < menuItems.length; k++) {
      menuList.append(menuItems[k], null);
    }
    menuList.addCommand(selectCommand);
    menuList.addCommand(cancelCommand);
    // Under MIDP 2, selecting an item fires selectCommand directly.
    if (midp2) {
      menuList.setSelectCommand(selectCommand);
    }
    showForm(menuList, 0);
    menuOpenTime = System.currentTimeMillis();
  }

  /**
   * Preselects Position and fills in the current percent; position 2000 of 8000, for example,
   * gives 25.
   */
  private void showNavigator() {
    navigatorForm = new Form("Navigator");
    choices[0] = new ChoiceGroup("Go to", Choice.EXCLUSIVE);
    choices[0].append("First page", null);
    choices[0].append("Last page", null);
    choices[0].append("Position (%)", null);
    choices[0].setSelectedIndex(2, true);
    navigatorForm.append(choices[0]);
    int initPercentPosition = position * 100 / bookSize;
    textFields[0] = new TextField(null, Integer.toString(initPercentPosition),
        5, TextField.NUMERIC);
    navigatorForm.append(textFields[0]);
    navigatorForm.addCommand(gotoCommand);
    navigatorForm.addCommand(cancelCommand);
    showForm(navigatorForm, 0);
  }

  /**
   * The gauge spans 0..bookSize − 1 and starts at the search start; searchFrom advances it through
   * gauges[0], so no other form may take that slot during a search.
   */
  private void showSearching(int fromPosition) {
    searchingForm = new Form("Searching for");
    gauges[0] = new Gauge(searchText, false,
        bookSize - 1, fromPosition);
    searchingForm.append(gauges[0]);
    searchingForm.addCommand(cancelCommand);
    showForm(searchingForm, 0);
  }

  private int nextPosition, nextAdvance;

  /**
   * Hands the back buffer to paint and blocks until drawBlit has drawn it and notified, or the
   * canvas is hidden. It then renders the following page into the same buffer and returns how many
   * chars that page holds.
   */
  private int refresh() {
    // show the canvas
    display.setCurrent(canvas);
    if (backBuffer == null) {
      return 0;
    }
    synchronized(backBuffer) {
      try {
        blitPending = true;
        canvas.repaint();
        // Woken by backBuffer.notify in drawBlit. The wait releases the buffer's monitor so paint
        // can enter. A form opened meanwhile hides the canvas and no paint comes, so the wait ends
        // after a second.
        backBuffer.wait(1000);
      } catch (Exception e) {
      }
    }
    // Restarts the autoscroll delay from the moment this page appeared.
    lastTickTime = System.currentTimeMillis();
    // Re-enables the keys that showForm blocked.
    canInteract = true;
    // prepare the next page in the back buffer
    Graphics g = backBuffer.getGraphics();
    // Renders ahead so TASK_AUTOSCROLL can show the next page without layout; after this, the
    // buffer no longer holds the page on screen.
    nextPosition = position + advance;
    nextAdvance = renderPage(g, nextPosition, true);
    return nextAdvance;
  }

  /**
   * Pre-fills the last search text and options.
   */
  private void showSearch() {
    searchForm = new Form("Search");
    textFields[0] = new TextField("Find Text", searchText, 40, TextField.ANY);
    searchForm.append(textFields[0]);
    choices[0] = new ChoiceGroup("Search options", Choice.MULTIPLE);
    choices[0].append("From start of book", null);
    choices[0].append("Match case", null);
    choices[0].setSelectedIndex(0, searchFromStart);
    choices[0].setSelectedIndex(1, matchCase);
    searchForm.append(choices[0]);
    showForm(searchForm, FORM_APPLY);
  }

  /**
   * Calendar months count from 0, hence the + 1; the date reads day.month.year.
   */
  private void showDateTime() {
    Calendar calendar = Calendar.getInstance();
    dialogForm = new Form("Date and Time");
    calendar.setTime(new Date());
    String s = twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "." +
        twoDigits(calendar.get(Calendar.MONTH) + 1) +
        "." + calendar.get(Calendar.YEAR);
    dialogForm.append(new StringItem("Date: ", s + "\n"));
    s = twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
        twoDigits(calendar.get(Calendar.MINUTE)) + ":" +
        twoDigits(calendar.get(Calendar.SECOND));
    dialogForm.append(new StringItem("Time: ", s + "\n"));
    dialogForm.append(pointImage);
    dialogForm.append(new StringItem("Total reading time: ",
        readingTime() + "\n"));
    dialogForm.append(new StringItem("Book was opened: ",
        openCount + " time(s)\n"));
    showForm(dialogForm, FORM_OK);
  }

  /**
   * Repaints every 200 ms, up to 10 times, and returns early once paint has drawn the state.
   */
  private void waitForState(int state) {
    for (int k = 0; k < 10; k++) {
      if (paintedState == state) {
        return;
      }
      canvas.repaint();
      pause(200);
    }
  }
}
