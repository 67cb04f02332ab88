/*
 * Stand-in for Nokia UI's FullCanvas, which no registry here serves: a plain MIDP Canvas that asks
 * for full-screen mode, and nothing more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
