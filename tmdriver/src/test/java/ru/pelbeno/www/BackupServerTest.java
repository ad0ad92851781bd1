/*
 * Checks that when the main server's port refuses connections, connection checks move the midlet
 * to the backup server, which then accepts the login. A socket that is opened and closed at once
 * supplies a port with nothing listening.
 */
package ru.pelbeno.www;

import static org.junit.Assert.assertTrue;
import static ru.pelbeno.www.RunningMidlet.midlet;
import static ru.pelbeno.www.RunningMidlet.waitFor;

import java.net.ServerSocket;

import org.junit.Test;

public class BackupServerTest {

    @Test
    public void failuresOnTheMainServerSwitchToTheBackup() throws Exception {
        // Port 0 lets the system pick a free port; once the socket is closed, connecting to that
        // port is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        RunningMidlet.startServer(0);
        RunningMidlet.start();
        // The first address and port pair points at the closed port and the second at the running
        // server; the password is stored as the hash of "1234", the form the server accepts.
        RunningMidlet.storeSettings("0", "127.0.0.1", "1", Integer.toString(closed.getLocalPort()),
                "2", "127.0.0.1", "3", Integer.toString(RunningMidlet.server.getPort()),
                "4", "7", "24", "12", "5", Integer.toString("1234".hashCode()));
        waitFor("the start", () -> midlet.getNetwork() != null);
        // Up to five checks, a second apart, before the test fails.
        for (int check = 0; !midlet.getNetwork().isConnected(); check++) {
            assertTrue("connected within five checks", check < 5);
            // The main timer's check, sooner: a refused connection fails at once on this machine.
            Thread.sleep(1000);
            midlet.getNetwork().checkConnection();
        }
        assertTrue(midlet.getNetwork().isSwitchServer());
        waitFor("the login on the backup", () -> RunningMidlet.serverLog().contains("-> AUTH accepted"));
    }
}
