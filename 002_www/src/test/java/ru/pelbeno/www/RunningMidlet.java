package ru.pelbeno.www;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.DispatchServer;

/**
 * The MIDlet as MicroEmulator runs it headless, once a JVM, beside the dispatch stand-in with its
 * sample data on 127.0.0.1.
 */
class RunningMidlet {

    static DispatchServer server;
    static TaxiMasterDriver midlet;
    private static ByteArrayOutputStream serverLog = new ByteArrayOutputStream();

    static DispatchServer startServer(int port) throws Exception {
        server = new DispatchServer("../stubs/dispatch-data.txt", port, new PrintStream(serverLog, true, "UTF-8"));
        server.start();
        return server;
    }

    /**
     * Stores the settings as "Применить" does, before the MIDlet reads them on its fifth tick.
     */
    static void storeSettings(String... slotsAndValues) {
        Settings settings = new Settings();
        // Loading creates the store, as the MIDlet's start does; save only replaces one.
        settings.load();
        for (int i = 0; i < slotsAndValues.length; i += 2) {
            settings.setValue(Integer.parseInt(slotsAndValues[i]), slotsAndValues[i + 1]);
        }
        settings.save();
    }

    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", TaxiMasterDriver.class.getName()});
        midlet = (TaxiMasterDriver) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Starts the stand-in and the MIDlet, logged in as the sample driver.
     */
    static void startLoggedIn() throws Exception {
        startServer(0);
        start();
        storeSettings("0", "127.0.0.1", "1", Integer.toString(server.getPort()), "4", "7", "24", "12",
                "5", Integer.toString("1234".hashCode()));
        waitFor("the parking list", () -> midlet.getNetwork() != null && midlet.getNetwork().isConnected()
                && current() == midlet.getParkingList());
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static String serverLog() {
        try {
            return serverLog.toString("UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what + "; on screen: " + current() + " " + (current() == null ? "" : current().getTitle()));
            }
            Thread.sleep(50);
        }
    }
}
