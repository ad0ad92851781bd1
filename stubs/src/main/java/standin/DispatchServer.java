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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the taxi dispatch server, which cannot be had here. It speaks the driver
 * terminal's protocol (described at the top of ru.pelbeno.www.Network) on 127.0.0.1, answers from
 * a plain text data file, prints every request it receives and takes a dispatcher's commands
 * typed on its standard input, one a line.
 *
 * Usage: java standin.DispatchServer PORT DATA_FILE
 */
public class DispatchServer {

    // The protocol's codes, as the driver terminal's Consts names them.
    static final byte MSGID_SOFTWARE_VERSION = 0, MSGID_PING = 1, MSGID_AUTH = 4, MSGID_VERSION = 5,
            MSGID_PROPERTIES = 27, MSGID_UNIMESSAGE = 43;

    static final Charset WIN1251 = Charset.forName("windows-1251");

    /**
     * The data file's records by kind: each line is "kind|field|field|...", '#' starts a comment.
     */
    private final Map<String, List<String[]>> data = new LinkedHashMap<String, List<String[]>>();
    private final ServerSocket serverSocket;
    private final PrintStream log;
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();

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
    public String command(String line) {
        return "Commands: (none yet)";
    }

    /**
     * The one record of a kind, or null.
     */
    String[] record(String kind) {
        return data.containsKey(kind) ? data.get(kind).get(0) : null;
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
                    receive(msgID, new DataInputStream(new ByteArrayInputStream(payload)));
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
            default:
                print("<- message " + msgID + ", " + p.available() + " bytes");
            }
        }

        /**
         * The driver ID and car must be the data file's, and the password value the hashCode of
         * its password, as the driver terminal stores it.
         */
        private void auth(int driverID, int carID, int password, DataInputStream p) throws IOException {
            String[] driver = record("driver");
            print("<- AUTH driver=" + driverID + " car=" + carID + " password=" + password
                    + " versions: templates=" + p.readInt() + " news=" + p.readInt() + " crew states=" + p.readInt());
            if (driverID != Integer.parseInt(driver[1]) || carID != Integer.parseInt(driver[2])
                    || password != driver[3].hashCode()) {
                print("-> AUTH refused");
                send(MSGID_AUTH, (byte) 1);
                close();
                return;
            }
            print("-> AUTH accepted");
            send(MSGID_AUTH, (byte) 0);
            String[] properties = record("properties");
            send(MSGID_PROPERTIES, Byte.valueOf(properties[1]), Byte.valueOf(properties[2]), Byte.valueOf(properties[3]),
                    Byte.valueOf(properties[4]), properties[5]);
        }

        /**
         * Writes one message as Network reads it: a Byte, Short, Integer or Float field as its
         * bytes, a String as its length and Windows-1251 bytes.
         */
        synchronized void send(byte msgID, Object... fields) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream payload = new DataOutputStream(buffer);
            for (Object field : fields) {
                if (field instanceof Byte) {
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
            out.writeByte(msgID);
            out.writeShort(buffer.size());
            out.write(buffer.toByteArray());
            out.flush();
        }
    }
}
