/*
 * Tests the parking list: the server's counts, registering on a parking, starting and ending the
 * shift with the right command kept through a keyboard lock and a reconnect, pause and resume, the
 * car list with auto refresh, the keyboard lock, the name filter, the alarm, and the offset from
 * the server clock. The class setup logs in with AUTO_REFRESH set to "1" and waits for all five
 * parkings. Each test returns to the list with the first row selected. Every result that depends
 * on the server is polled with waitFor rather than asserted at once.
 */
package ru.pelbeno.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.pelbeno.www.RunningMidlet.current;
import static ru.pelbeno.www.RunningMidlet.key;
import static ru.pelbeno.www.RunningMidlet.midlet;
import static ru.pelbeno.www.RunningMidlet.press;
import static ru.pelbeno.www.RunningMidlet.waitFor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.UserInput;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class ParkingsTest {

    @BeforeClass
    public static void logIn() throws Exception {
        // This slot/value pair is added after the login settings. The car list test relies on it
        // to see a second PARK_INFO request.
        RunningMidlet.startLoggedIn(Integer.toString(Settings.AUTO_REFRESH), "1");
        waitFor("the parkings", () -> parkings().getList() != null && parkings().getList().size() == 5);
    }

    @Before
    public void onTheParkingList() throws Exception {
        RunningMidlet.toParkingList();
    }

    static ParkingList parkings() {
        return midlet.getParkingList();
    }

    static ParkingListItem parking(int row) {
        return (ParkingListItem) parkings().getList().elementAt(row);
    }

    @Test
    public void theServersParkingsShowWithTheirCounts() {
        assertEquals("Вокзал", parking(0).getName());
        // A state reads as two counts separated by a colon. Registering on Центр raises its first
        // count from 0 to 1.
        assertEquals("2:2", parking(0).getState());
        assertEquals("0:1", parking(1).getState());
    }

    @Test
    public void registeringMarksTheParkingAndTheQueuePlace() throws Exception {
        // The key code comes from the canvas, so DOWN maps to whatever key this canvas uses for
        // it.
        key(parkings().getKeyCode(Canvas.DOWN));
        waitFor("the cursor on Центр", () -> parkings().getCurrentRecord() == 1);
        press("Регистрация");
        // Registration selects row 1 and puts the driver at place 1 of its queue.
        waitFor("the registration", () -> parkings().getSelectedRecord() == 1 && parkings().getParkPosition() == 1);
        waitFor("the new count of cars", () -> parking(1).getState().equals("1:1"));

        press("Снять");
        // Снять clears the selection to -1, and the count drops back.
        waitFor("no registration", () -> parkings().getSelectedRecord() == -1 && parking(1).getState().equals("0:1"));
    }

    @Test
    public void theShiftStartsAndEndsAndTheMenuBuiltAgainKeepsItsCommand() throws Exception {
        press("Начать смену");
        waitFor("the shift", () -> midlet.getNetwork().isOnLine() && UserInput.hasCommand(current(), "Закончить смену"));
        // holdKey sends a repeated key, which counts as holding it. Each hold of # toggles the
        // lock, so two holds bring the commands back.
        RunningMidlet.holdKey(Canvas.KEY_POUND);
        waitFor("the lock", () -> !UserInput.hasCommand(current(), "Машины"));
        RunningMidlet.holdKey(Canvas.KEY_POUND);
        waitFor("the commands back", () -> UserInput.hasCommand(current(), "Машины"));
        assertTrue(UserInput.hasCommand(current(), "Закончить смену") && !UserInput.hasCommand(current(), "Начать смену"));

        // The link drops and comes back; the crew state comes last of what the stand-in sends
        // after the login, after the terminal accounts that build the menu again.
        midlet.setCurCrewState(-1);
        // The state is set to -1 first, so the wait can tell a freshly sent crew state from the
        // old one.
        midlet.getNetwork().disconnect();
        waitFor("the login again", () -> midlet.getNetwork().isConnected() && midlet.getCurCrewState() != -1);
        // After the reconnect the menu must still offer ending the shift, not starting it.
        assertTrue(UserInput.hasCommand(current(), "Закончить смену") && !UserInput.hasCommand(current(), "Начать смену"));
        press("Закончить смену");
        waitFor("the end of the shift", () -> !midlet.getNetwork().isOnLine() && UserInput.hasCommand(current(), "Начать смену"));
    }

    @Test
    public void pausedAndResumedTheMidletKeepsItsScreenAndLinksAgain() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // Pausing drops the link. Resuming must keep the parking list on screen and connect again.
        access.pauseApp();
        waitFor("the link dropped", () -> !midlet.getNetwork().isConnected());
        access.startApp();
        assertTrue(current() == parkings());
        waitFor("the link again", () -> midlet.getNetwork().isConnected());
    }

    @Test
    public void theCarsOfAParkingShow() throws Exception {
        press("Машины");
        // isListVisible is polled as well, so the checks below run on a filled list.
        waitFor("the cars", () -> current() == midlet.getCarList() && midlet.getCarList().isListVisible());
        assertEquals("Вокзал", midlet.getCarList().getListName());
        assertEquals("101", midlet.getCarList().getList().elementAt(0).toString());
        assertEquals(2, midlet.getCarList().getList().size());
        // Auto refresh asks again within five seconds.
        waitFor("the car list asked for again", () -> RunningMidlet.serverLog().split("<- PARK_INFO").length > 2);
    }

    @Test
    public void holdingTheHashKeyLocksTheKeyboard() throws Exception {
        RunningMidlet.holdKey(Canvas.KEY_POUND);
        waitFor("the lock", () -> !UserInput.hasCommand(current(), "Машины"));
        key(Canvas.KEY_NUM1);
        // No condition can prove that nothing happened, so a fixed 300 ms sleep gives a locked key
        // time to act before the screen is checked.
        Thread.sleep(300);
        assertTrue(current() == parkings());
        RunningMidlet.holdKey(Canvas.KEY_POUND);
        waitFor("the commands back", () -> UserInput.hasCommand(current(), "Машины"));
        key(Canvas.KEY_NUM1);
        // Once unlocked, key 1 opens the free orders.
        waitFor("the hot key's free orders", () -> current() == midlet.getOrderList() && midlet.getOrderList().getListName().equals("Без стоянок"));
    }

    @Test
    public void theFilterKeepsTheParkingsWhoseNameStartsWithIt() throws Exception {
        key(Canvas.KEY_NUM0);
        waitFor("the filter form", () -> "Фильтр стоянок".equals(current().getTitle()));
        TextField filter = (TextField) UserInput.item((Form) current(), "Фильтр стоянок:");
        // "аЭр" in mixed case must still match Аэропорт, so the prefix match ignores case.
        filter.setString("аЭр");
        press("Применить");
        waitFor("the filtered list", () -> parkings().getList().size() == 1 && parking(0).getName().equals("Аэропорт"));
        // Clearing the field and refreshing directly brings all five parkings back without using
        // the form.
        filter.setString("");
        parkings().updateFilteredList();
        assertEquals(5, parkings().getList().size());
    }

    @Test
    public void holdingTheStarKeyRaisesTheAlarm() throws Exception {
        // Holding * raises the alarm. The screen then shows the server's answer.
        RunningMidlet.holdKey(Canvas.KEY_STAR);
        waitFor("the alarm's answer", () -> "Тревога!".equals(current().getTitle())
                && "Тревога объявлена!".equals(((StringItem) ((Form) current()).get(0)).getText()));
    }

    /**
     * The delta may be at most 2 either way, in the unit getServerTimeDelta returns.
     */
    @Test
    public void theClockFollowsTheServersTime() {
        // The stand-in runs on this machine's clock.
        assertTrue("delta " + midlet.getServerTimeDelta(), Math.abs(midlet.getServerTimeDelta()) <= 2);
    }
}
