package ru.pelbeno.www;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.UserInput;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import standin.DispatchServer;

/**
 * The MIDlet as MicroEmulator runs it headless, once a JVM, beside the dispatch stand-in with its
 * sample data on 127.0.0.1.
 */
class RunningMidlet {

    static DispatchServer server;
    static TaxiMasterDriver midlet;
    static final List<String> deviceRequests = new CopyOnWriteArrayList<String>();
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
        // Where the emulator tells of a URL the MIDlet hands the device, such as "tel:...".
        Message.addListener((level, title, text, error) -> deviceRequests.add(text));
        Headless.main(new String[] {"--appclassloader", "system", TaxiMasterDriver.class.getName()});
        midlet = (TaxiMasterDriver) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Starts the stand-in and the MIDlet, logged in as the sample driver.
     */
    static void startLoggedIn(String... moreSettings) throws Exception {
        startServer(0);
        start();
        String[] login = {"0", "127.0.0.1", "1", Integer.toString(server.getPort()), "4", "7", "24", "12",
                "5", Integer.toString("1234".hashCode())};
        String[] settings = new String[login.length + moreSettings.length];
        System.arraycopy(login, 0, settings, 0, login.length);
        System.arraycopy(moreSettings, 0, settings, login.length, moreSettings.length);
        storeSettings(settings);
        // The news of the sample data come unread, which the MIDlet tells in an alert; the crew
        // state comes last of what the stand-in sends after the login.
        waitFor("the login", () -> midlet.getNetwork() != null && midlet.getNetwork().isConnected()
                && current() instanceof Alert && midlet.getCurCrewState() != -1);
        toParkingList();
    }

    /**
     * Goes back to the parking list, its cursor on the first row.
     */
    static void toParkingList() throws Exception {
        midlet.showParkingList();
        midlet.getParkingList().setCurrentRecord(0);
        waitFor("the parking list", () -> current() == midlet.getParkingList());
    }

    /**
     * Chooses the command with this label on the screen shown.
     */
    static void press(String label) {
        UserInput.press(current(), label);
    }

    static void key(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    static void holdKey(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyRepeated(keyCode);
    }

    /**
     * Moves the cursor of a CanvasListEx screen to a row with the up and down keys.
     */
    static void row(CanvasListEx screen, int row) throws Exception {
        while (screen.curItem != row) {
            int before = screen.curItem;
            key(screen.getKeyCode(row > before ? Canvas.DOWN : Canvas.UP));
            waitFor("the cursor moved", () -> screen.curItem != before);
        }
    }

    /**
     * Opens the pop-up menu of a CanvasListEx screen with a key and chooses an entry.
     */
    static void choose(CanvasListEx screen, String entry) throws Exception {
        if (screen.showingWhat != 1) {
            key(screen.getKeyCode(Canvas.FIRE));
            waitFor("the menu", () -> screen.showingWhat == 1);
        }
        int target = 0;
        while (!screen.menu.elementAt(target).caption.equals(entry)) {
            target++;
        }
        while (screen.curMenuItem != target) {
            int before = screen.curMenuItem;
            key(screen.getKeyCode(target > before ? Canvas.DOWN : Canvas.UP));
            waitFor("the menu's cursor moved", () -> screen.curMenuItem != before);
        }
        key(screen.getKeyCode(Canvas.FIRE));
    }

    /**
     * A dispatcher's command typed to the stand-in.
     */
    static String dispatcher(String command) {
        return server.command(command);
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
