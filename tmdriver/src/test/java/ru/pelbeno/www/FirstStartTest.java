/*
 * Drives a first start against the local test server: the splash screen, then the settings form
 * filled and applied, then the parking list, the link and an accepted login that carries the
 * driver, the car and the password's hash. It then reads the settings back through a new Settings,
 * as a restart would, and checks that an emptied backup server name saves and reads back as "".
 */
package ru.pelbeno.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.pelbeno.www.RunningMidlet.current;
import static ru.pelbeno.www.RunningMidlet.midlet;
import static ru.pelbeno.www.RunningMidlet.waitFor;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.UserInput;

import org.junit.Test;

public class FirstStartTest {

    @Test
    public void splashThenSettingsThenTheLinkComesUp() throws Exception {
        RunningMidlet.startServer(0);
        RunningMidlet.start();
        waitFor("the splash screen", () -> current() instanceof SplashScreen);

        waitFor("the settings form", () -> current() instanceof Form && "Настройки".equals(current().getTitle()));
        Form settings = (Form) current();
        type(settings, "Сервер:", "127.0.0.1");
        type(settings, "Порт:", Integer.toString(RunningMidlet.server.getPort()));
        type(settings, "ИД водителя:", "7");
        type(settings, "ИД автомобиля:", "12");
        type(settings, "Пароль:", "1234");
        UserInput.press(settings, "Применить");

        waitFor("the parking list", () -> current() == midlet.getParkingList());
        waitFor("the main timer's connection check", () -> midlet.getNetwork().isConnected());
        waitFor("the login", () -> RunningMidlet.serverLog().contains("-> AUTH accepted"));
        // The password goes out as String.hashCode of "1234", not as the typed text.
        assertTrue(RunningMidlet.serverLog().contains("<- AUTH driver=7 car=12 password=" + "1234".hashCode()));

        // What a restart reads back.
        Settings stored = new Settings();
        stored.load();
        assertEquals("127.0.0.1", stored.getValue(Settings.SERVER_NAME));
        // The hash, not the password, is what is kept.
        assertEquals(Integer.toString("1234".hashCode()), stored.getValue(Settings.DRIVER_PASSWD));
        assertEquals("12", stored.getValue(Settings.CAR_ID));
        stored.setValue(Settings.SERVER_BACK_NAME, "");
        stored.save();
        assertEquals("", stored.getValue(Settings.SERVER_BACK_NAME));
    }

    /**
     * Puts text into the form's text field with this label. UserInput.item throws AssertionError
     * when no item has the label, and the cast fails on an item that is not a TextField.
     */
    static void type(Form form, String label, String text) {
        ((TextField) UserInput.item(form, label)).setString(text);
    }
}
