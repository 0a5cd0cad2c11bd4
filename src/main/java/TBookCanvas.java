import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The plain MIDP canvas. Paint and keys go to TBookMIDlet.
 */
public class TBookCanvas extends Canvas
  implements TBookCanvasInit {
  private TBookMIDlet midlet;

  /**
   * Call this before the canvas is shown, because paint and keyPressed use midlet without a null
   * check.
   */
  public void setMidlet(TBookMIDlet midlet) {
    this.midlet = midlet;
  }

  public Canvas getCanvas() {
    return this;
  }

  // MIDP 2 only, TBookMIDlet calls it only there
  public void setScreenMode(boolean fullScreen) {
    setFullScreenMode(fullScreen);
  }

  // no light to drive on a plain phone
  public void setLight(int level) {
  }

  protected void paint(Graphics g) {
    midlet.paint(g);
  }

  protected void keyPressed(int keyCode) {
    // The game action goes along with the raw code, so DOWN, UP and FIRE work whatever the keypad.
    midlet.keyPressed(keyCode, getGameAction(keyCode));
  }
}
