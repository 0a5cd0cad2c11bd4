import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

/**
 * The reader's jobs on a plain MIDP 1 phone: MicroEmulator headless, TBookCanvas with the Menu
 * command.
 */
public class TBookMIDletTest extends Phone {
  @After
  public void close() throws Exception {
    stop();
  }

  @Test
  public void startShowsSplashThenFirstPage() throws Exception {
    start(false);
    // the splash: white with its title on top, no scrollbar yet
    waitFor(() -> scrollbar() == 0 && (screen()[0] & 0xffffff) == 0xffffff
        && Arrays.stream(screen()).anyMatch(c -> (c & 0xffffff) == 0));
    waitFor(() -> scrollbar() > 0);
    assertEquals("TBookCanvas", current().getClass().getName());
    assertEquals(0, position());
  }

  @Test
  public void nextPageShowsThePageAhead() throws Exception {
    open();
    int bar = scrollbar();
    int[] first = screen();
    key(Canvas.KEY_POUND);
    waitFor(() -> scrollbar() > bar);
    int second = position();
    assertTrue(second > 0);
    assertFalse(Arrays.equals(first, screen()));
    key(((Canvas) current()).getKeyCode(Canvas.DOWN));
    waitFor(() -> position() > second);
  }

  @Test
  public void previousPageStaysOnPageOneAtTheStart() throws Exception {
    open();
    int[] first = screen();
    key(Canvas.KEY_STAR);
    Thread.sleep(500);
    assertEquals(0, position());
    assertArrayEquals(first, screen());
    key(Canvas.KEY_POUND);
    waitFor(() -> position() > 0);
    key(Canvas.KEY_POUND);
    int bar = scrollbar();
    int third = position();
    key(((Canvas) current()).getKeyCode(Canvas.UP));
    waitFor(() -> position() < third && scrollbar() < bar);
  }

  @Test
  public void menuCommandOpensTheMenu() throws Exception {
    open();
    command("Menu");
    waitForTitle("Menu");
    assertEquals(12, ((List) current()).size());
    // too soon after opening: ignored
    command("Cancel");
    Thread.sleep(100);
    assertEquals("Menu", current().getTitle());
    Thread.sleep(400);
    command("Cancel");
    waitFor(() -> current() instanceof Canvas);
    menu(9);
    waitForTitle("Help");
    command("Ok");
    waitFor(() -> current() instanceof Canvas);
  }
}
