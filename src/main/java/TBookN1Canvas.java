import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

/**
 * The MIDP 1 Nokia canvas. FullCanvas fills the screen and hands the soft keys to keyPressed, so
 * it needs no commands; paint and keys go to TBookMIDlet as on TBookCanvas.
 */
public class TBookN1Canvas extends FullCanvas
  implements TBookCanvasInit {
  private TBookMIDlet midlet;

  /**
   * Call this before showing the canvas, because paint and keyPressed use midlet unchecked.
   */
  public void setMidlet(TBookMIDlet midlet) {
    this.midlet = midlet;
  }

  public Canvas getCanvas() {
    return this;
  }

  // nothing to switch on MIDP 1
  public void setScreenMode(boolean fullScreen) {
  }

  public void setLight(int level) {
    // Light 0 is the display light, and the level passes through unchanged, so 0 switches it off.
    DeviceControl.setLights(0, level);
  }

  protected void paint(Graphics g) {
    midlet.paint(g);
  }

  protected void keyPressed(int keyCode) {
    midlet.keyPressed(keyCode, getGameAction(keyCode));
  }
}
