/*
 * Shows the list of parkings on a canvas, with a status line above the list area and a clock row
 * below it. paint draws the list, then a countdown while the driver is blocked, then the clock,
 * the order-state or online sign, the crew state and the indicator flags. keyPressed sends digit
 * and left/right keys to numbered hot-key actions unless the keyboard is locked.
 * updateFilteredList rebuilds the visible list from notFilteredList by case-insensitive name
 * prefix, keeping the current row and the registered parking selected by ID. Most state is static,
 * so every instance shares it.
 */
package ru.pelbeno.www;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ParkingList extends CanvasList {

	public ParkingList(String listName, TaxiMasterDriver ownerMIDlet) {
		super (listName, ownerMIDlet);

		// The top edge is the font height times settings value 6, so that setting must parse as an
		// integer or the constructor throws NumberFormatException; one font height is kept free at
		// the bottom for the row drawn by drawTime and drawCrewState.
		setRect(0, getFontHeight()*Integer.parseInt(midlet.getSettings().getValue(6)) , getWidth(), getHeight() - getFontHeight());
		// Must run after setRect, because the sign positions are measured from right.
		computeInterfaceSigns();

		parkPosition = 0;
		keyboardBlocked = false;
      midlet.startParkTimer();
		
	}

  public void computeInterfaceSigns() {
    // Each sign's x is chosen so the sign ends at right; a one-character sign of width 8 with
    // right at 176 starts at 168.
    onLineSignPos           = right - font.stringWidth(onLineSign);
    orderStateConfirmedPos  = right - font.stringWidth(orderStateConfirmed);
    
    orderStateAtPlacePos    = right - font.stringWidth(orderStateAtPlace);
    orderStateInsidePos     = right - font.stringWidth(orderStateInside);
    orderStateCanTerminatePos    = right - font.stringWidth(orderStateCanTerminate);
  }
	
	public void paint(Graphics g) {
    // Set before super.paint so the base painting sees whether a block is active.
    listVisible = (midlet.getBlockTime() == 0);
	  super.paint(g);

    if (midlet.getBlockTime() != 0) {
      Date curDate = new Date ();
      if (curDate.getTime() < midlet.getBlockTime()) {
        // s is the first text row of a five-row block, centred when there is room: with bottom -
        // top = 200 and fontHeight 20, s = top + (200 - 100) / 2 = top + 50.
        int s = top;
        if ((bottom - top) > (5 * fontHeight)) {
          s = top + (((bottom - top) - (5 * fontHeight))/2);
        }

        g.setColor (0x0);
        int w = font.stringWidth ("Вы заблокированы");
        g.drawString ("Вы заблокированы", ((screenWidth - w)/2), s, Graphics.TOP | Graphics.LEFT);
              
        // Row s + fontHeight is left empty as a gap between the first line and the rest.
        w = font.stringWidth ("До окончания");
        g.drawString ("До окончания", ((screenWidth - w)/2), s + 2 * fontHeight, Graphics.TOP | Graphics.LEFT);

        w = font.stringWidth ("блокировки");
        g.drawString ("блокировки", ((screenWidth - w)/2), s + 3 * fontHeight, Graphics.TOP | Graphics.LEFT);

        // remaining block time as hh:mm:ss
        long secs = (midlet.getBlockTime() - curDate.getTime()) / 1000;
        // Hours are not capped at two digits, so 100 hours shows as three; 3725 seconds gives
        // 01:02:05.
        String number = Long.toString(secs / 60 / 60);
        if (number.length() == 1)
          number = "0" + number;
        String blockTime = number + ":";
        number = Long.toString((secs % 3600) / 60);
        if (number.length() == 1)
          number = "0" + number;
        blockTime = blockTime + number + ":";
        number = Long.toString(secs % 60);
        if (number.length() == 1)
          number = "0" + number;
        blockTime = blockTime + number;

        w = font.stringWidth (blockTime);
        g.drawString (blockTime, ((screenWidth - w)/2), s + 4 * fontHeight, Graphics.TOP | Graphics.LEFT);
      } else
        midlet.setBlockTime(0);
    }

    // drawTime also fills sb with the clock text, whose width is the left limit passed to
    // drawCrewState.
    drawTime(g);
    int nextLeft = font.stringWidth(sb.toString());
    if (midlet.getNetwork().isOnLine()) {
      if (TaxiMasterDriver.isOrderOnBoard()) {
        // An order in state 0 with no action chosen makes paint call showCurrentOrder instead of
        // drawing a sign.
        if (TaxiMasterDriver.getCurrentOrderState() == 0 && !midlet.getOrderActionSelected())
          midlet.showCurrentOrder(0);
        else if (midlet.getDontHideCurrentOrder() && midlet.getNeedShowCurrentOrder() && midlet.getCurrentOrder()!=null)
          midlet.showCurrentOrder(0);
        else 
          if (TaxiMasterDriver.getCurrentOrderState() == 1) {
            g.setColor (0xffff00);
            g.fillRect (orderStateConfirmedPos, 0, right, top);
            g.setColor (0x0);
            g.drawString (orderStateConfirmed, orderStateConfirmedPos, 0, Graphics.TOP | Graphics.LEFT);
          } else if (midlet.getStateStrategy() == 0) {
            if (TaxiMasterDriver.getCurrentOrderState() == 2) {
              g.setColor (0xff0000);
              g.fillRect (orderStateCanTerminatePos, 0, right, top);
              g.setColor (0x0);
              g.drawString (orderStateCanTerminate, orderStateCanTerminatePos, 0, Graphics.TOP | Graphics.LEFT);
            }
          } else if (midlet.getStateStrategy() == 1) {
            if (TaxiMasterDriver.getCurrentOrderState() == 2) {
              g.setColor (0x00ffff);
              g.fillRect (orderStateAtPlacePos, 0, right, top);
              g.setColor (0x0);
              g.drawString (orderStateAtPlace, orderStateAtPlacePos, 0, Graphics.TOP | Graphics.LEFT);
            } else {
              if (TaxiMasterDriver.getCurrentOrderState() == 3) {
                g.setColor (0xff0000);
                g.fillRect (orderStateCanTerminatePos, 0, right, top);
                g.setColor (0x0);
                g.drawString (orderStateCanTerminate, orderStateCanTerminatePos, 0, Graphics.TOP | Graphics.LEFT);
              }
            }
          } else if (midlet.getStateStrategy() == 2) {
            if (TaxiMasterDriver.getCurrentOrderState() == 2) {
              g.setColor (0xffa800);
              g.fillRect (orderStateInsidePos, 0, right, top);
              g.setColor (0x0);
              g.drawString (orderStateInside, orderStateInsidePos, 0, Graphics.TOP | Graphics.LEFT);
            } else {
              if (TaxiMasterDriver.getCurrentOrderState() == 4) {
                g.setColor (0xff0000);
                g.fillRect (orderStateCanTerminatePos, 0, right, top);
                g.setColor (0x0);
                g.drawString (orderStateCanTerminate, orderStateCanTerminatePos, 0, Graphics.TOP | Graphics.LEFT);
              }
            }
          } else if (midlet.getStateStrategy() == 3) {
            if (TaxiMasterDriver.getCurrentOrderState() == 2) {
              g.setColor (0x00ffff);
              g.fillRect (orderStateAtPlacePos, 0, right, top);
              g.setColor (0x0);
              g.drawString (orderStateAtPlace, orderStateAtPlacePos, 0, Graphics.TOP | Graphics.LEFT);
            } else if (TaxiMasterDriver.getCurrentOrderState() == 3) {
              g.setColor (0xffa800);
              g.fillRect (orderStateInsidePos, 0, right, top);
              g.setColor (0x0);
              g.drawString (orderStateInside, orderStateInsidePos, 0, Graphics.TOP | Graphics.LEFT);
            } else {
              if (TaxiMasterDriver.getCurrentOrderState() == 4) {
                g.setColor (0xff0000);
                g.fillRect (orderStateCanTerminatePos, 0, right, top);
                g.setColor (0x0);
                g.drawString (orderStateCanTerminate, orderStateCanTerminatePos, 0, Graphics.TOP | Graphics.LEFT);
              }
            }
          }
      } else {
        // With no order on board, the online sign is drawn instead of an order-state sign.
        g.setColor (0x00ff00);
        g.fillRect (onLineSignPos, 0, right, top);
        g.setColor (0x0);
        g.drawString (onLineSign, onLineSignPos, 0, Graphics.TOP | Graphics.LEFT);
      }

      // The crew state is drawn only while online.
      drawCrewState(g, nextLeft);
    }

    // The filter, server-switch and lock flags are packed leftward from the terminable sign's
    // position, each one ending where the previous one starts, and are drawn whether or not the
    // driver is online.
    nextLeft = orderStateCanTerminatePos;
    if (midlet.getParkingFilter().length() > 0) {
      nextLeft = nextLeft - font.stringWidth(parkingFilterApplied);
      g.setColor (0xffff00);
      g.drawString (parkingFilterApplied, nextLeft, 0, Graphics.TOP | Graphics.LEFT);
    }

    if (midlet.getNetwork().isSwitchServer()) {
      nextLeft = nextLeft - font.stringWidth(backServer);
      g.setColor (0xff0000);
      g.drawString (backServer, nextLeft, 0, Graphics.TOP | Graphics.LEFT);
    }

    if (keyboardBlocked) {
      nextLeft = nextLeft - font.stringWidth(keyBlocked);
      g.setColor (0xffff00);
      g.drawString (keyBlocked, nextLeft, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  protected void keyRepeated(int keyCode) {
    super.keyRepeated(keyCode);
    
    // holding '#' toggles the keyboard lock
    if (keyCode == KEY_POUND) {
      // Every repeat event flips the lock; while locked, the parking commands are removed and
      // keyPressed ignores all keys.
      keyboardBlocked = !keyboardBlocked;
      if (keyboardBlocked)
        midlet.parkingRemoveCommands();
      else
        midlet.parkingAddCommands();

      repaint();
    }
  }

  protected void drawTime(Graphics g) {
    // sb is one static buffer shared with drawCrewState and paint, so its text is valid only until
    // the next call that clears it.
    sb.setLength(0);
    if (!midlet.isCountDownTimer()) {
      Date date = new Date ();
      // The server time delta is in seconds and is added to the local clock.
      date.setTime(date.getTime() + midlet.getServerTimeDelta()*1000);
   
      String s  = date.toString();

      int index = s.indexOf(":");

      // The five characters starting two before the first colon give hh:mm; if there is no colon
      // in the date text, the clock is left empty.
      if (index > 0)
        sb.append(s.substring(index-2, index+3));
    } else {

      int mins = Math.abs(midlet.getCountDownTimerTicks()) / 60;
      int secs = Math.abs(midlet.getCountDownTimerTicks()) % 60;

      // Negative ticks give a leading minus: -75 becomes -01:15.
      if (midlet.getCountDownTimerTicks() < 0)
        sb.append("-");
      
      String s = new String(Integer.toString(mins));
      if (s.length() == 1)
        sb.append("0");
      sb.append(s);
      s = new String(Integer.toString(secs));
      sb.append(":");

      if (s.length() == 1)
        sb.append(("0"));
      sb.append(s);
    }

    g.setColor(0x00004080);
    // The clock row is filled with dark blue from bottom to the screen height before the white
    // text is drawn.
    g.fillRect(left, bottom, right, screenHeight);
    g.setColor(0x00ffffff);
    g.drawString(sb.toString(), left, bottom, Graphics.TOP | Graphics.LEFT);
  }

  protected void drawCrewState(Graphics g, int startFrom) {

    sb.setLength(0);

    String crewState = new String(midlet.getCrewStatesList().getCrewStateNameByID(midlet.getCurCrewState()));

    // shorten the state name until it fits beside the clock
    while (crewState != "" && (font.stringWidth(crewState) + startFrom + font.stringWidth("0")) > right) {
      // Characters are cut from the end until the name, the clock width and one extra "0" width
      // all fit within right.
      crewState = crewState.substring(0, crewState.length() - 1);
    }

    if (crewState == "") return;
    g.setColor(0x00ffffff);
    
    // The crew state is right-aligned on the clock row.
    g.drawString(crewState, right - font.stringWidth(crewState), bottom, Graphics.TOP | Graphics.LEFT);
  }

	protected void keyPressed(int keyCode) {
   // Keys do nothing while the keyboard is locked or there are no parkings.
   if (keyboardBlocked || notFilteredList == null || notFilteredList.size() <= 0) return;

    // -3 / -4 are the left / right navigation keys
    if (keyCode==Consts.NOKIA_LEFT && keyCode != KEY_NUM4) {
      midlet.activateHotKeyAction((byte)10);
    } else if (keyCode==Consts.NOKIA_RIGHT && keyCode != KEY_NUM6){
      midlet.activateHotKeyAction((byte)11);
    } else if(keyCode==KEY_NUM1) {
      // Digits 1 to 9 map to actions 0 to 8, and 0 maps to 9; left and right map to 10 and 11.
      midlet.activateHotKeyAction((byte)0);
    } else if(keyCode==KEY_NUM2) {
      midlet.activateHotKeyAction((byte)1);
    } else if(keyCode==KEY_NUM3) {
      midlet.activateHotKeyAction((byte)2);
    } else if(keyCode==KEY_NUM4) {
      midlet.activateHotKeyAction((byte)3);
    } else if(keyCode==KEY_NUM5) {
      midlet.activateHotKeyAction((byte)4);
    } else if(keyCode==KEY_NUM6) {
      midlet.activateHotKeyAction((byte)5);
    } else if(keyCode==KEY_NUM7) {
      midlet.activateHotKeyAction((byte)6);
    } else if(keyCode==KEY_NUM8) {
      midlet.activateHotKeyAction((byte)7);
    } else if(keyCode==KEY_NUM9) {
      midlet.activateHotKeyAction((byte)8);
    } else if(keyCode==KEY_NUM0) {
      midlet.activateHotKeyAction((byte)9);
    } else 
      super.keyPressed(keyCode);
	}
	
	public short getParkPosition() {
		return parkPosition;
	}
	
	public void setParkPosition(short pos) {
		parkPosition = pos;
	}
		
	public Vector getNotFilteredList() {
		return notFilteredList;
	}	
	
	public void setNotFilteredList(Vector newList) {
		notFilteredList = newList;
	}
	
  public void updateFilteredList() {
    // Remembers the ID of the current row so the cursor can be put back on the same parking after
    // the rebuild; notFilteredList must not be null.
    int parkingID = 0;

    if (getCurrentRecord() >= 0 && list != null && list.elementAt(getCurrentRecord()) != null)
      parkingID = ((ParkingListItem) list.elementAt(getCurrentRecord())).getID(); 

    if (list == null) list = new Vector();

    if (midlet.getParkingFilter().length() == 0) {
      // With no filter, list takes the same size as notFilteredList, and existing item objects are
      // overwritten by copy so they are reused rather than reallocated.
      list.setSize(notFilteredList.size());
      for (int i = 0; i < notFilteredList.size(); i++) {
        if (list.elementAt(i) == null) {
          ParkingListItem li = new ParkingListItem(0, "", "");
          li.copy((ParkingListItem) notFilteredList.elementAt(i));
          list.setElementAt(li, i);
        } else
          ((ParkingListItem) list.elementAt(i)).copy((ParkingListItem) notFilteredList.elementAt(i));
      }
    } else {
      // With a filter, only items whose names start with the filter, ignoring case, are kept:
      // filter "ce" keeps "Center" but not "Ace".
      list.setSize(0);
      for (int i = 0; i < notFilteredList.size(); i++) {
        String li = ((ParkingListItem) notFilteredList.elementAt(i)).getName();
        if (li.length() >= midlet.getParkingFilter().length() && midlet.getParkingFilter().toLowerCase().equals(li.toLowerCase().substring(0, midlet.getParkingFilter().length()))) {
          list.setSize(list.size() + 1);
          if (list.elementAt(list.size() - 1) == null) {
            ParkingListItem parking = new ParkingListItem(0, "", "");
            parking.copy((ParkingListItem) notFilteredList.elementAt(i));
            list.setElementAt(parking, list.size() - 1);
          } else
            ((ParkingListItem) list.elementAt(list.size() - 1)).copy((ParkingListItem) notFilteredList.elementAt(i));
        }
      }

    }

    // If the remembered parking is not in the new list, the cursor falls back to row 0.
    setCurrentRecord(0);

    for (int i = 0; i < list.size(); i++) {
      if (((ParkingListItem)list.elementAt(i)).getID() == parkingID) {
        setCurrentRecord(i);
        break;
      }
    }

    updateRegParking();

    updateList();
  }

  public void updateFilteredListStates() {
    // Refreshes items that are already shown with the data of the matching ID in notFilteredList,
    // without changing which items are shown or their order.
    for (int i = 0; i < list.size(); i++) {
      for (int j = 0; j < notFilteredList.size(); j++) {
        if (((ParkingListItem)list.elementAt(i)).getID() == ((ParkingListItem)notFilteredList.elementAt(j)).getID()) {
          ((ParkingListItem)list.elementAt(i)).copy(((ParkingListItem)notFilteredList.elementAt(j)));
          break;
        }
      }
    }
  }

  public void updateRegParking() {
    // The selected row marks the registered parking; it stays -1 when regParkID is 0 or less or
    // that parking is filtered out.
    setSelectedRecord(-1);
    if (regParkID > 0) {
      for (int i = 0; i < list.size(); i++) {
        if (((ParkingListItem)list.elementAt(i)).getID() == regParkID) {
          setSelectedRecord(i);
          break;
        }
      }
    }
  }

  /**
   * Takes effect on the next call to updateRegParking.
   */
  public void setRegParkID(int regParkID) {
    this.regParkID = regParkID;
  }

  private static String onLineSign = "С";
  private static int onLineSignPos;

  private static String orderStateConfirmed = "!";
  private static int orderStateConfirmedPos;

  private static String orderStateCanTerminate = "З";
  private static int orderStateCanTerminatePos;

  private static String orderStateAtPlace = "Н";
  private static int orderStateAtPlacePos;

  private static String orderStateInside = "М";
  private static int orderStateInsidePos;

  private static String keyBlocked = "#";
  private static String backServer = "Р";
  private static String parkingFilterApplied = "Ф";

  private static boolean keyboardBlocked;

  private static boolean alarm;

  private static int regParkID = -1;
  
  /**
   * Shown by ParkingListItem as an "n#" prefix on the selected row when it is above zero.
   */
  private static short parkPosition;

  private static final StringBuffer sb = new StringBuffer();

  protected Vector notFilteredList;
}
