/*
 * Holds only compile-time constants for the driver client: version identifiers, order status and
 * permission codes, record-store names, single-character field delimiters, and numeric message and
 * extension identifiers. Nothing here has state or behaviour. Every field is static final with a
 * literal initialiser, so the Java compiler inlines each value into the classes that read it. A
 * changed value therefore takes effect only in classes recompiled against it.
 */
package ru.pelbeno.www;

public class Consts
{
  /**
   * Both identifiers are bytes, so any replacement value must stay within -128 to 127 or the
   * declaration will not compile.
   */
  public static final byte PLATFORM_ID = 0;
  public static final byte SOFTWARE_ID = 0;
  /**
   * The numeric and string forms of the version are separate literals, and nothing here derives
   * one from the other, so each has to be edited on its own.
   */
  public static final int VERSION = 81155;
  public static final String VERSION_STR = "1.61.3";
  /**
   * PROTO_VERSION_STR is an independent literal and is not computed from PROTO_VERSION or
   * EXTRA_PROTO_VERSION, which are both shorts.
   */
  public static final short PROTO_VERSION = 768;
  public static final String PROTO_VERSION_STR = "3.00.61";
  public static final short EXTRA_PROTO_VERSION = 61;
  /**
   * Four distinct negative codes, running from -1 for up to -4 for right.
   */
  public static final int NOKIA_UP = -1,
                          NOKIA_DOWN = -2,
                          NOKIA_LEFT = -3,
                          NOKIA_RIGHT = -4;
  
  /**
   * These are consecutive codes 0 to 4, with 0 meaning no order. The ORDER_STRAT group below
   * reuses 0 to 3, so the two groups overlap numerically and a value from one cannot be told apart
   * from the other by number alone.
   */
  public static final int ORDER_NONE = 0,
                          ORDER_CONFIRMED = 1,
                          ORDER_ACCEPTED = 2,
                          ORDER_ATPLACE = 3,
                          ORDER_INSIDE = 4;
  
  public static final int ORDER_STRAT_NONE = 0,
                          ORDER_STRAT_ATPLACE = 1,
                          ORDER_STRAT_INSIDE = 2,
                          ORDER_STRAT_ALL = 3;
  
  /**
   * Record stores are looked up by these names. CrewStatesList opens RMS_CREW_STATES_NAME with
   * create set to true, and saveCrewStates deletes and recreates it. Each record there has the
   * form id:systemState:canSet:name, and the first record, for example 0:5:0:<null>, holds list
   * version 5 under id 0. Renaming a constant leaves records saved under the old name unread.
   */
  public static final String RMS_NAME = "TMDriver",
                             RMS_MESSAGES_NAME = "TMDriverMessages",
                             RMS_NEWS_NAME = "TMDriverNews",
                             RMS_CREW_STATES_NAME = "TMDriverCrewStates";
  
  /**
   * Declared separately, but it follows the same TMDriver prefix, and all five store names are
   * distinct.
   */
  public static final String RMS_HOT_KEYS_NAME = "TMDriverHotKeys";
  
  /**
   * Permission codes are bytes 0 to 6, with no gaps.
   */
  public static final byte ORDER_PERM_ALWAYS_GRANTED = 0,
                           ORDER_PERM_EASY_GRANTED = 1,
                           ORDER_PERM_ATPLACE_GRANTED = 2,
                           ORDER_PERM_INSIDE_GRANTED = 3,
                           ORDER_PERM_ALWAYS_DENIED = 4,
                           ORDER_PERM_AFTER_ACCEPTED = 5,
                           ORDER_PHONE_PERM_AFTER_CLIENT_ABSENT = 6;
  
  /**
   * List types start at 1, so 0 is not a valid list type.
   */
  public static final int ORDER_LIST_TYPE_FREE_ORDERS = 1,
                          ORDER_LIST_TYPE_PARKING_ORDERS = 2,
                          ORDER_LIST_TYPE_FREE_PRIOR_ORDERS = 3,
                          ORDER_LIST_TYPE_MY_PRIOR_ORDERS = 4,
                          ORDER_LIST_TYPE_HISTORY_ORDERS = 5;
  
  /**
   * Order types are single characters rather than numbers.
   */
  public static final char ORDER_TYPE_COMMON = 'C',
                           ORDER_TYPE_OUTCOUNTRY = 'O',
                           ORDER_TYPE_HOURBY = 'H';
  
  public static final byte ORDERS_SORT_TYPE_BY_SOURCE_TIME = 0,
                           ORDERS_SORT_TYPE_BY_DISTANCE = 1;
  
  /**
   * Character 4 is a control character, so it does not clash with ordinary text fields.
   */
  public static final char STRING_DELIMITER = (char)4;
  /**
   * The order field delimiters use control characters 1 to 11 and skip 4. As a result, none of
   * them equals STRING_DELIMITER. Note that 9 is the tab character and 10 the line feed.
   */
  public static final char ORDER_DELIM_SOURCE = (char)1,
                           ORDER_DELIM_NAME = (char)2,
                           ORDER_DELIM_DEST = (char)3,
                           ORDER_DELIM_PRETIME = (char)5,
                           ORDER_DELIM_COUNAME = (char)6,
                           ORDER_DELIM_COUTARIFF = (char)7,
                           ORDER_DELIM_COMMENT = (char)8,
                           ORDER_DELIM_AMOUNT = (char)9,
                           ORDER_DELIM_TYPE = (char)10,
                           ORDER_DELIM_CLIENT_PHONE = (char)11;
  
  /**
   * Shares the value 1 with ORDER_DELIM_SOURCE, so the two can only be told apart by the context
   * in which they are parsed.
   */
  public static final char DRV_ISONLINE_DELIM = (char)1;
  
  /**
   * Message ids are listed by topic, not by value. Each one is distinct, 0 is SOFTWARE_VERSION,
   * and 2, 3, 23, 31, 35, 36 and 37 are unused. Any new id must not reuse an existing value,
   * because a switch on these constants would then fail to compile on duplicate case labels.
   */
  public static final byte MSGID_PING = 1,
                           MSGID_VERSION = 5,
                           MSGID_AUTH = 4,
                           MSGID_PARKLIST = 6,
                           MSGID_PARKLIST_STATES = 7,
                           MSGID_PARK_INFO = 8,
                           MSGID_PARK_REG = 9,
                        
                           MSGID_ONLINE = 16,
                           MSGID_OFFLINE = 17,
                           MSGID_MESSAGE = 15,
                           MSGID_MESSAGE_DELIV = 18,
                        
                           MSGID_PARK_ORDERS = 10,
                           MSGID_GET_ORDER = 11,
                           MSGID_ORDER_ACCEPTED = 13,
                           MSGID_ORDER_TERMINATE = 14,
                           MSGID_ORDER_CANCEL_DRV = 12,
                           MSGID_ORDER_CANCEL_DIS = 19,
                           MSGID_ORDER_INCOMING = 20,
                           MSGID_ORDER_DRIVER_CONFIRMED = 21,
                           MSGID_PARK_POSITION = 22,
                           MSGID_GET_PREORDER = 24,
                           MSGID_GET_BALANCE = 25,
                           MSGID_ALARM = 26,
                           MSGID_PROPERTIES = 27,
                           MSGID_ATPLACE = 28,
                           MSGID_INSIDE = 29,
                           MSGID_SOFTWARE_VERSION = 0,
                           MSGID_AUTH_COLLISION = 30,
                           MSGID_CLIENT_ABSENT = 32,
                           MSGID_CONNECTIONS_OVERFLOW = 33,
                           MSGID_ORDER_ANOTHER_DRIVER = 34,
                           MSGID_NEW_FREE_ORDER = 38,
                           MSGID_ORDER_ROUTE = 39,
                           MSGID_PARKINGS_STATE_DIFF = 40,
                           MSGID_BORDER_ORDER = 41,
                           MSGID_RUSH_HOUR = 42,
                           MSGID_UNIMESSAGE = 43,
                           MSGID_NO_ORDER_AFTER_AUTH = 44;
  
  /**
   * Extension codes are distinct and ascending up to 106. Since they are bytes, a literal above
   * 127 needs an explicit cast, and with that cast it wraps to a negative number.
   */
  public static final byte UNI_EXTRA_PROTO_VERSION = 1,
                           UNI_EXTRA_NEW_PREORDER_EVENT = 7,
                           UNI_EXTRA_PHONE_ACCESS = 11,
                           UNI_EXTRA_RESEND_CHANGED_ORDER = 12,
                           UNI_EXTRA_SHIFTS_PLAN = 13,
                           UNI_EXTRA_BUY_SHIFT = 14,
                           UNI_EXTRA_SHIFTS_HISTORY = 15,
                           UNI_EXTRA_SELL_SHIFT = 16,
                           UNI_EXTRA_USE_SMENS = 23,
                           
                           // Коды дополнительных актуальных протоколов
                           UNI_EXTRA_AUTH_ERROR_CODE = 26,
                           UNI_EXTRA_SHIFTS_PLAN_EXTRA_INFO = 27,
                           UNI_EXTRA_SHIFTS_HISTORY_EXTRA_INFO = 28,
                           UNI_EXTRA_CLIENT_NAME_ACCESS = 29,
                           UNI_EXTRA_CREW_STATES = 30,
                           UNI_EXTRA_CUR_CREW_STATE = 31,
                           UNI_EXTRA_ORDER_EXTRA_INFO_LIST_4 = 32,
                           UNI_EXTRA_ALLOW_BY_TIME = 34,
                           UNI_EXTRA_DRIVER_TERM_ACCOUNTS = 36,
                           UNI_EXTRA_ORDER_EXTRA_INFO_LIST_5 = 37,
                           UNI_EXTRA_ALLOW_FAST_TERMINATE_ORDER = 38,                                                    
                           UNI_EXTRA_NEW_CURRENT_AND_PRIOR_ORDER_EVENT = 39,
                           UNI_EXTRA_DONT_HIDE_CURRENT_ORDER = 40,
                           UNI_EXTRA_ORDERS_HISTORY = 41,
                           UNI_EXTRA_ALLOW_CANCEL_PRIOR_ORDER = 42,
                           UNI_EXTRA_PRIOR_ORDER_CANCEL_DRV = 43,
                           UNI_EXTRA_CANT_GET_ORDER_CREW_ON_BREAK = 44,
                           UNI_EXTRA_MESSAGE_TEMPLATES = 45,
                           UNI_EXTRA_ALLOW_ORDERS_HISTORY = 48,
                           UNI_EXTRA_GPRS_NEWS_LIST = 52,
                           UNI_EXTRA_GPRS_NEWS_ITEM_REQ = 53,
                           UNI_EXTRA_RECALCED_ORDER_COST = 54,
                           UNI_EXTRA_BLOCK_TIME = 56,
                           UNI_EXTRA_ORDER_FINISHED_BY_DISP = 57,
                           UNI_EXTRA_MINUTES_TEMPLATES = 58,
                           UNI_EXTRA_CANCEL_ORDER_REFUSE = 60,
                           UNI_EXTRA_ORDER_EXTRA_INFO_LIST_7 = 61,
                           UNI_EXTRA_MY_PRIOR_ORDERS_UPDATED = 62,                           
                           UNI_EXRTA_SERVER_TIME = 66,
                           UNI_EXRTA_DRIVER_SOURCE_TIME = 67,
                           UNI_EXTRA_ORDER_EXTRA_INFO_LIST_9 = 69,
                           UNI_EXTRA_ORDERS_HISTORY_2 = 70,
                           UNI_EXTRA_TARIFF_ACCESS = 71,
                           UNI_EXTRA_SET_CREW_CAR = 72,
                           UNI_EXTRA_PAYMENT_TYPE_ACCESS = 73,
                           UNI_EXTRA_ORDER_EXTRA_INFO_LIST_10 = 83,
                           UNI_EXTRA_ORDERS_SORT_TYPE = 84,
                           UNI_EXTRA_QUEUE_ORDERS_COUNT = 85,
                           UNI_EXTRA_SET_ORDER_IN_QUEUE = 86,
                           UNI_EXTRA_GET_MARKET_ORDER_REQ_SENT = 87,
                           UNI_EXTRA_MARKET_TARIFFS = 89,
                           UNI_EXTRA_MARKETS = 106;

}
