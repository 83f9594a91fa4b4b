// Stand-in for the Alcatel phone's canvas class, which is not available: not the maker's code.
// It only offers what the game uses.
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public abstract class CanvasPlus extends Canvas {
    public static Font getFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }
}
