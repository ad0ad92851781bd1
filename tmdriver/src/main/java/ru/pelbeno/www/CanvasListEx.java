package ru.pelbeno.www;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen list under a caption whose rows, itemHeight pixels each, the subclass draws in
 * paintItem. Up and down move the cursor; any other key opens the subclass's pop-up menu through
 * showMenu. showingWhat is 0 for the list, 1 while the menu is open and 3 while a dialog shows
 * the lines of dialogText.
 */
public abstract class CanvasListEx extends Canvas {

    /**
     * One entry of the pop-up menu: selectMenu gets its code. The codes in use are 1 next page,
     * 2 previous page, 3 cancel, 4 exit, 5 buy, 6 return, 7 next day, 8 previous day, 9 today,
     * 10 set state and 11 read.
     */
    protected static class Menu {
        String caption;
        int code;

        public Menu(String caption, int code) {
            this.caption = caption;
            this.code = code;
        }

        public String toString() {
            return caption;
        }
    }

    public CanvasListEx(TaxiMasterDriver ownerMidlet) {
        midlet = ownerMidlet;
        setFullScreenMode(true);
        // The caption takes one font row; the rest of the screen holds the rows.
        listHeight = getHeight() - fontHeight;
        itemHeight = fontHeight;
        itemCount = listHeight / itemHeight;
    }

    public static void initGraphics(Canvas canvas) {
        upKey = canvas.getKeyCode(Canvas.UP);
        downKey = canvas.getKeyCode(Canvas.DOWN);
        fireKey = canvas.getKeyCode(Canvas.FIRE);
    }

    /**
     * FontSize is one of the Font.SIZE_ constants; it must be set before any list is built.
     */
    public static void setFontSize(int FontSize) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, FontSize);
        fontHeight = font.getHeight();
    }

    protected abstract void paintItem(Graphics g, int index, int x, int y);

    protected abstract void showMenu();

    protected abstract void selectMenu(int code);

    protected void hideMenu() {
        showingWhat = 0;
        repaint();
    }

    public void clearList() {
        list.removeAllElements();
        curItem = 0;
        firstItem = 0;
        repaint();
    }

    /**
     * Closes a menu or dialog left open and puts the cursor on the first row.
     */
    public void prepareShow() {
        showingWhat = 0;
        curItem = 0;
        firstItem = 0;
    }

    protected void paintCaption(Graphics g) {
        // Blue while connected, red otherwise, as in CanvasList.
        g.setColor(midlet.getNetwork().isConnected() ? 0x004080 : 0xF00000);
        g.fillRect(0, 0, getWidth(), fontHeight);
        g.setColor(0xFFFFFF);
        g.drawString(caption, (getWidth() - font.stringWidth(caption)) / 2, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        paintCaption(g);
        if (list.size() == 0) {
            g.setColor(0xFF0000);
            g.drawString(emptyListMessage, 0, fontHeight, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = firstItem; i < list.size() && i < firstItem + itemCount; i++) {
            int y = fontHeight + (i - firstItem) * itemHeight;
            if (i == curItem) {
                g.setColor(0xF9C202);
                g.fillRect(0, y, getWidth(), itemHeight);
            }
            paintItem(g, i, 2, y);
        }
        if (showingWhat == 1) {
            paintBox(g, menu, curMenuItem);
        } else if (showingWhat == 3) {
            paintBox(g, dialogText, -1);
        }
    }

    /**
     * Draws lines in a framed box in the middle of the screen, the line at highlighted marked.
     */
    private void paintBox(Graphics g, Vector lines, int highlighted) {
        int height = lines.size() * fontHeight;
        int top = (getHeight() - height) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(8, top - 2, getWidth() - 16, height + 4);
        g.setColor(0x004080);
        g.drawRect(8, top - 2, getWidth() - 16, height + 4);
        for (int i = 0; i < lines.size(); i++) {
            if (i == highlighted) {
                g.setColor(0xF9C202);
                g.fillRect(9, top + i * fontHeight, getWidth() - 17, fontHeight);
            }
            g.setColor(0x000000);
            g.drawString(lines.elementAt(i).toString(), 12, top + i * fontHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int key) {
        boolean up = (key == upKey || key == Consts.NOKIA_UP);
        boolean down = (key == downKey || key == Consts.NOKIA_DOWN);
        if (showingWhat == 3) {
            showingWhat = 0;
        } else if (showingWhat == 1) {
            if (up && curMenuItem > 0) {
                curMenuItem--;
            } else if (down && curMenuItem < menu.size() - 1) {
                curMenuItem++;
            } else if (key == fireKey) {
                selectMenu(menu.elementAt(curMenuItem).code);
            }
        } else if (up) {
            if (curItem > 0) {
                curItem--;
            }
            if (curItem < firstItem) {
                firstItem = curItem;
            }
        } else if (down) {
            if (curItem < list.size() - 1) {
                curItem++;
            }
            if (curItem >= firstItem + itemCount) {
                firstItem = curItem - itemCount + 1;
            }
        } else {
            showMenu();
        }
        repaint();
    }

    protected static Font font;
    protected static int fontHeight;
    protected static int upKey;
    protected static int downKey;
    protected static int fireKey;

    protected TaxiMasterDriver midlet;
    protected Vector list = new Vector();
    protected String caption = "";
    protected String emptyListMessage = "";
    /**
     * Row height in pixels, rows to a screen, and the height of the screen below the caption.
     */
    protected int itemHeight;
    protected int itemCount;
    protected int listHeight;
    protected int curItem;
    /**
     * The row at the top of the screen.
     */
    protected int firstItem;
    /**
     * The page of a list the server sends in pages, and how many pages it has.
     */
    protected int curPage;
    protected int pageCount;
    protected Vector<Menu> menu = new Vector<Menu>();
    protected int curMenuItem;
    protected int showingWhat;
    protected Vector dialogText = new Vector();
}
