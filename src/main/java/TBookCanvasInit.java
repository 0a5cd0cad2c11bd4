import javax.microedition.lcdui.Canvas;

/**
 * The canvas TBookMIDlet draws on. TBookCanvas serves every phone, TBookN2Canvas and
 * TBookN1Canvas add the Nokia light.
 */
public interface TBookCanvasInit {
  /**
   * Called before the canvas is shown; paint and keys then go to this midlet.
   */
  public void setMidlet(TBookMIDlet midlet);

  public Canvas getCanvas();

  public void setScreenMode(boolean fullScreen);

  // level 0..100, 0 turns the light off
  public void setLight(int level);
}
