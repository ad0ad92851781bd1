/*
 * Keeps a table that binds each of twelve phone keys (digits, left and right) to one of fifteen
 * action codes, supplies a Russian label for each action, and persists the table in the
 * RecordStore "TMDriverHotKeys". The table starts out holding built-in defaults. load() resets it
 * to those same defaults and then overwrites entries from stored "key:action" text records, while
 * save() rewrites the store with one such record per key. The getter and setter index the table by
 * key code: for codes at or beyond its length, the getter answers NO_ACTION and the setter does
 * nothing.
 */
package ru.pelbeno.www;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class HotKeysStorage
{
	/**
	 * Action codes are the values kept in the key table and written to storage as decimal numbers;
	 * they run from 0 to 14 with no gaps.
	 */
	public static final byte NO_ACTION           = 0;
	public static final byte PARKING_CARS        = 1;
	public static final byte PARKING_ORDERS      = 2;
	public static final byte FREE_ORDERS         = 3;
	public static final byte FREE_PRIOR_ORDERS   = 4;
	public static final byte MY_PRIOR_ORDERS     = 5;
	public static final byte CURRENT_ORDER       = 6;
	public static final byte PARKING_REGISTER    = 7;
	public static final byte PARKING_UNREGISTER  = 8;
	public static final byte SET_CREW_STATE      = 9;
	public static final byte BORDER_ORDER        = 10;
	public static final byte MESSAGE             = 11;
	public static final byte BALANCE             = 12;
	public static final byte NEWS                = 13;
	public static final byte PARKING_FILTER      = 14;
	
	/**
	 * Equals the number of action codes above, one more than the highest code.
	 */
	public static final byte HOT_KEYS_ACTIONS_COUNT = 15;
	
	/**
	 * Key codes double as indexes into hotKeysValues and as the number before the colon in each
	 * stored record, so their order has to match the table initializer.
	 */
	public static final byte NUM1_BUTTON_HOT_KEY_CODE = 0;
	public static final byte NUM2_BUTTON_HOT_KEY_CODE = 1;
	public static final byte NUM3_BUTTON_HOT_KEY_CODE = 2;
	public static final byte NUM4_BUTTON_HOT_KEY_CODE = 3;
	public static final byte NUM5_BUTTON_HOT_KEY_CODE = 4;
	public static final byte NUM6_BUTTON_HOT_KEY_CODE = 5;
	public static final byte NUM7_BUTTON_HOT_KEY_CODE = 6;
	public static final byte NUM8_BUTTON_HOT_KEY_CODE = 7;
	public static final byte NUM9_BUTTON_HOT_KEY_CODE = 8;
	public static final byte NUM0_BUTTON_HOT_KEY_CODE = 9;
	public static final byte LEFT_BUTTON_HOT_KEY_CODE = 10;
	public static final byte RIGHT_BUTTON_HOT_KEY_CODE = 11;
	
	/**
	 * Maps an action code to its display label; any code not listed falls back to the same label
	 * as NO_ACTION.
	 */
	public String getHotKeyActionName(byte actionCode)
	{
		switch(actionCode)
		{
		case NO_ACTION :
			return "Нет";
		case PARKING_CARS :
			return "Машины";

		case PARKING_ORDERS :
			return "Заказы";

		case FREE_ORDERS :
			return "Без стоянок";

		case FREE_PRIOR_ORDERS :
			return "Своб. предв. заказы";

		case MY_PRIOR_ORDERS :
			return "Мои предв. заказы";
		case CURRENT_ORDER :
			return "Текущий заказ";
		case PARKING_REGISTER :
			return "Регистрация";
		case PARKING_UNREGISTER :
			return "Снять";
		case SET_CREW_STATE :
			return "Уст. состояние";
		case BORDER_ORDER :
			return "Бордюр";
		case MESSAGE :
			return "Сообщение";
		case BALANCE :
                    return "Баланс";
		case NEWS :
			return "Новости";
		case PARKING_FILTER :
			return "Фильтр стоянок";
		default :
			return "Нет";
		}
	}

	/**
	 * Looks up the action bound to a key; a key code at or above the table length of 12 yields
	 * NO_ACTION rather than an index error.
	 */
	public byte getHotKeyAction(byte hotKeyCode)
	{
		if( hotKeyCode < hotKeysValues.length )
			return hotKeysValues[hotKeyCode];
		else
			return NO_ACTION;
	}

	/**
	 * Binds an action to a key and silently ignores key codes at or above the table length; the
	 * action code itself is stored unchecked.
	 */
	public void setHotKeyAction(byte hotKeyCode, byte actionCode)
	{
		if( hotKeyCode < hotKeysValues.length )
			hotKeysValues[hotKeyCode] = actionCode;
	}

	/**
	 * Restores the same bindings as the field initializer; load() calls this first, so keys with
	 * no stored record keep these values.
	 */
	public void setDefaultHotKeys()
	{
		hotKeysValues[NUM1_BUTTON_HOT_KEY_CODE] = FREE_ORDERS;
		hotKeysValues[NUM2_BUTTON_HOT_KEY_CODE] = PARKING_REGISTER;
		hotKeysValues[NUM3_BUTTON_HOT_KEY_CODE] = FREE_PRIOR_ORDERS;
		hotKeysValues[NUM4_BUTTON_HOT_KEY_CODE] = MY_PRIOR_ORDERS;
		hotKeysValues[NUM5_BUTTON_HOT_KEY_CODE] = PARKING_CARS;
		hotKeysValues[NUM6_BUTTON_HOT_KEY_CODE] = PARKING_ORDERS;
		hotKeysValues[NUM7_BUTTON_HOT_KEY_CODE] = SET_CREW_STATE;
		hotKeysValues[NUM8_BUTTON_HOT_KEY_CODE] = MESSAGE;
		hotKeysValues[NUM9_BUTTON_HOT_KEY_CODE] = CURRENT_ORDER;
		hotKeysValues[NUM0_BUTTON_HOT_KEY_CODE] = PARKING_FILTER;
		hotKeysValues[LEFT_BUTTON_HOT_KEY_CODE] = PARKING_CARS;
		hotKeysValues[RIGHT_BUTTON_HOT_KEY_CODE] = PARKING_ORDERS;
	}

	// по 1 записи для каждой горячей клавиши
	public void save()
	{
		// Records take the form "index:action", so key 3 bound to MY_PRIOR_ORDERS (5) is written
		// as "3:5".
		try
		{
			// The store is deleted before reopening so that this save's records are not appended
			// after those of an earlier save.
			RecordStore.deleteRecordStore("TMDriverHotKeys");
			RecordStore rs = RecordStore.openRecordStore("TMDriverHotKeys", true);
			try
			{
				for(int i=0; i< hotKeysValues.length; i++)
				{
					String s = Integer.toString(i) + ":" + Integer.toString(hotKeysValues[i]);
					// The buffer holds one byte per character; the text contains only digits and a
					// colon.
					byte b[] = new byte[s.length()];
					Network.UTFToWin1251(b, 0, s);
					rs.addRecord(b, 0, b.length);
				}
			}
			finally
			{
				// Closing in finally releases the store even when addRecord fails; the catches
				// below then swallow the failure, leaving the store holding whatever was written
				// so far.
				rs.closeRecordStore();
			}
		}
		catch (RecordStoreFullException e)
		{
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		catch (RecordStoreException e)
		{
		}
	}

	/**
	 * Resets to defaults, then applies each stored "index:action" record over them; records are
	 * applied in enumeration order, so if two records name one key, the later one wins.
	 */
	public void load()
	{
		try
		{
			// Defaults are set before reading, so an empty or newly created store still leaves a
			// full table.
			setDefaultHotKeys();
			RecordStore rs = RecordStore.openRecordStore("TMDriverHotKeys", true);
			try
			{
				RecordEnumeration re = rs.enumerateRecords(null, null, true);
				while(re.hasNextElement())
				{
					String s = new String(re.nextRecord());
					s = Network.win1251ToUTF(s);
					if(s.length() > 0)
					{
						
						String hotKeyCodeStr = "";
						String hotKeyValueStr = "";
                                               
						int i;
						byte step = 0; // 0 - пишем в hotKeyCode, 1 - пишем в hotKeyValue
						
						// Splits at the colon: the colon is skipped and step moves to 1, so "3:5"
						// gives code "3" and value "5". Text after a second colon falls into step
						// 2 and is dropped.
						for(i=0; i < s.length(); i++)
						{
							if(s.charAt(i) == ':')
							{
								step++;
								i++;
							}
							switch(step)
							{
							case 0 :
								hotKeyCodeStr += s.charAt(i);
								break;
							case 1 :
								hotKeyValueStr += s.charAt(i);
								break;
							default :
								break;
							}
						}

						// A non-numeric part or a key code outside the table throws; the last
						// catch swallows it, ending the load with earlier records applied and
						// defaults for the rest.
						int hotKeyCode = Integer.parseInt(hotKeyCodeStr);
                                                byte   hotKeyValue = (byte)Integer.parseInt(hotKeyValueStr);
                                               
                                                hotKeysValues[hotKeyCode] = hotKeyValue;
						
					}
				}
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch (RecordStoreFullException e)
		{
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		catch (RecordStoreException e)
		{
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Current binding per key, indexed by key code, initialised to the same defaults as
	 * setDefaultHotKeys.
	 */
	private byte hotKeysValues[] =
	{
	        FREE_ORDERS, // NUM1_BUTTON_HOT_KEY_CODE
		PARKING_REGISTER, // NUM2_BUTTON_HOT_KEY_CODE
		FREE_PRIOR_ORDERS, // NUM3_BUTTON_HOT_KEY_CODE
		MY_PRIOR_ORDERS, // NUM4_BUTTON_HOT_KEY_CODE
		PARKING_CARS, // NUM5_BUTTON_HOT_KEY_CODE
		PARKING_ORDERS, // NUM6_BUTTON_HOT_KEY_CODE
		SET_CREW_STATE, // NUM7_BUTTON_HOT_KEY_CODE
		MESSAGE, // NUM8_BUTTON_HOT_KEY_CODE
		CURRENT_ORDER, // NUM9_BUTTON_HOT_KEY_CODE
		PARKING_FILTER, // NUM0_BUTTON_HOT_KEY_CODE
		PARKING_CARS, // LEFT BUTTON
		PARKING_ORDERS, // RIGHT BUTTON
	};
}
