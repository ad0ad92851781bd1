/*
 * Drives the running MIDlet through taking, working and finishing orders against a scripted
 * server, pressing command labels and waiting on screens, order states, alerts and the server's
 * request log. The MIDlet is logged in once for the whole class and shared by every test. Before
 * each test it is back on the parking list with a shift open, and after each test any order still
 * on board is cancelled through the dispatcher. Tests therefore start without an order but may
 * find earlier changes on the server, such as the driver's own pre-orders.
 */
package ru.pelbeno.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.pelbeno.www.OrderListsTest.card;
import static ru.pelbeno.www.OrderListsTest.ids;
import static ru.pelbeno.www.RunningMidlet.current;
import static ru.pelbeno.www.RunningMidlet.dispatcher;
import static ru.pelbeno.www.RunningMidlet.midlet;
import static ru.pelbeno.www.RunningMidlet.press;
import static ru.pelbeno.www.RunningMidlet.waitFor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.UserInput;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TakingOrdersTest {

    @BeforeClass
    public static void logIn() throws Exception {
        RunningMidlet.startLoggedIn();
        waitFor("the parkings", () -> midlet.getParkingList().getList() != null);
    }

    @Before
    public void onShiftOnTheParkingList() throws Exception {
        RunningMidlet.toParkingList();
        if (!midlet.getNetwork().isOnLine()) {
            press("Начать смену");
            waitFor("the shift", () -> midlet.getNetwork().isOnLine());
        }
    }

    @After
    public void noOrderLeft() throws Exception {
        if (TaxiMasterDriver.isOrderOnBoard()) {
            dispatcher("cancel");
            waitFor("the order gone", () -> !TaxiMasterDriver.isOrderOnBoard());
        }
    }

    /**
     * Opens the card of an order from the list a parking menu command shows.
     */
    static void openOrder(String listCommand, int orderID) throws Exception {
        // Sets the record index to the ID's position in the space-separated list `ids` returns, so
        // this relies on that string following the list's record order.
        press(listCommand);
        OrderList orders = midlet.getOrderList();
        // Waits for the list to be the current screen, to be visible and to include the ID,
        // because the list is filled asynchronously after the command.
        waitFor("the orders", () -> current() == orders && orders.isListVisible() && ids(orders).contains("" + orderID));
        orders.setCurrentRecord(java.util.Arrays.asList(ids(orders).split(" ")).indexOf("" + orderID));
        press("Выбрать");
        // The card's title is the bare order ID, which is how the card of the wanted order is
        // recognised.
        waitFor("the card of " + orderID, () -> ("" + orderID).equals(current().getTitle()));
    }

    /**
     * Opens the order's card and presses a minutes command such as "5 мин", then returns only once
     * the driver's state is ORDER_ACCEPTED.
     */
    static void take(String listCommand, int orderID, String minutes) throws Exception {
        openOrder(listCommand, orderID);
        press(minutes);
        waitFor("the order accepted", () -> TaxiMasterDriver.getCurrentOrderState() == Consts.ORDER_ACCEPTED);
    }

    /**
     * Goes to the parking list and opens the current order, then waits until the card offers the
     * given command. This both reaches the card and confirms the order is in the step that offers
     * that command.
     */
    static void currentOrder(String step) throws Exception {
        RunningMidlet.toParkingList();
        press("Текущий заказ");
        waitFor("the current order", () -> UserInput.hasCommand(current(), step));
    }

    /**
     * Matches the whole alert text exactly, not a part of it.
     */
    static void waitForAlert(String text) throws Exception {
        waitFor("the alert " + text, () -> current() instanceof Alert && text.equals(((Alert) current()).getString()));
    }

    /**
     * Matches any part of the server log; lines starting with "<-" are the requests the server
     * received.
     */
    static void waitForLog(String text) throws Exception {
        waitFor("the stand-in's " + text, () -> RunningMidlet.serverLog().contains(text));
    }

    @Test
    public void aListedOrderIsTakenWithTheServersMinutes() throws Exception {
        openOrder("Без стоянок", 2001);
        // The card offers the server's minute choices, so "15 мин" is present and "12 мин" is not.
        assertTrue(UserInput.hasCommand(current(), "15 мин"));
        assertFalse(UserInput.hasCommand(current(), "12 мин"));
        press("10 мин");
        waitFor("the order accepted", () -> TaxiMasterDriver.getCurrentOrderState() == Consts.ORDER_ACCEPTED);
        assertTrue(TaxiMasterDriver.isOrderOnBoard());
        // Right after choosing 10 minutes, the countdown must be running with more than 590 ticks
        // left.
        assertTrue(midlet.isCountDownTimer() && midlet.getCountDownTimerTicks() > 590);
        waitForLog("<- GET_ORDER order 2001, 10 min");
    }

    @Test
    public void anOrderAnotherDriverHasIsLost() throws Exception {
        openOrder("Без стоянок", 2003);
        press("5 мин");
        // Order 2003 is refused by the server after the minutes are chosen, so the driver gets an
        // alert and keeps no order.
        waitForAlert("Заказ взят другим водителем.");
        assertFalse(TaxiMasterDriver.isOrderOnBoard());
    }

    @Test
    public void theOrderGoesThroughItsStepsToTheEnd() throws Exception {
        take("Заказы", 1001, "5 мин");
        currentOrder("На месте");
        assertTrue(card(), card().contains("Назначение: пр. Мира, 25. ТЦ \"Мир\""));
        press("На месте");
        waitFor("at place", () -> TaxiMasterDriver.getCurrentOrderState() == Consts.ORDER_ATPLACE);

        currentOrder("Не выходят");
        // The client's phone is hidden until the client is reported absent.
        assertFalse(card().contains("Телефон"));
        press("Не выходят");
        waitForLog("<- CLIENT_ABSENT order 1001");
        // The phone shows once the MIDlet has the stand-in's answer, not only its log line.
        waitFor("the client absent", () -> midlet.getCurrentOrder().getClientAbsent());
        currentOrder("Позвонить");
        assertTrue(card(), card().contains("Телефон: +79001112233"));
        press("Позвонить");
        // Calling shows up as a tel: request to the device with the client's number.
        waitFor("the call", () -> RunningMidlet.deviceRequests.toString().contains("tel:+79001112233"));

        press("В машине");
        waitFor("inside", () -> TaxiMasterDriver.getCurrentOrderState() == Consts.ORDER_INSIDE);
        currentOrder("Завершить");
        press("Завершить");
        waitFor("the finish form", () -> "Завершить заказ".equals(current().getTitle()));
        // Amount permission 1 and an order with its amount: nothing to type.
        assertEquals("Завершите заказ.", ((StringItem) ((Form) current()).get(2)).getText());
        press("Успешно");
        // With nothing typed, the finish request carries the amount -1.0.
        waitForLog("<- ORDER_TERMINATE order 1001 done, amount -1.0");
        waitFor("no order", () -> !TaxiMasterDriver.isOrderOnBoard());
    }

    @Test
    public void anOrderWithoutAmountTakesATypedOne() throws Exception {
        take("Без стоянок", 2004, "5 мин");
        // Waiting for "Завершить успешно" only confirms the accepted order's card is shown; the
        // steps then run one by one up to the finish form.
        currentOrder("Завершить успешно");
        press("На месте");
        waitFor("at place", () -> TaxiMasterDriver.getCurrentOrderState() == Consts.ORDER_ATPLACE);
        currentOrder("В машине");
        press("В машине");
        waitFor("inside", () -> TaxiMasterDriver.getCurrentOrderState() == Consts.ORDER_INSIDE);
        currentOrder("Завершить");
        press("Завершить");
        waitFor("the finish form", () -> "Завершить заказ".equals(current().getTitle()));
        Form finish = (Form) current();
        ((TextField) UserInput.item(finish, "Рубли:")).setString("150");
        ((TextField) UserInput.item(finish, "Копейки:")).setString("");
        press("Успешно");
        // An empty kopecks field is rejected, and the finish form keeps its typed rubles.
        waitForAlert("Сумма заполнена неверно.");
        ((TextField) UserInput.item(finish, "Копейки:")).setString("50");
        // Presses on the saved form rather than the current screen, which is still the alert at
        // this point.
        UserInput.press(finish, "Успешно");
        // 150 rubles and 50 kopecks are sent as 150.5.
        waitForLog("<- ORDER_TERMINATE order 2004 done, amount 150.5");
    }

    @Test
    public void theFastFinishSendsNoAmountForAnOrderWithOne() throws Exception {
        take("Заказы", 1002, "7 мин");
        currentOrder("Завершить успешно");
        // The fast finish skips the finish form and sends -1.0 for an order that already has an
        // amount.
        press("Завершить успешно");
        waitForLog("<- ORDER_TERMINATE order 1002 done, amount -1.0");
        waitFor("no order", () -> !TaxiMasterDriver.isOrderOnBoard());
    }

    @Test
    public void anOfferedOrderIsAnsweredWithMinutes() throws Exception {
        dispatcher("offer 2005 30");
        waitFor("the offer", () -> TaxiMasterDriver.isOrderOnBoard() && UserInput.hasCommand(current(), "Отказаться"));
        // An offered order is on board but stays in ORDER_NONE until the driver answers with
        // minutes.
        assertEquals(Consts.ORDER_NONE, TaxiMasterDriver.getCurrentOrderState());
        assertEquals(2005, midlet.getCurrentOrder().getID());
        press("7 мин");
        waitFor("the order accepted", () -> TaxiMasterDriver.getCurrentOrderState() == Consts.ORDER_ACCEPTED);
        // An answered offer is confirmed with its own request type, not GET_ORDER as for a listed
        // order.
        waitForLog("<- ORDER_DRIVER_CONFIRMED order 2005, 7 min");
        dispatcher("cancel");
        waitForAlert("Заказ отменён диспетчером.");
        assertFalse(TaxiMasterDriver.isOrderOnBoard());
    }

    @Test
    public void anOfferLeftUnansweredGoesAway() throws Exception {
        dispatcher("offer 3002 2");
        // Unlike the offers made with 30, this one made with 2 is expected to leave on its own
        // with no answer, back to the parking list.
        waitFor("the offer", () -> TaxiMasterDriver.isOrderOnBoard() && UserInput.hasCommand(current(), "По времени"));
        waitFor("the parking list", () -> current() == midlet.getParkingList() && !TaxiMasterDriver.isOrderOnBoard());
    }

    @Test
    public void anOfferIsRefused() throws Exception {
        dispatcher("offer 2002 30");
        waitFor("the offer", () -> TaxiMasterDriver.isOrderOnBoard() && UserInput.hasCommand(current(), "Отказаться"));
        press("Отказаться");
        // Refusing an offer is logged as the driver's cancel, and the order leaves the device.
        waitForLog("<- ORDER_CANCEL_DRV order 2002");
        waitFor("no order", () -> !TaxiMasterDriver.isOrderOnBoard());
    }

    @Test
    public void theDispatcherChangesRecalculatesAndFinishesTheOrder() throws Exception {
        take("Без стоянок", 2006, "5 мин");
        RunningMidlet.toParkingList();
        // With an order on board another one can only be queued.
        openOrder("Без стоянок", 2002);
        assertFalse(UserInput.hasCommand(current(), "5 мин"));
        press("В очередь");
        waitForLog("<- SET_ORDER_IN_QUEUE order 2002");

        dispatcher("change ул. Новая, 1");
        waitForAlert("Обновилась информация текущего заказа.");
        assertEquals("ул. Новая, 1", midlet.getCurrentOrder().getDest());
        dispatcher("cost 420.5");
        // The cost update rebuilds the order form with a third item, so the wait is on the title
        // and the item count together.
        waitFor("the cost", () -> "Заказ".equals(current().getTitle()) && ((Form) current()).size() == 3);
        assertEquals("Сумма: 420.5", ((StringItem) ((Form) current()).get(2)).getText());
        dispatcher("finish");
        waitForAlert("Заказ завершён диспетчером.");
        assertFalse(TaxiMasterDriver.isOrderOnBoard());
    }

    @Test
    public void aPreOrderIsTakenAndGivenBack() throws Exception {
        openOrder("Своб. предв. заказы", 3001);
        press("Беру");
        // 4001 is already among the driver's own pre-orders, so taking 3001 makes the list "3001
        // 4001", and giving it back leaves "4001".
        waitFor("the own pre-order", () -> ids(midlet.getMyPriorOrdersList()).equals("3001 4001"));
        RunningMidlet.toParkingList();
        press("Мои предв. заказы");
        waitFor("the own pre-orders", () -> current() == midlet.getMyPriorOrdersList());
        press("Выбрать");
        waitFor("the card", () -> "3001".equals(current().getTitle()));
        press("Отказаться");
        waitFor("the pre-order given back", () -> ids(midlet.getMyPriorOrdersList()).equals("4001"));
    }

    @Test
    public void cardsOpenedAfterAnOwnPreOrderKeepTheirOwnBack() throws Exception {
        press("Мои предв. заказы");
        waitFor("the own pre-orders", () -> current() == midlet.getMyPriorOrdersList());
        press("Выбрать");
        waitFor("the card", () -> current() instanceof Form);
        press("Назад");
        waitFor("the own pre-orders again", () -> current() == midlet.getMyPriorOrdersList());
        RunningMidlet.toParkingList();

        openOrder("Без стоянок", 2001);
        // Exactly one "Назад" must be on the free order's card, so opening cards after an own
        // pre-order card does not pile up back commands.
        assertEquals(1, UserInput.count(current(), "Назад"));
        press("Назад");
        waitFor("the free orders", () -> current() == midlet.getOrderList());
        // An offered order is answered, not left with "Назад"; once taken, its card has one.
        dispatcher("offer 2005 30");
        waitFor("the offer", () -> UserInput.hasCommand(current(), "Отказаться"));
        assertEquals(0, UserInput.count(current(), "Назад"));
        press("7 мин");
        waitFor("the order accepted", () -> TaxiMasterDriver.getCurrentOrderState() == Consts.ORDER_ACCEPTED);
        currentOrder("На месте");
        // The card's commands are added after it shows, so the count is waited on rather than
        // asserted at once.
        waitFor("its card built", () -> UserInput.count(current(), "Назад") == 1);
        press("Назад");
        waitFor("the parking list", () -> current() == midlet.getParkingList());
    }

    @Test
    public void aNewFreeOrderIsAnnounced() throws Exception {
        dispatcher("newfree");
        // A "newfree" event from the dispatcher appears only as an alert.
        waitForAlert("Новый свободный заказ.");
    }

    @Test
    public void aBorderOrderStartsAndFinishes() throws Exception {
        press("Бордюр");
        waitFor("the border form", () -> "Бордюрный заказ".equals(current().getTitle()));
        press("Начать");
        // A border order is logged at its start and again at its finish with the typed rubles,
        // here 99 sent as 99.0.
        waitForLog("<- BORDER_ORDER start");
        ((TextField) UserInput.item((Form) current(), "Рубли:")).setString("99");
        press("Завершить");
        waitForLog("<- BORDER_ORDER finish, amount 99.0");
    }

    @Test
    public void theDispatcherAndAnyNumberAreCalled() throws Exception {
        press("Звон. дисп.");
        // The dispatcher's number comes from the MIDlet, while the dial form sends whatever number
        // is typed.
        waitFor("the call", () -> RunningMidlet.deviceRequests.toString().contains("tel:+79001234567"));
        press("Набрать номер");
        waitFor("the dial form", () -> "Набрать номер".equals(current().getTitle()));
        ((TextField) UserInput.item((Form) current(), "Номер телефона:")).setString("+79990000000");
        press("Набрать");
        waitFor("the call", () -> RunningMidlet.deviceRequests.toString().contains("tel:+79990000000"));
    }
}
