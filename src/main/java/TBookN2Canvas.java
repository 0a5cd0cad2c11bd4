import com.nokia.mid.ui.DeviceControl;

/**
 * The MIDP 2 Nokia canvas: TBookCanvas with the display light.
 */
public class TBookN2Canvas extends TBookCanvas {
  /**
   * This replaces TBookCanvas's empty setLight; light 0 is the display.
   */
  public void setLight(int level) {
    DeviceControl.setLights(0, level);
  }
}
