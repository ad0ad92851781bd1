package ru.pelbeno.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.pelbeno.www.RunningMidlet.midlet;
import static ru.pelbeno.www.RunningMidlet.waitFor;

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
    }
}
