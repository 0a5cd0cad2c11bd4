package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia phone's FullCanvas, for running the reader in MicroEmulator: a Canvas in
 * full-screen mode.
 */
public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    // Needs MIDP 2's setFullScreenMode, unlike Nokia's FullCanvas, which runs on MIDP 1.
    setFullScreenMode(true);
  }
}
