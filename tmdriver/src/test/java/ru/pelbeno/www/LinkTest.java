package ru.pelbeno.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.pelbeno.www.RunningMidlet.midlet;
import static ru.pelbeno.www.RunningMidlet.waitFor;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.UserInput;

import org.junit.Test;

public class LinkTest {

    @Test
    public void theLinkComesBackWhenTheServerRunsAgain() throws Exception {
        RunningMidlet.startLoggedIn();
        RunningMidlet.dispatcher("offer 1001 30");
        waitFor("the offered order", () -> TaxiMasterDriver.isOrderOnBoard());
        int port = RunningMidlet.server.getPort();
        RunningMidlet.server.stop();
        waitFor("the header to turn red", () -> !midlet.getNetwork().isConnected());

        RunningMidlet.startServer(port);
        midlet.getNetwork().checkConnection();
        waitFor("the link", () -> midlet.getNetwork().isConnected());
        assertFalse(midlet.getNetwork().isSwitchServer());
        // The new stand-in has no order for the driver.
        waitFor("the order left on board cleared", () -> !TaxiMasterDriver.isOrderOnBoard());
        // The lists kept in RMS are not sent again.
        String log = RunningMidlet.serverLog();
        assertTrue(log, log.contains("versions: templates=3 news=5 crew states=2"));
        assertEquals(log, log.indexOf("-> MESSAGE_TEMPLATES"), log.lastIndexOf("-> MESSAGE_TEMPLATES"));
        assertEquals(log, log.indexOf("-> CREW_STATES"), log.lastIndexOf("-> CREW_STATES"));

        // The lost link's sound delay and the car ID emptied in the settings form read as their
        // defaults, 300 s and car 0, and the main timer links again.
        RunningMidlet.toParkingList();
        RunningMidlet.press("Настройки");
        waitFor("the settings form", () -> "Настройки".equals(RunningMidlet.current().getTitle()));
        Form settings = (Form) RunningMidlet.current();
        FirstStartTest.type(settings, "Задержка для звука потери связи, сек", "");
        FirstStartTest.type(settings, "ИД автомобиля:", "");
        UserInput.press(settings, "Применить");
        waitFor("the login with car 0", () -> RunningMidlet.serverLog().contains("<- AUTH driver=7 car=0 "));
    }
}
