/*
 * A paged on-screen list of the driver's past shifts built on CanvasListEx, each shift drawn as
 * three text lines. addToList appends a shift, then addExtraInfoToList attaches its kind and
 * length by shiftID. The menu pages through the history by asking Network for another page number.
 * For a shift in the returnable state it sends a request to return it, and showSellShiftResult
 * then shows the outcome and, on success, requests page 0 again.
 */
package ru.pelbeno.www;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ShiftsHistList extends CanvasListEx {
	
	/**
	 * State codes as passed to addToList; only state 0 enables the return command.
	 */
	private static final int SHIFT_STATE_NEW_CAN_SELL = 0; 
	private static final int SHIFT_STATE_NEW = 1;
	private static final int SHIFT_STATE_IN_WORK = 2;
	private static final int SHIFT_STATE_GOOD = 3;
	private static final int SHIFT_STATE_BAD = 4;

	public ShiftsHistList(TaxiMasterDriver ownerMidlet) {
		super(ownerMidlet);
		
		// Integer division: fontHeight 16 and listHeight 200 give 48-pixel items, 4 per screen.
		itemHeight = 3 * fontHeight; // shift info: 3 * lines
		itemCount = listHeight / itemHeight;
		caption = "Архив смен";
		emptyListMessage = "НЕТ СМЕН";
	}
	
	// items
	private class ShiftHist {
		int shiftID;
		String name;                    
		int startTime;
		int finishTime;
		float cost;
		int state;
		/**
		 * A nonzero smenType makes paintItem show smenLength in hours instead of the time range.
		 */
		int smenType;
		int smenLength;
	}
	
	// draw item
	protected void paintItem(Graphics g, int i, int x, int y) {
		g.setColor(0);
		String s;
		ShiftHist shift = (ShiftHist)list.elementAt(i);
		if (shift.smenType == 0) {
            s = TaxiMasterDriver.extractUNIXDate(shift.startTime) + " " + TaxiMasterDriver.extractUNIXTime(shift.startTime);
            // Start and finish less than 86400 seconds apart show only the finish time; otherwise
            // the finish date too.
            if (shift.finishTime - shift.startTime < 86400) {
            	s += "-" + TaxiMasterDriver.extractUNIXTime(shift.finishTime);
            }
            else {
            	s += "-" + TaxiMasterDriver.extractUNIXDate(shift.finishTime) + " " + TaxiMasterDriver.extractUNIXTime(shift.finishTime);
            }	
		}
		else {
			s = Integer.toString(shift.smenLength) + " ч";
		}
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
        s = shift.name;
        g.drawString(s, x, y + fontHeight, Graphics.LEFT | Graphics.TOP);
        s = "Цена: " + Float.toString(shift.cost) + " р";
        // SHIFT_STATE_GOOD and unknown states get no tag.
        switch (shift.state) {
        case SHIFT_STATE_IN_WORK:
        	s += " [в раб.]";
        	break;
        case SHIFT_STATE_NEW_CAN_SELL:
        case SHIFT_STATE_NEW:
        	s += " [нов.]";
        	break;
        case SHIFT_STATE_BAD:
        	s += " [неусп.]";
        	break;
        case SHIFT_STATE_GOOD:
        }	        	 
        g.drawString(s, x, y + 2 * fontHeight, Graphics.LEFT | Graphics.TOP);
		
	}
	
	protected void showMenu() {
		// creating menu items
		menu = new Vector<Menu>();
   		// Offered only for a non-empty list whose selected shift is in state 0, so case 6 can read
   		// curItem.
   		if ((list.size() > 0) && ((ShiftHist)list.elementAt(curItem)).state == SHIFT_STATE_NEW_CAN_SELL) {
   			menu.addElement(new Menu("Вернуть", 6));
   		}
   		if ((curPage + 1) < pageCount) {
   			menu.addElement(new Menu("След. стр.", 1));
   		}
   		if ((curPage - 1) >= 0) {
   			menu.addElement(new Menu("Пред. стр.", 2));
   		}
   		menu.addElement(new Menu("Отмена", 3));
   		menu.addElement(new Menu("Выход", 4));
   		
   		showingWhat = 1; // menu
   		// Cancel and exit always come last, so this preselects cancel.
   		curMenuItem = menu.size() - 2; // предпоследний
   		repaint();
	}
	
	protected void selectMenu(int event) {
		switch (event) {
		case 2: // previous page
			hideMenu();
			// curPage moves before any reply; stepping past either end clamps it back and sends
			// nothing.
			curPage--;
			if (curPage >= 0) {
				midlet.getNetwork().sendShiftsHistReq(curPage);
			}
			else {
				curPage = 0;
			}
			break;
		case 1: // next page
			hideMenu();
			curPage++;
			if (curPage < pageCount) {
				midlet.getNetwork().sendShiftsHistReq(curPage);
			}
			else {
				curPage = pageCount - 1;
			}
			break;
		case 4: // exit
			hideMenu();
			midlet.showAccountsMenu();
			break;
		case 3: // cancel
			hideMenu();
			break;
		case 6: // return the shift
			hideMenu();
			midlet.getNetwork().sendSellShift(((ShiftHist)list.elementAt(curItem)).shiftID);
			break;
		}
	}
	
	// incoming data
	public void addToList(int shiftID, String name, int startTime, int finishTime, float cost, int state) {
		// Extra info starts cleared, so addExtraInfoToList for this shiftID must follow this call.
		ShiftHist shift = new ShiftHist();
		shift.shiftID = shiftID;
		shift.name = name;
		shift.startTime = startTime;
		shift.finishTime = finishTime;
		shift.cost = cost;
		shift.state = state;
		shift.smenType = 0;
		shift.smenLength = 0;
		list.addElement(shift);
	}
	
	public void addExtraInfoToList(int shiftID, int smenType, int smenLength) {
		// Every entry with the matching shiftID is updated; an unknown ID changes nothing.
		for (int i = 0; i < list.size(); i++) {
			if (((ShiftHist)list.elementAt(i)).shiftID == shiftID) {
				((ShiftHist)list.elementAt(i)).smenType = smenType;
				((ShiftHist)list.elementAt(i)).smenLength = smenLength;
			}
		}
	}
	
	public void showSellShiftResult(int result) {
		showingWhat = 3; // dialog
		// Clears earlier dialog lines; any nonzero result gives the failure text.
		dialogText.setSize(0);
		switch (result) {
		case 0:
			dialogText.addElement("Смена успешно");
			dialogText.addElement("возвращена.");
			midlet.getNetwork().sendShiftsHistReq(0);
			break;
		default:
			dialogText.addElement("Смену вернуть");
			dialogText.addElement("не удалось.");
		}
		repaint();

	}
}
