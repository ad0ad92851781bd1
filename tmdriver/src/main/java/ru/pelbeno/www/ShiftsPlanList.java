/*
 * An on-screen list of shifts on offer for one day, built on CanvasListEx and drawn as three lines
 * per shift, with onTime as the day shown. addToList fills it, then addExtraInfoToList adds each
 * shift's kind and length by shiftID. The menu asks Network for another day's list, for today's
 * list (time 0) or to buy the selected shift. showBuyShiftResult turns the reply code into a
 * dialog. onTime changes only through setOnTime, so the caption and the day arithmetic follow
 * whatever was last set there.
 */
package ru.pelbeno.www;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ShiftsPlanList extends CanvasListEx {
	
	/**
	 * UNIX time of the day shown; drives the caption, the same-day check in paintItem and the
	 * day-step requests.
	 */
	int onTime;

	public ShiftsPlanList(TaxiMasterDriver ownerMidlet) {
		super(ownerMidlet);
		
		itemHeight = 3 * fontHeight; // shift info: 3 * lines
		itemCount = listHeight / itemHeight;
		caption = "Покупка смен";
		emptyListMessage = "НЕТ СМЕН";
	}
	
	protected void paintCaption(Graphics g) {
		// Rebuilt at every paint so the caption tracks the latest onTime.
		caption = "Покупка (" + TaxiMasterDriver.extractUNIXDate(onTime) + ")";
		super.paintCaption(g);
	}
	
	// items
	private class ShiftPlan {
		int shiftID;
		String name;                    
		int startTime;
		int finishTime;
		float cost;
		int type; // 1 - booked
		int smenType;
		int smenLength;
	}
	
	// draw item
	protected void paintItem(Graphics g, int i, int x, int y) {
		g.setColor(0);
		String s;
		ShiftPlan shift = (ShiftPlan)list.elementAt(i);
		if (shift.smenType == 0) {
			// Division by 86400 compares day numbers: onTime 864500 and startTime 880000 are both
			// day 10, so only the start time is shown.
			if (shift.startTime / 86400 == onTime / 86400) {
				s = TaxiMasterDriver.extractUNIXTime(shift.startTime);
			}
			else {
				s = TaxiMasterDriver.extractUNIXDate(shift.startTime) + " " + TaxiMasterDriver.extractUNIXTime(shift.startTime);
			}
            // Under a day long shows only the finish time; longer shifts show the finish date too.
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
		if (shift.type == 1) {
			s += " [брон.]";
		}
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
        s = shift.name;
        g.drawString(s, x, y + fontHeight, Graphics.LEFT | Graphics.TOP);
        s = "Цена: " + Float.toString(shift.cost) + " р";
        g.drawString(s, x, y + 2 * fontHeight, Graphics.LEFT | Graphics.TOP);
	}
	
	protected void showMenu() {
		// creating menu items
		menu = new Vector<Menu>();
   		// Buy is offered only when the list is non-empty, so case 5 can read curItem.
   		if (list.size() > 0) {
   			menu.addElement(new Menu("Купить", 5));
   		}
   		menu.addElement(new Menu("Сегодня", 9));
   		menu.addElement(new Menu("След. день", 7));
   		menu.addElement(new Menu("Пред. день", 8));
   		menu.addElement(new Menu("Отмена", 3));
   		menu.addElement(new Menu("Выход", 4));
   		
   		showingWhat = 1; // menu
   		// Cancel and exit always come last, so this preselects cancel.
   		curMenuItem = menu.size() - 2; // предпоследний
   		repaint();
	}
	
	protected void selectMenu(int event) {
		switch (event) {
		case 7: // next day
			hideMenu();
			// Requests are relative to onTime, e.g. 864500 asks for 950900; onTime itself is not
			// changed here.
			midlet.getNetwork().sendShiftsPlanReq(onTime + 86400);
			break;
		case 8: // previous day
			hideMenu();
			midlet.getNetwork().sendShiftsPlanReq(onTime - 86400);
			break;
		case 4: // exit
			hideMenu();
			midlet.showAccountsMenu();
			break;
		case 9: // today
			hideMenu();
			midlet.getNetwork().sendShiftsPlanReq(0);
			break;
		case 3: // cancel
			hideMenu();
			break;
		case 5: // buy the shift
			hideMenu();
			midlet.getNetwork().sendBuyShift(((ShiftPlan)list.elementAt(curItem)).shiftID);
			break;
		}
	}
	
	// incoming data
	public void addToList(int shiftID, String name, int startTime, int finishTime, float cost, int type) {
		ShiftPlan shift = new ShiftPlan();
		shift.shiftID = shiftID;
		shift.name = name;
		shift.startTime = startTime;
		shift.finishTime = finishTime;
		shift.cost = cost;
		shift.type = type;
		shift.smenType = 0;
		shift.smenLength = 0;
		list.addElement(shift);
	}
	
	public void addExtraInfoToList(int shiftID, int smenType, int smenLength) {
		// Every entry with the matching shiftID is updated; an unknown ID changes nothing.
		for (int i = 0; i < list.size(); i++) {
			if (((ShiftPlan)list.elementAt(i)).shiftID == shiftID) {
				((ShiftPlan)list.elementAt(i)).smenType = smenType;
				((ShiftPlan)list.elementAt(i)).smenLength = smenLength;
			}
		}
	}
	
	public void showBuyShiftResult(int result) {
		showingWhat = 3; // dialog
		// Codes 3 (low balance) and 8 (shift already owned) get their own texts; 0 is success,
		// anything else the generic failure.
		dialogText.setSize(0);
		switch (result) {
		case 0:
			dialogText.addElement("Смена успешно");
			dialogText.addElement("куплена.");
			break;
		case 3:
			dialogText.addElement("Недостаточный");
			dialogText.addElement("баланс.");
			break;
		case 8:
			dialogText.addElement("Такая смена у вас");
			dialogText.addElement("уже есть.");
			break;
		default:
			dialogText.addElement("Смену купить");
			dialogText.addElement("не удалось.");
		}
		repaint();
	}

	public void setOnTime(int time) {this.onTime = time;}

}
