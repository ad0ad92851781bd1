/*
 * Exercises messages and account screens on one logged-in midlet: sending a template, messaging a
 * chosen car's driver, showing incoming messages, keeping the server's templates, and the terminal
 * account and balance screens. The class logs in once and waits for template version 3. Before
 * each test it returns to the parking list and puts the template cursor back on the first row,
 * since tests move it.
 */
package ru.pelbeno.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.pelbeno.www.RunningMidlet.current;
import static ru.pelbeno.www.RunningMidlet.dispatcher;
import static ru.pelbeno.www.RunningMidlet.key;
import static ru.pelbeno.www.RunningMidlet.midlet;
import static ru.pelbeno.www.RunningMidlet.press;
import static ru.pelbeno.www.RunningMidlet.waitFor;
import static ru.pelbeno.www.TakingOrdersTest.waitForLog;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.UserInput;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessagesAndAccountsTest {

    @BeforeClass
    public static void logIn() throws Exception {
        RunningMidlet.startLoggedIn();
        // Waits until the server's templates have replaced the built-in ones, so the names the
        // tests expect are in place.
        waitFor("the templates", () -> midlet.getMessageList().getVersion() == 3);
    }

    @Before
    public void onTheParkingList() throws Exception {
        RunningMidlet.toParkingList();
        midlet.getMessageList().setCurrentRecord(0);
    }

    /**
     * Joins the text of each item on the current form, each followed by '|'; two items "a" and "b"
     * give "a|b|". Every item must be a StringItem, or the cast fails.
     */
    static String history() {
        StringBuilder history = new StringBuilder();
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            history.append(((StringItem) form.get(i)).getText()).append('|');
        }
        return history.toString();
    }

    @Test
    public void aTemplateIsSentAndGoesIntoTheHistory() throws Exception {
        press("Сообщение");
        waitFor("the templates", () -> current() == midlet.getMessageList());
        // One step down selects the second template, "На месте".
        key(midlet.getMessageList().getKeyCode(Canvas.DOWN));
        waitFor("the second template", () -> midlet.getMessageList().getCurrentRecord() == 1);
        key(midlet.getMessageList().getKeyCode(Canvas.FIRE));
        waitFor("the message form", () -> "Сообщение".equals(current().getTitle()));
        Form form = (Form) current();
        assertEquals("На месте", ((TextField) UserInput.item(form, "Текст:")).getString());
        press("Отправить");
        // Recipient 0 is the form's default.
        waitForLog("<- MESSAGE 0:На месте");
        // Sending clears the text field.
        waitFor("the text cleared", () -> ((TextField) UserInput.item(form, "Текст:")).getString().length() == 0);

        // An empty text sends nothing.
        RunningMidlet.toParkingList();
        press("Сообщение");
        waitFor("the templates", () -> current() == midlet.getMessageList());
        press("История");
        waitFor("the history", () -> "Сообщение:".equals(current().getTitle()));
        // Sent messages show with ">", incoming ones with "<".
        assertTrue(history(), history().endsWith(">0:На месте|"));
        press("Сообщение");
        waitFor("the templates", () -> current() == midlet.getMessageList());
        // The last template ("..." in the names below) is how this test gets an empty text.
        midlet.getMessageList().setCurrentRecord(midlet.getMessageList().getList().size() - 1);
        press("Выбрать");
        waitFor("the message form", () -> "Сообщение".equals(current().getTitle()));
        // Only log text after this point counts, so the earlier send is not matched.
        int sent = RunningMidlet.serverLog().length();
        press("Отправить");
        // Gives any send time to reach the server log.
        Thread.sleep(300);
        assertTrue(RunningMidlet.serverLog().indexOf("<- MESSAGE ", sent) < 0);
    }

    @Test
    public void aMessageGoesToTheDriverOfACarChosen() throws Exception {
        press("Машины");
        waitFor("the cars", () -> current() == midlet.getCarList() && midlet.getCarList().isListVisible());
        key(midlet.getCarList().getKeyCode(Canvas.DOWN));
        waitFor("the second car", () -> midlet.getCarList().getCurrentRecord() == 1);
        press("Сообщение");
        waitFor("the templates", () -> current() == midlet.getMessageList());
        press("Выбрать");
        waitFor("the message form", () -> "Сообщение".equals(current().getTitle()));
        TextField recipient = (TextField) UserInput.item((Form) current(), "Кому:");
        // The second car's driver is 205.
        assertEquals("205", recipient.getString());
        press("Отправить");
        waitForLog("<- MESSAGE 205:Еду");
        // The message form is kept between uses, so the recipient goes back to 0 for tests that
        // expect it.
        recipient.setString("0");
    }

    @Test
    public void incomingMessagesShowTheLastFour() throws Exception {
        // Five messages arrive, and the history keeps only the last four.
        for (int i = 1; i <= 5; i++) {
            dispatcher("message Сообщение " + i);
        }
        waitFor("the messages", () -> "Сообщение:".equals(current().getTitle()) && history().contains("<Сообщение 5|"));
        assertTrue(history(), history().endsWith("<Сообщение 2|<Сообщение 3|<Сообщение 4|<Сообщение 5|"));
    }

    @Test
    public void theServersTemplatesReplaceTheBuiltInOnesAndAreKept() throws Exception {
        assertEquals("Еду На месте Буду через 5 минут Клиент не выходит Прошу перезвонить ...", names(midlet.getMessageList()));
        // A new list loads its templates from RMS, as after a restart.
        MessageList restarted = new MessageList("Шаблоны", midlet);
        restarted.loadTemplates();
        assertEquals(3, restarted.getVersion());
        assertEquals(names(midlet.getMessageList()), names(restarted));
        assertTrue(RunningMidlet.serverLog().contains("-> MESSAGE_TEMPLATES version 3"));
    }

    static String names(CanvasList list) {
        return names(list.getList());
    }

    /**
     * Joins the item names with single spaces and adds no leading space.
     */
    static String names(Vector items) {
        StringBuilder names = new StringBuilder();
        for (Object item : items) {
            names.append(names.length() == 0 ? "" : " ").append(((ListItem) item).getName());
        }
        return names.toString();
    }

    @Test
    public void theTerminalAccountsShow() throws Exception {
        press("Терм. аккаунты");
        waitFor("the accounts", () -> "Терм. аккаунты".equals(current().getTitle()));
        // Both terminal accounts share one StringItem, one account a line.
        assertEquals("Сбербанк, терминал 4411: 1000 р.\nКиви, терминал 2207: 250 р.", ((StringItem) ((Form) current()).get(0)).getText());
    }

    @Test
    public void theBalanceShowsUnderTheAccounts() throws Exception {
        press("Расчёты");
        waitFor("the accounts", () -> current() instanceof AccountsMenu);
        // Row 0 opens the balance; the FIRE key code is taken from the parking list.
        RunningMidlet.row((AccountsMenu) current(), 0);
        key(midlet.getParkingList().getKeyCode(Canvas.FIRE));
        waitFor("the balance", () -> "Баланс".equals(current().getTitle())
                && "Ваш баланс: 1500.0 р.".equals(((StringItem) ((Form) current()).get(0)).getText()));
    }
}
