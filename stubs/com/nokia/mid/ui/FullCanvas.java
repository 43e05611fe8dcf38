/*
 * Stand-in for the phone's Nokia UI class com.nokia.mid.ui.FullCanvas, which no registry serves:
 * a MIDP 2.0 Canvas that takes the whole screen. The game calls nothing else of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
