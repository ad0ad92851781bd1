package ru.pelbeno.www;

public class Consts {

	// Driver's program identifier
	public static final byte PLATFORM_ID = 0;
	public static final byte SOFTWARE_ID = 0;

	// Version packed one byte per part: 0x020409 = 2.4.9
	public static final int VERSION = 132105;
	/**
	 * Keep this string matching VERSION.
	 */
	public static final String VERSION_STR = "2.4.9";
	/**
	 * 768 is 0x0300: 3 in the high byte and 00 in the low byte, matching the first two parts of
	 * PROTO_VERSION_STR. EXTRA_PROTO_VERSION carries its last part, 73.
	 */
	public static final short PROTO_VERSION = 768;
	public static final String PROTO_VERSION_STR = "3.00.73";
	public static final short EXTRA_PROTO_VERSION = 73;

	// keys
	public static final int NOKIA_UP = -1;
	/**
	 * NOKIA_UP and NOKIA_DOWN are negative codes accepted by CanvasList.keyPressed alongside the
	 * codes from getKeyCode.
	 */
	public static final int NOKIA_DOWN = -2;
	public static final int NOKIA_LEFT = -3;
	public static final int NOKIA_RIGHT = -4;

	// order's state
	public static final int ORDER_NONE = 0x00;
	public static final int ORDER_CONFIRMED = 0x01;
	public static final int ORDER_ACCEPTED = 0x02;

	// order's substate
	public static final int ORDER_ATPLACE = 0x03;
	/**
	 * Substates continue the state numbering at 3 and 4, so states and substates never share a
	 * value.
	 */
	public static final int ORDER_INSIDE = 0x04;

	/**
	 * These are bit flags: ALL is ATPLACE | INSIDE, 1 | 2 = 3.
	 */
	public static final int ORDER_STRAT_NONE = 0x00;
	public static final int ORDER_STRAT_ATPLACE = 0x01;
	public static final int ORDER_STRAT_INSIDE = 0x02;
	public static final int ORDER_STRAT_ALL = 0x03;

	// RMS store names
	public static final String RMS_NAME = "TMDriver";
	/**
	 * These are record store names. Renaming one leaves data stored under the old name
	 * unreachable, and MIDP limits such names to 32 characters.
	 */
	public static final String RMS_MESSAGES_NAME = "TMDriverMessages";
	public static final String RMS_NEWS_NAME = "TMDriverNews";
	public static final String RMS_CREW_STATES_NAME = "TMDriverCrewStates";
	public static final String RMS_HOT_KEYS_NAME = "TMDriverHotKeys";
	public static final String RMS_MARKET_TARIFFS_NAME = "TMDriverMarketTariffs";
	public static final String RMS_MARKETS_NAME = "TMDriverMarkets";

	// По разрешению на телефонный звонок с водительского приложения
	public static final byte ORDER_PERM_ALWAYS_GRANTED = 0; // Всегда разрешено
	/**
	 * These values, 0 to 6 including ORDER_PHONE_PERM_AFTER_CLIENT_ABSENT, are what
	 * UNI_EXTRA_PHONE_ACCESS carries in a byte.
	 */
	public static final byte ORDER_PERM_EASY_GRANTED = 1; // С подтверждения водителем
	public static final byte ORDER_PERM_ATPLACE_GRANTED = 2; // После подтверждения "НА МЕСТЕ"
	public static final byte ORDER_PERM_INSIDE_GRANTED = 3; // После подтверждения "В МАШИНЕ"
	public static final byte ORDER_PERM_ALWAYS_DENIED = 4; // Всегда запрещено
	public static final byte ORDER_PERM_AFTER_ACCEPTED = 5; // После подтверждения "Выполнение заказа"
	// Номер телефона всегда доступен, но разрешается звонить если был зачтен слушок о клиенте
	public static final byte ORDER_PHONE_PERM_AFTER_CLIENT_ABSENT = 6; // После слушка о клиенте

	/**
	 * List types start at 1. There is no type 0.
	 */
	public static final int ORDER_LIST_TYPE_FREE_ORDERS = 1; // свободные заказы
	public static final int ORDER_LIST_TYPE_PARKING_ORDERS = 2; // заказы стоянки
	public static final int ORDER_LIST_TYPE_FREE_PRIOR_ORDERS = 3; // доступные предварительные заказы
	public static final int ORDER_LIST_TYPE_MY_PRIOR_ORDERS = 4; // мои предварительные заказы
	public static final int ORDER_LIST_TYPE_HISTORY_ORDERS = 5; // Заказы в истории

	// Типы заказов
	public static final char ORDER_TYPE_COMMON = 'C'; // Обычный
	public static final char ORDER_TYPE_OUTCOUNTRY = 'O'; // Заказ за границу
	public static final char ORDER_TYPE_HOURBY = 'H'; // Почасовой

	// Типы сортировки заказов
	public static final byte ORDERS_SORT_TYPE_BY_SOURCE_TIME = 0; // По времени
	public static final byte ORDERS_SORT_TYPE_BY_DISTANCE = 1; // По расстоянию

	public static final char STRING_DELIMITER = (char) 4; // Символ-разделитель для формирования строк

	public static final char ORDER_DELIM_SOURCE = (char) 1; // разделитель_источник
	public static final char ORDER_DELIM_NAME = (char) 2; // разделитель_имя
	public static final char ORDER_DELIM_DEST = (char) 3; // разделитель_назначение
	/**
	 * The numbering skips 4, which is STRING_DELIMITER, so no order field delimiter can be
	 * mistaken for it.
	 */
	public static final char ORDER_DELIM_PRETIME = (char) 5; // разделитель_предвремя
	public static final char ORDER_DELIM_COUNAME = (char) 6; // Название страны заказа за границу
	public static final char ORDER_DELIM_COUTARIFF = (char) 7; // Тариф заказа за границу
	public static final char ORDER_DELIM_COMMENT = (char) 8; // Комментарий

	/**
	 * (char) 9 is a tab and (char) 10 is a newline, so field text must not contain them.
	 */
	public static final char ORDER_DELIM_AMOUNT = (char) 9; // Сумма

	public static final char ORDER_DELIM_TYPE = (char) 10; // Вид заказа

	public static final char ORDER_DELIM_CLIENT_PHONE = (char) 11; // Телефон клиента

	/**
	 * This shares the value 1 with ORDER_DELIM_SOURCE, so the two cannot be told apart within one
	 * string.
	 */
	public static final char DRV_ISONLINE_DELIM = (char) 1; // разделитель_уровень

	// NETWORK
	public static final byte MSGID_PING = 1;
	/**
	 * Message ids are grouped by topic, not by value. Check the whole list before adding one,
	 * because two names with the same byte could not be told apart.
	 */
	public static final byte MSGID_VERSION = 5;
	public static final byte MSGID_AUTH = 4;

	// PARKINGS
	public static final byte MSGID_PARK_LIST = 6;
	public static final byte MSGID_PARK_CARS = 8;
	public static final byte MSGID_PARK_REG = 9;

	public static final byte MSGID_ONLINE = 16;
	public static final byte MSGID_OFFLINE = 17;
	public static final byte MSGID_MESSAGE = 15;

	public static final byte MSGID_MESSAGE_DELIV = 18;
	public static final byte MSGID_PARK_ORDERS = 10;

	// Driver orders
	public static final byte MSGID_GET_ORDER = 11;
	public static final byte MSGID_ORDER_ACCEPTED = 13;
	public static final byte MSGID_ORDER_TERMINATE = 14;
	public static final byte MSGID_ORDER_CANCEL_DRV = 12;
	public static final byte MSGID_ORDER_CANCEL_DIS = 19;

	public static final byte MSGID_ORDER_INCOMING = 20;
	public static final byte MSGID_ORDER_DRIVER_CONFIRMED = 21;
	public static final byte MSGID_PARK_POSITION = 22;

	public static final byte MSGID_GET_PREORDER = 24;

	public static final byte MSGID_GET_BALANCE = 25;
	public static final byte MSGID_ALARM = 26;
	public static final byte MSGID_PROPERTIES = 27;
	public static final byte MSGID_ATPLACE = 28;
	public static final byte MSGID_INSIDE = 29;
	/**
	 * 0 is also PLATFORM_ID and SOFTWARE_ID, but this is a separate value space.
	 */
	public static final byte MSGID_SOFTWARE_VERSION = 0;

	public static final byte MSGID_AUTH_COLLISION = 30; // Driver already online
	public static final byte MSGID_CLIENT_ABSENT = 32; // Client absent notice
	public static final byte MSGID_CONNECTIONS_OVERFLOW = 33; // connections overflow
	public static final byte MSGID_ORDER_ANOTHER_DRIVER = 34;
	public static final byte MSGID_ORDER_ROUTE = 39;
	public static final byte MSGID_BORDER_ORDER = 41;
	public static final byte MSGID_RUSH_HOUR = 42;
	public static final byte MSGID_UNIMESSAGE = 43;
	public static final byte MSGID_NO_ORDER_AFTER_AUTH = 44;

	/**
	 * UNI_EXTRA codes are numbered separately from the MSGID values, so overlaps such as 1 are not
	 * clashes.
	 */
	public static final byte UNI_EXTRA_PROTO_VERSION = 1; // proto version
	public static final byte UNI_EXTRA_PHONE_ACCESS = 11; // one of ORDER_PERM_* in a byte
	public static final byte UNI_EXTRA_RESEND_CHANGED_ORDER = 12; // if this extra-property exists server resends order
	// if it was changed during transfer to driver

	public static final byte UNI_EXTRA_SHIFTS_PLAN = 13; // if >0 - server sends the list of available shifts for planning
	public static final byte UNI_EXTRA_BUY_SHIFT = 14; // if this extra-property exists server handles shift purchases
	public static final byte UNI_EXTRA_SHIFTS_HISTORY = 15; // if this extra-property exists server gives shifts history list
	// for driver
	public static final byte UNI_EXTRA_SELL_SHIFT = 16; // if this extra-property exists server handles sale of the shift

	public static final byte UNI_EXTRA_USE_SMENS = 23; // if 1: server uses the shifts

	public static final byte UNI_EXTRA_AUTH_ERROR_CODE = 26; // code for additional auth errors
	public static final byte UNI_EXTRA_SHIFTS_PLAN_EXTRA_INFO = 27; // extra shifts plan info
	public static final byte UNI_EXTRA_SHIFTS_HISTORY_EXTRA_INFO = 28; // extra shifts history info
	public static final byte UNI_EXTRA_CLIENT_NAME_ACCESS = 29; // allows client name transfer
	public static final byte UNI_EXTRA_CREW_STATES = 30; // crew states list

	public static final byte UNI_EXTRA_CUR_CREW_STATE = 31; // current crew state
	public static final byte UNI_EXTRA_ORDER_EXTRA_INFO_LIST_4 = 32;
	public static final byte UNI_EXTRA_ALLOW_BY_TIME = 34;
	public static final byte UNI_EXTRA_DRIVER_TERM_ACCOUNTS = 36;
	public static final byte UNI_EXTRA_ORDER_EXTRA_INFO_LIST_5 = 37;
	public static final byte UNI_EXTRA_ALLOW_FAST_TERMINATE_ORDER = 38;
	public static final byte UNI_EXTRA_DONT_HIDE_CURRENT_ORDER = 40; // allows to show current order in drivers list
	public static final byte UNI_EXTRA_ORDERS_HISTORY = 41; // orders history

	public static final byte UNI_EXTRA_ALLOW_CANCEL_PRIOR_ORDER = 42;
	public static final byte UNI_EXTRA_PRIOR_ORDER_CANCEL_DRV = 43;
	public static final byte UNI_EXTRA_CANT_GET_ORDER_CREW_ON_BREAK = 44;

	public static final byte UNI_EXTRA_MESSAGE_TEMPLATES = 45; // message templates
	public static final byte UNI_EXTRA_ALLOW_ORDERS_HISTORY = 48; // order history status

	public static final byte UNI_EXTRA_GPRS_NEWS_LIST = 52;
	public static final byte UNI_EXTRA_GPRS_NEWS_ITEM_REQ = 53;
	public static final byte UNI_EXTRA_RECALCED_ORDER_COST = 54; // server sends recalculated order cost to driver on order termination
	public static final byte UNI_EXTRA_BLOCK_TIME = 56; // server sends amount of minutes for how long a driver
	// should be blocked from auth

	public static final byte UNI_EXTRA_ORDER_FINISHED_BY_DISP = 57; // server notifies driver that
	// his order was terminated by dispatcher
	public static final byte UNI_EXTRA_MINUTES_TEMPLATES = 58; // minutes templates
	public static final byte UNI_EXTRA_CANCEL_ORDER_REFUSE = 60;
	public static final byte UNI_EXTRA_ORDER_EXTRA_INFO_LIST_7 = 61;
	public static final byte UNI_EXTRA_MY_PRIOR_ORDERS_UPDATED = 62; // server's list of my prior-orders
	// was updated
	public static final byte UNI_EXRTA_SERVER_TIME = 66; // in milliseconds without year/month/day
	public static final byte UNI_EXRTA_DRIVER_SOURCE_TIME = 67;
	public static final byte UNI_EXTRA_ORDER_EXTRA_INFO_LIST_9 = 69; // orders-related flags, not relevant to other msgs
	public static final byte UNI_EXTRA_ORDERS_HISTORY_2 = 70; // type=2 orders history allowed to be sent, sends yesterday's and current week's orders
	public static final byte UNI_EXTRA_TARIFF_ACCESS = 71; // empty - access for tariff transfer for outcoming & trassaway orders
	public static final byte UNI_EXTRA_SET_CREW_CAR = 72; // in auth just sends this "flag" - this means server can set driver's
	// car
	public static final byte UNI_EXTRA_PAYMENT_TYPE_ACCESS = 73; // 1 - pay-type access
	public static final byte UNI_EXTRA_ORDER_EXTRA_INFO_LIST_10 = 83; // orders-related flags, not relevant to other msgs
	/**
	 * Only 0 means by time. Any non-zero value means by distance, not just
	 * ORDERS_SORT_TYPE_BY_DISTANCE.
	 */
	public static final byte UNI_EXTRA_ORDERS_SORT_TYPE = 84; // 0 - by time, other - by distance
	public static final byte UNI_EXTRA_QUEUE_ORDERS_COUNT = 85;
	public static final byte UNI_EXTRA_SET_ORDER_IN_QUEUE = 86; // 0 - first, 1 - end
	public static final byte UNI_EXTRA_GET_MARKET_ORDER_REQ_SENT = 87; // request for a market order was sent
	public static final byte UNI_EXTRA_ORDER_EXTRA_INFO_LIST_11 = 88; // orders-related flags, not relevant to other msgs
	public static final byte UNI_EXTRA_MARKET_TARIFFS = 89; // market tariffs descriptions

	public static final byte UNI_EXTRA_ORDER_EXTRA_INFO_LIST_12 = 90; // orders-related flags, not relevant to other msgs

	public static final byte UNI_EXTRA_PARKS_STATES = 98; // parks states

	// free orders notification on driver's board
	public static final byte UNI_EXTRA_FREE_ORDERS_NOTIFY_OPTIONS = 99;
	public static final byte UNI_EXTRA_MARKETS = 106; // market descriptions
	/**
	 * Unlike the other UNI_EXTRA codes this is a short. A Java byte stops at 127, so any code
	 * above that needs this width.
	 */
	public static final short UNI_EXTRA_DRIVER_ALARM = 107; // driver alarm
}
