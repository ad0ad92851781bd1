/*
 * Checks market orders: the order card shows the market and its tariff, the markets and their
 * tariffs are kept in RMS and not sent again after a reconnect, and the tariff text follows the
 * parameters' types and values. The class logs in once, and each test starts from the parking
 * list.
 */
package ru.pelbeno.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.pelbeno.www.OrderListsTest.card;
import static ru.pelbeno.www.RunningMidlet.midlet;
import static ru.pelbeno.www.RunningMidlet.waitFor;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MarketsTest {

    /**
     * The market's quote and ampersand show on the card as plain characters.
     */
    static final String BY_TARIFF = "Биржа: Биржа \"Город\" & Ко\n\nТариф: Городской биржевой\n\nПосадка: 100 р\n\n"
            + "За км: 30 р\n\nНочной тариф: Да\n\nОстановки: 0\n\n";
    /**
     * The fixed sum prints as a double, 1800 as "1800.0".
     */
    static final String FIXED_SUM = "Биржа: Межгородская биржа\n\nФиксированная сумма: 1800.0 р\n\n";
    /**
     * The order's parameter values: 30 per km and the night flag.
     */
    static final String TARIFF_VALUES = "<Param><Code>km</Code><Value>30</Value></Param><Param><Code>NIGHT</Code><Value>True</Value></Param>";

    @BeforeClass
    public static void logIn() throws Exception {
        RunningMidlet.startLoggedIn();
    }

    @Before
    public void onTheParkingList() throws Exception {
        RunningMidlet.toParkingList();
    }

    @Test
    public void aMarketOrdersCardShowsItsMarketAndTariff() throws Exception {
        // Order 2008 is priced by a market tariff and order 2007 by a fixed sum.
        TakingOrdersTest.openOrder("Без стоянок", 2008);
        assertTrue(card(), card().contains(BY_TARIFF));
        RunningMidlet.toParkingList();
        TakingOrdersTest.openOrder("Без стоянок", 2007);
        assertTrue(card(), card().contains(FIXED_SUM));
    }

    @Test
    public void theMarketsAreKeptAndNotSentAgain() throws Exception {
        MarketsStorage markets = new MarketsStorage();
        markets.load();
        assertEquals(4, markets.getVersion());
        assertEquals("Биржа \"Город\" & Ко", markets.getMarketById(1).name);
        assertTrue(markets.getMarketById(2).canPutOrdersInQueue && !markets.getMarketById(2).showCreatorTaxiName);
        MarketTariffsStorage tariffs = new MarketTariffsStorage();
        tariffs.load();
        assertEquals("Тариф: Городской биржевой\n\nПосадка: 100 р\n\nЗа км: 30 р\n\nНочной тариф: Да\n\nОстановки: 0",
                tariffs.getMarketTariffInfoForOrder(1, 0, 10, TARIFF_VALUES));

        int port = RunningMidlet.server.getPort();
        RunningMidlet.server.stop();
        waitFor("the link lost", () -> !midlet.getNetwork().isConnected());
        RunningMidlet.startServer(port);
        midlet.getNetwork().checkConnection();
        // On the new login the midlet reports the versions it keeps, markets and each market's
        // tariffs, so the server need not send them.
        waitFor("the login again", () -> RunningMidlet.serverLog().contains("markets=4 market tariffs=1:2,2:1"));
        String log = RunningMidlet.serverLog();
        // Equal indexes mean the markets were sent once, at the first login only.
        assertEquals(log, log.indexOf("-> MARKETS"), log.lastIndexOf("-> MARKETS"));
        assertEquals(log, log.indexOf("-> MARKET_TARIFFS"), log.lastIndexOf("-> MARKET_TARIFFS"));
    }

    @Test
    public void theTariffTextFollowsTheParametersTypesAndValues() {
        MarketTariffsStorage tariffs = TaxiMasterDriver.getMarketTariffsStorage();
        // A nonzero fixed sum gives the fixed-sum text even for market 9, which the next call
        // shows is unknown.
        assertEquals("Фиксированная сумма: 1800.0 р", tariffs.getMarketTariffInfoForOrder(9, 1800, 99, ""));
        assertEquals("Биржа не найдена", tariffs.getMarketTariffInfoForOrder(9, 0, 10, ""));
        // Market 1 is known, but it has no tariff 20.
        assertEquals("Биржевой тариф не найден", tariffs.getMarketTariffInfoForOrder(1, 0, 20, ""));
        // Defaults where the order gives no value; a Boolean is "Да" only for "true" in any case.
        assertEquals("Тариф: Межгород\n\nЗа км: 18.5\n\nМаршрут: по трассе\n\nОбратно: Да",
                tariffs.getMarketTariffInfoForOrder(2, 0, 20, "<Param><Code>BACK</Code><Value>TRUE</Value></Param>"));
        // The value "yes" is not "true", so the flag reads "Нет".
        assertTrue(tariffs.getMarketTariffInfoForOrder(2, 0, 20, "<Param><Code>back</Code><Value>yes</Value></Param>")
                .endsWith("Обратно: Нет"));
    }
}
