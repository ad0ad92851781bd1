/*
 * Holds one order's fields and renders them as text. toString gives the one-line list label,
 * getOrderFormString and getHistoryOrderFormString build multi-line detail forms, and paint picks
 * a text color before handing off to ListItem. Both the label and the color depend on whether the
 * midlet's order list has type 5. All text is built in one static StringBuffer shared by every
 * instance, so the building methods must not run concurrently.
 */
package ru.pelbeno.www;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;

public class OrderListItem extends ListItem
{

    /**
     * clientAbsent always starts false here, and the market fields keep their defaults (marketId
     * 0, no market) until setMarket is called.
     */
    public OrderListItem(TaxiMasterDriver midlet, int ID, String source, String name, String dest, String pretime, String chqName, String tariff, String comment, String amount, boolean isCou, String phone, byte state, int time, int finishTime, boolean borderOrder, boolean prizeOrder, boolean priorOrder, String serviceName, float serviceSum, float servicePercent, String sourcePointDescription, String destPointDescription, byte clientType, boolean cashPayment, boolean isCountry, boolean isHourly, float distFromCrew)
    {
        super(ID, name);
		this.midlet = midlet;
        this.source = source;
        this.dest = dest;
        this.pretime = pretime;
        this.chqName = chqName;
        this.tariff = tariff;
        this.comment = comment;
        this.amount = amount;
        this.isCou = isCou;
        this.clientPhone = phone;
        this.clientAbsent = false;
        this.systemState = state;
        this.sourceTime = time;
        this.finishTime = finishTime;
        this.borderOrder = borderOrder;
        this.prizeOrder = prizeOrder;
        this.priorOrder = priorOrder;
		this.serviceName = serviceName;
        this.serviceSum = serviceSum;
        this.servicePercent = servicePercent;
        this.sourcePointDescription = sourcePointDescription;
        this.destPointDescription = destPointDescription;
        this.clientType = clientType;
		this.cashPayment = cashPayment;
		this.isCountry = isCountry;
		this.isHourly = isHourly;
		this.distFromCrew = distFromCrew;
    }
    
    /**
     * Leaves every field at its default value, so copy is what fills it.
     */
    public OrderListItem()
    {
    }
    
    /**
     * item must be an OrderListItem or the casts throw ClassCastException. Strings are assigned by
     * reference, and this item keeps its own midlet, which copy does not set.
     */
    public void copy(ListItem item)
    {
        super.copy(item);
        this.source        = ((OrderListItem)item).getSource();
        this.dest          = ((OrderListItem)item).getDest();
        this.pretime       = ((OrderListItem)item).getPretime();
		this.chqName       = ((OrderListItem)item).getChqName();
		this.tariff        = ((OrderListItem)item).getTariff();
        this.comment       = ((OrderListItem)item).getComment();
        this.amount        = ((OrderListItem)item).getAmount();
        this.isCou         = ((OrderListItem)item).isCou();
        this.clientPhone   = ((OrderListItem)item).getClientPhone();
        this.clientAbsent  = ((OrderListItem)item).getClientAbsent();
        this.systemState   = ((OrderListItem)item).getSystemState();
        this.sourceTime    = ((OrderListItem)item).getSourceTime();
        this.finishTime    = ((OrderListItem)item).getFinishTime();
        this.borderOrder   = ((OrderListItem)item).getBorderOrder();
        this.prizeOrder    = ((OrderListItem)item).getPrizeOrder();
        this.priorOrder    = ((OrderListItem)item).getPriorOrder();
        this.serviceName   = ((OrderListItem)item).getServiceName();
        this.serviceSum    = ((OrderListItem)item).getServiceSum();
        this.servicePercent   = ((OrderListItem)item).getServicePercent();
        this.sourcePointDescription   = ((OrderListItem)item).getSourcePointDescription();
        this.destPointDescription   = ((OrderListItem)item).getDestPointDescription();
        this.clientType   = ((OrderListItem)item).getClientType();
		this.cashPayment   = ((OrderListItem)item).getCashPayment();
		this.isCountry   = ((OrderListItem)item).getIsCountry();
		this.isHourly   = ((OrderListItem)item).getIsHourly();
		this.distFromCrew   = ((OrderListItem)item).getDistFromCrew();
		this.marketId       = ((OrderListItem)item).marketId;
		this.marketFixedSum = ((OrderListItem)item).marketFixedSum;
		this.marketTariffId = ((OrderListItem)item).marketTariffId;
		this.marketTariffParams = ((OrderListItem)item).marketTariffParams;
    }

    public String toString()
    {
		// The label has two layouts, chosen by the order list type. Other types show the optional
		// distance, then the pickup time, then the source address. Type 5 shows finish time and
		// amount.
		if(midlet.getOrderList().getType() != 5)
		{
			// An empty source gives just the numeric ID as the label; a null source would throw
			// here.
			if(source.length() == 0)
				return Integer.toString(ID);

			sb.setLength(0);
			// A negative distance is skipped. Otherwise it is rounded up to one decimal: 2.34
			// gives ceil(23.4) = 24, then 2.4, so the label starts with "[2.4 км] ".
			if(this.distFromCrew >= 0.0f)
			{
				sb.append("[" + Double.toString(Math.ceil(this.distFromCrew * 10.0f) / 10.0) + " км] ");
			}

			if(pretime != null && pretime.length() > 0)
			{
				Date timeNow = new Date();
				Calendar cal = Calendar.getInstance();
				cal.setTime(timeNow);

				long time = timeNow.getTime();
				TimeZone tz = TimeZone.getDefault();
				// Shifts "now" by the default zone's offset so that day numbers compare local
				// days. The offset is taken for the current date and hour.
				time += tz.getOffset(1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), cal.get(Calendar.HOUR_OF_DAY) * 3600000);

				// A result of 0 makes the label fall back to the raw pretime string.
				long timeOfOrder = TaxiMasterDriver.getUNIXDateTimeFromStr(pretime);

				// Integer division by 86,400,000 ms turns both times into day numbers. Equal
				// quotients show only the time of day, and different ones show the date followed
				// by the time.
				boolean isSameDay = ((time/24/60/60/1000) == (timeOfOrder/24/60/60/1000));
				
				if(timeOfOrder != 0)
				{
					// The extract helpers take seconds, so the millisecond value is divided by
					// 1000 and narrowed to int.
					if (isSameDay)
						sb.append(TaxiMasterDriver.extractUNIXTime((int)(timeOfOrder / 1000)));
					else
						sb.append(TaxiMasterDriver.extractUNIXDate((int)(timeOfOrder / 1000)) + " " + TaxiMasterDriver.extractUNIXTime((int)(timeOfOrder / 1000)));
				}
				else
					sb.append(pretime);
					
				sb.append(" ");
				sb.append(source);
			}
			else
				sb.append(source);

			return sb.toString();
		}
		else
		{
			sb.setLength(0);
			// A null or empty time string becomes the "Нет" placeholder, so the label never starts
			// blank.
			sb.append(stringEmpty(TaxiMasterDriver.extractUNIXTime(this.getFinishTime())));
			sb.append(" ");
			sb.append(this.amount);
			return sb.toString();
		}
    }
    
    /**
     * Builds the detail text for a current order. Each field is a label line followed by a blank
     * line, and a field appears only when the midlet's visibility flags allow it and, for most
     * fields, when it is non-empty.
     */
    public String getOrderFormString()
    {
		sb.setLength(0);
	
		String src = getSource();
		// A point description is appended after ". ", so source "A St 5" with description "gate 2"
		// gives "A St 5. gate 2". With an empty source the description stands alone.
		if(getSourcePointDescription() != null && this.getSourcePointDescription().length() > 0)
		{
			if(src != null && src.length() > 0) src += ". ";
			src += this.getSourcePointDescription();
		}
		sb.append("Адрес: ");
		sb.append(stringEmpty(src));
		sb.append("\n");
		sb.append("\n");

		if(TaxiMasterDriver.isDestAddrVisible())
		{
			String dst = getDest();
			if(getDestPointDescription() != null && this.getDestPointDescription().length() > 0)
			{
				if(dst != null && dst.length() > 0) dst += ". ";
				dst += this.getDestPointDescription();
			}
	
			// Unlike the source, the destination section is left out entirely when empty instead
			// of showing the placeholder.
			if(dst.length() > 0)
			{
				sb.append("Назначение: ");
				sb.append(dst);
				sb.append("\n");
				sb.append("\n");
			}
		}

		// Name, pretime, chqName, tariff, service name, comment and phone are tested with length()
		// directly, so they must be non-null.
		if (this.getName().length() > 0)
		{
			sb.append("Заказчик: ");
			sb.append(this.getName());
			sb.append("\n");
			sb.append("\n");
		}
		if (this.getPretime().length() > 0)
		{
			sb.append("Время подачи: ");
			sb.append(this.getPretime());
			sb.append("\n");
			sb.append("\n");
		}
		if (this.getChqName().length() > 0 && TaxiMasterDriver.isClientNameVisible())
		{
			// clientType 0 selects the legal-entity label, and every other value selects the
			// individual label.
			if(getClientType() == 0)
				sb.append("Юр. лицо: ");
			else
				sb.append("Физ. лицо: ");

			sb.append(stringEmpty(this.getChqName()));
			sb.append("\n");
			sb.append("\n");
		}
		if (TaxiMasterDriver.isPaymentTypeVisible())
		{
			// Shown whenever the flag is set, since a boolean is always either cash or non-cash.
			if(cashPayment)
				sb.append("Наличный расчет");
			else
				sb.append("Безналичный расчет");
		
			sb.append("\n");
			sb.append("\n");
		}
		if (this.getTariff().length() > 0 && TaxiMasterDriver.isTariffVisible())
		{
			sb.append("Тариф: ");
			sb.append(this.getTariff());
			sb.append("\n");
			sb.append("\n");
		}
		if (this.getServiceName().length() > 0)
		{
			sb.append("Услуги: ");
			sb.append(this.getServiceName());
			sb.append("\n");
			sb.append("\n");
		}
		// A non-zero marketId adds the market's name, or the placeholder if the storage has no
		// such market. It then adds the tariff text the tariff storage builds from all four market
		// fields.
		if (marketId != 0)
		{
			MarketsStorage.Market market = TaxiMasterDriver.getMarketsStorage().getMarketById(marketId);
			sb.append("Биржа: ");
			sb.append(stringEmpty(market != null ? market.name : null));
			sb.append("\n");
			sb.append("\n");
			sb.append(TaxiMasterDriver.getMarketTariffsStorage().getMarketTariffInfoForOrder(marketId, marketFixedSum, marketTariffId, marketTariffParams));
			sb.append("\n");
			sb.append("\n");
		}
		// stringEmpty ensures the amount line prints even when the amount is empty.
		if (TaxiMasterDriver.isAmountVisible())
		{
			sb.append("Сумма: ");
			sb.append(stringEmpty(this.getAmount()));
			sb.append("\n");
			sb.append("\n");
		}
		if (this.getComment().length() > 0)
		{
			sb.append("Комментарии: ");
			sb.append(this.getComment());
			sb.append("\n");
			sb.append("\n");
		}
		if (this.getClientPhone().length() > 0 && TaxiMasterDriver.isPhoneVisible())
		{
			sb.append("Телефон: ");
			sb.append(this.getClientPhone());
			sb.append("\n");
			sb.append("\n");
		}
		// Uses the same round-up-to-one-decimal rule as the list label.
		if (this.getDistFromCrew() >= 0.0f)
		{
			sb.append("Расстояние: ");
			sb.append(Double.toString(Math.ceil(this.getDistFromCrew() * 10.0f) / 10.0) + " км");
			sb.append("\n");
			sb.append("\n");
		}

		return sb.toString();
    }

	/**
	 * Detail text for a finished order. Visibility is decided by the access values, where 4 hides
	 * a field. Times come from the int timestamps rather than from pretime.
	 */
	public String getHistoryOrderFormString()
	{
		sb.setLength(0);
		if (this.getSource().length() > 0)
		{
			sb.append("Адрес подачи: ");
			sb.append(this.getSource());
			sb.append("\n");
			sb.append("\n");
		}
		if (this.getDest().length() > 0)
		{
			sb.append("Назначение: ");
			sb.append(this.getDest());
			sb.append("\n");
			sb.append("\n");
		}
		if (this.getName().length() > 0)
		{
			sb.append("Заказчик: ");
			sb.append(this.getName());
			sb.append("\n");
			sb.append("\n");
		}
		if (this.getChqName().length() > 0 && TaxiMasterDriver.getClientNameAccess() != 4)
		{
			if(getClientType() == 0)
				sb.append("Юр. лицо: ");
			else
				sb.append("Физ. лицо: ");

			sb.append(this.getChqName());
			sb.append("\n");
			sb.append("\n");
		}
		if (TaxiMasterDriver.getPaymentTypeAccess() != 4)
		{
			if(cashPayment)
				sb.append("Наличный расчет");
			else
				sb.append("Безналичный расчет");

			sb.append("\n");
			sb.append("\n");
		}
		if (this.getTariff().length() > 0 && TaxiMasterDriver.getTariffAccess() != 4)
		{
			sb.append("Тариф: ");
			sb.append(this.getTariff());
			sb.append("\n");
			sb.append("\n");
		}
		if(this.getServiceName().length() > 0)
		{
			sb.append("Услуги: ");
			sb.append(this.getServiceName());
			sb.append("\n");
			sb.append("\n");
		}

		sb.append("Время подачи: ");
		// The concatenation always contains a space, so the placeholder never replaces the time
		// and date here. Time comes first, then date.
		sb.append(stringEmpty(TaxiMasterDriver.extractUNIXTime(this.getSourceTime()) + " " + TaxiMasterDriver.extractUNIXDate(this.getSourceTime())));
		sb.append("\n");
		sb.append("\n");

		sb.append("Время завершения: ");
		sb.append(stringEmpty(TaxiMasterDriver.extractUNIXTime(this.getFinishTime()) + " " + TaxiMasterDriver.extractUNIXDate(this.getFinishTime())));
		sb.append("\n");
		sb.append("\n");

		sb.append("Сумма: ");
		sb.append(stringEmpty(this.getAmount()));
		sb.append("\n");
		sb.append("\n");

		if (this.getComment().length() > 0)
		{
			sb.append("Комментарии: ");
			sb.append(stringEmpty(this.getComment()));
			sb.append("\n");
			sb.append("\n");
		}

		sb.append("Состояние: ");
		// systemState 2 gets one state word, and every other value gets the other.
		if(this.getSystemState() == 2)
			sb.append("выполнен");
		else
			sb.append("прекращен");

		sb.append("\n");
		sb.append("\n");
		return sb.toString();
	}
    
    public String getChqName()
    {
        return chqName;
    }
    
    public void setChqName(String aChqName)
    {
        chqName = aChqName;
    }
    
    public String getComment()
    {
        return comment;
    }
    
    public void setComment(String aComment)
    {
        comment = aComment;
    }
    
    public String getDest()
    {
        return dest;
    }
    
    public void setDest(String aDest)
    {
        dest = aDest;
    }
    
    public String getPretime()
    {
        return pretime;
    }
    
    public void setPretime(String aPretime)
    {
        pretime = aPretime;
    }
    
    public String getSource()
    {
        return source;
    }
    
    public void setSource(String aSource)
    {
        source = aSource;
    }
    
    public String getTariff()
    {
        return tariff;
    }
    
    public void setTariff(String aTariff)
    {
        tariff = aTariff;
    }
    
    public boolean isCou()
    {
        return isCou;
    }
    
    public void setCou(boolean acou)
    {
        isCou = acou;
    }
    
    /**
     * Returns the fixed "Нет" placeholder for null or empty input and otherwise the input itself.
     * It is static so both forms and the list label can use it.
     */
    public static String stringEmpty(String str)
    {
		if(str == null || str.length() == 0)
			return new String("Нет");

		return str;
    }

    public String getAmount()
    {
        return amount;
    }
    
    public void setAmount(String amount)
    {
        this.amount = amount;
    }
    
    public String getClientPhone()
    {
        return clientPhone;
    }
    
    public void setClientPhone(String clientPhone)
    {
        this.clientPhone = clientPhone;
    }
    
    public boolean getClientAbsent()
    {
        return clientAbsent;
    }
    
    public void setClientAbsent(boolean clientAbsent)
    {
        this.clientAbsent = clientAbsent;
    }
    
    public byte getSystemState()
    {
        return systemState;
    }
    
    public void setSystemState(byte systemState)
    {
        this.systemState = systemState;
    }
    
    public int getSourceTime()
    {
        return sourceTime;
    }
    
    public void setSourceTime(int sourceTime)
    {
        this.sourceTime = sourceTime;
    }
    
    public int getFinishTime()
    {
        return finishTime;
    }
    
    public void setFinishTime(int finishTime)
    {
        this.finishTime = finishTime;
    }
    
    public boolean getBorderOrder()
    {
        return this.borderOrder;
    }
    
    public void setBorderOrder(boolean borderOrder)
    {
        this.borderOrder = borderOrder;
    }
    
    public boolean getPrizeOrder()
    {
        return this.prizeOrder;
    }
    
    public void setPrizeOrder(boolean prizeOrder)
    {
        this.prizeOrder = prizeOrder;
    }
    
    public boolean getPriorOrder()
    {
        return this.priorOrder;
    }
    
    public void setPriorOrder(boolean priorOrder)
    {
        this.priorOrder = priorOrder;
    }
    
    public String getServiceName()
    {
        return this.serviceName;
    }
    
    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }
    
    public float getServiceSum()
    {
        return this.serviceSum;
    }
    
    public void setServiceSum(float serviceSum)
    {
        this.serviceSum = serviceSum;
    }
    
    public float getServicePercent()
    {
        return this.servicePercent;
    }
    
    public void setServicePercent(float servicePercent)
    {
        this.servicePercent = servicePercent;
    }
    
    public String getSourcePointDescription()
    {
        return this.sourcePointDescription;
    }
    
    public void setSourcePointDescription(String sourcePointDescription)
    {
        this.sourcePointDescription = sourcePointDescription;
    }
    
    public String getDestPointDescription()
    {
        return this.destPointDescription;
    }
    
    public void setDestPointDescription(String destPointDescription)
    {
        this.destPointDescription = destPointDescription;
    }
    
    public byte getClientType()
    {
        return this.clientType;
    }
    
    public void setClientType(byte clientType)
    {
        this.clientType = clientType;
    }

	public boolean getCashPayment()
	{
		return cashPayment;
	}

	public void setCashPayment(boolean cashPayment)
	{
		this.cashPayment = cashPayment;
	}

	public boolean getIsCountry()
	{
		return isCountry;
	}

	public void setIsCountry(boolean isCountry)
	{
		this.isCountry = isCountry;
	}

	public boolean getIsHourly()
	{
		return isHourly;
	}

	public void setIsHourly(boolean isHourly)
	{
		this.isHourly = isHourly;
	}

	public float getDistFromCrew()
	{
		return distFromCrew;
	}

	public void setDistFromCrew(float distFromCrew)
	{
		this.distFromCrew = distFromCrew;
	}

    private String source, dest, pretime, chqName, tariff, comment, amount;
    private boolean isCou;
    private String clientPhone;
    private boolean clientAbsent;
    private byte systemState;
    /**
     * These hold the same unit extractUNIXTime takes, the seconds that toString gets by dividing
     * milliseconds by 1000.
     */
    private int sourceTime, finishTime;
    private boolean borderOrder, prizeOrder, priorOrder;
    private String serviceName, sourcePointDescription, destPointDescription;
    private byte clientType;
    /**
     * A distFromCrew below 0 hides the distance in both the label and the order form.
     */
    private float serviceSum, servicePercent, distFromCrew;
	private boolean cashPayment, isCountry, isHourly;
    /**
     * toString and paint read the order list type through this, so it must be non-null before
     * either runs.
     */
    protected TaxiMasterDriver midlet;

	/**
	 * A market order: its market, fixed sum (0 for none), tariff, and the values of the tariff's
	 * parameters as <Param><Code>…</Code><Value>…</Value></Param> XML. marketId 0 is no market.
	 */
	public void setMarket(int marketId, float marketFixedSum, int marketTariffId, String marketTariffParams)
	{
		this.marketId = marketId;
		this.marketFixedSum = marketFixedSum;
		this.marketTariffId = marketTariffId;
		this.marketTariffParams = marketTariffParams;
	}

	private int marketId, marketTariffId;
	private float marketFixedSum;
	private String marketTariffParams;

    /**
     * Shared by every item and every building method. Each method clears it first, so a caller
     * must take the returned string before any other call reuses the buffer.
     */
    private static final StringBuffer sb = new StringBuffer();

    /**
     * The selected and current arguments are ignored. The base paint always gets false for both
     * and this item as owner.
     */
    public void paint(Graphics g, int left, int right, int top, boolean selected, boolean current, Object owner)
    {
		// Outside type 5, non-cash orders get a different color from cash ones. In type 5, orders
		// whose systemState is not 2 get a different color from those that are.
		if(midlet.getOrderList().getType() != 5)
		{
			if(!getCashPayment())
				g.setColor(12742924);
			else
				g.setColor(0x00000000);

			super.paint(g, left, right, top, false, false, this);
		}
		else
		{
			if(systemState != 2)
				g.setColor(0x00FF0000);
			else
				g.setColor(0x00000000);

			super.paint(g, left, right, top, false, false, this);
		}
    }
}
