/*
 * Stand-in for the handset maker's com.alcatelonetouchx.CanvasPlus, which no package registry
 * serves. It is a plain MIDP Canvas with the one member the game calls that Canvas lacks.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public abstract class CanvasPlus extends Canvas {
    public static Font getFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }
}
