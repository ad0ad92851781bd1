/*
 * Tests the order screens opened from the parking list: a parking's orders, free orders in both
 * sort orders, free and own pre-orders, the order card under access levels, every field an order
 * carries, and the archive by day. The class setup logs in and waits for the parkings, and each
 * test first returns to the parking list. Lists are compared as their order IDs joined with
 * spaces. The card is the text of the current Form's first StringItem. waitForOrders also requires
 * the list to be the shown screen and visible, so an earlier list's rows cannot pass for a later
 * one.
 */
package ru.pelbeno.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.pelbeno.www.RunningMidlet.current;
import static ru.pelbeno.www.RunningMidlet.midlet;
import static ru.pelbeno.www.RunningMidlet.press;
import static ru.pelbeno.www.RunningMidlet.waitFor;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class OrderListsTest {

    @BeforeClass
    public static void logIn() throws Exception {
        RunningMidlet.startLoggedIn();
        waitFor("the parkings", () -> midlet.getParkingList().getList() != null);
    }

    @Before
    public void onTheParkingList() throws Exception {
        RunningMidlet.toParkingList();
    }

    /**
     * IDs are given in list order and separated by spaces, for example "1001 1002". An empty list
     * gives "".
     */
    static String ids(CanvasList list) {
        StringBuilder ids = new StringBuilder();
        for (Object order : list.getList().toArray()) {
            ids.append(ids.length() == 0 ? "" : " ").append(((ListItem) order).getID());
        }
        return ids.toString();
    }

    static void waitForOrders(OrderList list, String ids) throws Exception {
        // All three conditions are polled together because one OrderList object serves several
        // screens and fills only after it is shown.
        waitFor("orders " + ids, () -> current() == list && list.isListVisible() && ids.equals(ids(list)));
    }

    static String card() {
        // The casts expect a Form whose first item is a StringItem. Any other screen fails the
        // test with a ClassCastException.
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    @Test
    public void aParkingsOrdersComeInPickupTimeOrder() throws Exception {
        press("Заказы");
        // 1001 comes before 1002 in pickup-time order for the first parking.
        waitForOrders(midlet.getOrderList(), "1001 1002");
        assertEquals("Заказы", midlet.getOrderList().getListName());
    }

    @Test
    public void freeOrdersComeByPickupTimeOrByDistanceAsTheServerSays() throws Exception {
        press("Без стоянок");
        waitForOrders(midlet.getOrderList(), "2001 2002 2003 2004 2005 2006 2007 2008");
        // The sort type is changed and the free orders are asked for again. The finally block
        // restores sorting by pickup time because the setting outlives this test.
        midlet.setOrdersSortType(Consts.ORDERS_SORT_TYPE_BY_DISTANCE);
        try {
            midlet.getNetwork().sendParkOrdersReq(-1);
            // The same eight orders come back, now in the distance order the server sends.
            waitForOrders(midlet.getOrderList(), "2007 2002 2003 2008 2001 2005 2004 2006");
        } finally {
            midlet.setOrdersSortType(Consts.ORDERS_SORT_TYPE_BY_SOURCE_TIME);
        }
    }

    @Test
    public void freeAndOwnPreOrdersShow() throws Exception {
        press("Своб. предв. заказы");
        waitForOrders(midlet.getOrderList(), "3001 3002");
        RunningMidlet.toParkingList();
        press("Мои предв. заказы");
        waitForOrders(midlet.getMyPriorOrdersList(), "4001");
    }

    @Test
    public void quittingWithOwnPreOrdersAsksFirst() throws Exception {
        // The test first waits for the one own pre-order, so that Выход asks for confirmation.
        // Показать on that question then opens the pre-order list.
        waitFor("the own pre-orders", () -> midlet.getMyPriorOrdersList().getList().size() == 1);
        press("Выход");
        waitFor("the question", () -> "Подтверждение".equals(current().getTitle()));
        press("Показать");
        waitForOrders(midlet.getMyPriorOrdersList(), "4001");
    }

    @Test
    public void theOrderCardShowsWhatTheAccessLevelsAllow() throws Exception {
        press("Заказы");
        waitForOrders(midlet.getOrderList(), "1001 1002");
        press("Выбрать");
        waitFor("the card", () -> "1001".equals(current().getTitle()));
        // The card lists its fields as blocks separated by blank lines and ends with the distance.
        String card = card();
        assertTrue(card, card.startsWith("Адрес: ул. Ленина, 10. Вход со двора\n\n"));
        assertTrue(card, card.contains("Юр. лицо: ООО \"Ромашка\"\n\nНаличный расчет\n\nТариф: Городской\n\nУслуги: Детское кресло\n\nСумма: 350\n\nКомментарии: Подъезд 2\n\n"));
        // Destination access 5 waits for an accepted order; phone access 6 for an absent client.
        assertFalse(card, card.contains("Назначение"));
        assertFalse(card, card.contains("Телефон"));
        assertTrue(card, card.endsWith("Расстояние: 0.8 км\n\n"));
    }

    @Test
    public void everyFieldOfAnOrderTravels() throws Exception {
        press("Заказы");
        waitForOrders(midlet.getOrderList(), "1001 1002");
        // Row 0 is order 1001. Its string fields, joined with "|", must match the sample data, and
        // the empty pretime shows as two bars next to each other.
        OrderListItem order = (OrderListItem) midlet.getOrderList().getList().elementAt(0);
        assertEquals("ул. Ленина, 10|Иван|пр. Мира, 25||ООО \"Ромашка\"|Городской|Подъезд 2|350|+79001112233|Детское кресло|Вход со двора|ТЦ \"Мир\"",
                String.join("|", order.getSource(), order.getName(), order.getDest(), order.getPretime(), order.getChqName(),
                        order.getTariff(), order.getComment(), order.getAmount(), order.getClientPhone(), order.getServiceName(),
                        order.getSourcePointDescription(), order.getDestPointDescription()));
        // Float fields are compared with a tolerance: exact for the service sum, 0.0001 for the
        // distance.
        assertEquals(50f, order.getServiceSum(), 0);
        assertEquals(0.8f, order.getDistFromCrew(), 0.0001);
        assertTrue(order.getCashPayment() && !order.isCou() && !order.getPriorOrder() && order.getClientType() == 0);
        // Source time is counted in local seconds: UTC milliseconds plus the default zone's
        // offset, divided by 1000, plus 600. For example, at an offset of +3 h the expected value
        // is the UTC second plus 10800 plus 600. The 5 s tolerance covers the gap between the
        // clock readings.
        long inTenMinutes = (System.currentTimeMillis() + java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000 + 600;
        assertEquals(inTenMinutes, order.getSourceTime(), 5);

        RunningMidlet.toParkingList();
        press("Без стоянок");
        waitForOrders(midlet.getOrderList(), "2001 2002 2003 2004 2005 2006 2007 2008");
        // Row 1 of the free orders is an out-of-town order that is not paid in cash.
        OrderListItem outOfTown = (OrderListItem) midlet.getOrderList().getList().elementAt(1);
        assertTrue(outOfTown.isCou() && outOfTown.getIsCountry() && !outOfTown.getCashPayment());
        RunningMidlet.toParkingList();
        press("Своб. предв. заказы");
        waitForOrders(midlet.getOrderList(), "3001 3002");
        OrderListItem hourly = (OrderListItem) midlet.getOrderList().getList().elementAt(1);
        assertTrue(hourly.getPriorOrder() && hourly.getIsHourly());
        // Pretime parses to milliseconds at whole minutes, so the source seconds are cut to
        // minutes and then scaled. For example, 1700000125 s becomes 28333335 min, which is
        // 1700000100000 ms.
        assertEquals(hourly.getSourceTime() / 60 * 60000L, TaxiMasterDriver.getUNIXDateTimeFromStr(hourly.getPretime()));
    }

    @Test
    public void theArchiveStepsThroughTheDays() throws Exception {
        press("Архив заказов");
        OrderList archive = midlet.getOrderList();
        waitForOrders(archive, "5001 5002");
        // onDate counts seconds, so one day back is 86400 less.
        int today = archive.getOnDate();
        assertEquals("Архив заказов " + TaxiMasterDriver.extractUNIXDate(today), archive.getListName());
        // An archive row prints as its time and its sum.
        assertEquals("08:25 320", archive.getList().elementAt(0).toString());

        press("Пред. день");
        waitForOrders(archive, "5003");
        assertEquals(today - 86400, archive.getOnDate());
        press("Выбрать");
        waitFor("the history card", () -> "5003".equals(current().getTitle()));
        // The finished order's completion time carries the previous day's date.
        assertTrue(card(), card().contains("Время завершения: 15:50 " + TaxiMasterDriver.extractUNIXDate(today - 86400)));
        assertTrue(card(), card().endsWith("Состояние: выполнен\n\n"));
        press("Назад");

        waitFor("the archive", () -> current() == archive);
        press("След. день");
        // След. день returns to today's orders. Сегодня jumps back to today from any day.
        waitForOrders(archive, "5001 5002");
        press("Пред. день");
        waitForOrders(archive, "5003");
        press("Сегодня");
        waitForOrders(archive, "5001 5002");
    }

    @Test
    public void accessLevelsOpenAFieldByTheOrdersStateOrForAnEasyOrder() throws Exception {
        // Tariff access 1 is set before the shift starts. The finally block puts back tariff 0,
        // destination 5, order state none and nothing on board, because the other tests expect
        // those values.
        TaxiMasterDriver.setTariffAccess((byte) 1);
        press("Начать смену");
        waitFor("the shift", () -> midlet.getNetwork().isOnLine());
        try {
            // In a list, on shift, level 1 shows the field of an order on a parking without cars.
            TakingOrdersTest.openOrder("Заказы", 1001);
            assertFalse(card().contains("Тариф"));
            RunningMidlet.toParkingList();
            // Row 1's order 1003 shows its tariff, while order 1001 of row 0 did not.
            midlet.getParkingList().setCurrentRecord(1);
            TakingOrdersTest.openOrder("Заказы", 1003);
            assertTrue(card(), card().contains("Тариф: Аэропорт"));

            // The opened order is copied into the current order and put on board, so
            // showCurrentOrder has an order to render for each state.
            midlet.getCurrentOrder().copy(midlet.getOrderList().getCurrentItem());
            midlet.setOrderOnBoard(true);
            StringBuilder visible = new StringBuilder();
            // For each state from accepted to inside, every destination level from 0 to 5 is tried
            // and the visible ones are recorded. The expected result is levels 0 and 5 in the
            // first state; the second state adds 2, and the third adds 3.
            for (int state = Consts.ORDER_ACCEPTED; state <= Consts.ORDER_INSIDE; state++) {
                midlet.setCurrentOrderState(state);
                midlet.showCurrentOrder(0);
                visible.append(state).append(':');
                for (byte level = 0; level <= 5; level++) {
                    TaxiMasterDriver.setDestAddrAccess(level);
                    visible.append(TaxiMasterDriver.isDestAddrVisible() ? " " + level : "");
                }
                visible.append(';');
            }
            assertEquals("2: 0 5;3: 0 2 5;4: 0 2 3 5;", visible.toString());
        } finally {
            midlet.getNetwork().sendOnLine();
            midlet.setOrderOnBoard(false);
            midlet.setCurrentOrderState(Consts.ORDER_NONE);
            TaxiMasterDriver.setTariffAccess((byte) 0);
            TaxiMasterDriver.setDestAddrAccess((byte) 5);
        }
    }
}
