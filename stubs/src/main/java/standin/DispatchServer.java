package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the taxi dispatch server, which cannot be had here. It speaks the driver
 * terminal's protocol (described at the top of ru.pelbeno.www.Network) on 127.0.0.1, answers from
 * a plain text data file, keeps what the driver's requests change, prints every request it
 * receives and takes a dispatcher's commands typed on its standard input, one a line.
 *
 * Usage: java standin.DispatchServer PORT DATA_FILE
 */
public class DispatchServer {

    // The protocol's codes, as the driver terminal's Consts names them.
    static final byte MSGID_SOFTWARE_VERSION = 0, MSGID_PING = 1, MSGID_AUTH = 4, MSGID_VERSION = 5,
            MSGID_PARKLIST = 6, MSGID_PARKLIST_STATES = 7, MSGID_PARK_INFO = 8, MSGID_PARK_REG = 9,
            MSGID_PARK_ORDERS = 10, MSGID_GET_ORDER = 11, MSGID_ORDER_CANCEL_DRV = 12, MSGID_ORDER_ACCEPTED = 13,
            MSGID_ORDER_TERMINATE = 14, MSGID_ONLINE = 16, MSGID_OFFLINE = 17, MSGID_ORDER_CANCEL_DIS = 19,
            MSGID_ORDER_INCOMING = 20, MSGID_ORDER_DRIVER_CONFIRMED = 21, MSGID_PARK_POSITION = 22,
            MSGID_GET_PREORDER = 24, MSGID_ALARM = 26, MSGID_PROPERTIES = 27, MSGID_ATPLACE = 28, MSGID_INSIDE = 29,
            MSGID_CLIENT_ABSENT = 32, MSGID_ORDER_ANOTHER_DRIVER = 34, MSGID_NEW_FREE_ORDER = 38,
            MSGID_PARKINGS_STATE_DIFF = 40, MSGID_BORDER_ORDER = 41, MSGID_UNIMESSAGE = 43, MSGID_NO_ORDER_AFTER_AUTH = 44,
            MSGID_MESSAGE = 15, MSGID_MESSAGE_DELIV = 18, MSGID_GET_BALANCE = 25;
    static final byte UNI_EXTRA_PHONE_ACCESS = 11, UNI_EXTRA_RESEND_CHANGED_ORDER = 12, UNI_EXTRA_CLIENT_NAME_ACCESS = 29,
            UNI_EXTRA_ALLOW_FAST_TERMINATE_ORDER = 38, UNI_EXTRA_DONT_HIDE_CURRENT_ORDER = 40, UNI_EXTRA_ORDERS_HISTORY = 41,
            UNI_EXTRA_ALLOW_CANCEL_PRIOR_ORDER = 42, UNI_EXTRA_PRIOR_ORDER_CANCEL_DRV = 43, UNI_EXTRA_ALLOW_ORDERS_HISTORY = 48,
            UNI_EXTRA_RECALCED_ORDER_COST = 54, UNI_EXTRA_BLOCK_TIME = 56, UNI_EXTRA_ORDER_FINISHED_BY_DISP = 57,
            UNI_EXTRA_MINUTES_TEMPLATES = 58, UNI_EXTRA_CANCEL_ORDER_REFUSE = 60, UNI_EXTRA_MY_PRIOR_ORDERS_UPDATED = 62,
            UNI_EXRTA_SERVER_TIME = 66, UNI_EXTRA_TARIFF_ACCESS = 71, UNI_EXTRA_PAYMENT_TYPE_ACCESS = 73,
            UNI_EXTRA_ORDERS_SORT_TYPE = 84, UNI_EXTRA_QUEUE_ORDERS_COUNT = 85, UNI_EXTRA_SET_ORDER_IN_QUEUE = 86,
            UNI_EXTRA_SHIFTS_PLAN = 13, UNI_EXTRA_BUY_SHIFT = 14, UNI_EXTRA_SHIFTS_HISTORY = 15, UNI_EXTRA_SELL_SHIFT = 16,
            UNI_EXTRA_USE_SMENS = 23, UNI_EXTRA_SHIFTS_PLAN_EXTRA_INFO = 27, UNI_EXTRA_SHIFTS_HISTORY_EXTRA_INFO = 28,
            UNI_EXTRA_CREW_STATES = 30, UNI_EXTRA_CUR_CREW_STATE = 31, UNI_EXTRA_DRIVER_TERM_ACCOUNTS = 36,
            UNI_EXTRA_MESSAGE_TEMPLATES = 45, UNI_EXTRA_GPRS_NEWS_LIST = 52, UNI_EXTRA_GPRS_NEWS_ITEM_REQ = 53,
            UNI_EXTRA_MARKET_TARIFFS = 89, UNI_EXTRA_MARKETS = 106;
    static final List<String> PARAM_TYPES = Arrays.asList("Unknown", "Currency", "Boolean", "Integer", "Float", "String");
    static final int SHIFTS_A_PAGE = 3;
    static final char STRING_DELIMITER = 4;
    static final char[] ORDER_DELIMITERS = {1, 2, 3, 5, 7, 8, 9, 10, 11};

    // Fields of an order record in the data file.
    static final int LIST = 1, ID = 2, SOURCE = 3, CLIENT = 4, DEST = 5, PICKUP = 6, FINISH = 7, PAYER = 8, TARIFF = 9,
            COMMENT = 10, AMOUNT = 11, TYPE = 12, PHONE = 13, STATE = 14, FLAGS = 15, SERVICES = 16, SERVICES_SUM = 17,
            SERVICES_PERCENT = 18, SOURCE_POINT = 19, DEST_POINT = 20, CLIENT_TYPE = 21, DISTANCE = 22, MARKET = 23,
            FIXED_SUM = 24, MARKET_TARIFF = 25, TARIFF_VALUES = 26;

    static final Charset WIN1251 = Charset.forName("windows-1251");

    /**
     * The data file's records by kind: each line is "kind|field|field|...", '#' starts a comment.
     */
    private final Map<String, List<String[]>> data = new LinkedHashMap<String, List<String[]>>();
    private final ServerSocket serverSocket;
    private final PrintStream log;
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();
    private final Timer timer = new Timer(true);

    // What the driver's requests change.
    private volatile Client driver;
    private int regParkingID = -1;
    private boolean onLine;
    private String[] currentOrder;
    private int currentOrderState;
    private float balance;
    private int crewState;
    private int newsVersion;

    public DispatchServer(String dataFile, int port, PrintStream log) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.trim().length() != 0 && !line.startsWith("#")) {
                String[] fields = line.split("\\|", -1);
                if (!data.containsKey(fields[0])) {
                    data.put(fields[0], new ArrayList<String[]>());
                }
                data.get(fields[0]).add(fields);
            }
        }
        this.log = log;
        balance = Float.parseFloat(record("balance")[1]);
        crewState = Integer.parseInt(record("curcrewstate")[1]);
        newsVersion = Integer.parseInt(record("newsversion")[1]);
        serverSocket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        DispatchServer server = new DispatchServer(args[1], Integer.parseInt(args[0]), out);
        server.start();
        out.println("Dispatch stand-in on 127.0.0.1:" + server.getPort() + "; type a command, 'help' lists them.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            out.println(server.command(line.trim()));
        }
        server.stop();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Accepts drivers on a daemon thread, each connection on a thread of its own.
     */
    public void start() {
        Thread accept = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Client client = new Client(serverSocket.accept());
                        clients.add(client);
                        Thread thread = new Thread(client);
                        thread.setDaemon(true);
                        thread.start();
                    }
                } catch (IOException e) {
                    // The socket was closed by stop().
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Stops listening and drops the drivers connected.
     */
    public void stop() throws IOException {
        serverSocket.close();
        for (Client client : clients) {
            client.close();
        }
    }

    /**
     * Carries out one typed dispatcher's command and returns what to print.
     */
    public synchronized String command(String line) {
        String[] words = line.split(" ", 2);
        String argument = words.length > 1 ? words[1] : "";
        Client client = driver;
        try {
            if (words[0].equals("offer") && client != null) {
                String[] args = argument.split(" ");
                String[] order = order(Integer.parseInt(args[0]));
                if (order == null) {
                    return "no order " + args[0];
                }
                final int delay = args.length > 1 ? Integer.parseInt(args[1]) : 30;
                final String[] offered = order;
                currentOrder = order;
                currentOrderState = 0;
                client.send(MSGID_ORDER_INCOMING, (short) delay, order(order));
                timer.schedule(new TimerTask() {
                    public void run() {
                        withdraw(offered);
                    }
                }, delay * 1000L);
                return "-> ORDER_INCOMING " + order[ID] + " for " + delay + " s";
            } else if (words[0].equals("cancel") && client != null && currentOrder != null) {
                client.send(MSGID_ORDER_CANCEL_DIS, Integer.valueOf(currentOrder[ID]));
                currentOrder = null;
                return "-> ORDER_CANCEL_DIS";
            } else if (words[0].equals("finish") && client != null && currentOrder != null) {
                client.send(MSGID_UNIMESSAGE, UNI_EXTRA_ORDER_FINISHED_BY_DISP, Integer.valueOf(currentOrder[ID]));
                toHistory(currentOrder, 2, currentOrder[AMOUNT]);
                currentOrder = null;
                return "-> ORDER_FINISHED_BY_DISP";
            } else if (words[0].equals("change") && client != null && currentOrder != null) {
                currentOrder[DEST] = argument;
                client.send(MSGID_UNIMESSAGE, UNI_EXTRA_RESEND_CHANGED_ORDER, order(currentOrder));
                return "-> RESEND_CHANGED_ORDER, destination " + argument;
            } else if (words[0].equals("cost") && client != null && currentOrder != null) {
                client.send(MSGID_UNIMESSAGE, UNI_EXTRA_RECALCED_ORDER_COST, Integer.valueOf(currentOrder[ID]), Float.valueOf(argument));
                return "-> RECALCED_ORDER_COST " + argument;
            } else if (words[0].equals("newfree") && client != null) {
                client.send(MSGID_NEW_FREE_ORDER);
                return "-> NEW_FREE_ORDER";
            } else if (words[0].equals("message") && client != null) {
                client.send(MSGID_MESSAGE, argument);
                return "-> MESSAGE " + argument;
            } else if (words[0].equals("news") && client != null) {
                String[] idAndHead = argument.split(" ", 2);
                String[] item = null;
                for (String[] news : records("news")) {
                    item = news[1].equals(idAndHead[0]) ? news : item;
                }
                if (item == null) {
                    item = new String[] {"news", idAndHead[0], "0", "0", "0", "", idAndHead[1]};
                    data.get("news").add(item);
                }
                item[2] = Integer.toString(Integer.parseInt(item[2]) + 1);
                item[4] = "0";
                item[5] = idAndHead[1];
                newsVersion++;
                client.send(MSGID_UNIMESSAGE, UNI_EXTRA_GPRS_NEWS_LIST, newsList());
                return "-> GPRS_NEWS_LIST version " + newsVersion + ", item " + item[1] + " changed";
            } else if (words[0].equals("state") && client != null) {
                crewState = Integer.parseInt(argument);
                client.send(MSGID_UNIMESSAGE, UNI_EXTRA_CUR_CREW_STATE, crewState);
                return "-> CUR_CREW_STATE " + crewState;
            } else if (words[0].equals("block") && client != null) {
                client.send(MSGID_UNIMESSAGE, UNI_EXTRA_BLOCK_TIME, Integer.valueOf(argument));
                client.close();
                return "-> BLOCK_TIME " + argument + " min, and the link dropped";
            }
        } catch (IOException e) {
            return "the driver's link failed: " + e.getMessage();
        } catch (RuntimeException e) {
            return "bad command: " + e;
        }
        return "Commands, for the driver logged in:\n"
                + "  offer ORDER_ID [SECONDS]  offer an order for that long (30 s), then withdraw it\n"
                + "  cancel | finish           cancel or finish the driver's order\n"
                + "  change DESTINATION        resend the driver's order with a new destination\n"
                + "  cost SUM                  send the recalculated cost of the driver's order\n"
                + "  newfree                   announce a new free order\n"
                + "  message TEXT              send the driver a message\n"
                + "  news ID HEAD              add a news item or change its head\n"
                + "  state CREW_STATE_ID       set the driver's crew state\n"
                + "  block MINUTES             block the driver for that long";
    }

    /**
     * An offer the driver has not answered in time is taken back, as if he had refused it.
     */
    private synchronized void withdraw(String[] offered) {
        Client client = driver;
        if (currentOrder == offered && currentOrderState == 0 && client != null) {
            currentOrder = null;
            print("offer of order " + offered[ID] + " not answered");
            try {
                client.send(MSGID_ORDER_CANCEL_DRV, Integer.valueOf(offered[ID]));
            } catch (IOException e) {
            }
        }
    }

    /**
     * The one record of a kind, or null.
     */
    String[] record(String kind) {
        return data.containsKey(kind) ? data.get(kind).get(0) : null;
    }

    List<String[]> records(String kind) {
        return data.containsKey(kind) ? data.get(kind) : new ArrayList<String[]>();
    }

    String[] order(int orderID) {
        for (String[] order : records("order")) {
            if (Integer.parseInt(order[ID]) == orderID) {
                return order;
            }
        }
        return null;
    }

    List<String[]> orders(String list) {
        List<String[]> orders = new ArrayList<String[]>();
        for (String[] order : records("order")) {
            if (order[LIST].equals(list)) {
                orders.add(order);
            }
        }
        return orders;
    }

    /**
     * Wall-clock seconds of this machine's zone, as the driver terminal takes the server's times.
     */
    static int localNow() {
        long now = System.currentTimeMillis();
        return (int) ((now + TimeZone.getDefault().getOffset(now)) / 1000);
    }

    static int today() {
        return localNow() / 86400 * 86400;
    }

    /**
     * The pickup time in wall-clock seconds: minutes from now, or for the history of N days ago
     * ("history-N") minutes after that day's midnight.
     */
    static int time(String[] order, int field) {
        int minutes = Integer.parseInt(order[field]);
        if (order[LIST].startsWith("history-")) {
            return today() - 86400 * Integer.parseInt(order[LIST].substring(8)) + minutes * 60;
        }
        return localNow() + minutes * 60;
    }

    void toHistory(String[] order, int state, String amount) {
        order[LIST] = "history-0";
        order[STATE] = Integer.toString(state);
        order[AMOUNT] = amount;
        order[FINISH] = Integer.toString((localNow() - today()) / 60);
    }

    /**
     * An order record as Network.readOrder reads it.
     */
    Object[] order(String[] order) {
        String[] text = {order[SOURCE], order[CLIENT], order[DEST], "", order[TARIFF], order[COMMENT], order[AMOUNT],
                order[TYPE], order[PHONE]};
        int flags = Integer.parseInt(order[FLAGS]);
        if ((flags & 4) != 0) {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            text[3] = format.format(new Date(time(order, PICKUP) * 1000L));
        }
        StringBuilder marked = new StringBuilder();
        for (int i = 0; i < text.length; i++) {
            marked.append(ORDER_DELIMITERS[i]).append(text[i]);
        }
        Object[] record = {Integer.valueOf(order[ID]), marked.toString(), order[PAYER], order[SERVICES], order[SOURCE_POINT],
                order[DEST_POINT], Byte.valueOf(order[STATE]), Byte.valueOf(order[CLIENT_TYPE]), (byte) flags,
                time(order, PICKUP), order[FINISH].length() == 0 ? 0 : time(order, FINISH), Float.valueOf(order[SERVICES_SUM]),
                Float.valueOf(order[SERVICES_PERCENT]), Float.valueOf(order[DISTANCE])};
        if ((flags & 32) == 0) {
            return record;
        }
        return new Object[] {record, Integer.valueOf(order[MARKET]), Float.valueOf(order[FIXED_SUM]),
                Integer.valueOf(order[MARKET_TARIFF]), order[TARIFF_VALUES]};
    }

    /**
     * A list of orders: the count, then each order's record.
     */
    Object[] orderList(List<String[]> orders) {
        List<Object> fields = new ArrayList<Object>();
        fields.add((short) orders.size());
        for (String[] order : orders) {
            fields.add(order(order));
        }
        return fields.toArray();
    }

    /**
     * The call signs of the cars on a parking, with the driver's car last while it stands there.
     */
    List<String> cars(int parkingID) {
        List<String> cars = new ArrayList<String>();
        for (String[] parking : records("parking")) {
            if (Integer.parseInt(parking[1]) == parkingID && parking[3].length() != 0) {
                for (String car : parking[3].split(",")) {
                    cars.add(car);
                }
            }
        }
        if (parkingID == regParkingID) {
            cars.add(record("driver")[2]);
        }
        return cars;
    }

    /**
     * Each parking's ID, its name if withNames, and its counts of cars and orders.
     */
    Object[] parkings(boolean withNames) {
        List<Object> fields = new ArrayList<Object>();
        fields.add((short) records("parking").size());
        for (String[] parking : records("parking")) {
            fields.add(Integer.valueOf(parking[1]));
            if (withNames) {
                fields.add(parking[2]);
            }
            fields.add((short) cars(Integer.parseInt(parking[1])).size());
            fields.add((short) orders(parking[1]).size());
        }
        return fields.toArray();
    }

    /**
     * The versions of the markets' tariffs, "market ID:version" items as Network sends them.
     */
    String tariffVersions() {
        List<String> versions = new ArrayList<String>();
        for (String[] tariffs : records("markettariffs")) {
            versions.add(tariffs[1] + ":" + tariffs[2]);
        }
        return String.join(String.valueOf(STRING_DELIMITER), versions);
    }

    /**
     * Each market's ID, tariffs' version and tariffs, with their parameters as Network reads them.
     */
    Object[] marketTariffs() {
        List<Object> fields = new ArrayList<Object>();
        fields.add((short) records("markettariffs").size());
        for (String[] market : records("markettariffs")) {
            fields.add(Integer.valueOf(market[1]));
            fields.add(Integer.valueOf(market[2]));
            List<String[]> tariffs = new ArrayList<String[]>();
            for (String[] tariff : records("markettariff")) {
                if (tariff[1].equals(market[1])) {
                    tariffs.add(tariff);
                }
            }
            fields.add((short) tariffs.size());
            for (String[] tariff : tariffs) {
                fields.add(Integer.valueOf(tariff[2]));
                fields.add(tariff[3]);
                String[] params = tariff[4].split(";");
                fields.add((short) params.length);
                for (String param : params) {
                    String[] parts = param.split(":", 4);
                    fields.add(parts[0]);
                    fields.add(parts[1]);
                    fields.add((byte) PARAM_TYPES.indexOf(parts[2]));
                    fields.add(parts[3]);
                }
            }
        }
        return fields.toArray();
    }

    /**
     * The news list: its version and each item's ID, change version and head.
     */
    Object[] newsList() {
        List<Object> fields = new ArrayList<Object>();
        fields.add(newsVersion);
        fields.add((short) records("news").size());
        for (String[] news : records("news")) {
            fields.add(Integer.valueOf(news[1]));
            fields.add(Integer.valueOf(news[2]));
            fields.add(news[5]);
        }
        return fields.toArray();
    }

    /**
     * The shifts of a list: "plan-N", N days from today, or "history", newest first.
     */
    List<String[]> shifts(String list) {
        List<String[]> shifts = new ArrayList<String[]>();
        for (String[] shift : records("shift")) {
            if (shift[1].equals(list)) {
                shifts.add(shift);
            }
        }
        return shifts;
    }

    /**
     * Shifts as Network reads them: the count, then each one's ID, name, start and finish in
     * wall-clock seconds, cost, and its type (plans) or state (history); or, for the extra
     * information, each one's ID, kind and hours.
     */
    Object[] shiftList(List<String[]> shifts, boolean extraInfo) {
        List<Object> fields = new ArrayList<Object>();
        fields.add((short) shifts.size());
        for (String[] shift : shifts) {
            fields.add(Integer.valueOf(shift[2]));
            if (extraInfo) {
                fields.add(Byte.valueOf(shift[8]));
                fields.add(Byte.valueOf(shift[9]));
            } else {
                int day = today() + (shift[1].startsWith("plan-") ? 86400 * Integer.parseInt(shift[1].substring(5)) : 0);
                fields.add(shift[3]);
                fields.add(day + Integer.parseInt(shift[4]) * 60);
                fields.add(day + Integer.parseInt(shift[5]) * 60);
                fields.add(Float.valueOf(shift[6]));
                fields.add(Byte.valueOf(shift[7]));
            }
        }
        return fields.toArray();
    }

    /**
     * 0 bought, 1 no such shift, 3 too little balance, 8 bought already.
     */
    byte buyShift(int shiftID) {
        for (String[] shift : records("shift")) {
            if (Integer.parseInt(shift[2]) == shiftID && shift[1].equals("history")) {
                return 8;
            }
        }
        for (String[] shift : records("shift")) {
            if (Integer.parseInt(shift[2]) == shiftID) {
                if (Float.parseFloat(shift[6]) > balance) {
                    return 3;
                }
                balance -= Float.parseFloat(shift[6]);
                shift[7] = "1";
                int days = Integer.parseInt(shift[1].substring(5));
                String[] bought = shift.clone();
                bought[1] = "history";
                bought[4] = Integer.toString(Integer.parseInt(shift[4]) + days * 1440);
                bought[5] = Integer.toString(Integer.parseInt(shift[5]) + days * 1440);
                bought[7] = "0";
                data.get("shift").add(0, bought);
                return 0;
            }
        }
        return 1;
    }

    /**
     * 0 returned, 1 when it is not a new shift the driver may return.
     */
    byte sellShift(int shiftID) {
        for (String[] shift : records("shift")) {
            if (Integer.parseInt(shift[2]) == shiftID && shift[1].equals("history") && shift[7].equals("0")) {
                data.get("shift").remove(shift);
                balance += Float.parseFloat(shift[6]);
                for (String[] planned : records("shift")) {
                    planned[7] = Integer.parseInt(planned[2]) == shiftID ? "0" : planned[7];
                }
                return 0;
            }
        }
        return 1;
    }

    void print(String text) {
        log.println(text);
    }

    /**
     * One connected driver: reads its requests, prints each and answers it.
     */
    class Client implements Runnable {

        private final Socket socket;
        private DataOutputStream out;

        Client(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                print("driver connected from port " + socket.getPort());
                while (true) {
                    byte msgID = in.readByte();
                    byte[] payload = new byte[in.readUnsignedShort()];
                    in.readFully(payload);
                    synchronized (DispatchServer.this) {
                        receive(msgID, new DataInputStream(new ByteArrayInputStream(payload)));
                    }
                }
            } catch (IOException e) {
                print("driver disconnected");
            }
            close();
            clients.remove(this);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        private void receive(byte msgID, DataInputStream p) throws IOException {
            if (msgID == MSGID_UNIMESSAGE) {
                receiveUni(p.readByte(), p);
                return;
            }
            switch (msgID) {
            case MSGID_SOFTWARE_VERSION:
                print("<- SOFTWARE_VERSION platform=" + p.readByte() + " software=" + p.readByte() + " version=" + p.readInt());
                break;
            case MSGID_VERSION:
                print("<- VERSION protocol=" + p.readShort() + " extra=" + p.readShort());
                break;
            case MSGID_AUTH:
                auth(p.readInt(), p.readInt(), p.readInt(), p);
                break;
            case MSGID_PING:
                print("<- PING");
                send(MSGID_PING);
                break;
            case MSGID_PARK_ORDERS:
                int list = p.readInt();
                print("<- PARK_ORDERS " + (list == -1 ? "free" : list == -2 ? "free pre-orders" : "parking " + list));
                send(MSGID_PARK_ORDERS, orderList(orders(list == -1 ? "free" : list == -2 ? "prefree" : Integer.toString(list))));
                break;
            case MSGID_PARK_INFO:
                int parkingID = p.readInt();
                print("<- PARK_INFO parking " + parkingID);
                send(MSGID_PARK_INFO, String.join(String.valueOf(STRING_DELIMITER), cars(parkingID)));
                break;
            case MSGID_PARK_REG:
                regParkingID = p.readInt();
                print("<- PARK_REG parking " + regParkingID);
                send(MSGID_PARK_REG, regParkingID);
                if (regParkingID != -1) {
                    send(MSGID_PARK_POSITION, (short) cars(regParkingID).size());
                }
                send(MSGID_PARKLIST_STATES, parkings(false));
                break;
            case MSGID_ONLINE:
            case MSGID_OFFLINE:
                onLine = msgID == MSGID_ONLINE;
                print(onLine ? "<- ONLINE" : "<- OFFLINE");
                send(msgID);
                break;
            case MSGID_GET_ORDER:
                takeOrder(p.readInt(), p.readByte());
                break;
            case MSGID_ORDER_DRIVER_CONFIRMED:
                int orderID = p.readInt();
                byte minutes = p.readByte();
                print("<- ORDER_DRIVER_CONFIRMED order " + orderID + ", " + minutes + " min");
                if (currentOrder != null && Integer.parseInt(currentOrder[ID]) == orderID) {
                    currentOrder[LIST] = "taken";
                    currentOrderState = 2;
                    send(MSGID_ORDER_ACCEPTED, orderID, minutes);
                }
                break;
            case MSGID_GET_PREORDER:
                String[] preOrder = order(p.readInt());
                print("<- GET_PREORDER order " + preOrder[ID]);
                if (!preOrder[LIST].equals("prefree") || preOrder[STATE].equals("1")) {
                    send(MSGID_ORDER_ANOTHER_DRIVER, Integer.valueOf(preOrder[ID]));
                } else {
                    preOrder[LIST] = "mine";
                    send(MSGID_UNIMESSAGE, UNI_EXTRA_MY_PRIOR_ORDERS_UPDATED, orderList(orders("mine")));
                }
                break;
            case MSGID_ORDER_CANCEL_DRV:
                print("<- ORDER_CANCEL_DRV order " + p.readInt());
                if (currentOrder != null) {
                    // An order the driver had taken goes back to the free orders.
                    if (currentOrder[LIST].equals("taken")) {
                        currentOrder[LIST] = "free";
                    }
                    send(MSGID_ORDER_CANCEL_DRV, Integer.valueOf(currentOrder[ID]));
                    currentOrder = null;
                }
                break;
            case MSGID_ORDER_TERMINATE:
                orderID = p.readInt();
                byte result = p.readByte();
                float amount = p.readFloat();
                print("<- ORDER_TERMINATE order " + orderID + (result == 1 ? " done" : " failed") + ", amount " + amount);
                if (currentOrder != null) {
                    toHistory(currentOrder, result == 1 ? 2 : 3, amount >= 0 ? Float.toString(amount) : currentOrder[AMOUNT]);
                    currentOrder = null;
                    send(MSGID_ORDER_TERMINATE, orderID);
                }
                break;
            case MSGID_ATPLACE:
            case MSGID_INSIDE:
            case MSGID_CLIENT_ABSENT:
                orderID = p.readInt();
                print("<- " + (msgID == MSGID_ATPLACE ? "ATPLACE" : msgID == MSGID_INSIDE ? "INSIDE" : "CLIENT_ABSENT") + " order " + orderID);
                if (msgID != MSGID_CLIENT_ABSENT) {
                    currentOrderState = msgID == MSGID_ATPLACE ? 3 : 4;
                }
                send(msgID, orderID);
                break;
            case MSGID_BORDER_ORDER:
                byte action = p.readByte();
                print("<- BORDER_ORDER " + (action == 0 ? "start" : "finish, amount " + p.readFloat()));
                break;
            case MSGID_ALARM:
                print("<- ALARM");
                send(MSGID_ALARM);
                break;
            case MSGID_MESSAGE:
                String message = readString(p);
                print("<- MESSAGE " + message);
                send(MSGID_MESSAGE_DELIV, message);
                break;
            case MSGID_GET_BALANCE:
                print("<- GET_BALANCE");
                send(MSGID_GET_BALANCE, balance);
                break;
            default:
                print("<- message " + msgID + ", " + p.available() + " bytes");
            }
        }

        private void receiveUni(byte extra, DataInputStream p) throws IOException {
            int day;
            switch (extra) {
            case UNI_EXTRA_SET_ORDER_IN_QUEUE:
                print("<- SET_ORDER_IN_QUEUE order " + p.readInt());
                break;
            case UNI_EXTRA_PRIOR_ORDER_CANCEL_DRV:
                String[] preOrder = order(p.readInt());
                print("<- PRIOR_ORDER_CANCEL_DRV order " + preOrder[ID]);
                preOrder[LIST] = "prefree";
                send(MSGID_UNIMESSAGE, UNI_EXTRA_MY_PRIOR_ORDERS_UPDATED, orderList(orders("mine")));
                break;
            case UNI_EXTRA_ORDERS_HISTORY:
                day = p.readInt();
                print("<- ORDERS_HISTORY " + (day == 0 ? "today" : "day " + day));
                day = day == 0 ? today() : day;
                List<String[]> orders = orders("history-" + (today() - day) / 86400);
                float total = 0;
                for (String[] order : orders) {
                    total += order[STATE].equals("2") ? Float.parseFloat(order[AMOUNT]) : 0;
                }
                send(MSGID_UNIMESSAGE, UNI_EXTRA_ORDERS_HISTORY, day, total, orderList(orders));
                break;
            case UNI_EXTRA_GPRS_NEWS_ITEM_REQ:
                int newsID = p.readInt();
                print("<- GPRS_NEWS_ITEM_REQ news " + newsID);
                for (String[] news : records("news")) {
                    if (Integer.parseInt(news[1]) == newsID) {
                        send(MSGID_UNIMESSAGE, UNI_EXTRA_GPRS_NEWS_ITEM_REQ, newsID, localNow() - 60 * Integer.parseInt(news[3]),
                                localNow() - 60 * Integer.parseInt(news[4]), news[5], news[6]);
                    }
                }
                break;
            case UNI_EXTRA_SHIFTS_PLAN:
                day = p.readInt();
                print("<- SHIFTS_PLAN " + (day == 0 ? "today" : "day " + day));
                day = day == 0 ? today() : day / 86400 * 86400;
                List<String[]> plan = shifts("plan-" + (day - today()) / 86400);
                send(MSGID_UNIMESSAGE, UNI_EXTRA_SHIFTS_PLAN, day, shiftList(plan, false));
                send(MSGID_UNIMESSAGE, UNI_EXTRA_SHIFTS_PLAN_EXTRA_INFO, shiftList(plan, true));
                break;
            case UNI_EXTRA_SHIFTS_HISTORY:
                int page = p.readInt();
                print("<- SHIFTS_HISTORY page " + page);
                List<String[]> history = shifts("history");
                List<String[]> onPage = history.subList(Math.min(page * SHIFTS_A_PAGE, history.size()),
                        Math.min((page + 1) * SHIFTS_A_PAGE, history.size()));
                send(MSGID_UNIMESSAGE, UNI_EXTRA_SHIFTS_HISTORY, (short) page,
                        (short) ((history.size() + SHIFTS_A_PAGE - 1) / SHIFTS_A_PAGE), shiftList(onPage, false));
                send(MSGID_UNIMESSAGE, UNI_EXTRA_SHIFTS_HISTORY_EXTRA_INFO, shiftList(onPage, true));
                break;
            case UNI_EXTRA_BUY_SHIFT:
                int shiftID = p.readInt();
                byte result = buyShift(shiftID);
                print("<- BUY_SHIFT shift " + shiftID + ", result " + result);
                send(MSGID_UNIMESSAGE, UNI_EXTRA_BUY_SHIFT, result);
                break;
            case UNI_EXTRA_SELL_SHIFT:
                shiftID = p.readInt();
                result = sellShift(shiftID);
                print("<- SELL_SHIFT shift " + shiftID + ", result " + result);
                send(MSGID_UNIMESSAGE, UNI_EXTRA_SELL_SHIFT, result);
                break;
            case UNI_EXTRA_CUR_CREW_STATE:
                crewState = p.readInt();
                print("<- CUR_CREW_STATE " + crewState);
                send(MSGID_UNIMESSAGE, UNI_EXTRA_CUR_CREW_STATE, crewState);
                break;
            default:
                print("<- unimessage " + extra + ", " + p.available() + " bytes");
            }
        }

        /**
         * An order the driver asks for is his unless another driver has it (state 1) or it is
         * gone.
         */
        private void takeOrder(int orderID, byte minutes) throws IOException {
            String[] order = order(orderID);
            print("<- GET_ORDER order " + orderID + ", " + (minutes == -1 ? "by time" : minutes + " min"));
            if (order == null || order[STATE].equals("1") || order[LIST].startsWith("history") || order[LIST].equals("mine")) {
                send(MSGID_ORDER_ANOTHER_DRIVER, orderID);
                return;
            }
            String list = order[LIST];
            order[LIST] = "taken";
            currentOrder = order;
            currentOrderState = 2;
            send(MSGID_ORDER_ACCEPTED, orderID, minutes);
            if (!list.equals("free") && !list.equals("prefree")) {
                List<Object> diff = new ArrayList<Object>();
                diff.add((short) 1);
                diff.add(Integer.valueOf(list));
                diff.add((short) cars(Integer.parseInt(list)).size());
                diff.add((short) orders(list).size());
                send(MSGID_PARKINGS_STATE_DIFF, diff.toArray());
            }
        }

        /**
         * The driver ID and car must be the data file's, and the password value the hashCode of
         * its password, as the driver terminal stores it. An accepted driver gets the server's
         * settings and the state the server keeps for him.
         */
        private void auth(int driverID, int carID, int password, DataInputStream p) throws IOException {
            String[] login = record("driver");
            int templates = p.readInt();
            int news = p.readInt();
            int crewStates = p.readInt();
            int markets = p.readInt();
            String tariffs = readString(p);
            print("<- AUTH driver=" + driverID + " car=" + carID + " password=" + password
                    + " versions: templates=" + templates + " news=" + news + " crew states=" + crewStates
                    + " markets=" + markets + " market tariffs=" + tariffs.replace(STRING_DELIMITER, ','));
            if (driverID != Integer.parseInt(login[1]) || carID != Integer.parseInt(login[2])
                    || password != login[3].hashCode()) {
                print("-> AUTH refused");
                send(MSGID_AUTH, (byte) 1);
                close();
                return;
            }
            print("-> AUTH accepted");
            driver = this;
            send(MSGID_AUTH, (byte) 0);
            String[] properties = record("properties");
            send(MSGID_PROPERTIES, Byte.valueOf(properties[1]), Byte.valueOf(properties[2]), Byte.valueOf(properties[3]),
                    Byte.valueOf(properties[4]), properties[5]);
            String[] access = record("access");
            send(MSGID_UNIMESSAGE, UNI_EXTRA_PHONE_ACCESS, Byte.valueOf(access[1]));
            send(MSGID_UNIMESSAGE, UNI_EXTRA_CLIENT_NAME_ACCESS, Byte.valueOf(access[2]));
            send(MSGID_UNIMESSAGE, UNI_EXTRA_TARIFF_ACCESS, Byte.valueOf(access[3]));
            send(MSGID_UNIMESSAGE, UNI_EXTRA_PAYMENT_TYPE_ACCESS, Byte.valueOf(access[4]));
            String[] flags = record("flags");
            send(MSGID_UNIMESSAGE, UNI_EXTRA_ALLOW_FAST_TERMINATE_ORDER, Byte.valueOf(flags[2]));
            send(MSGID_UNIMESSAGE, UNI_EXTRA_DONT_HIDE_CURRENT_ORDER, Byte.valueOf(flags[3]));
            send(MSGID_UNIMESSAGE, UNI_EXTRA_ALLOW_ORDERS_HISTORY, Byte.valueOf(flags[4]));
            send(MSGID_UNIMESSAGE, UNI_EXTRA_ALLOW_CANCEL_PRIOR_ORDER, Byte.valueOf(flags[5]));
            send(MSGID_UNIMESSAGE, UNI_EXTRA_CANCEL_ORDER_REFUSE, Byte.valueOf(flags[6]));
            send(MSGID_UNIMESSAGE, UNI_EXTRA_QUEUE_ORDERS_COUNT, Integer.valueOf(flags[7]));
            send(MSGID_UNIMESSAGE, UNI_EXTRA_ORDERS_SORT_TYPE, Byte.valueOf(flags[8]));
            List<Object> minutes = new ArrayList<Object>();
            for (int i = 1; i < record("minutes").length; i++) {
                minutes.add(Byte.valueOf(record("minutes")[i]));
            }
            send(MSGID_UNIMESSAGE, UNI_EXTRA_MINUTES_TEMPLATES, minutes.toArray());
            send(MSGID_UNIMESSAGE, UNI_EXRTA_SERVER_TIME, (localNow() - today()) * 1000);
            send(MSGID_PARKLIST, parkings(true));
            send(MSGID_PARK_REG, regParkingID);
            if (regParkingID != -1) {
                send(MSGID_PARK_POSITION, (short) cars(regParkingID).size());
            }
            send(onLine ? MSGID_ONLINE : MSGID_OFFLINE);
            send(MSGID_UNIMESSAGE, UNI_EXTRA_MY_PRIOR_ORDERS_UPDATED, orderList(orders("mine")));
            if (currentOrder == null) {
                send(MSGID_NO_ORDER_AFTER_AUTH);
            }
            send(MSGID_UNIMESSAGE, UNI_EXTRA_USE_SMENS, Byte.valueOf(flags[1]));
            send(MSGID_UNIMESSAGE, UNI_EXTRA_DRIVER_TERM_ACCOUNTS, joined(record("termaccounts"), 1));
            // A list goes only to a driver whose stored copy is of another version.
            String[] messages = record("templates");
            if (templates != Integer.parseInt(messages[1])) {
                print("-> MESSAGE_TEMPLATES version " + messages[1]);
                send(MSGID_UNIMESSAGE, UNI_EXTRA_MESSAGE_TEMPLATES, Integer.valueOf(messages[1]), joined(messages, 2));
            }
            if (news != newsVersion) {
                print("-> GPRS_NEWS_LIST version " + newsVersion);
                send(MSGID_UNIMESSAGE, UNI_EXTRA_GPRS_NEWS_LIST, newsList());
            }
            if (crewStates != Integer.parseInt(record("crewstates")[1])) {
                print("-> CREW_STATES version " + record("crewstates")[1]);
                List<Object> fields = new ArrayList<Object>();
                fields.add(Integer.valueOf(record("crewstates")[1]));
                fields.add((short) records("crewstate").size());
                for (String[] state : records("crewstate")) {
                    fields.add(Integer.valueOf(state[1]));
                    fields.add(Byte.valueOf(state[2]));
                    fields.add(state[4]);
                    fields.add(Byte.valueOf(state[3]));
                }
                send(MSGID_UNIMESSAGE, UNI_EXTRA_CREW_STATES, fields.toArray());
            }
            if (markets != Integer.parseInt(record("marketsversion")[1])) {
                print("-> MARKETS version " + record("marketsversion")[1]);
                List<Object> fields = new ArrayList<Object>();
                fields.add(Integer.valueOf(record("marketsversion")[1]));
                fields.add((short) records("market").size());
                for (String[] market : records("market")) {
                    fields.add(Integer.valueOf(market[1]));
                    fields.add(market[2]);
                    fields.add(Integer.valueOf(market[3]));
                    fields.add(Byte.valueOf(market[4]));
                    fields.add(Byte.valueOf(market[5]));
                }
                send(MSGID_UNIMESSAGE, UNI_EXTRA_MARKETS, fields.toArray());
            }
            if (!tariffs.equals(tariffVersions())) {
                print("-> MARKET_TARIFFS versions " + tariffVersions().replace(STRING_DELIMITER, ','));
                send(MSGID_UNIMESSAGE, UNI_EXTRA_MARKET_TARIFFS, marketTariffs());
            }
            send(MSGID_UNIMESSAGE, UNI_EXTRA_CUR_CREW_STATE, crewState);
        }

        /**
         * A record's fields from the first one on, joined as a list of strings.
         */
        private String joined(String[] record, int first) {
            return String.join(String.valueOf(STRING_DELIMITER), Arrays.asList(record).subList(first, record.length));
        }

        private String readString(DataInputStream p) throws IOException {
            byte[] b = new byte[p.readUnsignedShort()];
            p.readFully(b);
            return new String(b, WIN1251);
        }

        /**
         * Writes one message as Network reads it: a Byte, Short, Integer or Float field as its
         * bytes, a String as its length and Windows-1251 bytes, an Object[] as its fields.
         */
        synchronized void send(byte msgID, Object... fields) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            write(new DataOutputStream(buffer), fields);
            out.writeByte(msgID);
            out.writeShort(buffer.size());
            out.write(buffer.toByteArray());
            out.flush();
        }

        private void write(DataOutputStream payload, Object[] fields) throws IOException {
            for (Object field : fields) {
                if (field instanceof Object[]) {
                    write(payload, (Object[]) field);
                } else if (field instanceof Byte) {
                    payload.writeByte((Byte) field);
                } else if (field instanceof Short) {
                    payload.writeShort((Short) field);
                } else if (field instanceof Integer) {
                    payload.writeInt((Integer) field);
                } else if (field instanceof Float) {
                    payload.writeFloat((Float) field);
                } else {
                    byte[] b = ((String) field).getBytes(WIN1251);
                    payload.writeShort(b.length);
                    payload.write(b);
                }
            }
        }
    }
}
