/*
 * End-to-end JUnit tests that drive TBookMIDlet through Phone: each test starts a MIDlet, presses
 * keys and commands, and checks the position field, the screen's pixels or the items of the form
 * on show. The MIDlet answers keys and commands asynchronously, so every check follows waitFor,
 * waitForTitle, waitForPage, page or a fixed sleep, and a command pressed too early would be lost
 * or would replace a pending task. close destroys the MIDlet after every test. open(false) starts
 * without the records of an earlier run, while open(true), within the same test, reopens the
 * record store the exited MIDlet wrote, to check what exit saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/**
 * The reader's jobs on a plain MIDP 1 phone: MicroEmulator headless, TBookCanvas with the Menu
 * command.
 */
public class TBookMIDletTest extends Phone {
  /**
   * Runs after each test, passed or failed, so the next test's start does not find this MIDlet
   * still running.
   */
  @After
  public void close() throws Exception {
    stop();
  }

  @Test
  public void startShowsSplashThenFirstPage() throws Exception {
    // start rather than open, since open would wait for the first page and so miss the splash.
    start(false);
    // the splash: white with its title on top, no scrollbar yet
    waitFor(() -> scrollbar() == 0 && (screen()[0] & 0xffffff) == 0xffffff
        && Arrays.stream(screen()).anyMatch(c -> (c & 0xffffff) == 0));
    // The scrollbar's green pixels come only with the first page, which marks the end of the
    // splash.
    waitFor(() -> scrollbar() > 0);
    // The default headless device gets the plain canvas, not one of the Nokia ones.
    assertEquals("TBookCanvas", current().getClass().getName());
    assertEquals(0, position());
  }

  @Test
  public void aFailureInTheWorkerShowsFatalError() throws Exception {
    open(false);
    // the book's text cache gone: the next page cannot be read
    field("textCache", (Object) null);
    // Pound turns to the next page; with the text cache null the read fails and the MIDlet shows
    // its Fatal error screen instead of a page.
    key(Canvas.KEY_POUND);
    waitForTitle("Fatal error");
    // command throws AssertionError if the error screen lacks an Exit command.
    command("Exit");
  }

  @Test
  public void nextPageShowsThePageAhead() throws Exception {
    open(false);
    // The scrollbar's green pixel count grows as the page reaches further into the book, so a
    // larger count shows the page moved ahead.
    int bar = scrollbar();
    int[] first = screen();
    key(Canvas.KEY_POUND);
    waitFor(() -> scrollbar() > bar);
    int second = position();
    assertTrue(second > 0);
    assertFalse(Arrays.equals(first, screen()));
    // DOWN turns the page as well; getKeyCode gives this device's key for the game action, which
    // the canvas maps back with getGameAction.
    key(((Canvas) current()).getKeyCode(Canvas.DOWN));
    waitFor(() -> position() > second);
  }

  @Test
  public void previousPageStaysOnPageOneAtTheStart() throws Exception {
    open(false);
    int[] first = screen();
    // Star goes back a page; at position 0 there is none, so after half a second the position and
    // the screen must be unchanged.
    key(Canvas.KEY_STAR);
    Thread.sleep(500);
    assertEquals(0, position());
    assertArrayEquals(first, screen());
    // page waits for the screen to change, so two presses reach the third page.
    page(Canvas.KEY_POUND);
    page(Canvas.KEY_POUND);
    int bar = scrollbar();
    int third = position();
    // UP goes back a page: both the position and the scrollbar must drop.
    key(((Canvas) current()).getKeyCode(Canvas.UP));
    waitFor(() -> position() < third && scrollbar() < bar);
  }

  @Test
  public void menuCommandOpensTheMenu() throws Exception {
    open(false);
    command("Menu");
    waitForTitle("Menu");
    // The menu has 12 entries; the tests use index 0 to save a bookmark, 8 for Information, 9 for
    // Help, 10 for About and 11 to exit.
    assertEquals(12, ((List) current()).size());
    // too soon after opening: ignored
    command("Cancel");
    // 100 ms after opening, the Cancel was ignored and the menu still shows.
    Thread.sleep(100);
    assertEquals("Menu", current().getTitle());
    Thread.sleep(400);
    // By now the menu is 500 ms old, the same wait menu() uses, so Cancel takes effect.
    command("Cancel");
    waitForPage();
    menu(9);
    waitForTitle("Help");
    command("Ok");
    waitForPage();
  }

  @Test
  public void fireOpensTheMenu() throws Exception {
    open(false);
    // FIRE opens the menu just as the Menu command does.
    key(((Canvas) current()).getKeyCode(Canvas.FIRE));
    waitForTitle("Menu");
  }

  @Test
  public void menuSaveBookmarkKeepsItsDialog() throws Exception {
    open(false);
    page(Canvas.KEY_POUND);
    menu(0);
    waitForTitle("BookMark");
    // The dialog stays on its own for half a second; only Ok closes it.
    Thread.sleep(500);
    assertEquals("BookMark", current().getTitle());
    command("Ok");
    waitForPage();
  }

  @Test
  public void saveBookmarkKeepsEachPositionOnce() throws Exception {
    open(false);
    page(Canvas.KEY_POUND);
    int mark = position();
    // Key 5 saves a bookmark at the current position and shows the BookMark dialog.
    key(Canvas.KEY_NUM5);
    waitForTitle("BookMark");
    assertEquals("BookMark saved", ((StringItem) item(1)).getLabel());
    Thread.sleep(300);
    assertEquals("BookMark", current().getTitle());
    command("Ok");
    waitForPage();
    // the same position again: no second mark, no dialog
    key(Canvas.KEY_NUM5);
    // A second save at the same position shows no dialog, so the canvas is still current.
    Thread.sleep(300);
    assertTrue(current() instanceof Canvas);
    // Key 6 opens the bookmark list.
    key(Canvas.KEY_NUM6);
    waitForTitle("BookMarks");
    ChoiceGroup marks = (ChoiceGroup) item(0);
    assertEquals(1, marks.size());
    // An entry is the percent, integer-divided, then the first 40 characters from the mark with
    // whitespace runs collapsed; a mark at 5000 in a 20000-character book starts "25%, ".
    String name = book().substring(mark).replaceAll("\\s+", " ").trim().substring(0, 40);
    assertEquals(mark * 100 / book().length() + "%, " + name, marks.getString(0).trim());
  }

  @Test
  public void loadBookmarkGoesToTheMark() throws Exception {
    open(false);
    key(Canvas.KEY_NUM6);
    waitForTitle("BookMarks");
    // A new record store has no bookmarks.
    assertEquals(0, ((ChoiceGroup) item(0)).size());
    command("Cancel");
    waitForPage();
    page(Canvas.KEY_POUND);
    int mark = position();
    int[] shown = screen();
    key(Canvas.KEY_NUM5);
    waitForTitle("BookMark");
    command("Ok");
    waitForPage();
    page(Canvas.KEY_POUND);
    key(Canvas.KEY_NUM6);
    waitForTitle("BookMarks");
    // GoTo takes the selected entry, the first by default; equal screens show the very page that
    // was marked.
    command("GoTo");
    waitFor(() -> position() == mark && Arrays.equals(shown, screen()));
    // four more fill the list, then a mark at the start is left out of it
    for (int k = 0; k < 4; k++) {
      page(Canvas.KEY_POUND);
      key(Canvas.KEY_NUM5);
      waitForTitle("BookMark");
      command("Ok");
      waitForPage();
    }
    // After the loop five pages hold marks, and this one was saved last.
    int newest = position();
    // Choice 0 of the navigator goes to position 0.
    navigate(0, "");
    key(Canvas.KEY_NUM5);
    waitForTitle("BookMark");
    command("Ok");
    waitForPage();
    key(Canvas.KEY_NUM6);
    waitForTitle("BookMarks");
    assertEquals(4, ((ChoiceGroup) item(0)).size());
    // The first entry is the newest mark, so GoTo lands on it.
    command("GoTo");
    waitFor(() -> position() == newest);
  }

  @Test
  public void navigatorGoesToFirstLastAndPercent() throws Exception {
    open(false);
    int size = book().length();
    navigate(1, "");
    int last = position();
    // The last page starts within the final 1000 characters.
    assertTrue(last > size - 1000);
    navigate(0, "");
    assertEquals(0, position());
    navigate(2, "50");
    // Percent uses integer arithmetic: a 30001-character book gives 50 * 30001 / 100 = 15000.
    assertEquals(50 * size / 100, position());
    navigate(2, "");
    // An empty percent field goes to position 0.
    assertEquals(0, position());
    navigate(2, "150");
    // A percent past 100 stops at the last page.
    assertEquals(last, position());
  }

  /**
   * Key 4 opens the Navigator; item 0 picks first, last or percent, item 1 holds the percent.
   */
  private void navigate(int choice, String percent) throws Exception {
    key(Canvas.KEY_NUM4);
    waitForTitle("Navigator");
    ((ChoiceGroup) item(0)).setSelectedIndex(choice, true);
    ((TextField) item(1)).setString(percent);
    command("GoTo");
    waitForPage();
  }

  @Test
  public void findTextGoesToTheMatch() throws Exception {
    open(false);
    String book = book();
    // Without match case the capitalized word, the earlier one in the book, is found.
    search("marigold", false);
    waitForPage();
    assertEquals(book.indexOf("Marigold"), position());
    // With match case the search skips on to the lowercase word.
    search("marigold", true);
    waitForPage();
    assertEquals(book.indexOf("marigold"), position());
    search("zeppelin", false);
    waitForTitle("Not Found");
    command("Ok");
    waitForPage();
    // Empty search text also ends in Not Found.
    search("", false);
    waitForTitle("Not Found");
    command("Ok");
    waitForPage();
    search("quince", false);
    // While searching, the Searching for screen offers Cancel, which leads to Cancelled.
    waitForTitle("Searching for");
    command("Cancel");
    waitForTitle("Cancelled");
  }

  // Searches from the start of the book.
  private void search(String text, boolean matchCase) throws Exception {
    // Key 8 opens Search; item 0 is the text, item 1 holds the from-the-start option at index 0
    // and match case at index 1.
    key(Canvas.KEY_NUM8);
    waitForTitle("Search");
    ((TextField) item(0)).setString(text);
    ((ChoiceGroup) item(1)).setSelectedIndex(0, true);
    ((ChoiceGroup) item(1)).setSelectedIndex(1, matchCase);
    command("Apply");
  }

  @Test
  public void searchAgainFindsTheNextMatch() throws Exception {
    open(false);
    // Key 9 repeats the last search; with none yet it stays on the canvas at position 0.
    key(Canvas.KEY_NUM9);
    Thread.sleep(300);
    assertTrue(current() instanceof Canvas);
    assertEquals(0, position());
    int[] first = screen();
    search("zeppelin", false);
    waitForTitle("Not Found");
    command("Ok");
    waitForPage();
    // not found again: the same page comes back
    key(Canvas.KEY_NUM9);
    waitForTitle("Not Found");
    command("Ok");
    waitForPage();
    // After a repeated miss the page before the search comes back unchanged.
    assertArrayEquals(first, screen());
    search("marigold", false);
    waitForPage();
    int second = book().indexOf("marigold");
    key(Canvas.KEY_NUM9);
    // From the first match, the capitalized one, a repeat moves on to the first lowercase match.
    waitFor(() -> position() == second);
  }

  @Test
  public void displayOptionsRelayTheSamePosition() throws Exception {
    open(false);
    page(Canvas.KEY_POUND);
    int at = position();
    int chars = (Integer) field("advance");
    key(Canvas.KEY_NUM2);
    waitForTitle("Display setup");
    ((ChoiceGroup) item(3)).setSelectedIndex(2, true);
    ((TextField) item(4)).setString("6");
    // Applies option 2 of item 3 with 6 in item 4, both kept across the reopen below.
    command("Apply");
    waitForPage();
    // The layout changes but the reading position is kept.
    assertEquals(at, position());
    // With the new settings advance drops below its old value.
    assertTrue((Integer) field("advance") < chars);
    key(Canvas.KEY_NUM2);
    waitForTitle("Display setup");
    assertEquals(2, ((ChoiceGroup) item(3)).getSelectedIndex());
    assertEquals("6", ((TextField) item(4)).getString());
  }

  @Test
  public void changeFontCyclesToTheBitmapFont() throws Exception {
    open(false);
    key(Canvas.KEY_NUM2);
    waitForTitle("Display setup");
    ((TextField) item(4)).setString("12");
    command("Apply");
    waitForPage();
    // Key 7 changes the font and redraws, so page() waits for the screen to change.
    page(Canvas.KEY_NUM7);
    key(Canvas.KEY_NUM2);
    waitForTitle("Display setup");
    // a failed load of font0.dat falls back to 1
    assertEquals("0", ((TextField) item(4)).getString());
  }

  @Test
  public void rotatedPagesTurnAndStayRotated() throws Exception {
    open(false);
    int[] upright = screen();
    key(Canvas.KEY_NUM2);
    waitForTitle("Display setup");
    ((ChoiceGroup) item(0)).setSelectedIndex(0, true);
    // Index 0 of item 0 turns the text sideways, so the screen differs from the upright page.
    command("Apply");
    waitForPage();
    assertFalse(Arrays.equals(upright, screen()));
    // the scrollbar runs along the bottom edge now, touching the right edge in its corner only
    assertTrue(scrollbar() < 2);
    page(Canvas.KEY_POUND);
    // Menu entry 11 exits, saving the settings; open(true) then starts on the same record store.
    menu(11);
    waitFor(() -> !(current() instanceof Canvas));
    open(true);
    key(Canvas.KEY_NUM2);
    waitForTitle("Display setup");
    // The rotation was saved and comes back on the next start.
    assertTrue(((ChoiceGroup) item(0)).isSelected(0));
  }

  @Test
  public void backlightWorksOnNokiaPhonesOnly() throws Exception {
    open(false);
    key(Canvas.KEY_NUM3);
    waitForTitle("BackLight setup");
    // On the plain canvas the BackLight form shows this notice in place of its controls.
    assertEquals("Backlight control works on Nokia phones only", item(0).getLabel());
  }

  @Test
  public void autoscrollTurnsPages() throws Exception {
    open(false);
    key(Canvas.KEY_NUM1);
    waitForTitle("Autoscrolling");
    ((ChoiceGroup) item(0)).setSelectedIndex(0, true);
    ((TextField) item(1)).setString("1");
    // Turns autoscroll on with an interval of 1 in item 1.
    command("Apply");
    waitForPage();
    // The pages turn on their own, at least twice.
    waitFor(() -> position() > 0);
    int turned = position();
    waitFor(() -> position() > turned);
    key(Canvas.KEY_NUM1);
    waitForTitle("Autoscrolling");
    ((TextField) item(1)).setString("0");
    command("Apply");
    waitForPage();
    key(Canvas.KEY_NUM1);
    waitForTitle("Autoscrolling");
    // The 0 did not stick: the field shows 1 again.
    assertEquals("1", ((TextField) item(1)).getString());
    command("Cancel");
    waitForPage();
    // any key stops it
    key(Canvas.KEY_POUND);
    Thread.sleep(300);
    // Taken after the stray key has been handled; another 1.5 s must bring no page turn.
    int stopped = position();
    Thread.sleep(1500);
    assertEquals(stopped, position());
  }

  @Test
  public void dateAndTime() throws Exception {
    open(false);
    key(Canvas.KEY_NUM0);
    waitForTitle("Date and Time");
    // Item 0 is today's date in day.month.year form.
    assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + "\n",
        ((StringItem) item(0)).getText());
    // Item 3 is an hours:minutes:seconds time that has not reached ten seconds in this fresh run.
    assertTrue(((StringItem) item(3)).getText().matches("00:00:0\\d\n"));
    // A new store counts this start as the first; after a restart it reads 2.
    assertEquals("1 time(s)\n", ((StringItem) item(4)).getText());
  }

  @Test
  public void bookInfo() throws Exception {
    open(false);
    menu(8);
    waitForTitle("Information");
    // Item 1 is the sample book's title, with its trailing spaces.
    assertEquals("The Clockmaker of Lowmere  \n", ((StringItem) item(1)).getText());
    // The size shown is the book's length in characters.
    assertTrue(((StringItem) item(3)).getText().startsWith("Size " + book().length()));
  }

  @Test
  public void help() throws Exception {
    open(false);
    menu(9);
    waitForTitle("Help");
    // Help is a form of 26 items, with one label for each key.
    assertEquals(26, ((Form) current()).size());
    assertEquals("Key 1: ", item(3).getLabel());
  }

  @Test
  public void about() throws Exception {
    open(false);
    menu(10);
    waitForTitle("About");
    assertTrue(((StringItem) item(0)).getText().contains(" 4.5 "));
  }

  @Test
  public void exitSavesAndTheNextStartResumes() throws Exception {
    open(false);
    // A search sets the text the Search form offers on the next start.
    search("quince", false);
    waitForPage();
    int found = position();
    page(Canvas.KEY_POUND);
    int at = position();
    key(Canvas.KEY_NUM2);
    waitForTitle("Display setup");
    ((ChoiceGroup) item(3)).setSelectedIndex(2, true);
    command("Apply");
    waitForPage();
    // Exits through the menu; open(true) below resumes from what exit saved.
    menu(11);
    waitFor(() -> !(current() instanceof Canvas));
    open(true);
    // The next start resumes at the page shown when exit was chosen.
    assertEquals(at, position());
    key(Canvas.KEY_NUM2);
    waitForTitle("Display setup");
    assertEquals(2, ((ChoiceGroup) item(3)).getSelectedIndex());
    command("Cancel");
    waitForPage();
    key(Canvas.KEY_NUM6);
    waitForTitle("BookMarks");
    // Exit left a bookmark at that position, listed first.
    assertTrue(((ChoiceGroup) item(0)).getString(0).startsWith(at * 100 / book().length() + "%"));
    command("Cancel");
    waitForPage();
    key(Canvas.KEY_NUM8);
    waitForTitle("Search");
    assertEquals("quince", ((TextField) item(0)).getString());
    command("Cancel");
    waitForPage();
    key(Canvas.KEY_NUM0);
    waitForTitle("Date and Time");
    // The second start is counted.
    assertEquals("2 time(s)\n", ((StringItem) item(4)).getText());
  }
}
