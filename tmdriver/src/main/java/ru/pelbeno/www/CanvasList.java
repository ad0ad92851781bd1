package ru.pelbeno.www;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
* A helper class used for drawing a single list <br>
* It is rendered on a full screen and contains the set of methods:<br>
* <li>setting the position on the screen
* <li>pagination and scrolling if the list is bigger than screen 
* <li>drawing elements of the list
*/


public class CanvasList extends Canvas
{    
    
    /**
     * This is false by default, so paint draws only the header until setListVisible(true) is
     * called.
     */
    protected boolean listVisible;
   
    // The list to display.
    protected Vector list;
    
    // position of the list on the canvas 
    // measured in pixels
    protected int left;
    protected int top;
    protected int right;
    protected int bottom;
       
    // Key codes of the navigation keys
    protected static int upKey; 
    protected static int downKey;
    protected static int fireKey;
    protected static int rightKey;
    protected static int leftKey;
    
    // Position of the current or selected items. -1 is for no selected item.
    protected int currentRecord = 0;
    /**
     * selectedRecord -1 means none. currentRecord becomes -1 when updateList sees an empty list.
     */
    protected int selectedRecord = -1;
    
    // Record index of the first row and the last row on the display,
    // and their up and down scroll and pagination
    protected int topIndex; 
    protected int bottomIndex;
    /**
     * A value of 0, which is the initial value and stays so if prepareListChange is never called,
     * makes computeMaxRows reset the window to the top.
     */
    protected int lastBottomIndex;
    protected int lastListSize;
    
    // Number of rows that are shown on the display
    protected int maxRows;  
     
    /**
     * These are static and shared by every list. setFontSize must run before any CanvasList is
     * built, since the constructor and setListName use font and fontHeight, and a zero height
     * would divide by zero in computeMaxRows.
     */
    protected static Font font;
    protected static int fontHeight;
    
    protected TaxiMasterDriver midlet;
    protected int screenHeight;
    protected int screenWidth;
    
    protected int listNamePosition;
    protected String listName;
    protected String  emptyListMessage;
    protected int bottomScrollMarkPos;
  
    // Constructor of a new list
    public CanvasList(String listName, TaxiMasterDriver ownerMidlet)
    {                   
        // Setting 6 holds the header height in rows and must parse as an integer, or parseInt
        // throws NumberFormatException. With fontHeight 16 and a setting of "2", the list starts
        // at y = 32.
        midlet = ownerMidlet;        
        // Full-screen mode must be set before the size is read, because getHeight and getWidth
        // report the area for the current mode.
        setFullScreenMode(true);
        screenHeight = getHeight();
        screenWidth = getWidth();
       
        // the header takes as many rows as set in setting 6
        setRect(0, getFontHeight()*Integer.parseInt(midlet.getSettings().getValue(6)), screenWidth, screenHeight);
        // setListName centres the title using right, so it must come after setRect.
        setListName(listName);
        setEmptyListMessage(""); 
        // This is fixed here from bottom and fontHeight; later setBottom or setFontSize calls do
        // not move the lower scroll mark.
        bottomScrollMarkPos  = bottom - fontHeight;
    }
    
   // Sets appropriate values for the initial key codes  
   public static final void initGraphics(Canvas canvas)
    {
        // This must run before key handling. Until it does, every key field is 0.
        upKey = canvas.getKeyCode(Canvas.UP);
        downKey = canvas.getKeyCode(Canvas.DOWN);
        fireKey = canvas.getKeyCode(Canvas.FIRE);
        rightKey = canvas.getKeyCode(Canvas.RIGHT);
        leftKey = canvas.getKeyCode(Canvas.LEFT);
    }

    // Handles the specified keypress
    protected void keyPressed(int key)
    {
        synchronized(this) 
        {
            // With no list or an empty list, keys are ignored and nothing is repainted.
            if (list == null || list.size() == 0)
            {
                return;
            }
            if ((key == upKey) || (key == Consts.NOKIA_UP))
            {
                if (currentRecord > 0)
                { 
                    currentRecord--;
                    if (currentRecord < topIndex)
                    { 
                        // Shifting both ends by one keeps the window maxRows tall, with the cursor
                        // on its first row.
                        topIndex--;
                        bottomIndex--;
                    }
                } 
                else
                {
                    // Up on the first row wraps to the last, and cursorChanged moves the window to
                    // the end.
                    currentRecord = list.size() - 1;
                    cursorChanged();
                }
            } 
            else if ((key == downKey) || (key == Consts.NOKIA_DOWN))
            {
                if (currentRecord < list.size() - 1)  
                {
                    currentRecord++;
                    if (currentRecord > bottomIndex)
                    { 
                        topIndex++;
                        bottomIndex++;
                    }
                } 
                else
                {
                    // Down on the last row wraps to the first, and cursorChanged moves the window
                    // back to the top.
                    currentRecord = 0;
                    cursorChanged();
                }
            }    
            repaint();
        }
    }
    
    protected void keyRepeated(int key)
    {
    	// Only a held '*' opens the alarm form. keyPressed ignores '*'.
    	switch (key)
    	{
    	  case '*':
    	       midlet.showAlarmForm();
    	       break;
    	}
    }

    public void setList(Vector newList)
    {
        // The Vector itself is kept, not copied. Call prepareListChange before its size changes so
        // the window can follow.
        list = newList;
        updateList(); 
    }

    // Updates the displayed range after the list has changed
    public void updateList()
    {
        synchronized(this) 
        {
            if (list != null)    
            { 
                // The range of rows that can be shown on the display
                computeMaxRows();
                
                // If the current record is outside the new list, update it
                if (list.size() - 1 < currentRecord)
                {
                    // On an empty list this sets currentRecord to -1, which getCurrentItem reports
                    // as null.
                    currentRecord = list.size() - 1;
                }
                
                // If the selected record is outside the new list, clear it
                if (list.size() - 1 < selectedRecord)
                {
                    selectedRecord = -1;
                }
            }
            repaint();
        }
    }
    
    // Prepare the display to rearrange the list
    public void prepareListChange()
    {
        synchronized(this) 
        { 
        	if (list != null)
        	{
        	   // This snapshot must be taken before the Vector changes; computeMaxRows compares it
        	   // with the new size.
        	   lastListSize = list.size();
        	}
        	else
        	{
        	   lastListSize = 0;
        	}
            lastBottomIndex = bottomIndex;
        }
    }

    public Vector getList()
    {
        return list;
    }
    
    // Sets the left position of the list
    public void setLeft(int newLeft)
    {
         left = newLeft;
    }

    public int getLeft()
    {
        return left;
    }
    
    // Sets the right position of the list
    public void setRight(int newRight)
    {
         right = newRight;
    }

    public int getRight()
    {
        return right;
    }  
    
    // Sets the top position of the list
    public void setTop(int newTop)
    {
         top = newTop;
    }

    public int getTop()
    {
        return top;
    }
    
    // Sets the bottom position of the list
    public void setBottom(int newBottom)
    {
         bottom = newBottom;
    }

    public int getBottom()
    {
        return bottom;
    }
    
    // Computes the maximal number of rows that can be displayed in one screen
    protected void computeMaxRows()
    {
        synchronized(this) 
        {
            // For example, bottom 320, top 32 and fontHeight 16 give 18 rows.
            maxRows = (bottom - top) / fontHeight;
            // If the size is unchanged and lastBottomIndex is non-zero, the window is left as it
            // was.
            if (list != null)
            {
                if (lastBottomIndex == 0)
                {
                    topIndex = 0;
                    bottomIndex = (maxRows < list.size()) ? maxRows - 1 : list.size() - 1;;
                }
                else if (lastListSize != list.size())
                {
                    // The old last visible row is past the new end, so the new last row is
                    // anchored at the bottom of the window.
                    if (lastBottomIndex >= list.size())
                    { 
                        bottomIndex = list.size() - 1;         
                        topIndex = bottomIndex - maxRows + 1;
                    }
                    else if (lastBottomIndex < maxRows - 1)
                    {
                        // The old window ended within the first page, so the first page is
                        // refitted to the new size.
                        bottomIndex = (maxRows < list.size()) ? maxRows - 1 : list.size() - 1;;         
                        topIndex = bottomIndex - maxRows + 1;
                    }  
                    // A list shorter than maxRows gives negative indexes. For example, 10 rows
                    // with maxRows 18 give topIndex -8, which is clamped to 0.
                    if (bottomIndex < 0)
                    {  
                        bottomIndex = 0; 
                    }
                    if (topIndex < 0)
                    { 
                        topIndex = 0; 
                    }
                }    
            }
            else
            {
                bottomIndex = 0;
                topIndex = 0;
            }
        }
    }
    
    // Handles when the value of currentRecord is changed
    protected void cursorChanged()
    {
        synchronized (this) 
        { 
            // This relies on list being non-null and non-empty; keyPressed calls it only after
            // checking that.
            if (topIndex > currentRecord)
            { 
                topIndex = 0;
                bottomIndex = (maxRows < list.size()) ? maxRows - 1 : list.size() - 1;;
            }
            else if (bottomIndex < currentRecord)
            {
                bottomIndex = currentRecord;
                topIndex = bottomIndex - maxRows + 1;
            }
            repaint();
        }
    }
    
    // Draw a list on the canvas  
    public void paint(Graphics g)
    {
        synchronized (this) 
        {
            //To show a white background
            g.setColor(0xFFFFFF);
            g.fillRect(left, top, right, bottom);
            
            g.setFont(font);
            
            // The header is blue while connected and red otherwise.
            if((midlet.getNetwork()).isConnected())  // header indicates connection or disconnection
            {  g.setColor(0x004080); }
            else
            {  g.setColor(0xF00000); }
            
            g.fillRect(0, 0, right, top);         //  colorize the header area above the list
            g.setColor(0xFFFFFF);
            
         // list name
            g.drawString(listName, listNamePosition, 0, Graphics.TOP | Graphics.LEFT);

            if (list != null && listVisible && list.size() != 0)
            {
                int i, y;   
                // The list-size bound guards against a bottomIndex left over from a longer list.
                // Row y example: top 32, fontHeight 16, third visible row gives 64.
                for (i = topIndex; (i <= bottomIndex) && (i < list.size()); i++)
                {
                    y = top + (i - topIndex) * fontHeight;
                    if (i == currentRecord)
                    {
                        // The highlight is drawn first so the item paints over it.
                        g.setColor(0xF9C202);
                        g.fillRect(left, y, right, fontHeight);
                    }

                    if (i == selectedRecord) 
                    {
                        // The pen colour is set before item.paint: blue for the selected row,
                        // black otherwise.
                        g.setColor(0x0000FF);
                    }
                    else
                    {
                        g.setColor(0x000000);
                    }
                    
                    // Every element must be a ListItem, or this throws ClassCastException.
                    ListItem item = (ListItem) list.elementAt(i);

                    item.paint(g, 2, right, y, (i == selectedRecord), (i == currentRecord), this);        
                }
                
                // Draw very simple scroll marks
                if (topIndex != 0)
                {
                    // A dot at the top means rows are hidden above, and a dot at the bottom means
                    // rows are hidden below.
                    g.drawString(".", left, top, Graphics.TOP | Graphics.LEFT);
                }
                if (bottomIndex != list.size() - 1)
                {
                    g.drawString(".", left, bottomScrollMarkPos, Graphics.TOP | Graphics.LEFT);
                }
            } 
            else if (list != null && listVisible && list.size() == 0 && emptyListMessage != "")
            {
                g.setColor(0xFF0000);
                g.drawString(emptyListMessage, left, top, Graphics.TOP | Graphics.LEFT);
            }
        }    
    } 
    
    public void commandAction(Command c, Displayable d)
    {
        // no commands here 
    }
    
    public int getFontHeight()
    {
    	return fontHeight;
    }
    
    public String getListName()
    {
        return listName;
    }
    
    public void setListName(String listName)
    {   
        this.listName = listName;
        listNamePosition = right / 2 - (font.stringWidth(listName) / 2);
    }
    
    public void setEmptyListMessage(String emptyListMessage)
    {   
        this.emptyListMessage = emptyListMessage;
    }
    
    public int getCurrentRecord()
    {
        return currentRecord;
    }
    
    public void setCurrentRecord(int currentRecord)
    {
        // This does not move topIndex or bottomIndex and does not repaint.
        this.currentRecord = currentRecord;
    }
    
    public int getSelectedRecord()
    {
        return selectedRecord;
    }
    
    public void setSelectedRecord(int selectedRecord)
    {
        this.selectedRecord = selectedRecord;
        repaint();
    }
    
    public ListItem getCurrentItem()
    {
        synchronized(this)
        {
            // Returns null for no list or no current record.
            if (list == null || currentRecord == -1)
            { 
                return null;
            }
            else
            {
                return ((ListItem) list.elementAt(currentRecord));
            }
        }
    }
    
    public boolean isListVisible()
    {
        return listVisible;
    }
    
    public void setListVisible(boolean listVisible)
    {   
        this.listVisible = listVisible;
    }
    
    // Function for font sizes 
    public static void setFontSize(int FontSize) 
    { 
        // FontSize must be one of the Font.SIZE_ constants. Lists already built keep the layout
        // computed with the old height.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, FontSize); 
        fontHeight = font.getHeight();       
    } 
    
    // Sets the rectangle of the list
    protected void setRect(int left, int top, int right, int bottom)
    {
        // maxRows and the window are not recomputed here; call updateList afterwards.
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
