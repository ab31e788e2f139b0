// Small stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves,
// written on MIDP 2.0 drawing: hands out a DirectGraphics bound to a Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
