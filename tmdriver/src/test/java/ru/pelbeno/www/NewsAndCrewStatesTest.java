/*
 * Tests, on the MIDlet logged in by the class setup, that news items are read, kept in storage and
 * merged with changes from the server, and that crew states are offered according to the current
 * state and kept in storage. The setup waits until the news list reaches version 5 and the
 * crew-state list reaches version 2, so every test starts from the fully loaded sample data. Each
 * test then starts on the parking list. The tests drive the screens with RunningMidlet's key, row
 * and menu helpers, send dispatcher commands to the server, and read list contents through the
 * news helper.
 */
package ru.pelbeno.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.pelbeno.www.RunningMidlet.choose;
import static ru.pelbeno.www.RunningMidlet.current;
import static ru.pelbeno.www.RunningMidlet.dispatcher;
import static ru.pelbeno.www.RunningMidlet.midlet;
import static ru.pelbeno.www.RunningMidlet.press;
import static ru.pelbeno.www.RunningMidlet.row;
import static ru.pelbeno.www.RunningMidlet.waitFor;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class NewsAndCrewStatesTest {

    @BeforeClass
    public static void logIn() throws Exception {
        RunningMidlet.startLoggedIn();
        // Both versions must be reached before any test reads the lists, or the assertions would
        // see a half-loaded list.
        waitFor("the news and the crew states", () -> midlet.getNewsList().getVersion() == 5 && midlet.getCrewStatesList().getVersion() == 2);
    }

    @Before
    public void onTheParkingList() throws Exception {
        RunningMidlet.toParkingList();
    }

    /**
     * Each news item as "ID:change version:read:head".
     */
    static String news(NewsList list) throws Exception {
        StringBuilder news = new StringBuilder();
        // Items are joined with " | " and fields with ":", with head last and no colon after it.
        // For example, item 2 at change version 2, once read, gives "2:2:true:Закрыта ул. Ленина".
        for (Object item : list.list.toArray()) {
            news.append(news.length() == 0 ? "" : " | ");
            for (String name : new String[] {"id", "changeVersion", "wasRead", "head"}) {
                // The private fields are read by reflection, so renaming id, changeVersion,
                // wasRead or head in the item class breaks every assertion that uses this helper.
                Field field = item.getClass().getDeclaredField(name);
                field.setAccessible(true);
                news.append(field.get(item)).append(name.equals("head") ? "" : ":");
            }
        }
        return news.toString();
    }

    @Test
    public void newsAreReadAndKeptAcrossARestart() throws Exception {
        NewsList list = midlet.getNewsList();
        // startsWith is used because item 5's head is checked only in the merge test. The message
        // argument prints the whole string on failure.
        assertTrue(news(list), news(list).startsWith("1:1:false:Новые тарифы | 2:2:false:Закрыта ул. Ленина | 5:1:false"));
        press("Новости");
        waitFor("the news", () -> current() == list);
        // Row 1 is the second item, news 2, whose card is checked below.
        row(list, 1);
        choose(list, "Прочитать");
        waitFor("the news item", () -> "Новость".equals(current().getTitle()));
        assertEquals("Закрыта ул. Ленина", ((StringItem) ((Form) current()).get(0)).getText());
        assertTrue(((StringItem) ((Form) current()).get(1)).getText().startsWith("До пятницы"));
        // The read flag is set after the card shows, so the test waits for it instead of asserting
        // it at once.
        waitFor("the item read", () -> news(list).contains("2:2:true:"));
        press("Информация");
        waitFor("its dates", () -> "Информация".equals(current().getTitle()));
        String dates = ((StringItem) ((Form) current()).get(0)).getText();
        assertTrue(dates, dates.startsWith("Дата создания: ") && dates.contains("\nДата изменения: "));

        // A new NewsList built from the same MIDlet reads back what was stored, which acts as a
        // restart. Its items and version must equal those of the live list.
        NewsList restarted = new NewsList(midlet);
        assertEquals(news(list), news(restarted));
        assertEquals(list.getVersion(), restarted.getVersion());
    }

    @Test
    public void changedNewsAreMergedAndUnreadAgain() throws Exception {
        NewsList list = midlet.getNewsList();
        // Item 1 is marked read first, so the merge can show that a new change version makes it
        // unread again.
        list.setNewsItemWasRead(1);
        dispatcher("news 1 Тарифы изменены");
        dispatcher("news 4 Срочно");
        // Item 1 moves to change version 2 and is unread. The new item 4 lands between items 2 and
        // 5.
        waitFor("the merge", () -> news(list).startsWith("1:2:false:Тарифы изменены | 2:")
                && news(list).endsWith(" | 4:1:false:Срочно | 5:1:false:Собрание водителей"));

        // Items the server no longer lists go.
        list.clearTempNewsList();
        // Only item 2 is in the temporary list, so updateNews drops every other item. Its read
        // flag may be either value, because an earlier test may have read it.
        list.addToTempList(2, 2, "Закрыта ул. Ленина");
        list.updateNews();
        assertTrue(news(list), news(list).matches("2:2:(true|false):Закрыта ул. Ленина"));
    }

    @Test
    public void aCrewStateIsChosenAmongThoseTheCurrentOneAllows() throws Exception {
        CrewStatesList states = midlet.getCrewStatesList();
        // The server sets state 1 first, so the offered states follow from a known current state.
        dispatcher("state 1");
        waitFor("waiting", () -> midlet.getCurCrewState() == 1);
        press("Уст. состояние");
        waitFor("the states", () -> current() == states);
        // From state 1 two states are offered. Row 1 picks Обед, whose ID the next wait expects to
        // be 4.
        assertEquals("Перерыв Обед", MessagesAndAccountsTest.names(states.list));
        row(states, 1);
        choose(states, "Установить");
        waitFor("the state set", () -> midlet.getCurCrewState() == 4 && current() == midlet.getParkingList());
        assertEquals("Обед", states.getCrewStateNameByID(midlet.getCurCrewState()));

        // From state 4 only Свободен is offered. From state 2 and from the unknown state 99
        // nothing is offered.
        midlet.showCrewStatesCanSet();
        assertEquals("Свободен", MessagesAndAccountsTest.names(states.list));
        dispatcher("state 2");
        waitFor("on an order", () -> midlet.getCurCrewState() == 2);
        midlet.showCrewStatesCanSet();
        assertEquals("", MessagesAndAccountsTest.names(states.list));
        midlet.setCurCrewState(99);
        midlet.showCrewStatesCanSet();
        assertEquals("", MessagesAndAccountsTest.names(states.list));
        // State 1 is put back because the other tests of the class share this MIDlet.
        dispatcher("state 1");
    }

    @Test
    public void crewStatesAreKeptAcrossARestart() throws Exception {
        // A list loaded again from storage keeps version 2 and the names. An unknown ID such as 7
        // gives an empty string.
        CrewStatesList restarted = new CrewStatesList(midlet);
        assertEquals(2, restarted.getVersion());
        assertEquals("Перерыв", restarted.getCrewStateNameByID(3));
        assertEquals("", restarted.getCrewStateNameByID(7));
    }
}
