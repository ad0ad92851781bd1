/*
 * Checks that the hot keys form saves its choices. Key 1 is set to the balance action and then
 * back to the defaults, and each change is read back by a fresh HotKeysStorage. The record store
 * is then rewritten by hand to check how loading treats keys it lacks.
 */
package ru.pelbeno.www;

import static org.junit.Assert.assertEquals;
import static ru.pelbeno.www.RunningMidlet.current;
import static ru.pelbeno.www.RunningMidlet.waitFor;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.UserInput;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HotKeysTest {

    @Test
    public void theHotKeysFormKeepsItsChoices() throws Exception {
        RunningMidlet.start();
        waitFor("the settings form", () -> current() instanceof Form && "Настройки".equals(current().getTitle()));
        UserInput.pressItem((Form) current(), "Горячие клавиши");
        waitFor("the hot keys form", () -> "Горячие клавиши".equals(current().getTitle()));
        Form hotKeys = (Form) current();
        ChoiceGroup key1 = (ChoiceGroup) UserInput.item(hotKeys, "Клавиша 1");
        // The choice group's indexes are the action constants, so an action selects its own row.
        key1.setSelectedIndex(HotKeysStorage.BALANCE, true);
        UserInput.press(hotKeys, "Применить");
        assertEquals(HotKeysStorage.BALANCE, restarted().getHotKeyAction(HotKeysStorage.NUM1_BUTTON_HOT_KEY_CODE));

        UserInput.pressItem(hotKeys, "По умолчанию");
        // Key 1's default action is the free orders list.
        assertEquals(HotKeysStorage.FREE_ORDERS, key1.getSelectedIndex());
        UserInput.press(hotKeys, "Применить");
        assertEquals(HotKeysStorage.FREE_ORDERS, restarted().getHotKeyAction(HotKeysStorage.NUM1_BUTTON_HOT_KEY_CODE));

        // One "key:action" record a key; a key the store lacks keeps its default.
        RecordStore rs = RecordStore.openRecordStore(Consts.RMS_HOT_KEYS_NAME, false);
        // Applying stored one record for each of the 12 keys.
        assertEquals(12, rs.getNumRecords());
        RecordEnumeration records = rs.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            rs.deleteRecord(records.nextRecordId());
        }
        // The count 5 is the byte length of "10:14".
        rs.addRecord("10:14".getBytes(), 0, 5);
        rs.closeRecordStore();
        HotKeysStorage loaded = restarted();
        assertEquals(HotKeysStorage.PARKING_FILTER, loaded.getHotKeyAction(HotKeysStorage.LEFT_BUTTON_HOT_KEY_CODE));
        assertEquals(HotKeysStorage.FREE_ORDERS, loaded.getHotKeyAction(HotKeysStorage.NUM1_BUTTON_HOT_KEY_CODE));
    }

    /**
     * A new storage loaded from RMS sees only what was saved, as after a restart.
     */
    private static HotKeysStorage restarted() {
        HotKeysStorage storage = new HotKeysStorage();
        storage.load();
        return storage;
    }
}
