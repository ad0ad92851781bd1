/*
 * Holds one parking row, with its name drawn on the left and a state text drawn right-aligned. The
 * right-hand text is highlighted in one colour when there are orders but no cars, and in another
 * when there are both; the previous colour is restored before the text is drawn.
 */
package ru.pelbeno.www;

import javax.microedition.lcdui.Graphics;

public class ParkingListItem extends ListItem {
    
    protected String state; 
    protected int carCount;
    protected int orderCount;

    public ParkingListItem(int newID, String newName, String newState) {
        super(newID, newName);
        state = newState;
    }
    
    public String getState() {
        return state;
    }
    
    public void setState(String newState) {
        state = newState;
    }

    public void paint(Graphics g, int left, int right, int top, boolean selected, boolean current, Object owner) {
      sb.setLength(0);

      if (owner instanceof ParkingList && selected) {
        ParkingList parkingList = (ParkingList)owner;

        // Only the selected row of a ParkingList gets its park position as a prefix: position 3
        // and state "5:2" draw as "3#5:2".
        if (parkingList.getParkPosition() > 0) {
          sb.append(Integer.toString(parkingList.getParkPosition()));
          sb.append("#");
        }
      }

      sb.append(state);

      int w = g.getFont().stringWidth(sb.toString());

      int c = g.getColor();
      
      if (orderCount > 0 && carCount == 0) {
        g.setColor(0x007fffff);
        g.fillRect(right - w, top, right, g.getFont().getHeight());
      } else if (orderCount > 0) {
          g.setColor(0x00ffff5c);
          g.fillRect(right - w, top, right, g.getFont().getHeight());
      }      

      g.setColor(c);
      g.drawString(name, left, top, Graphics.TOP | Graphics.LEFT);
      g.drawString(sb.toString(), right - w, top, Graphics.TOP | Graphics.LEFT);
    }

  public int getCarCount() {
    return carCount;
  }

  public void setCarCount(int carCount) {
    this.carCount = carCount;
  }

  public int getOrderCount() {
    return orderCount;
  }

  public void setOrderCount(int orderCount) {
    this.orderCount = orderCount;
  }

  public void updateState() {
    // Builds the state as cars:orders, so 5 cars and 2 orders give "5:2".
    state = new StringBuffer(Integer.toString(carCount)).append(":").append(Integer.toString(orderCount)).toString();
  }

  public void copy(ParkingListItem src) {
    // Copies every field, which lets ParkingList reuse existing item objects when it rebuilds its
    // filtered list.
    name = src.getName();
    ID = src.getID();
    state = src.getState();
    carCount = src.getCarCount();
    orderCount = src.getOrderCount();
  }

  /**
   * Static, so all items share one text buffer while painting.
   */
  protected static final StringBuffer sb = new StringBuffer();
}
