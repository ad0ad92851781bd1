/*
 * Tests the shift screens opened from the accounts menu: the shift plan by day, buying a shift,
 * and the paged shift history, including returning a shift. The class setup waits for the Расчёты
 * command, and each test starts on the accounts menu. Helpers open a list by moving the accounts
 * cursor and pressing FIRE, and read shift IDs through the private shiftID field. Other helpers
 * read and close the result dialog and list the pop-up menu's entries.
 */
package ru.pelbeno.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.pelbeno.www.RunningMidlet.choose;
import static ru.pelbeno.www.RunningMidlet.current;
import static ru.pelbeno.www.RunningMidlet.key;
import static ru.pelbeno.www.RunningMidlet.midlet;
import static ru.pelbeno.www.RunningMidlet.press;
import static ru.pelbeno.www.RunningMidlet.row;
import static ru.pelbeno.www.RunningMidlet.waitFor;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShiftsTest {

    @BeforeClass
    public static void logIn() throws Exception {
        RunningMidlet.startLoggedIn();
        waitFor("the accounts command", () -> javax.microedition.lcdui.UserInput.hasCommand(midlet.getParkingList(), "Расчёты"));
    }

    @Before
    public void onTheAccounts() throws Exception {
        RunningMidlet.toParkingList();
        press("Расчёты");
        waitFor("the accounts", () -> current() instanceof AccountsMenu);
    }

    static void open(int accountsRow, CanvasListEx list) throws Exception {
        // Row 1 opens the plan and row 2 the history, as the tests use them.
        row((AccountsMenu) current(), accountsRow);
        key(list.getKeyCode(Canvas.FIRE));
        waitFor("the list", () -> current() == list);
    }

    static void waitForShifts(CanvasListEx list, String ids) throws Exception {
        waitFor("the shifts " + ids, () -> ids.equals(ids(list.list)));
    }

    static String ids(Vector shifts) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (Object shift : shifts.toArray()) {
            // The ID is read by reflection, so renaming shiftID breaks every shift comparison.
            java.lang.reflect.Field id = shift.getClass().getDeclaredField("shiftID");
            id.setAccessible(true);
            ids.append(ids.length() == 0 ? "" : " ").append(id.get(shift));
        }
        return ids.toString();
    }

    static String dialog(CanvasListEx list) throws Exception {
        // showingWhat 3 is the dialog and 0 the plain list. The two text lines are joined with a
        // space, and FIRE closes the dialog.
        waitFor("the dialog", () -> list.showingWhat == 3);
        String text = list.dialogText.elementAt(0) + " " + list.dialogText.elementAt(1);
        key(list.getKeyCode(Canvas.FIRE));
        waitFor("the dialog closed", () -> list.showingWhat == 0);
        return text;
    }

    @Test
    public void thePlanStepsThroughTheDays() throws Exception {
        ShiftsPlanList plan = midlet.getShiftsPlanList();
        open(1, plan);
        waitForShifts(plan, "11 12 13");
        // onTime counts seconds, so a day forward adds 86400, and Сегодня must return to exactly
        // the first value.
        int today = plan.onTime;
        choose(plan, "След. день");
        waitForShifts(plan, "14 15 16");
        assertEquals(today + 86400, plan.onTime);
        choose(plan, "Пред. день");
        waitForShifts(plan, "11 12 13");
        choose(plan, "След. день");
        waitForShifts(plan, "14 15 16");
        choose(plan, "Сегодня");
        waitForShifts(plan, "11 12 13");
        assertEquals(today, plan.onTime);
    }

    @Test
    public void buyingAShiftTellsHowItWent() throws Exception {
        ShiftsPlanList plan = midlet.getShiftsPlanList();
        open(1, plan);
        waitForShifts(plan, "11 12 13");
        choose(plan, "Купить");
        assertEquals("Смена успешно куплена.", dialog(plan));
        // Buying the same shift twice checks both the success answer and the answer for a shift
        // already owned.
        choose(plan, "Купить");
        assertEquals("Такая смена у вас уже есть.", dialog(plan));
        choose(plan, "След. день");
        waitForShifts(plan, "14 15 16");
        // Row 2 of the next day is a shift the balance cannot cover.
        row(plan, 2);
        choose(plan, "Купить");
        assertEquals("Недостаточный баланс.", dialog(plan));
    }

    @Test
    public void theHistoryGoesByPagesAndANewShiftIsReturned() throws Exception {
        ShiftsHistList history = midlet.getShiftsHistList();
        open(2, history);
        // At least 3 pages are needed so the loop below steps through several pages. Shift 21 is
        // on page 0.
        waitFor("page 0", () -> ids(history.list).contains("21") && history.pageCount >= 3);
        int pages = history.pageCount;
        // The cursor goes to the index of 21 in the list.
        row(history, Arrays.asList(ids(history.list).split(" ")).indexOf("21"));
        choose(history, "Вернуть");
        assertEquals("Смена успешно возвращена.", dialog(history));
        waitFor("page 0 again", () -> !ids(history.list).contains("21"));

        choose(history, "След. стр.");
        waitFor("page 1", () -> history.curPage == 1 && !ids(history.list).isEmpty());
        choose(history, "Пред. стр.");
        waitFor("page 0", () -> history.curPage == 0);
        // Page 0's menu has no Пред. стр., and the last page's menu has no След. стр.
        assertFalse(menu(history).contains("Пред. стр."));
        for (int page = 1; page < history.pageCount; page++) {
            int next = page;
            choose(history, "След. стр.");
            waitFor("page " + next, () -> history.curPage == next);
        }
        assertFalse(menu(history).contains("След. стр."));
        // Returning a shift may shrink the page count, so it is compared with <=.
        assertTrue(history.pageCount <= pages);
    }

    static String menu(CanvasListEx list) throws Exception {
        // The menu is opened with FIRE and its Vector is read as a string. Отмена then closes it,
        // and choose skips its own FIRE because showingWhat is already 1.
        key(list.getKeyCode(Canvas.FIRE));
        waitFor("the menu", () -> list.showingWhat == 1);
        String entries = list.menu.toString();
        choose(list, "Отмена");
        waitFor("the menu closed", () -> list.showingWhat == 0);
        return entries;
    }
}
