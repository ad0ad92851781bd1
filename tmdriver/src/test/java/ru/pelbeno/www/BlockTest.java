/*
 * Checks that a dispatcher block command sets the block time, drops the link, hides the parking
 * list and keeps the main timer from connecting again.
 */
package ru.pelbeno.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ru.pelbeno.www.RunningMidlet.midlet;
import static ru.pelbeno.www.RunningMidlet.waitFor;

import org.junit.Test;

public class BlockTest {

    @Test
    public void aBlockedDriverSeesTheCountdownAndIsNotReconnected() throws Exception {
        RunningMidlet.startLoggedIn();
        long loggedIn = System.currentTimeMillis();
        RunningMidlet.dispatcher("block 2");
        // The block must end more than 110 s from now.
        waitFor("the block", () -> midlet.getBlockTime() > System.currentTimeMillis() + 110000);
        waitFor("the link dropped", () -> !midlet.getNetwork().isConnected());
        midlet.getParkingList().repaint();
        waitFor("the list hidden", () -> !midlet.getParkingList().isListVisible());

        // Unblocked, the main timer would have reconnected 15 s after the login.
        Thread.sleep(Math.max(0, loggedIn + 17000 - System.currentTimeMillis()));
        String log = RunningMidlet.serverLog();
        // Equal first and last indexes mean the server logged one connection, the login's own, so
        // nothing reconnected.
        assertEquals(log, log.indexOf("driver connected"), log.lastIndexOf("driver connected"));
        assertFalse(midlet.getNetwork().isConnected());
    }
}
