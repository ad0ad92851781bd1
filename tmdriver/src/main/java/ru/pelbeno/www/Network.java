package ru.pelbeno.www;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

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
            // The list versions kept in RMS let the server leave out a list the MIDlet already has;
            // the market tariffs' go as "market ID:version" items.
            StringBuffer tariffVersions = new StringBuffer();
            Vector tariffs = TaxiMasterDriver.getMarketTariffsStorage().getFullMarketTariffsList();
            for (int i = 0; i < tariffs.size(); i++) {
                MarketTariffsStorage.TaxiMarketTariffs market = (MarketTariffsStorage.TaxiMarketTariffs) tariffs.elementAt(i);
                tariffVersions.append(i == 0 ? "" : String.valueOf(Consts.STRING_DELIMITER)).append(market.taxiMarketId).append(':').append(market.marketTariffsVersion);
            }
            send(Consts.MSGID_AUTH, Integer.parseInt(settings.getValue(Settings.DRIVER_ID)),
                    Integer.parseInt(settings.getValue(Settings.CAR_ID)),
                    Integer.parseInt(settings.getValue(Settings.DRIVER_PASSWD)),
                    midlet.getMessageList().getVersion(), midlet.getNewsList().getVersion(),
                    midlet.getCrewStatesList().getVersion(), TaxiMasterDriver.getMarketsStorage().getVersion(),
                    tariffVersions.toString());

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
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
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
        case Consts.MSGID_PARKLIST:
            Vector parkings = new Vector();
            for (int n = data.readUnsignedShort(); n > 0; n--) {
                ParkingListItem parking = new ParkingListItem(data.readInt(), readString(data), "");
                parking.setCarCount(data.readShort());
                parking.setOrderCount(data.readShort());
                parking.updateState();
                parkings.addElement(parking);
            }
            synchronized (midlet.getParkingList()) {
                midlet.getParkingList().setNotFilteredList(parkings);
                midlet.getParkingList().updateFilteredList();
            }
            break;
        case Consts.MSGID_PARKLIST_STATES:
        case Consts.MSGID_PARKINGS_STATE_DIFF:
            // The whole list's counts, or only those that changed: parking ID, cars, orders.
            synchronized (midlet.getParkingList()) {
                for (int n = data.readUnsignedShort(); n > 0; n--) {
                    int parkingID = data.readInt();
                    short cars = data.readShort();
                    short orders = data.readShort();
                    for (int i = 0; midlet.getParkingList().getNotFilteredList() != null && i < midlet.getParkingList().getNotFilteredList().size(); i++) {
                        ParkingListItem parking = (ParkingListItem) midlet.getParkingList().getNotFilteredList().elementAt(i);
                        if (parking.getID() == parkingID) {
                            parking.setCarCount(cars);
                            parking.setOrderCount(orders);
                            parking.updateState();
                        }
                    }
                }
                midlet.getParkingList().updateFilteredListStates();
            }
            midlet.getParkingList().repaint();
            break;
        case Consts.MSGID_PARK_REG:
            // The parking the driver stands on, -1 for none.
            midlet.getParkingList().setRegParkID(data.readInt());
            midlet.getParkingList().setParkPosition((short) 0);
            midlet.getParkingList().updateRegParking();
            break;
        case Consts.MSGID_PARK_POSITION:
            midlet.getParkingList().setParkPosition(data.readShort());
            midlet.getParkingList().repaint();
            break;
        case Consts.MSGID_ONLINE:
            onLine = true;
            midlet.changeParkOnLineCommand();
            midlet.getParkingList().repaint();
            break;
        case Consts.MSGID_OFFLINE:
            onLine = false;
            midlet.changeParkOffLineCommand();
            midlet.getParkingList().repaint();
            break;
        case Consts.MSGID_PARK_INFO:
            // The call signs of the cars on the parking.
            Vector signs = split(readString(data));
            Vector cars = new Vector();
            for (int i = 0; i < signs.size(); i++) {
                cars.addElement(new CarListItem(i, (String) signs.elementAt(i)));
            }
            show(midlet.getCarList(), cars);
            break;
        case Consts.MSGID_PARK_ORDERS:
            if (midlet.getReceiveNowOrderList()) {
                show(midlet.getOrderList(), readOrders(data, true));
            }
            break;
        case Consts.MSGID_ORDER_INCOMING:
            // Seconds the offer stays on screen, then the order.
            int delay = data.readShort();
            midlet.getCurrentOrder().copy(readOrder(data));
            midlet.setCurrentOrderState(Consts.ORDER_NONE);
            midlet.setOrderOnBoard(true);
            midlet.showCurrentOrder(delay);
            break;
        case Consts.MSGID_ORDER_ACCEPTED:
            // The order and the minutes the driver gave, -1 for a pre-order's "by time".
            data.readInt();
            byte minutes = data.readByte();
            midlet.setCurrentOrderState(Consts.ORDER_ACCEPTED);
            if (minutes >= 0) {
                midlet.startCountDown(minutes * 60);
            }
            midlet.fireSound(Settings.SOUND_FILE_ORDER_ACCEPTED);
            showCurrentOrderKept();
            break;
        case Consts.MSGID_ATPLACE:
            data.readInt();
            midlet.setCurrentOrderState(Consts.ORDER_ATPLACE);
            showCurrentOrderKept();
            break;
        case Consts.MSGID_INSIDE:
            data.readInt();
            midlet.setCurrentOrderState(Consts.ORDER_INSIDE);
            showCurrentOrderKept();
            break;
        case Consts.MSGID_CLIENT_ABSENT:
            data.readInt();
            midlet.getCurrentOrder().setClientAbsent(true);
            showCurrentOrderKept();
            break;
        case Consts.MSGID_ORDER_TERMINATE:
        case Consts.MSGID_ORDER_CANCEL_DRV:
        case Consts.MSGID_NO_ORDER_AFTER_AUTH:
            // The server has closed the driver's order, or there was none left after the login.
            dropOrder(null);
            break;
        case Consts.MSGID_ORDER_ANOTHER_DRIVER:
            dropOrder("Заказ взят другим водителем.");
            break;
        case Consts.MSGID_ORDER_CANCEL_DIS:
            dropOrder("Заказ отменён диспетчером.");
            break;
        case Consts.MSGID_NEW_FREE_ORDER:
            midlet.fireSound(Settings.SOUND_FILE_ORDER_FREE);
            if (midlet.getSettings().getValue(Settings.MESSAGE_NEW_ORDER).equals("1")) {
                midlet.showAlert("Новый свободный заказ.");
            }
            break;
        case Consts.MSGID_ALARM:
            midlet.showAlarmRecv();
            break;
        case Consts.MSGID_MESSAGE:
            midlet.showMessage(readString(data));
            break;
        case Consts.MSGID_MESSAGE_DELIV:
            // The server has delivered the driver's message, "recipient:text".
            midlet.messageToHistory(readString(data), false);
            midlet.clearMessage();
            break;
        case Consts.MSGID_GET_BALANCE:
            midlet.showBalance(data.readFloat());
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
        case Consts.UNI_EXTRA_PHONE_ACCESS:
            TaxiMasterDriver.setPhoneAccess(data.readByte());
            break;
        case Consts.UNI_EXTRA_CLIENT_NAME_ACCESS:
            TaxiMasterDriver.setClientNameAccess(data.readByte());
            break;
        case Consts.UNI_EXTRA_TARIFF_ACCESS:
            TaxiMasterDriver.setTariffAccess(data.readByte());
            break;
        case Consts.UNI_EXTRA_PAYMENT_TYPE_ACCESS:
            TaxiMasterDriver.setPaymentTypeAccess(data.readByte());
            break;
        case Consts.UNI_EXTRA_ALLOW_FAST_TERMINATE_ORDER:
            midlet.setAllowFastTerminateOrder(data.readByte() != 0);
            break;
        case Consts.UNI_EXTRA_DONT_HIDE_CURRENT_ORDER:
            midlet.setDontHideCurrentOrder(data.readByte() != 0);
            break;
        case Consts.UNI_EXTRA_ALLOW_CANCEL_PRIOR_ORDER:
            midlet.setAllowCancelPriorOrder(data.readByte() != 0);
            break;
        case Consts.UNI_EXTRA_CANCEL_ORDER_REFUSE:
            midlet.setCancelOrderRefuse(data.readByte() != 0);
            break;
        case Consts.UNI_EXTRA_QUEUE_ORDERS_COUNT:
            midlet.setQueueOrdersCount(data.readInt());
            break;
        case Consts.UNI_EXTRA_ORDERS_SORT_TYPE:
            midlet.setOrdersSortType(data.readByte());
            break;
        case Consts.UNI_EXTRA_ALLOW_ORDERS_HISTORY:
            midlet.setAllowOrdersHistory(data.readByte() != 0);
            rebuildParkingCommands();
            break;
        case Consts.UNI_EXTRA_MINUTES_TEMPLATES:
            // One byte a minutes command, -1 for none.
            byte[] minutes = midlet.getSettings().getMinutesByte();
            for (int i = 0; i < minutes.length && data.available() > 0; i++) {
                minutes[i] = data.readByte();
            }
            midlet.updateOrderMinutesCommands();
            break;
        case Consts.UNI_EXRTA_SERVER_TIME:
            // The server's time of day in ms; the clock shows the device's time moved by the
            // difference, taken the shorter way round midnight.
            Calendar now = Calendar.getInstance();
            int delta = data.readInt() / 1000 - (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) * 60 - now.get(Calendar.SECOND);
            if (delta > 43200) {
                delta -= 86400;
            } else if (delta < -43200) {
                delta += 86400;
            }
            midlet.setServerTimeDelta(delta);
            break;
        case Consts.UNI_EXTRA_BLOCK_TIME:
            // Minutes the driver is blocked for.
            midlet.setBlockTime(System.currentTimeMillis() + data.readInt() * 60000L);
            midlet.getParkingList().repaint();
            break;
        case Consts.UNI_EXTRA_MY_PRIOR_ORDERS_UPDATED:
            show(midlet.getMyPriorOrdersList(), readOrders(data, true));
            break;
        case Consts.UNI_EXTRA_ORDERS_HISTORY:
            // The day in Unix seconds, the day's total, then its orders as they come.
            OrderList history = midlet.getOrderList();
            if (history.getType() == Consts.ORDER_LIST_TYPE_HISTORY_ORDERS) {
                history.setOnDate(data.readInt());
                history.setTotalSum(data.readFloat());
                history.setListName("Архив заказов " + TaxiMasterDriver.extractUNIXDate(history.getOnDate()));
                show(history, readOrders(data, false));
            }
            break;
        case Consts.UNI_EXTRA_ORDER_FINISHED_BY_DISP:
            dropOrder("Заказ завершён диспетчером.");
            break;
        case Consts.UNI_EXTRA_RESEND_CHANGED_ORDER:
            OrderListItem changed = readOrder(data);
            if (TaxiMasterDriver.isOrderOnBoard() && changed.getID() == midlet.getCurrentOrder().getID()) {
                midlet.getCurrentOrder().copy(changed);
                midlet.applyChangedOrder();
            }
            break;
        case Consts.UNI_EXTRA_RECALCED_ORDER_COST:
            midlet.showRecalcOrderCost(data.readInt(), data.readFloat());
            break;
        case Consts.UNI_EXTRA_MESSAGE_TEMPLATES:
            // The version, then the templates; "..." ends the list to keep the text typed.
            MessageList messageList = midlet.getMessageList();
            messageList.setVersion(data.readInt());
            Vector texts = split(readString(data));
            if (!texts.contains("...")) {
                texts.addElement("...");
            }
            Vector templates = new Vector();
            for (int i = 0; i < texts.size(); i++) {
                templates.addElement(new ListItem(i, (String) texts.elementAt(i)));
            }
            show(messageList, templates);
            messageList.saveTemplates();
            break;
        case Consts.UNI_EXTRA_GPRS_NEWS_LIST:
            // The version, then each item's ID, change version and head.
            NewsList newsList = midlet.getNewsList();
            newsList.setVersion(data.readInt());
            newsList.clearTempNewsList();
            for (int n = data.readUnsignedShort(); n > 0; n--) {
                newsList.addToTempList(data.readInt(), data.readInt(), readString(data));
            }
            newsList.updateNews();
            break;
        case Consts.UNI_EXTRA_GPRS_NEWS_ITEM_REQ:
            // An item asked for: ID, created and changed in Unix seconds, head and body.
            int newsID = data.readInt();
            midlet.showNewsItem(data.readInt(), data.readInt(), readString(data), readString(data));
            midlet.getNewsList().setNewsItemWasRead(newsID);
            break;
        case Consts.UNI_EXTRA_USE_SMENS:
            TaxiMasterDriver.setUseSmens(data.readByte() != 0);
            rebuildParkingCommands();
            break;
        case Consts.UNI_EXTRA_SHIFTS_PLAN:
            // The day in Unix seconds, then its shifts: ID, name, start, finish, cost, type.
            ShiftsPlanList plan = midlet.getShiftsPlanList();
            plan.clearList();
            plan.setOnTime(data.readInt());
            for (int n = data.readUnsignedShort(); n > 0; n--) {
                plan.addToList(data.readInt(), readString(data), data.readInt(), data.readInt(), data.readFloat(), data.readByte());
            }
            break;
        case Consts.UNI_EXTRA_SHIFTS_HISTORY:
            // The page, the count of pages, then the page's shifts: ID, name, start, finish, cost,
            // state.
            ShiftsHistList shifts = midlet.getShiftsHistList();
            shifts.clearList();
            shifts.curPage = data.readShort();
            shifts.pageCount = data.readShort();
            for (int n = data.readUnsignedShort(); n > 0; n--) {
                shifts.addToList(data.readInt(), readString(data), data.readInt(), data.readInt(), data.readFloat(), data.readByte());
            }
            break;
        case Consts.UNI_EXTRA_SHIFTS_PLAN_EXTRA_INFO:
        case Consts.UNI_EXTRA_SHIFTS_HISTORY_EXTRA_INFO:
            // Each shift's ID, type (0 by the clock) and length in hours.
            for (int n = data.readUnsignedShort(); n > 0; n--) {
                int shiftID = data.readInt();
                byte shiftType = data.readByte();
                byte hours = data.readByte();
                if (extra == Consts.UNI_EXTRA_SHIFTS_PLAN_EXTRA_INFO) {
                    midlet.getShiftsPlanList().addExtraInfoToList(shiftID, shiftType, hours);
                } else {
                    midlet.getShiftsHistList().addExtraInfoToList(shiftID, shiftType, hours);
                }
            }
            midlet.getShiftsPlanList().repaint();
            midlet.getShiftsHistList().repaint();
            break;
        case Consts.UNI_EXTRA_BUY_SHIFT:
            midlet.showBuyShiftResult(data.readByte());
            break;
        case Consts.UNI_EXTRA_SELL_SHIFT:
            midlet.showSellShiftResult(data.readByte());
            break;
        case Consts.UNI_EXTRA_CREW_STATES:
            // The version, then each state: ID, system state, whether the driver may set it, name.
            CrewStatesList crewStates = midlet.getCrewStatesList();
            crewStates.setVersion(data.readInt());
            crewStates.clearCrewStates();
            for (int n = data.readUnsignedShort(); n > 0; n--) {
                crewStates.addToList(data.readInt(), data.readByte(), readString(data), data.readByte() != 0);
            }
            crewStates.saveCrewStates();
            midlet.getParkingList().repaint();
            break;
        case Consts.UNI_EXTRA_CUR_CREW_STATE:
            midlet.setCurCrewState(data.readInt());
            midlet.getParkingList().repaint();
            break;
        case Consts.UNI_EXTRA_MARKETS:
            // The version, then each market: ID, name, type, whether its orders show the name of
            // the taxi that made them, whether they may be queued.
            MarketsStorage markets = TaxiMasterDriver.getMarketsStorage();
            markets.setVersion(data.readInt());
            Vector marketList = new Vector();
            for (int n = data.readUnsignedShort(); n > 0; n--) {
                MarketsStorage.Market market = markets.new Market();
                market.id = data.readInt();
                market.name = readString(data);
                market.type = data.readInt();
                market.showCreatorTaxiName = data.readByte() != 0;
                market.canPutOrdersInQueue = data.readByte() != 0;
                marketList.addElement(market);
            }
            markets.setMarketsList(marketList);
            markets.save();
            break;
        case Consts.UNI_EXTRA_MARKET_TARIFFS:
            // Each market's ID, its tariffs' version and its tariffs: ID, name and parameters
            // (code, description, one of MarketTariffParam's *_PARAM_TYPE, default value).
            MarketTariffsStorage tariffs = TaxiMasterDriver.getMarketTariffsStorage();
            Vector allTariffs = new Vector();
            for (int n = data.readUnsignedShort(); n > 0; n--) {
                MarketTariffsStorage.TaxiMarketTariffs marketTariffs = tariffs.new TaxiMarketTariffs();
                marketTariffs.taxiMarketId = data.readInt();
                marketTariffs.marketTariffsVersion = data.readInt();
                for (int t = data.readUnsignedShort(); t > 0; t--) {
                    MarketTariffsStorage.MarketTariff tariff = tariffs.new MarketTariff();
                    tariff.id = data.readInt();
                    tariff.name = readString(data);
                    for (int k = data.readUnsignedShort(); k > 0; k--) {
                        MarketTariffsStorage.MarketTariffParam param = tariffs.new MarketTariffParam();
                        param.code = readString(data);
                        param.descr = readString(data);
                        param.type = data.readByte();
                        param.defaultValue = readString(data);
                        tariff.tariffParams.addElement(param);
                    }
                    marketTariffs.marketTariffs.addElement(tariff);
                }
                allTariffs.addElement(marketTariffs);
            }
            tariffs.setFullMarketTariffsList(allTariffs);
            tariffs.save();
            break;
        case Consts.UNI_EXTRA_DRIVER_TERM_ACCOUNTS:
            // The accounts, a line each.
            midlet.setTermAccounts(readString(data).replace(Consts.STRING_DELIMITER, '\n'));
            break;
        }
    }

    /**
     * The server has taken the order off the driver; a reason, if any, is told with the refusal
     * sound.
     */
    private void dropOrder(String reason) {
        if (TaxiMasterDriver.isOrderOnBoard()) {
            midlet.setOrderOnBoard(false);
            midlet.setCurrentOrderState(Consts.ORDER_NONE);
            midlet.stopCountDown();
            midlet.stopRefuseTimer();
            midlet.showParkingList();
            if (reason != null) {
                midlet.fireSound(Settings.SOUND_FILE_ORDER_REFUSE);
                midlet.showAlert(reason);
            }
        }
    }

    /**
     * Redraws the current order after its state changed, where the server keeps it on screen.
     */
    private void showCurrentOrderKept() {
        midlet.getParkingList().repaint();
        if (midlet.getDontHideCurrentOrder() && midlet.getNeedShowCurrentOrder()) {
            midlet.showCurrentOrder(0);
        }
    }

    /**
     * The parking menu is built from the server's settings, so it is built again when one
     * changes.
     */
    private void rebuildParkingCommands() {
        midlet.parkingRemoveCommands();
        midlet.parkingAddCommands();
    }

    private static void show(CanvasList list, Vector items) {
        list.prepareListChange();
        list.setList(items);
        list.setListVisible(true);
        list.repaint();
    }

    /**
     * A list of orders: a 2-byte count and the order records, in pickup time order or, when the
     * server's sort type is not 0, in distance order; unsorted they stay as they came.
     */
    private Vector readOrders(DataInputStream data, boolean sorted) throws IOException {
        Vector orders = new Vector();
        for (int n = data.readUnsignedShort(); n > 0; n--) {
            OrderListItem order = readOrder(data);
            int i = 0;
            while (sorted && i < orders.size() && !comesBefore(order, (OrderListItem) orders.elementAt(i))) {
                i++;
            }
            orders.insertElementAt(order, sorted ? i : orders.size());
        }
        return orders;
    }

    private boolean comesBefore(OrderListItem order, OrderListItem other) {
        if (midlet.getOrdersSortType() == Consts.ORDERS_SORT_TYPE_BY_SOURCE_TIME) {
            return order.getSourceTime() < other.getSourceTime();
        }
        return order.getDistFromCrew() < other.getDistFromCrew();
    }

    /**
     * An order record: the int ID; a string with each text field after its Consts.ORDER_DELIM_*
     * marker (source, the client's name, destination, a pre-order's pickup time as "ДД.ММ.ГГ
     * ЧЧ:ММ", tariff, comment, amount, one of the Consts.ORDER_TYPE_* and the client's phone);
     * the strings payer, services and the source's and destination's point descriptions; the
     * bytes system state, client type (0 a legal entity) and flags (1 border, 2 prize, 4
     * pre-order, 8 cash, 16 out of town, 32 from a market); the ints pickup and finish time in
     * Unix seconds; the floats services' sum and percent and the distance from the car in km,
     * negative if unknown. A market's order goes on with the int market ID, the float fixed sum
     * (0 for none), the int tariff ID and the string of the tariff's parameters' values
     * ("<Param><Code>…</Code><Value>…</Value></Param>...").
     */
    private OrderListItem readOrder(DataInputStream data) throws IOException {
        int orderID = data.readInt();
        String text = readString(data);
        String payer = readString(data);
        String services = readString(data);
        String sourceDescription = readString(data);
        String destDescription = readString(data);
        byte state = data.readByte();
        byte clientType = data.readByte();
        byte flags = data.readByte();
        int time = data.readInt();
        int finishTime = data.readInt();
        float servicesSum = data.readFloat();
        float servicesPercent = data.readFloat();
        float distance = data.readFloat();
        String type = field(text, Consts.ORDER_DELIM_TYPE);
        OrderListItem order = new OrderListItem(midlet, orderID, field(text, Consts.ORDER_DELIM_SOURCE), field(text, Consts.ORDER_DELIM_NAME),
                field(text, Consts.ORDER_DELIM_DEST), field(text, Consts.ORDER_DELIM_PRETIME), payer,
                field(text, Consts.ORDER_DELIM_COUTARIFF), field(text, Consts.ORDER_DELIM_COMMENT),
                field(text, Consts.ORDER_DELIM_AMOUNT), type.indexOf(Consts.ORDER_TYPE_OUTCOUNTRY) == 0,
                field(text, Consts.ORDER_DELIM_CLIENT_PHONE), state, time, finishTime, (flags & 1) != 0, (flags & 2) != 0,
                (flags & 4) != 0, services, servicesSum, servicesPercent, sourceDescription, destDescription, clientType,
                (flags & 8) != 0, (flags & 16) != 0, type.indexOf(Consts.ORDER_TYPE_HOURBY) == 0, distance);
        if ((flags & 32) != 0) {
            order.setMarket(data.readInt(), data.readFloat(), data.readInt(), readString(data));
        }
        return order;
    }

    /**
     * The text after marker up to the next order delimiter, "" when the marker is missing.
     */
    private static String field(String text, char marker) {
        int start = text.indexOf(marker) + 1;
        if (start == 0) {
            return "";
        }
        int end = start;
        while (end < text.length() && text.charAt(end) > Consts.ORDER_DELIM_CLIENT_PHONE) {
            end++;
        }
        return text.substring(start, end);
    }

    /**
     * The items of a list joined with Consts.STRING_DELIMITER; "" is no item.
     */
    private static Vector split(String list) {
        Vector items = new Vector();
        for (int start = 0; start < list.length(); ) {
            int end = list.indexOf(Consts.STRING_DELIMITER, start);
            if (end < 0) {
                end = list.length();
            }
            items.addElement(list.substring(start, end));
            start = end + 1;
        }
        return items;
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
            } else {
                int high = WIN1251_80_BF.indexOf(c);
                b[offset + i] = (byte) (high >= 0 ? 0x80 + high : '?');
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
