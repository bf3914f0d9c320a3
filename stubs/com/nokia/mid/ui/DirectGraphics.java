// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// the two triangle calls the game makes, drawn for real on the MIDP Graphics
// in the ARGB colour given (alpha is not blended: MIDP has no such call).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int old = graphics.getColor();
        graphics.setColor(argbColor & 0xFFFFFF);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        graphics.setColor(old);
    }

    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int old = graphics.getColor();
        graphics.setColor(argbColor & 0xFFFFFF);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
        graphics.setColor(old);
    }
}
