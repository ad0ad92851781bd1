/*
 * Checks that Settings.parseString splits "slot:value" records into a buffer of slots. It also
 * checks that getValue gives the values set from that buffer, or the defaults for slots never set.
 */
package ru.pelbeno.www;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void recordsFillTheirSlotsAndUnsetSlotsGiveTheirDefaults() {
        Settings settings = new Settings();
        String[] buffer = new String[25];
        settings.parseString("0:127.0.0.1", buffer);
        // "<null>" gives an empty string. A value keeps every colon after the first one, as slot 2
        // shows.
        settings.parseString("16:<null>", buffer);
        settings.parseString("2:reserve:host:", buffer);
        // A slot past the 25-entry buffer and an empty record must be passed over without an
        // exception.
        settings.parseString("99:ignored", buffer);
        settings.parseString("", buffer);
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] != null) {
                settings.setValue(i, buffer[i]);
            }
        }
        assertEquals("127.0.0.1", settings.getValue(Settings.SERVER_NAME));
        assertEquals("", settings.getValue(Settings.SOUND_FILE_MESSAGE));
        assertEquals("reserve:host:", settings.getValue(Settings.SERVER_BACK_NAME));
        assertEquals("22457", settings.getValue(Settings.SERVER_PORT));
        assertEquals("300", settings.getValue(Settings.PLAY_DISCONNECT_SOUND_AFTER_SEC));
        assertEquals("order.mid", settings.getValue(Settings.SOUND_FILE_ORDER));
        assertEquals("", settings.getValue(Settings.DRIVER_PASSWD));
    }
}
