/*
 * Checks that a refused login shows the refusal alert, that the link closes, and that two further
 * connection checks do not send AUTH again.
 */
package ru.pelbeno.www;

import static org.junit.Assert.assertEquals;
import static ru.pelbeno.www.RunningMidlet.current;
import static ru.pelbeno.www.RunningMidlet.midlet;
import static ru.pelbeno.www.RunningMidlet.waitFor;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class LoginRefusedTest {

    @Test
    public void aWrongPasswordEndsInAnAlertAndIsNotRetried() throws Exception {
        RunningMidlet.startServer(0);
        RunningMidlet.start();
        RunningMidlet.storeSettings("0", "127.0.0.1", "1", Integer.toString(RunningMidlet.server.getPort()),
                "4", "7", "24", "12", "5", Integer.toString("4321".hashCode()));
        waitFor("the alert", () -> current() instanceof Alert);
        assertEquals("Неверный ИД водителя или пароль.", ((Alert) current()).getString());

        waitFor("the link to close", () -> !midlet.getNetwork().isConnected());
        midlet.getNetwork().checkConnection();
        midlet.getNetwork().checkConnection();
        // Gives any retried AUTH time to reach the server log.
        Thread.sleep(500);
        String log = RunningMidlet.serverLog();
        assertEquals(log, log.indexOf("<- AUTH"), log.lastIndexOf("<- AUTH"));
    }
}
