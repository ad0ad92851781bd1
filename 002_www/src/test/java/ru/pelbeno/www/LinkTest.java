package ru.pelbeno.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.pelbeno.www.RunningMidlet.midlet;
import static ru.pelbeno.www.RunningMidlet.waitFor;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class LinkTest {

    @Test
    public void theLinkComesBackWhenTheServerRunsAgain() throws Exception {
        RunningMidlet.startLoggedIn();
        int port = RunningMidlet.server.getPort();
        RunningMidlet.server.stop();
        waitFor("the header to turn red", () -> !midlet.getNetwork().isConnected());

        RunningMidlet.startServer(port);
        midlet.getNetwork().checkConnection();
        waitFor("the link", () -> midlet.getNetwork().isConnected());
        assertFalse(midlet.getNetwork().isSwitchServer());
    }
}
