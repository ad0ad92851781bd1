package ru.pelbeno.www;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The TCP link to the dispatch server.
 *
 * A message is one byte of message id (Consts.MSGID_*), a 2-byte big-endian payload length, then
 * the payload; a MSGID_UNIMESSAGE payload starts with its UNI_EXTRA code byte. In a payload a
 * byte, short, int and float take 1, 2, 4 and 4 big-endian bytes, and a string is a 2-byte length
 * and its Windows-1251 bytes. A list of strings is one string with the items joined by
 * Consts.STRING_DELIMITER; a list of records is a 2-byte count and the records. An order travels
 * as its id, one string that puts each text field after its Consts.ORDER_DELIM_* marker, then the
 * fields that have no marker (see readOrder).
 *
 * The driver's requests and their payloads are the send* methods below. After MSGID_AUTH the
 * server answers MSGID_AUTH with 0 when it accepts the login, or refuses it with a non-zero
 * MSGID_AUTH, MSGID_AUTH_COLLISION, MSGID_CONNECTIONS_OVERFLOW or UNI_EXTRA_AUTH_ERROR_CODE.
 */
public class Network implements Runnable {

    public Network(TaxiMasterDriver ownerMidlet) {
        midlet = ownerMidlet;
    }

    /**
     * Connects on a thread of its own to the server of settings 0 and 1, or of settings 2 and 3
     * while isSwitchServer(), then logs in and reads the server's messages until the link ends.
     */
    public void connect() {
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        Settings settings = midlet.getSettings();
        int server = switchServer ? Settings.SERVER_BACK_NAME : Settings.SERVER_NAME;
        try {
            login = getLogin();
            connection = (StreamConnection) Connector.open("socket://" + settings.getValue(server) + ":" + settings.getValue(server + 1));
            in = connection.openDataInputStream();
            out = connection.openDataOutputStream();
            connected = true;
            failures = 0;
            pingsUnanswered = 0;
            midlet.doOnConnect();

            send(Consts.MSGID_SOFTWARE_VERSION, Consts.PLATFORM_ID, Consts.SOFTWARE_ID, Consts.VERSION);
            send(Consts.MSGID_VERSION, Consts.PROTO_VERSION, Consts.EXTRA_PROTO_VERSION);
            // The list versions kept in RMS let the server leave out a list the MIDlet already has.
            send(Consts.MSGID_AUTH, Integer.parseInt(settings.getValue(Settings.DRIVER_ID)),
                    Integer.parseInt(settings.getValue(Settings.CAR_ID)),
                    Integer.parseInt(settings.getValue(Settings.DRIVER_PASSWD)),
                    midlet.getMessageList().getVersion(), midlet.getNewsList().getVersion(),
                    midlet.getCrewStatesList().getVersion());

            while (connected) {
                byte msgID = in.readByte();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                receive(msgID, new DataInputStream(new ByteArrayInputStream(payload)));
            }
        } catch (Exception e) {
            if (!connected) {
                failures++;
            }
        }
        disconnect();
    }

    public void disconnect() {
        connected = false;
        try {
            if (connection != null) {
                out.close();
                in.close();
                connection.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called by the main timer every 5 s. While connected it pings, and drops a link that left two
     * pings unanswered. While not, it reconnects, after three failures on the other server,
     * unless the server refused this very login.
     */
    public void checkConnection() {
        if (connected) {
            if (pingsUnanswered >= 2) {
                disconnect();
            } else {
                pingsUnanswered++;
                send(Consts.MSGID_PING);
            }
        } else if ((thread == null || !thread.isAlive()) && !getLogin().equals(refusedLogin)) {
            midlet.doOnDisconnect();
            if (failures >= 3 && midlet.getSettings().getValue(Settings.SERVER_BACK_NAME).length() != 0) {
                switchServer = !switchServer;
                failures = 0;
            }
            connect();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isOnLine() {
        return onLine;
    }

    public boolean isSwitchServer() {
        return switchServer;
    }

    /**
     * 0: the driver types the amount when finishing an order; 1: only for an order without one;
     * any other value: never.
     */
    public int getAmountPerm() {
        return amountPerm;
    }

    public String getDispPhone() {
        return dispPhone;
    }

    private String getLogin() {
        Settings settings = midlet.getSettings();
        return settings.getValue(Settings.DRIVER_ID) + ":" + settings.getValue(Settings.CAR_ID) + ":" + settings.getValue(Settings.DRIVER_PASSWD);
    }

    private void refuse(String reason) {
        refusedLogin = login;
        connected = false;
        midlet.showAlert(reason);
    }

    private void receive(byte msgID, DataInputStream data) throws IOException {
        switch (msgID) {
        case Consts.MSGID_PING:
            pingsUnanswered = 0;
            midlet.doOnRecvPing();
            break;
        case Consts.MSGID_AUTH:
            if (data.readByte() != 0) {
                refuse("Неверный ИД водителя или пароль.");
            }
            break;
        case Consts.MSGID_AUTH_COLLISION:
            refuse("Водитель с этим ИД уже на связи.");
            break;
        case Consts.MSGID_CONNECTIONS_OVERFLOW:
            refuse("Сервер перегружен, подключитесь позже.");
            break;
        case Consts.MSGID_PROPERTIES:
            midlet.setStateStrategy(data.readByte());
            TaxiMasterDriver.setDestAddrAccess(data.readByte());
            TaxiMasterDriver.setAmountAccess(data.readByte());
            amountPerm = data.readByte();
            dispPhone = readString(data);
            break;
        case Consts.MSGID_UNIMESSAGE:
            receiveUni(data.readByte(), data);
            break;
        }
    }

    private void receiveUni(byte extra, DataInputStream data) throws IOException {
        switch (extra) {
        case Consts.UNI_EXTRA_AUTH_ERROR_CODE:
            refuse("Вход запрещён сервером, код " + data.readByte() + ".");
            break;
        }
    }

    public void sendParkOrdersReq(int parkingID) {
        send(Consts.MSGID_PARK_ORDERS, parkingID);
    }

    public void sendParkInfoReq(int parkingID) {
        send(Consts.MSGID_PARK_INFO, parkingID);
    }

    /**
     * Asks to end the shift while it is started, else to start it.
     */
    public void sendOnLine() {
        send(onLine ? Consts.MSGID_OFFLINE : Consts.MSGID_ONLINE);
    }

    public void sendMessage(String message) {
        send(Consts.MSGID_MESSAGE, message);
    }

    public void sendParkRegister(int parkingID) {
        send(Consts.MSGID_PARK_REG, parkingID);
    }

    public void sendOrder(int orderID, int minutes) {
        send(Consts.MSGID_GET_ORDER, orderID, (byte) minutes);
    }

    public void sendOrderDriverConfirmed(int minutes, int orderID) {
        send(Consts.MSGID_ORDER_DRIVER_CONFIRMED, orderID, (byte) minutes);
    }

    public void sendPreOrder(int orderID) {
        send(Consts.MSGID_GET_PREORDER, orderID);
    }

    public void sendSetOrderInQueue(int orderID) {
        send(Consts.MSGID_UNIMESSAGE, Consts.UNI_EXTRA_SET_ORDER_IN_QUEUE, orderID);
    }

    public void sendCancelOrder(int orderID) {
        send(Consts.MSGID_ORDER_CANCEL_DRV, orderID);
    }

    public void sendCancelPriorOrder(int orderID) {
        send(Consts.MSGID_UNIMESSAGE, Consts.UNI_EXTRA_PRIOR_ORDER_CANCEL_DRV, orderID);
    }

    /**
     * result 1 is a successful order, 0 a failed one; an amount of -1 means none was typed.
     */
    public void sendTerminateOrder(float amount, byte result, int orderID) {
        send(Consts.MSGID_ORDER_TERMINATE, orderID, result, amount);
    }

    /**
     * action 0 starts the border order, 1 finishes it with the amount.
     */
    public void sendBorderOrder(byte action, float amount) {
        send(Consts.MSGID_BORDER_ORDER, action, amount);
    }

    public void sendClientAbsent() {
        send(Consts.MSGID_CLIENT_ABSENT, midlet.getCurrentOrder().getID());
    }

    public void sendDriverAtPlace() {
        send(Consts.MSGID_ATPLACE, midlet.getCurrentOrder().getID());
    }

    public void sendDriverClientInside() {
        send(Consts.MSGID_INSIDE, midlet.getCurrentOrder().getID());
    }

    public void sendBalanceReq() {
        send(Consts.MSGID_GET_BALANCE);
    }

    public void sendAlarmReq() {
        send(Consts.MSGID_ALARM);
    }

    public void sendSetCrewState(int crewStateID) {
        send(Consts.MSGID_UNIMESSAGE, Consts.UNI_EXTRA_CUR_CREW_STATE, crewStateID);
    }

    /**
     * date is the day in Unix seconds, 0 for today.
     */
    public void sendOrdersHistoryReq(int date) {
        send(Consts.MSGID_UNIMESSAGE, Consts.UNI_EXTRA_ORDERS_HISTORY, date);
    }

    public void sendNewsItemReq(int newsID) {
        send(Consts.MSGID_UNIMESSAGE, Consts.UNI_EXTRA_GPRS_NEWS_ITEM_REQ, newsID);
    }

    /**
     * time is the day in Unix seconds, 0 for today.
     */
    public void sendShiftsPlanReq(int time) {
        send(Consts.MSGID_UNIMESSAGE, Consts.UNI_EXTRA_SHIFTS_PLAN, time);
    }

    public void sendShiftsHistReq(int page) {
        send(Consts.MSGID_UNIMESSAGE, Consts.UNI_EXTRA_SHIFTS_HISTORY, page);
    }

    public void sendBuyShift(int shiftID) {
        send(Consts.MSGID_UNIMESSAGE, Consts.UNI_EXTRA_BUY_SHIFT, shiftID);
    }

    public void sendSellShift(int shiftID) {
        send(Consts.MSGID_UNIMESSAGE, Consts.UNI_EXTRA_SELL_SHIFT, shiftID);
    }

    /**
     * Writes one message: a Byte, Short, Integer or Float field as its bytes, a String as its
     * length and Windows-1251 bytes. Nothing is sent while there is no link.
     */
    private synchronized void send(byte msgID, Object... fields) {
        if (!connected) {
            return;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream payload = new DataOutputStream(buffer);
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] instanceof Byte) {
                    payload.writeByte(((Byte) fields[i]).byteValue());
                } else if (fields[i] instanceof Short) {
                    payload.writeShort(((Short) fields[i]).shortValue());
                } else if (fields[i] instanceof Integer) {
                    payload.writeInt(((Integer) fields[i]).intValue());
                } else if (fields[i] instanceof Float) {
                    payload.writeFloat(((Float) fields[i]).floatValue());
                } else {
                    String s = (String) fields[i];
                    byte[] b = new byte[s.length()];
                    UTFToWin1251(b, 0, s);
                    payload.writeShort(b.length);
                    payload.write(b);
                }
            }
            out.writeByte(msgID);
            out.writeShort(buffer.size());
            out.write(buffer.toByteArray());
            out.flush();
        } catch (IOException e) {
            disconnect();
        }
    }

    private static String readString(DataInputStream data) throws IOException {
        byte[] b = new byte[data.readUnsignedShort()];
        data.readFully(b);
        char[] c = new char[b.length];
        for (int i = 0; i < b.length; i++) {
            c[i] = (char) (b[i] & 0xFF);
        }
        return win1251ToUTF(new String(c));
    }

    /**
     * Takes a string of Windows-1251 bytes, one char each as new String(byte[]) gives them under
     * ISO-8859-1, to the characters they stand for.
     */
    public static String win1251ToUTF(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0xC0 && c <= 0xFF) {
                c = (char) (c - 0xC0 + 0x410);
            } else if (c >= 0x80 && c < 0xC0) {
                c = WIN1251_80_BF.charAt(c - 0x80);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Writes s into b from offset on as Windows-1251, one byte a character; a character that code
     * page lacks becomes '?'.
     */
    public static void UTFToWin1251(byte[] b, int offset, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x410 && c <= 0x44F) {
                b[offset + i] = (byte) (c - 0x410 + 0xC0);
            } else if (c < 0x80) {
                b[offset + i] = (byte) c;
            } else if (WIN1251_80_BF.indexOf(c) >= 0) {
                b[offset + i] = (byte) (0x80 + WIN1251_80_BF.indexOf(c));
            } else {
                b[offset + i] = (byte) '?';
            }
        }
    }

    /**
     * The characters of Windows-1251's bytes 0x80 to 0xBF; 0xC0 to 0xFF are А to я in order.
     */
    private static final String WIN1251_80_BF = "ЂЃ‚ѓ„…†‡€‰Љ‹ЊЌЋЏђ‘’“”•–—\u0098™љ›њќћџ\u00A0ЎўЈ\u00A4Ґ\u00A6\u00A7Ё\u00A9Є\u00AB\u00AC\u00AD\u00AEЇ\u00B0\u00B1Ііґ\u00B5\u00B6\u00B7ё№є\u00BBјЅѕї";

    private final TaxiMasterDriver midlet;
    private Thread thread;
    private StreamConnection connection;
    private DataInputStream in;
    private DataOutputStream out;
    private volatile boolean connected;
    private boolean onLine;
    private boolean switchServer;
    private int failures;
    private int pingsUnanswered;
    /**
     * The login ("driver:car:password value") last sent, and the last one the server refused.
     */
    private String login;
    private String refusedLogin;
    private int amountPerm;
    private String dispPhone = "";
}
