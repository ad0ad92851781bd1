package ru.pelbeno.www;

import javax.microedition.lcdui.Graphics;

/**
 * A parking row whose right-hand text shows cars and orders, with a background marking parkings
 * that have orders.
 */
public class ParkingListItem extends ListItem {
    
    /**
     * Creates a new instance of ParkingListItem
     */
    public ParkingListItem(int id, String name, String st) {
        super(id,name);
        state=st;
    }
    
    public String getState() {return state;}
    public void setState(String st) {state=st;}
    
    public void paint(Graphics g, int leftBorder, int rightBorder, int yPos, boolean isSelected, boolean isFocused, Object parent) {
        // The buffer is static and shared by every item, so it must be cleared before each row is
        // built.
        sb.setLength(0);
        if (parent instanceof ParkingList && isSelected) {
            ParkingList list=(ParkingList)parent;
            // Only the selected row of a ParkingList gets the park position prefix, and only when
            // the position is above zero.
            if (list.getParkPosition()>0) {
                sb.append(Integer.toString(list.getParkPosition())); 
                sb.append("#");                
            }            
        }
        sb.append(state);
        // Measured after the text is built so the text ends at rightBorder.
        int waitWidth=g.getFont().stringWidth(sb.toString());
        
        int oldColor=g.getColor();
        // Orders with no cars get one fill and orders with cars another. With no orders there is
        // no fill.
        if (orders.length>0 && carsCount==0) {
            g.setColor(0x7FFFFF);
            g.fillRect(rightBorder-waitWidth,yPos,rightBorder,g.getFont().getHeight());
        } else if (orders.length>0) {
            g.setColor(0xFFFF5C);
            g.fillRect(rightBorder-waitWidth,yPos,rightBorder,g.getFont().getHeight());
        }
        g.setColor(oldColor);
        
        g.drawString(name, leftBorder, yPos, Graphics.LEFT|Graphics.TOP);
        g.drawString(sb.toString(), rightBorder-waitWidth, yPos, Graphics.LEFT|Graphics.TOP);
    }

    public int getCarsCount() {return carsCount;}
    public void setCarsCount(int count) {carsCount=count;}
    
    public TaxiMasterDriver.ParkingOrder[] getOrders() {return orders;}
    /**
     * Must not be null, because paint and updateState read orders.length.
     */
    public void setOrders(TaxiMasterDriver.ParkingOrder[] aOrders) {orders=aOrders;}
    
    public void updateState() {
        // For example, 3 cars and 2 orders give "3:2".
        state=Integer.toString(carsCount)+":"+Integer.toString(orders.length);
    }
    
    public void copy(ParkingListItem aItem) {
        name=aItem.getName();
        ID=aItem.getID();
        state=aItem.getState();
        carsCount=aItem.getCarsCount();
        // Shares the same orders array with aItem rather than copying it.
        orders=aItem.getOrders();
    }
    
    protected String state;
    protected int carsCount;
    protected TaxiMasterDriver.ParkingOrder[] orders=new TaxiMasterDriver.ParkingOrder[0];
    protected static final StringBuffer sb=new StringBuffer();
}
