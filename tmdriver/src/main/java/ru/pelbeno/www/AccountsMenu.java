package ru.pelbeno.www;

import javax.microedition.lcdui.Graphics;

/**
 * The "Расчёты" screen that takes the place of the balance command when the server uses shifts.
 * Each row is a choice, so the key that opens a menu elsewhere chooses the row here.
 */
public class AccountsMenu extends CanvasListEx {

    private static final int BALANCE = 12, SHIFTS_PLAN = 13, SHIFTS_HISTORY = 14, EXIT = 4;

    public AccountsMenu(TaxiMasterDriver ownerMidlet) {
        super(ownerMidlet);
        caption = "Расчёты";
        list.addElement(new ListItem(BALANCE, "Баланс"));
        list.addElement(new ListItem(SHIFTS_PLAN, "Покупка смен"));
        list.addElement(new ListItem(SHIFTS_HISTORY, "Архив смен"));
        list.addElement(new ListItem(EXIT, "Выход"));
    }

    protected void paintItem(Graphics g, int index, int x, int y) {
        g.setColor(0);
        g.drawString(((ListItem) list.elementAt(index)).getName(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    protected void showMenu() {
        selectMenu(((ListItem) list.elementAt(curItem)).getID());
    }

    protected void selectMenu(int code) {
        if (code == BALANCE) {
            midlet.balanceReq();
        } else if (code == SHIFTS_PLAN) {
            // Today's plan; ShiftsPlanList steps through the days from there.
            midlet.getNetwork().sendShiftsPlanReq(0);
            midlet.showShiftsPlan();
        } else if (code == SHIFTS_HISTORY) {
            midlet.getNetwork().sendShiftsHistReq(0);
            midlet.showShiftsHist();
        } else {
            midlet.showParkingList();
        }
    }
}
