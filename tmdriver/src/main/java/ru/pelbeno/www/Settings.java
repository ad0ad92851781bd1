/*
 * Keeps the driver app's settings as 25 strings indexed by the public constants, persisted in the
 * "TMDriver" record store as one record per non-null entry in the form "index:value". load
 * converts each record through Network.win1251ToUTF and hands it to parseString; save deletes and
 * recreates the store from the current buffer. getValue fills in a per-key default for entries
 * never set, and decodeSoundSwitch pairs each sound-file key with its on/off key. Separately,
 * loadOrderMinutes may overwrite the minutes table from a bundled text resource, and getMinuteStr
 * turns its entries into labels.
 */
package ru.pelbeno.www;

import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Settings {
	
	/**
	 * Keys are 0 to 24; any other index makes getValue and setValue throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int SERVER_NAME = 0;
	public static final int SERVER_PORT = 1;
	public static final int SERVER_BACK_NAME = 2;
	public static final int SERVER_BACK_PORT = 3;
	public static final int DRIVER_ID = 4;
	public static final int DRIVER_PASSWD = 5;
	public static final int TITLE_HEIGHT = 6;
	public static final int LIGHT = 7;
	public static final int AUTO_REFRESH = 8;
	public static final int SOUND_MESSAGE = 9;
	public static final int SOUND_ORDER = 10;
	public static final int SOUND_ORDER_REFUSE = 11;
	public static final int SOUND_ORDER_ACCEPTED = 12;
	public static final int SOUND_DISCONNECT = 13;
	public static final int FONT_SIZE = 14;
    public static final int SOUND_ORDER_FREE = 15;
	public static final int SOUND_FILE_MESSAGE = 16;
	public static final int SOUND_FILE_ORDER = 17;
	public static final int SOUND_FILE_ORDER_REFUSE = 18;
	public static final int SOUND_FILE_ORDER_ACCEPTED = 19;
	public static final int SOUND_FILE_DISCONNECT = 20;
	public static final int SOUND_FILE_ORDER_FREE = 21;
    public static final int MESSAGE_NEW_ORDER = 22;
    public static final int PLAY_DISCONNECT_SOUND_AFTER_SEC = 23;
    public static final int CAR_ID = 24;
	
	/**
	 * Null means never set, so getValue supplies a default; an empty string is a real value and is
	 * saved as "<null>".
	 */
	private String[] buffer;
	
	private static final String ORDER_MINUTES_FILENAME = "minutes.txt";
	
	/**
	 * Positive entries are minutes, 0 is the on-the-spot choice and negatives are shown as
	 * unknown; loadOrderMinutes may replace a leading part.
	 */
	private byte[] minutesByte = {5, 7, 10, 12, 15, 20, 0, -1, -1};
	
	public Settings() {
		
        // init vars
        buffer = new String[25];
	}
	
	public void load() {
        RecordStore rs;
		try {
			String s;
            rs = RecordStore.openRecordStore("TMDriver", true);
            try {
            	// Records are applied in enumeration order, so a later record for the same index
            	// wins; any exception ends the loop and is swallowed, keeping entries already
            	// read.
            	RecordEnumeration re = rs.enumerateRecords(null, null, true);
        		while (re.hasNextElement()) {
        			s = new String(re.nextRecord());
                    s = Network.win1251ToUTF(s);
                    parseString(s, buffer);
        		}
            }
            finally {
            	rs.closeRecordStore();
            }
		}
        catch (RecordStoreFullException e) {
        }
        catch (RecordStoreNotFoundException e) {
        }
        catch (RecordStoreException e) {
        }
        catch (Exception e) {
        }
	}
	
	public void save() {
        RecordStore rs;
		try {	        
	        // Deleting first means only the current non-null entries exist afterwards, with no
	        // leftover records for cleared keys.
	        RecordStore.deleteRecordStore("TMDriver");
			rs= RecordStore.openRecordStore("TMDriver", true);
            try {
	        	String s;
	        	byte[] b;
				for (int i = 0; i < buffer.length; i++) {
					if (buffer[i] != null) {
            		    String value = buffer[i];
            		    // "<null>" is mapped back to "" by parseString, so a saved empty value
            		    // reloads as empty rather than as the default.
            		    if (buffer[i].length() == 0) {
            		    	value = "<null>";
            		    }
		            	s = Integer.toString(i) + ":" + value; 
		        		// One byte per char, matching the single-byte Windows-1251 text that
		        		// UTFToWin1251 writes into it.
		        		b = new byte[s.length()];
		        		Network.UTFToWin1251(b, 0, s);	
		        		rs.addRecord(b, 0, b.length);
					}
                }            		
            }
            finally {
            	rs.closeRecordStore();
            }
		}
        catch (RecordStoreFullException e) {
        }
        catch (RecordStoreNotFoundException e) {
        }
        catch (RecordStoreException e) {
        }
	}
	
	/**
	 * Null entries get fixed defaults; keys without a case, such as the server names and password,
	 * default to "".
	 */
	public String getValue(int index) {
		if (buffer[index] == null) {
			switch (index) {
			case PLAY_DISCONNECT_SOUND_AFTER_SEC:
				return "300";
			case AUTO_REFRESH:
			case DRIVER_ID:                    
            case CAR_ID:                    
			case LIGHT:
			case SOUND_DISCONNECT:
				return "0";
			case FONT_SIZE:
			case SOUND_MESSAGE:
			case SOUND_ORDER:
			case SOUND_ORDER_ACCEPTED:
			case SOUND_ORDER_FREE:
			case SOUND_ORDER_REFUSE:
			case MESSAGE_NEW_ORDER:
			case TITLE_HEIGHT:
				return "1";
			case SERVER_PORT:
			case SERVER_BACK_PORT:
				return "22457";
			case SOUND_FILE_DISCONNECT:
				return "disconnect.mid";
			case SOUND_FILE_MESSAGE:
				return "message.mid";
			case SOUND_FILE_ORDER:
				return "order.mid";
			case SOUND_FILE_ORDER_ACCEPTED:
				return "order-acc.mid";
			case SOUND_FILE_ORDER_FREE:
				return "order-free.mid";
			case SOUND_FILE_ORDER_REFUSE:
				return "order-ref.mid";
			default:
				return "";
			}
		}
		return buffer[index];
	}

	/**
	 * E.g. SOUND_FILE_ORDER (17) maps to SOUND_ORDER (10); any other index falls back to
	 * SOUND_DISCONNECT.
	 */
	public int decodeSoundSwitch(int soundFileIndex) {
		switch (soundFileIndex) {
		case SOUND_FILE_DISCONNECT:
			return SOUND_DISCONNECT;
		case SOUND_FILE_MESSAGE:
			return SOUND_MESSAGE;
		case SOUND_FILE_ORDER:
			return SOUND_ORDER;
		case SOUND_FILE_ORDER_ACCEPTED:
			return SOUND_ORDER_ACCEPTED;
		case SOUND_FILE_ORDER_FREE:
			return SOUND_ORDER_FREE;
		case SOUND_FILE_ORDER_REFUSE:
			return SOUND_ORDER_REFUSE;
		default:
			return SOUND_DISCONNECT;			
		}
	}
	
	public void setValue(int index, String value) {
		buffer[index] = value;
	}
	
	public void loadOrderMinutes() {
		// The bare name is tried first, and the root-prefixed name only if that finds nothing.
		Class objClass = (new Object()).getClass();
		InputStream is = objClass.getResourceAsStream(ORDER_MINUTES_FILENAME);			
    	if (is == null) {
    		is = objClass.getResourceAsStream("/" + ORDER_MINUTES_FILENAME);
    	}
    	if (is != null) {
    		StringBuffer sb = new StringBuffer();
    		int chr = 0;		
    		try {				
    			while ((chr = is.read()) != -1) { 
    				sb.append((char)chr); 
    			}
    			is.close();
	
    			int i = 0;
    			int j = 0;
    			StringBuffer word = new StringBuffer();
	
    			// Each run of decimal digits fills the next slot, stopping after nine; other
    			// characters, minus signs included, only separate runs. "3, 5,10" gives {3, 5, 10,
    			// 12, 15, 20, 0, -1, -1}.
    			while ((i < sb.length()) && (j < minutesByte.length)) {
    				while ((i < sb.length()) && (sb.charAt(i) >= '0') && (sb.charAt(i) <= '9')) {
    					word.append(sb.charAt(i++));
    				}    				   				
    				if (word.length() > 0) {    					
    					// The cast keeps the low byte, so 200 is stored as -56.
    					minutesByte[j] = (byte)Integer.parseInt(word.toString());
    					word.setLength(0);
    					j++;
    				}
    				while ((i < sb.length()) && ((sb.charAt(i) < '0') || (sb.charAt(i) > '9'))) {
    					i++;
    				}    																	
    			}
    		}
    		catch (Exception e) {}
    	}
	}

	public byte[] getMinutesByte() {return minutesByte;}

	public String getMinuteStr(int index) {
		byte value = minutesByte[index];
		if (value > 0) {
			return Integer.toString(value) + " мин";
		}
		else if (value == 0) {
			return "На месте";
		}
		else {
			return "? мин";
		}
	}

	/**
	 * Splits at the first colon; indexStr starts as "0", so "12:abc" yields "012", index 12 and
	 * value "abc". An index outside buffer is ignored; non-digits before the colon make parseInt
	 * throw.
	 */
	protected void parseString(String s, String[] buffer) {
		int i;
		String indexStr, value;
		boolean inDigit;
	    
		if (s == null || s.length() <= 0) {
			return;
		}
		indexStr = "0";
		value = "";
	    inDigit = true;
	    for (i = 0; i < s.length(); i++) {
	    	if (inDigit && s.charAt(i) == ':') {
	    		inDigit = false;
	    		// Steps past the colon so it stays out of value; later colons remain part of the
	    		// value.
	    		i++;
	    	}
	    	if (inDigit) {
	    		indexStr += s.charAt(i);
	    	}
	    	else {
	    		value += s.charAt(i);
	    	}
	    }
	    if (value.equals("<null>")) {
	    	value = "";
	    }
	    i = Integer.parseInt(indexStr);
	    if (i >= 0 && i < buffer.length) {
	    	buffer[i] = value;
	    }
	}

}
