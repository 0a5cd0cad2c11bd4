import javax.microedition.lcdui.Canvas;

/**
 * The canvas TBookMIDlet draws on. TBookCanvas serves every phone, TBookN2Canvas and
 * TBookN1Canvas add the Nokia light.
 */
public interface TBookCanvasInit {
  public void setMidletA(TBookMIDlet midlet);

  public Canvas getCanvasA();

  public void setScreenModeA(boolean fullScreen);

  // level 0..100, 0 turns the light off
  public void setLightA(int level);
}
