package ru.pelbeno.www;

import javax.microedition.lcdui.Graphics;

/**
 * One row of a CanvasList: an ID and the name it shows.
 */
public class ListItem {

    protected int ID;
    protected String name;

    public ListItem() {
    }

    public ListItem(int newID, String newName) {
        ID = newID;
        name = newName;
    }

    public int getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public void copy(ListItem item) {
        ID = item.getID();
        name = item.getName();
    }

    public String toString() {
        return name;
    }

    /**
     * Draws toString() at the row's left edge in the colour the caller has set.
     */
    public void paint(Graphics g, int left, int right, int top, boolean selected, boolean current, Object owner) {
        g.drawString(toString(), left, top, Graphics.TOP | Graphics.LEFT);
    }
}
