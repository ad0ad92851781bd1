/*
 * A canvas list of orders. Pressing the fire key on a non-empty list passes the current item, cast
 * to OrderListItem, to the midlet's showOrder. In type 5 the list draws a footer line with the
 * item count and totalSum below the list area. setType has to be called whenever the type changes,
 * because the type decides the size of the list rectangle.
 */
package ru.pelbeno.www;

import javax.microedition.lcdui.Graphics;

public class OrderList extends CanvasList
{
    public OrderList(String listName, TaxiMasterDriver ownerMidlet)
    {
        super(listName, ownerMidlet);
    }

    protected void keyPressed(int e)
	{
		super.keyPressed(e);
		
		if (e == CanvasList.fireKey && super.list != null && super.list.size() > 0)
		  super.midlet.showOrder((OrderListItem)this.getCurrentItem());
	}
     
    public void paint(Graphics g)
    {
        super.paint(g);
		if(type == 5)
		{
			int count = 0;
			// A null list counts as zero items, so the footer still draws.
			if(this.getList() != null) count = this.getList().size();

		    g.setColor(0x00004080);
			g.fillRect(super.left, super.bottom, super.right, super.screenHeight);
			g.setColor(0x00FFFFFF);
			g.drawString("Всего: " + Integer.toString(count) + " Сум: " + Float.toString(totalSum), super.left, super.bottom, Graphics.LEFT|Graphics.TOP);
		}
    }
	
	public void setOnDate(int OnDate)
	{
		this.OnDate = OnDate;
	}
	
	public int getOnDate()
	{
		return OnDate;
	}
	
	public void setType(int type)
	{
		this.type = type;
		// Type 5 takes one font height off the rectangle's height to leave room for the footer.
		// The top offset is the font height times the integer stored at settings index 6, and
		// parseInt throws if that value is not numeric.
		if(this.type == 5)
			setRect(0, this.getFontHeight() * Integer.parseInt(super.midlet.getSettings().getValue(6)), getWidth(), getHeight() - this.getFontHeight());
		else
			setRect(0, this.getFontHeight() * Integer.parseInt(super.midlet.getSettings().getValue(6)), getWidth(), getHeight());
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setTotalSum(float totalSum)
	{
		this.totalSum = totalSum;
	}
     
    private int OnDate, type = 0;
	private float totalSum = 0;
}
