/*
 * Runs the driver side of a taxi dispatch client as a MIDP MIDlet: it builds every screen and
 * command, handles all command events, and keeps the order, timer and field-visibility state that
 * it exposes through static accessors. Start-up is split in two. The constructor shows a splash
 * and starts a one-second Timer, and on the fifth run MainTimerTask loads Settings, hot keys and
 * the market storages, creates Network, builds the interface, and then either connects or opens
 * the settings form. After that the same task runs connection checks, the auto-close of offered
 * orders, countdown and per-minute repaints, backlight blinking and list auto refresh. The two
 * commandAction methods turn choices into Network requests and screen changes. The current order
 * lives in one shared OrderListItem, and the orderOnBoard, currentOrderState and stateStrategy
 * fields decide which commands the order form offers.
 */
package ru.pelbeno.www;

import com.nokia.mid.ui.DeviceControl;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Acts as the CommandListener of the Forms and lists it builds and as the ItemCommandListener of
 * the two button items. User actions on those screens therefore arrive at one of the two
 * commandAction methods. Both compare commands by reference, which is why each Command below is
 * kept in its own field.
 */
public class TaxiMasterDriver extends MIDlet implements CommandListener, ItemCommandListener {

    /**
     * The constructor only prepares the splash and starts the timer. Display is fetched later in
     * startApp. Settings, Network, the storages and every screen are created by the timer task on
     * its fifth run, so most other methods depend on objects that exist only after that point.
     */
    public TaxiMasterDriver() {
        // createInterface and the settings branch of commandAction reach getSettings through this
        // self-reference, and the timer task passes it to the Network constructor.
        midlet = this;

        // Сплэш экран
        splashScreen = new SplashScreen();
        // Both canvas list classes get the splash screen for their graphics setup before any list
        // object exists. Their font sizes are set later by the timer task from the stored
        // settings.
        CanvasList.initGraphics(splashScreen);
        CanvasListEx.initGraphics(splashScreen);

        // Because the timer starts here, the splash countdown begins even before startApp has put
        // the splash screen on the display.
        initMainTimer();
    }

    /**
     * Builds every screen once, after the timer task has created Settings, HotKeysStorage and
     * Network. It reads stored values into the settings widgets, so it cannot run before
     * settings.load. The build order inside matters: viewOrderForm is created before
     * updateOrderMinutesCommands removes commands from it, and parkingAddCommands reads
     * network.isOnLine to pick the shift command.
     */
    public void createInterface() {
        parkCarsCommand = new Command("Машины", Command.SCREEN, 0);
        parkOrdersCommand = new Command("Заказы", Command.SCREEN, 1);
        parkRegisterCommand = new Command("Регистрация", Command.SCREEN, 2);
        parkUnregCommand = new Command("Снять", Command.SCREEN, 3);
        // The start-shift and end-shift commands share priority 4 because the parking list only
        // holds one of them at a time. parkingAddCommands picks one by network.isOnLine, and
        // changeParkOnLineCommand or changeParkOffLineCommand swap them later.
        parkOnLineCommand = new Command("Начать смену", Command.SCREEN, 4);
        parkOffLineCommand = new Command("Закончить смену", Command.SCREEN, 4);
        parkMessageCommand = new Command("Сообщение", Command.SCREEN, 5);
        currentOrderCommand = new Command("Текущий заказ", Command.SCREEN, 6);
        freeOrdersCommand = new Command("Без стоянок", Command.SCREEN, 7);
        freePreOrdersCommand = new Command("Своб. предв. заказы", Command.SCREEN, 8);
        myPreOrdersCommand = new Command("Мои предв. заказы", Command.SCREEN, 9);
        borderCommand = new Command("Бордюр", Command.SCREEN, 10);
        setCrewStateCommand = new Command("Уст. состояние", Command.SCREEN, 11);
        // Accounts and balance share priority 12 for the same reason: parkingAddCommands adds
        // accountsCommand when useSmens is true and balanceCommand otherwise.
        accountsCommand = new Command("Расчёты", Command.SCREEN, 12);
        balanceCommand = new Command("Баланс", Command.SCREEN, 12);
        dispCallCommand = new Command("Звон. дисп.", Command.SCREEN, 13);
        dialNumberCommand = new Command("Набрать номер", Command.SCREEN, 14);
        termAccountsCommand = new Command("Терм. аккаунты", Command.SCREEN, 15);
        ordersHistoryCommand = new Command("Архив заказов", Command.SCREEN, 16);
        newsListCommand = new Command("Новости", Command.SCREEN, 17);
        helpCommand = new Command("Помощь", Command.SCREEN, 18);
        settingsCommand = new Command("Настройки", Command.SCREEN, 19);
        quitCommand = new Command("Выход", Command.EXIT, 20);
        applyCommand = new Command("Применить", Command.SCREEN, 0);
        // The three Back commands share a label but are separate objects, because commandAction
        // tells them apart by reference. backCommand goes through the general back logic. The
        // other two are used only on viewOrderForm and return to orderList or to
        // myPriorOrdersList.
        backCommand = new Command("Назад", Command.BACK, 0);
        backToOrderListCommand = new Command("Назад", Command.BACK, 0);
        backToMyPriorOrdersListCommand = new Command("Назад", Command.BACK, 0);

        termAccountsForm = new Form("Терм. аккаунты");
        termAccountsForm.setCommandListener(this);
        termAccountsForm.addCommand(backCommand);

        helpForm = new Form("Помощь");
        helpForm.setCommandListener(this);
        helpForm.append(helpMessage);
        helpForm.addCommand(backCommand);

        settingsForm = new Form("Настройки");
        settingsForm.setCommandListener(this);
        settingsForm.addCommand(backCommand);
        settingsForm.addCommand(applyCommand);

        // Each settings widget mirrors one numbered Settings slot: server 0, port 1, reserve
        // server 2, reserve port 3, driver ID 4, password 5, title height 6, car ID 24. The apply
        // branch of commandAction writes back to the same numbers, so the two mappings must be
        // changed together.
        settingsServerIP = new TextField("Сервер:", "", 50, TextField.ANY);
        settingsServerPort = new TextField("Порт:", "", 50, TextField.NUMERIC);
        settingsBackServerIP = new TextField("Сервер (рез.):", "", 50, TextField.ANY);
        settingsBackServerPort = new TextField("Порт (рез.):", "", 50, TextField.NUMERIC);
        settingsDriverID = new TextField("ИД водителя:", "", 50, TextField.NUMERIC);
        settingsCarID = new TextField("ИД автомобиля:", "", 50, TextField.NUMERIC);
        // The field is filled from slot 5, which holds the decimal hashCode of the password once
        // one has been applied, not the password itself. The apply branch rehashes only when the
        // field text differs from that stored string, so an untouched field keeps the stored hash
        // as it is.
        settingsDriverPasswd = new TextField("Пароль:", "", 50, TextField.NUMERIC | TextField.PASSWORD);
        // The initial 1 is replaced right below by slot 6; the apply branch stores an empty field
        // as null.
        settingsTitleHeight = new TextField("Высота заголовка:", "1", 10, TextField.NUMERIC);

        // Each single-item MULTIPLE group works as a checkbox. Slot 7 (backlight) and slot 8 (auto
        // refresh) hold "1" when checked and "0" otherwise. The same one-element flag array is
        // reused to read and write both.
        settingsUseLight = new ChoiceGroup("Подсветка:", Choice.MULTIPLE);
        settingsUseLight.append("Всегда включена", null);
        settingsAutoRefresh = new ChoiceGroup("Авто обновление списков:", Choice.MULTIPLE);
        settingsAutoRefresh.append("Включено", null);

        // The six sound switches map in order to slots 9, 10, 11, 12, 13 and then 15. Slot 14 is
        // skipped because it stores the list font, so the sixth checkbox, the free-order sound,
        // lands on 15.
        settingsSound = new ChoiceGroup("Звуки:", Choice.MULTIPLE);
        settingsSound.append("Сообщение", null);
        settingsSound.append("Заказ", null);
        settingsSound.append("Отказ", null);
        settingsSound.append("Подтверждение", null);
        settingsSound.append("Потеря связи", null);
        settingsSound.append("Свободный заказ", null);

        // An EXCLUSIVE group whose selected index is stored as "0", "1" or "2" in slot 14. The
        // timer task turns that into a small, medium or large canvas font at start-up, and treats
        // any other value as large.
        settingsFont = new ChoiceGroup("Шрифт в списках:", Choice.EXCLUSIVE);
        settingsFont.append("Маленький", null);
        settingsFont.append("Средний", null);
        settingsFont.append("Большой", null);

        // Checkbox stored in slot 22 as "1" or "0".
        settingsMessageNewOrder = new ChoiceGroup("Сообщение о новом свободном заказе", Choice.MULTIPLE);
        settingsMessageNewOrder.append("Включено", null);

        // Seconds to wait after the first disconnect before the loss-of-link sound plays.
        // doOnDisconnect parses slot 23 with Integer.parseInt and multiplies by 1000.
        settingsPlayDisconnectSoundPeriod = new TextField("Задержка для звука потери связи, сек", "", 50, TextField.NUMERIC);

        hotKeysCommand = new Command("Выбор", Command.SCREEN, 0);

        // This is a button item rather than a screen Command. Its default command, hotKeysCommand,
        // is delivered to commandAction(Command, Item), which loads the stored key actions into
        // the popups before opening hotKeysForm.
        settingsHotKeys = new StringItem("Горячие клавиши", "Настроить", Item.BUTTON);
        settingsHotKeys.setDefaultCommand(hotKeysCommand);
        settingsHotKeys.setItemCommandListener(this);

        settingsServerIP.setString(midlet.getSettings().getValue(0));
        settingsServerPort.setString(midlet.getSettings().getValue(1));
        settingsBackServerIP.setString(midlet.getSettings().getValue(2));
        settingsBackServerPort.setString(midlet.getSettings().getValue(3));
        settingsDriverID.setString(midlet.getSettings().getValue(4));
        settingsCarID.setString(midlet.getSettings().getValue(24));
        
        settingsDriverPasswd.setString(midlet.getSettings().getValue(5));
        settingsTitleHeight.setString(midlet.getSettings().getValue(6));

        // The one-element flag array is filled from the stored string and handed to
        // setSelectedFlags. Any stored value other than "1" leaves the checkbox clear.
        boolean b[] = new boolean[1];
        b[0] = midlet.getSettings().getValue(7).equals("1");
        settingsUseLight.setSelectedFlags(b);

        b[0] = midlet.getSettings().getValue(8).equals("1");
        settingsAutoRefresh.setSelectedFlags(b);

        // A fresh six-element array is needed because setSelectedFlags takes one flag per element
        // of the group. The order here must match the order of the append calls above.
        b = new boolean[6];
        b[0] = midlet.getSettings().getValue(9).equals("1");
        b[1] = midlet.getSettings().getValue(10).equals("1");
        b[2] = midlet.getSettings().getValue(11).equals("1");
        b[3] = midlet.getSettings().getValue(12).equals("1");
        b[4] = midlet.getSettings().getValue(13).equals("1");
        b[5] = midlet.getSettings().getValue(15).equals("1");

        settingsSound.setSelectedFlags(b);

        // At most one of the three flags is true because slot 14 holds a single value. For
        // example, "1" gives false, true, false and selects the medium entry.
        b = new boolean[3];
        b[0] = midlet.getSettings().getValue(14).equals("0");
        b[1] = midlet.getSettings().getValue(14).equals("1");
        b[2] = midlet.getSettings().getValue(14).equals("2");
        settingsFont.setSelectedFlags(b);

        b = new boolean[1];
        b[0] = midlet.getSettings().getValue(22).equals("1");
        settingsMessageNewOrder.setSelectedFlags(b);

        // Необязательные звуки
        soundFileMessage = new TextField("Сообщение:", "", 100, TextField.ANY);
        soundFileOrder = new TextField("Заказ:", "", 100, TextField.ANY);
        soundFileOrderRefuse = new TextField("Отказ:", "", 100, TextField.ANY);
        soundFileOrderDisconnect = new TextField("Потеря связи:", "", 100, TextField.ANY);
        soundFileOrderFree = new TextField("Свободный заказ:", "", 100, TextField.ANY);
        soundFileOrderAccept = new TextField("Подтверждение:", "", 100, TextField.ANY);

        soundFileMessage.setString(midlet.getSettings().getValue(16));
        soundFileOrder.setString(midlet.getSettings().getValue(17));
        soundFileOrderRefuse.setString(midlet.getSettings().getValue(18));
        soundFileOrderDisconnect.setString(midlet.getSettings().getValue(20));
        soundFileOrderFree.setString(midlet.getSettings().getValue(21));
        soundFileOrderAccept.setString(midlet.getSettings().getValue(19));
        settingsPlayDisconnectSoundPeriod.setString(midlet.getSettings().getValue(23));

        // The append order only sets the on-screen order of the settings form. It does not change
        // which slot a widget is saved to, because the apply branch addresses each widget by
        // field.
        settingsForm.append(settingsServerIP);
        settingsForm.append(settingsServerPort);
        settingsForm.append(settingsBackServerIP);
        settingsForm.append(settingsBackServerPort);
        settingsForm.append(settingsDriverID);
        settingsForm.append(settingsCarID);
        settingsForm.append(settingsDriverPasswd);
        settingsForm.append(settingsTitleHeight);
        settingsForm.append(settingsUseLight);
        settingsForm.append(settingsAutoRefresh);
        settingsForm.append(settingsSound);
        settingsForm.append(soundFileMessage);
        settingsForm.append(soundFileOrder);
        settingsForm.append(soundFileOrderRefuse);
        settingsForm.append(soundFileOrderDisconnect);
        settingsForm.append(soundFileOrderFree);
        settingsForm.append(soundFileOrderAccept);
        settingsForm.append(settingsFont);
        settingsForm.append(settingsMessageNewOrder);
        settingsForm.append(settingsPlayDisconnectSoundPeriod);
        settingsForm.append(settingsHotKeys);

        // Горячие клавиши
        hotKeysForm = new Form("Горячие клавиши");
        backToSettingsFormCommand = new Command("Назад", Command.BACK, 0);
        applyHotKeysSettingsCommand = new Command("Применить", Command.SCREEN, 0);
        hotKeysForm.setCommandListener(this);
        hotKeysForm.addCommand(backToSettingsFormCommand);
        hotKeysForm.addCommand(applyHotKeysSettingsCommand);


        // Every configurable key gets the same fifteen action names. The popup index is the action
        // code that is stored and later dispatched by activateHotKeyAction, where codes 1 to 14
        // open a screen and code 0 does nothing.
        hotKeyNum1Button = new ChoiceGroup("Клавиша 1", Choice.POPUP);
        for (byte i = 0; i < 15; i++) {
            hotKeyNum1Button.append(hotKeysStorage.getHotKeyActionName(i), null);
        }

        hotKeyNum2Button = new ChoiceGroup("Клавиша 2", Choice.POPUP);
        for (byte i = 0; i < 15; i++) {
            hotKeyNum2Button.append(hotKeysStorage.getHotKeyActionName(i), null);
        }

        hotKeyNum3Button = new ChoiceGroup("Клавиша 3", Choice.POPUP);
        for (byte i = 0; i < 15; i++) {
            hotKeyNum3Button.append(hotKeysStorage.getHotKeyActionName(i), null);
        }

        hotKeyNum4Button = new ChoiceGroup("Клавиша 4", Choice.POPUP);
        for (byte i = 0; i < 15; i++) {
            hotKeyNum4Button.append(hotKeysStorage.getHotKeyActionName(i), null);
        }

        hotKeyNum5Button = new ChoiceGroup("Клавиша 5", Choice.POPUP);
        for (byte i = 0; i < 15; i++) {
            hotKeyNum5Button.append(hotKeysStorage.getHotKeyActionName(i), null);
        }

        hotKeyNum6Button = new ChoiceGroup("Клавиша 6", Choice.POPUP);
        for (byte i = 0; i < 15; i++) {
            hotKeyNum6Button.append(hotKeysStorage.getHotKeyActionName(i), null);
        }

        hotKeyNum7Button = new ChoiceGroup("Клавиша 7", Choice.POPUP);
        for (byte i = 0; i < 15; i++) {
            hotKeyNum7Button.append(hotKeysStorage.getHotKeyActionName(i), null);
        }

        hotKeyNum8Button = new ChoiceGroup("Клавиша 8", Choice.POPUP);
        for (byte i = 0; i < 15; i++) {
            hotKeyNum8Button.append(hotKeysStorage.getHotKeyActionName(i), null);
        }

        hotKeyNum9Button = new ChoiceGroup("Клавиша 9", Choice.POPUP);
        for (byte i = 0; i < 15; i++) {
            hotKeyNum9Button.append(hotKeysStorage.getHotKeyActionName(i), null);
        }

        hotKeyNum0Button = new ChoiceGroup("Клавиша 0", Choice.POPUP);
        for (byte i = 0; i < 15; i++) {
            hotKeyNum0Button.append(hotKeysStorage.getHotKeyActionName(i), null);
        }

        // The star and hash popups hold one fixed entry each and are not read by the apply branch,
        // so those keys cannot be reassigned from this form.
        hotKeyStarButton = new ChoiceGroup("Клавиша *", Choice.POPUP);
        hotKeyStarButton.append("Тревога", null);

        hotKeyGridButton = new ChoiceGroup("Клавиша #", Choice.POPUP);
        hotKeyGridButton.append("Блокировка", null);

        hotKeyLeftButton = new ChoiceGroup("Влево", Choice.POPUP);
        for (byte i = 0; i < 15; i++) {
            hotKeyLeftButton.append(hotKeysStorage.getHotKeyActionName(i), null);
        }

        hotKeyRightButton = new ChoiceGroup("Вправо", Choice.POPUP);
        for (byte i = 0; i < 15; i++) {
            hotKeyRightButton.append(hotKeysStorage.getHotKeyActionName(i), null);
        }


        // Its command is handled in commandAction(Command, Item). That method asks HotKeysStorage
        // for the default actions and refreshes the popups while the form stays open.
        hotKeysSetDefault = new StringItem("По умолчанию", "По умолчанию", Item.BUTTON);
        hotKeysSetDefaultCommand = new Command("Выбор", Command.SCREEN, 0);
        hotKeysSetDefault.setDefaultCommand(hotKeysSetDefaultCommand);
        hotKeysSetDefault.setItemCommandListener(this);

        hotKeysForm.append(hotKeyNum1Button);
        hotKeysForm.append(hotKeyNum2Button);
        hotKeysForm.append(hotKeyNum3Button);
        hotKeysForm.append(hotKeyNum4Button);
        hotKeysForm.append(hotKeyNum5Button);
        hotKeysForm.append(hotKeyNum6Button);
        hotKeysForm.append(hotKeyNum7Button);
        hotKeysForm.append(hotKeyNum8Button);
        hotKeysForm.append(hotKeyNum9Button);
        hotKeysForm.append(hotKeyNum0Button);
        // Left and Right are shown after the digit keys but are stored at key indices 10 and 11,
        // after key 0 at index 9.
        hotKeysForm.append(hotKeyLeftButton);
        hotKeysForm.append(hotKeyRightButton);
        hotKeysForm.append(hotKeyStarButton);
        hotKeysForm.append(hotKeyGridButton);
        hotKeysForm.append(hotKeysSetDefault);


        // The text field comes before the recipient. The recipient defaults to "0", the same value
        // the send branch substitutes when the recipient is left empty.
        messageForm = new Form("Сообщение");
        messageRecipient = new TextField("Кому:", "0", 50, TextField.ANY);
        messageText = new TextField("Текст:", "", 1024, TextField.ANY);

        sendMessageCommand = new Command("Отправить", Command.OK, 0);

        messageForm.append(messageText);
        messageForm.append(messageRecipient);
        messageForm.addCommand(backCommand);
        messageForm.addCommand(sendMessageCommand);
        messageForm.setCommandListener(this);

        // History of up to four messages, incoming ones prefixed with "<" and outgoing ones with
        // ">". It carries parkMessageCommand so a reply can be started straight from it.
        messageShowForm = new Form("Сообщение:");
        messageShowForm.addCommand(backCommand);
        messageShowForm.addCommand(parkMessageCommand);
        messageShowForm.setCommandListener(this);

        // The parking list is the home screen: showParkingList returns here, and it carries the
        // main menu built by parkingAddCommands.
        parkingList = new ParkingList("Стоянки", this);
        parkingList.setCommandListener(this);
        parkingAddCommands();

        // Composing a message starts on this template list, not on messageForm. Choosing a
        // template copies its text into messageForm and then opens that form.
        messageList = new MessageList("Шаблоны", this);
        chooseTemplate = new Command("Выбрать", Command.OK, 0);
        messageHistCommand = new Command("История", Command.SCREEN, 0);

        messageList.addCommand(chooseTemplate);
        messageList.addCommand(messageHistCommand);
        messageList.addCommand(backCommand);

        messageList.setCommandListener(this);
        messageList.loadTemplates();

        // Its title is set per parking by showParkCars. Its message command opens the message
        // screens with the selected car's name as recipient.
        carList = new CarList("", this);
        carList.setEmptyListMessage("НЕТ МАШИН");
        messageDrvCommand = new Command("Сообщение", Command.OK, 0);
        carList.addCommand(messageDrvCommand);
        carList.addCommand(backCommand);
        carList.setCommandListener(this);

        // These four commands share a label but are kept apart because each selects from a
        // different list or opens a different view: ordinary orders, free prior orders, the
        // driver's own prior orders, and archived orders.
        chooseOrderCommand = new Command("Выбрать", Command.OK, 0);
        showPreOrderCommand = new Command("Выбрать", Command.OK, 0);
        showMyPriorOrderCommand = new Command("Выбрать", Command.OK, 0);
        showHistoryOrderCommand = new Command("Выбрать", Command.OK, 0);
        // The three archive day commands sit on orderList only while it shows the archive. They
        // step the requested day by 86400 seconds from orderList.getOnDate.
        orderHistoryPrevDayCommand = new Command("Пред. день", Command.SCREEN, 0);
        orderHistoryTodayCommand = new Command("Сегодня", Command.SCREEN, 0);
        orderHistoryNextDayCommand = new Command("След. день", Command.SCREEN, 0);

        // One Alert is reused for every message; showAlert ignores a new text while the alert is
        // already on screen.
        alert = new Alert("", "", null, AlertType.INFO);
        // orderList is shared by four views told apart by setType: 1 orders without a parking, 2
        // orders of a parking, 3 free prior orders, and 5 the archive. showList and showOrderList
        // read the type to decide whether auto refresh may request the list again.
        orderList = new OrderList("", midlet);
        orderList.setEmptyListMessage("НЕТ ЗАКАЗОВ");
        orderList.addCommand(backCommand);

        orderList.setCommandListener(this);

        // The driver's own prior orders use a separate list of type 4, so they stay intact while
        // orderList is reused for other views. Quitting checks this list's size.
        myPriorOrdersList = new OrderList("Мои предв. заказы", midlet);
        myPriorOrdersList.setEmptyListMessage("НЕТ ЗАКАЗОВ");
        myPriorOrdersList.setType(4);
        myPriorOrdersList.addCommand(backCommand);
        myPriorOrdersList.addCommand(showMyPriorOrderCommand);

        myPriorOrdersList.setCommandListener(this);

        // showMyPriorOrdersBeforeExitForm
        showMyPriorOrdersBeforeExitForm = new Form("Подтверждение");
        showMyPriorOrdersBeforeExitForm.append("На Вас назначены предварительные заказы");
        showMyPriorOrdersBeforeExitForm.setCommandListener(this);
        showMyPriorOrdersBeforeExitForm.addCommand(quitCommand);
        showMyPriorOrdersBeforeExitCommand = new Command("Показать", Command.SCREEN, 1);
        showMyPriorOrdersBeforeExitForm.addCommand(showMyPriorOrdersBeforeExitCommand);

        terminateOrderForm = new Form("Завершить заказ");
        terminateOrderForm.setCommandListener(this);

        terminateGoodCommand = new Command("Успешно", Command.SCREEN, 0);
        terminateBadCommand = new Command("Неуспешно", Command.SCREEN, 1);

        terminateOrderForm.addCommand(terminateGoodCommand);
        terminateOrderForm.addCommand(terminateBadCommand);
        terminateOrderForm.addCommand(backCommand);

        // One order form serves the current order, an order picked from a list and an archived
        // order. Each show method first strips every command the form might carry with
        // removeViewOrderCommands, then adds its own set.
        viewOrderForm = new Form("Заказ");
        viewOrderForm.setCommandListener(this);
        getPreOrderCommand = new Command("Беру", Command.SCREEN, 0);

        // Must come after viewOrderForm is created, because the method starts by removing commands
        // from that form.
        updateOrderMinutesCommands();

        balanceForm = new Form("Баланс");
        balanceForm.addCommand(backCommand);
        balanceForm.setCommandListener(this);

        alarmForm = new Form("Тревога!");
        alarmForm.setCommandListener(this);
        alarmForm.addCommand(backCommand);

        // byTimeCommand takes a prior order from orderList, while byTimeOrderCommand confirms an
        // already offered current prior order. Both send 0xFF in the minutes position.
        byTimeCommand = new Command("По времени", Command.SCREEN, 9);
        byTimeOrderCommand = new Command("По времени", Command.SCREEN, 9);
        // Refuse uses the BACK type, so the device can map it to its back key while an order is
        // being offered.
        refuseOrderCommand = new Command("Отказаться", Command.BACK, 6);
        // These three are the candidates that showCurrentOrder stores in nextStateOrder, depending
        // on stateStrategy and the current order state.
        terminateCommand = new Command("Завершить", Command.SCREEN, 0);
        inCarCommand = new Command("В машине", Command.SCREEN, 0);
        atPlaceStateCommand = new Command("На месте", Command.SCREEN, 0);
        clientAbsent = new Command("Не выходят", Command.SCREEN, 1);
        clientDialCommand = new Command("Позвонить", Command.SCREEN, 2);
        fastTerminateOrderCommand = new Command("Завершить успешно", Command.SCREEN, 3);

        // cancelOrder drops the current order, while cancelPriorOrder releases an entry of the
        // driver's prior-order list. They are separate objects so commandAction can send the
        // matching request.
        cancelOrder = new Command("Отказаться", Command.SCREEN, 2);
        cancelPriorOrder = new Command("Отказаться", Command.SCREEN, 2);
        inQueueCommand = new Command("В очередь", Command.SCREEN, 2);

        dialForm = new Form("Набрать номер");
        phoneNumberField = new TextField("Номер телефона:", "", 50, TextField.PHONENUMBER);
        dialForm.append(phoneNumberField);
        dialForm.setCommandListener(this);
        dialForm.addCommand(backCommand);

        doDialCommand = new Command("Набрать", Command.OK, 0);
        dialForm.addCommand(doDialCommand);

        // The border order runs in two steps on this form. Start adds the amount fields and sends
        // the start request; stop parses the fields and sends the total.
        borderForm = new Form("Бордюрный заказ");
        borderForm.setCommandListener(this);
        startBorderCommand = new Command("Начать", Command.OK, 0);
        stopBorderCommand = new Command("Завершить", Command.OK, 0);

        accountsMenu = new AccountsMenu(this);
        shiftsHistList = new ShiftsHistList(this);
        shiftsPlanList = new ShiftsPlanList(this);
        crewStatesList = new CrewStatesList(this);

        newsList = new NewsList(this);
        newsItemForm = new Form("Новость");
        newsItemHead = new StringItem("Заголовок", "", Item.PLAIN);
        newsItemBody = new StringItem("Текст", "", Item.PLAIN);

        newsItemForm.append(newsItemHead);
        newsItemForm.append(newsItemBody);

        newsItemInfoCommand = new Command("Информация", Command.OK, 0);
        newsItemForm.addCommand(backCommand);
        newsItemForm.addCommand(newsItemInfoCommand);
        newsItemForm.setCommandListener(this);

        newsItemInfoForm = new Form("Информация");
        newsItemInfoForm.addCommand(backCommand);
        newsItemInfoForm.setCommandListener(this);

        recalcedOrderCostForm = new Form("Заказ");
        recalcedOrderCostForm.addCommand(backCommand);
        recalcedOrderCostForm.setCommandListener(this);

        // Applying the filter asks the parking list to rebuild its filtered view, which can read
        // the text through getParkingFilter.
        parkingFilterForm = new Form("Фильтр стоянок");
        parkingFilterForm.setCommandListener(this);
        applyParkingFilterCommand = new Command("Применить", Command.SCREEN, 0);
        parkingFilterForm.addCommand(backCommand);
        parkingFilterForm.addCommand(applyParkingFilterCommand);
        parkingFilter = new TextField("Фильтр стоянок:", "", 50, TextField.ANY);
        parkingFilterForm.append(parkingFilter);
    }

    /**
     * Resets every timer flag and starts the one-second MainTimerTask. stopCountDown also calls
     * startParkTimer, so although stopParkTimer runs first, the per-minute repaint ends up
     * enabled. pingTimer stays false until the task finishes setup, and pingTimerTicks of 15 makes
     * the first connection check come about fifteen runs after that.
     */
    public void initMainTimer() {
        splashTimer = true;
        splashTimerTicks = 5;

        stopRefuseTimer();
        stopParkTimer();
        stopCountDown();
        useLight = false;
        stopBlink();
        pingTimerTicks = 15;
        pingTimer = false;

        mainTimer = new Timer();
        mainTimerTask = new MainTimerTask(this);
        // The first run comes after one second and later runs follow every second. With the splash
        // counter at 5, setup therefore happens on the fifth run, about five seconds after start.
        mainTimer.schedule(mainTimerTask, 1000, 1000);
    }

    public void startParkTimer() {
        parkTimer = true;
    }

    public void stopParkTimer() {
        parkTimer = false;
    }

    /**
     * Callers pass the literal "" to keep the recipient already in the field; a car name from the
     * car list replaces it. The template list is shown first, and messageChooseTemplate moves on
     * to the form.
     */
    public void showMessageForm(String recipient) {
        if (recipient != "") {
            messageRecipient.setString(recipient);
        }
        display.setCurrent(messageList);
    }

    /**
     * Rebuilds the eighteen minute commands from the stored minute slots. The old objects are
     * removed from viewOrderForm before being dropped, because removeCommand works by reference
     * and could not find them once the fields are replaced. Each of the nine slots gets a pair:
     * minNCommand takes an order from a list, and minNOrderCommand confirms an offered current
     * order. Both are labelled by getMinuteStr and ordered by slot index.
     */
    public void updateOrderMinutesCommands() {
        removeViewOrderCommands();

        min1Command = null;
        min2Command = null;
        min3Command = null;
        min4Command = null;
        min5Command = null;
        min6Command = null;
        min7Command = null;
        min8Command = null;
        min9Command = null;
        min1OrderCommand = null;
        min2OrderCommand = null;
        min3OrderCommand = null;
        min4OrderCommand = null;
        min5OrderCommand = null;
        min6OrderCommand = null;
        min7OrderCommand = null;
        min8OrderCommand = null;
        min9OrderCommand = null;

        // A slot gets its two commands only when its stored byte is not 0xFF; otherwise both
        // fields stay null.
        if (settings.getMinutesByte()[0] != 0xFF) {
            min1Command = new Command(settings.getMinuteStr(0), Command.SCREEN, 0);
            min1OrderCommand = new Command(settings.getMinuteStr(0), Command.SCREEN, 0);
        }

        if (settings.getMinutesByte()[1] != 0xFF) {
            min2Command = new Command(settings.getMinuteStr(1), Command.SCREEN, 1);
            min2OrderCommand = new Command(settings.getMinuteStr(1), Command.SCREEN, 1);
        }

        if (settings.getMinutesByte()[2] != 0xFF) {
            min3Command = new Command(settings.getMinuteStr(2), Command.SCREEN, 2);
            min3OrderCommand = new Command(settings.getMinuteStr(2), Command.SCREEN, 2);
        }

        if (settings.getMinutesByte()[3] != 0xFF) {
            min4Command = new Command(settings.getMinuteStr(3), Command.SCREEN, 3);
            min4OrderCommand = new Command(settings.getMinuteStr(3), Command.SCREEN, 3);
        }

        if (settings.getMinutesByte()[4] != 0xFF) {
            min5Command = new Command(settings.getMinuteStr(4), Command.SCREEN, 4);
            min5OrderCommand = new Command(settings.getMinuteStr(4), Command.SCREEN, 4);
        }

        if (settings.getMinutesByte()[5] != 0xFF) {
            min6Command = new Command(settings.getMinuteStr(5), Command.SCREEN, 5);
            min6OrderCommand = new Command(settings.getMinuteStr(5), Command.SCREEN, 5);
        }

        if (settings.getMinutesByte()[6] != 0xFF) {
            min7Command = new Command(settings.getMinuteStr(6), Command.SCREEN, 6);
            min7OrderCommand = new Command(settings.getMinuteStr(6), Command.SCREEN, 6);
        }

        if (settings.getMinutesByte()[7] != 0xFF) {
            min8Command = new Command(settings.getMinuteStr(7), Command.SCREEN, 7);
            min8OrderCommand = new Command(settings.getMinuteStr(7), Command.SCREEN, 7);
        }

        if (settings.getMinutesByte()[8] != 0xFF) {
            min9Command = new Command(settings.getMinuteStr(8), Command.SCREEN, 8);
            min9OrderCommand = new Command(settings.getMinuteStr(8), Command.SCREEN, 8);
        }

        // If the order form is on screen it has just lost its commands, so the display moves to
        // the parking list rather than leave a form that offers no actions.
        if (display.getCurrent() == viewOrderForm) {
            showParkingList();
        }
    }

    /**
     * Each orderList view carries its own select command, and the archive adds day commands. All
     * of them are removed before the next view's commands are added; in MIDP, removing an absent
     * command has no effect.
     */
    public void removeOrderListCommands() {
        orderList.removeCommand(showPreOrderCommand);
        orderList.removeCommand(chooseOrderCommand);
        orderList.removeCommand(showHistoryOrderCommand);
        orderList.removeCommand(orderHistoryPrevDayCommand);
        orderList.removeCommand(orderHistoryTodayCommand);
        orderList.removeCommand(orderHistoryNextDayCommand);
    }

    /**
     * Does nothing when the parking list is empty. The request for the selected parking is sent
     * before the list is shown, and showList records the parking ID so auto refresh repeats the
     * same request.
     */
    public void showOrders() {
        if (parkingList.getList() != null && parkingList.getList().size() > 0) {
            ParkingListItem li = (ParkingListItem) parkingList.getCurrentItem();
            // The list is marked not visible here and in the other views that send a request
            // first. showMyPreOrders, which sends no request, marks it visible instead.
            orderList.setListVisible(false);
            orderList.setListName("Заказы");
            orderList.setType(2);

            removeOrderListCommands();

            // Selection restarts at the first row so an index from the previous view is not
            // carried into the new list.
            orderList.setCurrentRecord(0);
            orderList.addCommand(chooseOrderCommand);

            network.sendParkOrdersReq(li.getID());

            showList(orderList, li.getID());
        }
    }

    /**
     * Removes every command the order form can carry in any mode, including null minute slots and
     * a nextStateOrder that has not been set yet. MIDP ignores null and absent commands in
     * removeCommand, so those calls have no effect.
     */
    public void removeViewOrderCommands() {
        viewOrderForm.removeCommand(min1Command);
        viewOrderForm.removeCommand(min2Command);
        viewOrderForm.removeCommand(min3Command);
        viewOrderForm.removeCommand(min4Command);
        viewOrderForm.removeCommand(min5Command);
        viewOrderForm.removeCommand(min6Command);
        viewOrderForm.removeCommand(min7Command);
        viewOrderForm.removeCommand(min8Command);
        viewOrderForm.removeCommand(min9Command);
        viewOrderForm.removeCommand(getPreOrderCommand);
        viewOrderForm.removeCommand(backToOrderListCommand);
        viewOrderForm.removeCommand(backToMyPriorOrdersListCommand);
        viewOrderForm.removeCommand(nextStateOrder);
        viewOrderForm.removeCommand(cancelOrder);
        viewOrderForm.removeCommand(refuseOrderCommand);
        viewOrderForm.removeCommand(cancelPriorOrder);
        viewOrderForm.removeCommand(min1OrderCommand);
        viewOrderForm.removeCommand(min2OrderCommand);
        viewOrderForm.removeCommand(min3OrderCommand);
        viewOrderForm.removeCommand(min4OrderCommand);
        viewOrderForm.removeCommand(min5OrderCommand);
        viewOrderForm.removeCommand(min6OrderCommand);
        viewOrderForm.removeCommand(min7OrderCommand);
        viewOrderForm.removeCommand(min8OrderCommand);
        viewOrderForm.removeCommand(min9OrderCommand);

        viewOrderForm.removeCommand(backCommand);
        viewOrderForm.removeCommand(clientAbsent);
        viewOrderForm.removeCommand(clientDialCommand);
        viewOrderForm.removeCommand(byTimeCommand);
        viewOrderForm.removeCommand(byTimeOrderCommand);
        viewOrderForm.removeCommand(fastTerminateOrderCommand);
        viewOrderForm.removeCommand(inQueueCommand);
    }

    /**
     * Rebuilds the current-order form only while an order is on board; otherwise the screen does
     * not change. The commands depend on currentOrderState: 0 offers minute or by-time choices
     * plus refusal, 2 and 3 offer the next step chosen by stateStrategy, 4 offers termination, and
     * any other state only Back. A non-zero showDelay starts the refuse timer so an unanswered
     * offer closes after that many seconds.
     */
    public void showCurrentOrder(int showDelay) {
        if (isOrderOnBoard()) {
            // Marks that the on-board order itself is being viewed. The is*Visible checks require
            // this flag for access levels 2, 3, 5 and 6, and for the on-board case of level 1.
            isCurrentOrderView = true;
            // With dontHideCurrentOrder set, opening the current order also marks it to be
            // reopened by Back from the message screens.
            if (dontHideCurrentOrder)
                needShowCurrentOrder = true;
            viewOrderForm.deleteAll();

            viewOrderForm.append(currentOrder.getOrderFormString());

            removeViewOrderCommands();

            // Cleared so that, while the order is still in state 0, Back from a message screen
            // returns here until the driver confirms or refuses.
            orderActionSelected = false;

            if (getCurrentOrderState() == 2) {
                // In state 2, strategy 0 offers termination at once, strategies 1 and 3 offer the
                // at-place step first, and strategy 2 offers the in-car step, which also brings
                // the client-absent command.
                if (stateStrategy == 0) {
                    nextStateOrder = terminateCommand;
                } else if (stateStrategy == 1 || stateStrategy == 3) {
                    nextStateOrder = atPlaceStateCommand;
                } else if (stateStrategy == 2) {
                    nextStateOrder = inCarCommand;
                    viewOrderForm.addCommand(clientAbsent);
                }
                viewOrderForm.addCommand(nextStateOrder);
                // The dial command appears only when the phone access level allows it and the
                // order actually has a phone number.
                if (isPhoneVisible()) {
                    if (currentOrder.getClientPhone().length() != 0) {
                        viewOrderForm.addCommand(clientDialCommand);
                    }
                }
                // When cancelOrderRefuse is set, the cancel command is withheld.
                if (!cancelOrderRefuse)
                    viewOrderForm.addCommand(cancelOrder);

                viewOrderForm.addCommand(backCommand);
                if (allowFastTerminateOrder) {
                    viewOrderForm.addCommand(fastTerminateOrderCommand);
                }
            } else if (getCurrentOrderState() == 0) {
                // State 0 is an offer. Refuse is always available; a prior order is confirmed by
                // time, and any other order by one of the minute commands.
                viewOrderForm.addCommand(refuseOrderCommand);

                if (getCurrentOrder().getPriorOrder()) {
                    viewOrderForm.addCommand(byTimeOrderCommand);
                } else {
                    if (settings.getMinutesByte()[0] != -1) {
                        viewOrderForm.addCommand(min1OrderCommand);
                    }

                    if (settings.getMinutesByte()[1] != -1) {
                        viewOrderForm.addCommand(min2OrderCommand);
                    }

                    if (settings.getMinutesByte()[2] != -1) {
                        viewOrderForm.addCommand(min3OrderCommand);
                    }

                    if (settings.getMinutesByte()[3] != -1) {
                        viewOrderForm.addCommand(min4OrderCommand);
                    }

                    if (settings.getMinutesByte()[4] != -1) {
                        viewOrderForm.addCommand(min5OrderCommand);
                    }

                    if (settings.getMinutesByte()[5] != -1) {
                        viewOrderForm.addCommand(min6OrderCommand);
                    }

                    if (settings.getMinutesByte()[6] != -1) {
                        viewOrderForm.addCommand(min7OrderCommand);
                    }

                    if (settings.getMinutesByte()[7] != -1) {
                        viewOrderForm.addCommand(min8OrderCommand);
                    }

                    if (settings.getMinutesByte()[8] != -1) {
                        viewOrderForm.addCommand(min9OrderCommand);
                    }
                } // Если предварительный, минуты не предлагаются
                // The offer plays the order sound (file slot 17) and flashes the backlight. When
                // showDelay is not zero it also arms the refuse timer; for example, 20 returns to
                // the parking list after twenty timer runs unless a minute or refuse command stops
                // the timer first.
                fireSound(17);
                startBlink();
                if (showDelay != 0)
                    startRefuseTimer(showDelay);
            } else if (getCurrentOrderState() == 3) {
                // In state 3 only strategy 3 has a further in-car step; strategies 0, 1 and 2 go
                // straight to termination.
                if (stateStrategy == 0 || stateStrategy == 1 || stateStrategy == 2) {
                    nextStateOrder = terminateCommand;
                } else if (stateStrategy == 3) {
                    nextStateOrder = inCarCommand;
                    viewOrderForm.addCommand(clientAbsent);
                }
                viewOrderForm.addCommand(nextStateOrder);
                if (isPhoneVisible()) {
                    if (currentOrder.getClientPhone().length() != 0) {
                        viewOrderForm.addCommand(clientDialCommand);
                    }
                }
                if (!cancelOrderRefuse)
                    viewOrderForm.addCommand(cancelOrder);

                viewOrderForm.addCommand(backCommand);
                if (allowFastTerminateOrder) {
                    viewOrderForm.addCommand(fastTerminateOrderCommand);
                }
            } else if (getCurrentOrderState() == 4) {
                // State 4 has no intermediate step left, so only termination, dialing, cancelling
                // and Back are offered, without the fast terminate command.
                nextStateOrder = terminateCommand;
                viewOrderForm.addCommand(nextStateOrder);
                if (isPhoneVisible()) {
                    if (currentOrder.getClientPhone().length() != 0) {
                        viewOrderForm.addCommand(clientDialCommand);
                    }
                }
                if (!cancelOrderRefuse)
                    viewOrderForm.addCommand(cancelOrder);

                viewOrderForm.addCommand(backCommand);
            } else {
                viewOrderForm.addCommand(backCommand);
            }
            display.setCurrent(viewOrderForm);
        }
    }

    public boolean getOrderActionSelected() {
        return orderActionSelected;
    }

    /**
     * Shows an order chosen from orderList or myPriorOrdersList; a null item is ignored. Which
     * take commands appear depends on the connection, on currentParkingID as set by showList, and
     * on whether an order is already on board. The Back command depends only on currentParkingID.
     */
    public void showOrder(OrderListItem li) {
        if (li != null) {
            // Marks this as a list-order view, so the is*Visible checks use isEasyOrderViewed
            // instead of the on-board flags. orderActionSelected is set true so the message
            // screens do not send Back to the current order.
            isCurrentOrderView = false;
            isEasyOrderViewed = false;
            orderActionSelected = true;
            removeViewOrderCommands();

            if (network.isOnLine()) {
                // Values above -2 are -1 (orders without a parking) and real parking IDs; only
                // these views offer taking the order.
                if (currentParkingID > -2) {
                    if (!isOrderOnBoard()) {
                        // For a real parking, the order counts as easy when that parking has no
                        // cars; for -1 the flag stays false. Taking the order later copies this
                        // flag into isCurrentOrderEasy.
                        if (currentParkingID != -1) {
                            ParkingListItem pl = (ParkingListItem) parkingList.getCurrentItem();
                            isEasyOrderViewed = (pl.getCarCount() == 0);
                        }

                        // A prior order is taken by time; any other order is taken with one of the
                        // configured minute commands.
                        if (li.getPriorOrder()) {
                            viewOrderForm.addCommand(byTimeCommand);
                        } else {
                            if (settings.getMinutesByte()[0] != -1) {
                                viewOrderForm.addCommand(min1Command);
                            }

                            if (settings.getMinutesByte()[1] != -1) {
                                viewOrderForm.addCommand(min2Command);
                            }

                            if (settings.getMinutesByte()[2] != -1) {
                                viewOrderForm.addCommand(min3Command);
                            }

                            if (settings.getMinutesByte()[3] != -1) {
                                viewOrderForm.addCommand(min4Command);
                            }

                            if (settings.getMinutesByte()[4] != -1) {
                                viewOrderForm.addCommand(min5Command);
                            }

                            if (settings.getMinutesByte()[5] != -1) {
                                viewOrderForm.addCommand(min6Command);
                            }

                            if (settings.getMinutesByte()[6] != -1) {
                                viewOrderForm.addCommand(min7Command);
                            }

                            if (settings.getMinutesByte()[7] != -1) {
                                viewOrderForm.addCommand(min8Command);
                            }

                            if (settings.getMinutesByte()[8] != -1) {
                                viewOrderForm.addCommand(min9Command);
                            }
                        }
                    } else if (queueOrdersCount > 0) {
                        viewOrderForm.addCommand(inQueueCommand);
                    }
                } else if (currentParkingID == -2) {
                    viewOrderForm.addCommand(getPreOrderCommand);
                }
            }
            // The -3 view, the driver's own prior orders, returns to that list and offers
            // cancellation when allowed. This part runs whether or not the client is online.
            if (currentParkingID == -3) {
                viewOrderForm.addCommand(backToMyPriorOrdersListCommand);
                if (allowCancelPriorOrder)
                    viewOrderForm.addCommand(cancelPriorOrder);
            } else {
                viewOrderForm.addCommand(backToOrderListCommand);
            }

            viewOrderForm.deleteAll();
            viewOrderForm.append(li.getOrderFormString());
            viewOrderForm.setTitle(Integer.toString(li.getID()));
            display.setCurrent(viewOrderForm);
            // Turning off auto refresh stops the timer from requesting the order list again until
            // showOrderList recomputes the flag.
            canNowAutoUpdateOrders = false;
        }
    }

    /**
     * Archived orders get a view with no actions: only the back-to-list command is added, and auto
     * refresh is stopped as for a live order.
     */
    public void showHistoryOrder(OrderListItem li) {
        if (li != null) {
            removeViewOrderCommands();
            viewOrderForm.deleteAll();
            viewOrderForm.append(li.getHistoryOrderFormString());
            viewOrderForm.setTitle(Integer.toString(li.getID()));
            viewOrderForm.addCommand(backToOrderListCommand);
            display.setCurrent(viewOrderForm);
            canNowAutoUpdateOrders = false;
        }
    }

    /**
     * Counts down in timer runs, one per second, and the task returns to the parking list when the
     * count reaches zero. For example, a delay of 30 closes the offer after thirty runs unless
     * stopRefuseTimer is called first.
     */
    public void startRefuseTimer(int delay) {
        refuseTimer = true;
        refuseTimerTicks = delay;
    }

    public void stopRefuseTimer() {
        refuseTimer = false;
    }

    /**
     * Uses -1 both as the request parameter and as currentParkingID, which showOrder treats as
     * orders without a parking.
     */
    public void showFreeOrders() {
        orderList.setListVisible(false);
        orderList.setListName("Без стоянок");
        orderList.setType(1);
        orderList.setCurrentRecord(0);

        removeOrderListCommands();
        orderList.addCommand(chooseOrderCommand);

        network.sendParkOrdersReq(-1);

        showList(orderList, -1);
    }

    /**
     * Uses -2 both for the request and as currentParkingID, so showOrder offers only the
     * take-prior-order command.
     */
    public void showFreePreOrders() {
        orderList.setListVisible(false);
        orderList.setListName("Своб. предв. заказы");
        orderList.setType(3);
        orderList.setCurrentRecord(0);

        removeOrderListCommands();
        orderList.addCommand(showPreOrderCommand);

        network.sendParkOrdersReq(-2);

        showList(orderList, -2);
    }

    /**
     * No request is sent because this list already holds its rows, so it is marked visible at
     * once. -3 makes showOrder offer back-to-list and cancellation, and showList leaves auto
     * refresh off because the list is not orderList.
     */
    public void showMyPreOrders() {
        myPriorOrdersList.setCurrentRecord(0);
        myPriorOrdersList.setListVisible(true);
        showList(myPriorOrdersList, -3);
    }

    public OrderList getOrderList() {
        return orderList;
    }

    public OrderList getMyPriorOrdersList() {
        return myPriorOrdersList;
    }

    /**
     * Titles the car list with the parking's name and requests that parking's information.
     * currentParkingID is not changed. While the car list is current and auto refresh is on, the
     * timer repeats the request for whichever parking is selected.
     */
    public void showParkCars() {
        if (parkingList.getList() != null && parkingList.getList().size() > 0) {
            ParkingListItem li = (ParkingListItem) parkingList.getCurrentItem();
            carList.setListVisible(false);
            carList.setListName(li.getName());
            carList.setCurrentRecord(0);
            network.sendParkInfoReq(li.getID());
            showList(carList);
        }
    }

    public CarList getCarList() {
        return carList;
    }

    /**
     * Builds the main menu. The optional entries depend on useSmens, hasTermAccounts and
     * allowOrdersHistory as they are at call time, so after a change the menu is rebuilt by
     * calling parkingRemoveCommands first.
     */
    public void parkingAddCommands() {
        parkingList.addCommand(quitCommand);
        parkingList.addCommand(helpCommand);
        parkingList.addCommand(settingsCommand);
        parkingList.addCommand(parkRegisterCommand);
        parkingList.addCommand(parkUnregCommand);
        parkingList.addCommand(network.isOnLine() ? parkOffLineCommand : parkOnLineCommand);
        parkingList.addCommand(parkMessageCommand);
        parkingList.addCommand(parkCarsCommand);
        parkingList.addCommand(parkOrdersCommand);
        parkingList.addCommand(currentOrderCommand);
        parkingList.addCommand(freeOrdersCommand);
        parkingList.addCommand(borderCommand);
        parkingList.addCommand(freePreOrdersCommand);
        parkingList.addCommand(myPreOrdersCommand);
        if (useSmens) {
            parkingList.addCommand(accountsCommand);
        } else {
            parkingList.addCommand(balanceCommand);
        }
        parkingList.addCommand(dispCallCommand);
        parkingList.addCommand(dialNumberCommand);
        parkingList.addCommand(setCrewStateCommand);
        if (hasTermAccounts) {
            parkingList.addCommand(termAccountsCommand);
        }
        if (allowOrdersHistory) {
            parkingList.addCommand(ordersHistoryCommand);
        }
        parkingList.addCommand(newsListCommand);
    }

    /**
     * Removes every command parkingAddCommands can add, whichever variant is present, so a rebuild
     * starts from an empty menu.
     */
    public void parkingRemoveCommands() {
        parkingList.removeCommand(quitCommand);
        parkingList.removeCommand(helpCommand);
        parkingList.removeCommand(settingsCommand);
        parkingList.removeCommand(parkRegisterCommand);
        parkingList.removeCommand(parkUnregCommand);
        parkingList.removeCommand(parkOnLineCommand);
        parkingList.removeCommand(parkOffLineCommand);
        parkingList.removeCommand(parkMessageCommand);
        parkingList.removeCommand(parkCarsCommand);
        parkingList.removeCommand(parkOrdersCommand);
        parkingList.removeCommand(currentOrderCommand);
        parkingList.removeCommand(freeOrdersCommand);
        parkingList.removeCommand(borderCommand);
        parkingList.removeCommand(freePreOrdersCommand);
        parkingList.removeCommand(myPreOrdersCommand);
        parkingList.removeCommand(balanceCommand);
        parkingList.removeCommand(accountsCommand);
        parkingList.removeCommand(dispCallCommand);
        parkingList.removeCommand(dialNumberCommand);
        parkingList.removeCommand(setCrewStateCommand);
        parkingList.removeCommand(ordersHistoryCommand);
        parkingList.removeCommand(termAccountsCommand);
        parkingList.removeCommand(newsListCommand);
    }

    public void changeParkOnLineCommand() {
        parkingList.removeCommand(parkOnLineCommand);
        parkingList.addCommand(parkOffLineCommand);
    }

    public void changeParkOffLineCommand() {
        parkingList.removeCommand(parkOffLineCommand);
        parkingList.addCommand(parkOnLineCommand);
    }

    public Display getDisplay() {
        return display;
    }

    /**
     * Plays the message sound (file slot 16), flashes the backlight and brings up the message
     * history before appending the text as incoming. It is synchronized on this instance, like
     * showRecalcOrderCost.
     */
    public synchronized void showMessage(String message) {
        fireSound(16);
        startBlink();

        if (display.getCurrent() != messageShowForm) {
            display.setCurrent(messageShowForm);
        }

        messageToHistory(message, true);
    }

    /**
     * Keeps at most four entries. With four already present, the oldest item at index 0 is deleted
     * before appending, so the count stays at 4; for example, the fifth message removes the first.
     */
    public void messageToHistory(String message, boolean isIncoming) {
        if (messageCount >= 4) {
            messageShowForm.delete(0);
            messageCount--;
        }

        if (isIncoming) {
            messageShowForm.append(new StringBuffer("<").append(message).toString());
        } else {
            messageShowForm.append(new StringBuffer(">").append(message).toString());
        }

        messageCount++;
    }

    /**
     * A template named "..." keeps whatever text is already typed, while any other template
     * replaces it. The form is shown even when the list is empty.
     */
    public void messageChooseTemplate() {
        ListItem li = messageList.getCurrentItem();

        if (li != null) {
            if (!li.getName().equals("...")) {
                messageText.setString(li.getName());
            }
        }

        display.setCurrent(messageForm);
    }

    public void clearMessage() {
        messageText.setString("");
    }

    /**
     * The quit branch calls this directly before notifyDestroyed, so the link is closed on both
     * paths.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        network.disconnect();
    }

    /**
     * Pausing disconnects, and the main timer's connection check links again. When startApp runs
     * again after setup, the screen shown before the pause stays.
     */
    protected void pauseApp() {
        network.disconnect();
    }

    /**
     * Display is fetched here because it is not available before the MIDlet starts. The splash is
     * shown only while setup has not finished.
     */
    protected void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        if (splashTimer) {
            display.setCurrent(splashScreen);
        }
    }

    /**
     * Records the shown list in currentList, which the timer task checks to decide whether to
     * repeat the car-list or order-list request.
     */
    protected void showList(CanvasList list) {
        display.setCurrent(list);
        currentList = list;
    }

    /**
     * Also records the parking ID that later requests and showOrder use. Auto refresh is allowed
     * only for orderList in a type other than 4 or 5. For example, with auto refresh on, free
     * orders (type 1) are requested again every five seconds, while the archive (type 5) never is.
     */
    protected void showList(CanvasList list, int parkingID) {
        display.setCurrent(list);
        currentList = list;
        currentParkingID = parkingID;
        canNowAutoUpdateOrders = (list == orderList && orderList.getType() != 5 && orderList.getType() != 4);
    }

    /**
     * Handles the commands of every screen whose listener is this MIDlet. Branches compare by
     * reference, so each command must be a distinct object; several branches also check the source
     * screen or that a list has rows. Most actions send one Network request and then go to the
     * parking list. When dontHideCurrentOrder is set, they keep the order form and set
     * needShowCurrentOrder instead.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == quitCommand) {
            // Quitting with prior orders still assigned first shows the confirmation form;
            // quitCommand on that form fails this test and exits.
            if (myPriorOrdersList.getList().size() > 0 && display.getCurrent() != showMyPriorOrdersBeforeExitForm) {
                display.setCurrent(showMyPriorOrdersBeforeExitForm);
            } else {
                try {
                    // destroyApp is called directly so the network link is closed before
                    // notifyDestroyed; its declared exception is ignored.
                    destroyApp(true);
                } catch (MIDletStateChangeException e) {
                }

                notifyDestroyed();
            }
        } else if (command == helpCommand) {
            display.setCurrent(helpForm);
        } else if (command == backCommand) {
            // Leaving the order form or the recalculated cost form by Back clears the flag that
            // would otherwise make the message screens return to that form.
            if (displayable == viewOrderForm && dontHideCurrentOrder) {
                needShowCurrentOrder = false;
            }
            if (displayable == recalcedOrderCostForm && recalcedOrderCostIsShowing) {
                recalcedOrderCostIsShowing = false;
            }

            if (displayable == newsItemForm) {
                display.setCurrent(newsList);
            } else if (displayable == newsItemInfoForm) {
                display.setCurrent(newsItemForm);
            } else if ((displayable == messageForm || displayable == messageShowForm || displayable == messageList)
                    && orderOnBoard
                    && ((currentOrderState == 0 && !orderActionSelected)
                    || (dontHideCurrentOrder && needShowCurrentOrder))) {
                showCurrentOrder(0);
            } else if ((displayable == messageForm || displayable == messageShowForm || displayable == messageList) && recalcedOrderCostIsShowing) {
                display.setCurrent(recalcedOrderCostForm);
            } else {
                showParkingList();
            }
        } else if (command == backToOrderListCommand) {
            showOrderList();
        } else if (command == backToMyPriorOrdersListCommand) {
            display.setCurrent(myPriorOrdersList);
        } else if (command == settingsCommand) {
            display.setCurrent(settingsForm);
        } else if (command == backToSettingsFormCommand) {
            display.setCurrent(settingsForm);
        } else if (command == applyHotKeysSettingsCommand) {

            // Each popup's selected index is stored as the action code of its key: digits 1 to 9
            // at indices 0 to 8, key 0 at index 9, Left at 10 and Right at 11. The storage is
            // saved before returning to the settings form.
            hotKeysStorage.setHotKeyAction((byte) 0, (byte) hotKeyNum1Button.getSelectedIndex());
            hotKeysStorage.setHotKeyAction((byte) 1, (byte) hotKeyNum2Button.getSelectedIndex());
            hotKeysStorage.setHotKeyAction((byte) 2, (byte) hotKeyNum3Button.getSelectedIndex());
            hotKeysStorage.setHotKeyAction((byte) 3, (byte) hotKeyNum4Button.getSelectedIndex());
            hotKeysStorage.setHotKeyAction((byte) 4, (byte) hotKeyNum5Button.getSelectedIndex());
            hotKeysStorage.setHotKeyAction((byte) 5, (byte) hotKeyNum6Button.getSelectedIndex());
            hotKeysStorage.setHotKeyAction((byte) 6, (byte) hotKeyNum7Button.getSelectedIndex());
            hotKeysStorage.setHotKeyAction((byte) 7, (byte) hotKeyNum8Button.getSelectedIndex());
            hotKeysStorage.setHotKeyAction((byte) 8, (byte) hotKeyNum9Button.getSelectedIndex());
            hotKeysStorage.setHotKeyAction((byte) 9, (byte) hotKeyNum0Button.getSelectedIndex());

            hotKeysStorage.setHotKeyAction((byte) 10, (byte) hotKeyLeftButton.getSelectedIndex());
            hotKeysStorage.setHotKeyAction((byte) 11, (byte) hotKeyRightButton.getSelectedIndex());

            hotKeysStorage.save();
            display.setCurrent(settingsForm);
        } else if (command == parkRegisterCommand) {
            parkRegister();

        } else if (command == parkUnregCommand) {
            parkUnRegister();

        } else if (command == parkOnLineCommand || command == parkOffLineCommand) {
            // The shift state cannot change while an order is on board. The same request serves
            // both start and end, and the menu command is swapped elsewhere by
            // changeParkOnLineCommand and changeParkOffLineCommand.
            if (!isOrderOnBoard()) {
                network.sendOnLine();
            } else {
                showAlert("Завершите заказ.");
            }
        } else if (command == parkMessageCommand) {
            showMessageForm("");
        } else if (command == applyCommand && displayable == settingsForm) {
            // A reconnect is needed only when the server address, port, driver ID or car ID
            // change. Changes to the reserve server or the password are saved without dropping the
            // link.
            boolean needReconnect = false;

            if (!midlet.getSettings().getValue(0).equals(settingsServerIP.getString())) {
                needReconnect = true;
            }

            if (!midlet.getSettings().getValue(1).equals(settingsServerPort.getString())) {
                needReconnect = true;
            }

            if (!midlet.getSettings().getValue(4).equals(settingsDriverID.getString())) {
                needReconnect = true;
            }

            if (!midlet.getSettings().getValue(24).equals(settingsCarID.getString())) {
                needReconnect = true;
            }

            midlet.getSettings().setValue(0, settingsServerIP.getString());
            midlet.getSettings().setValue(1, settingsServerPort.getString());
            midlet.getSettings().setValue(2, settingsBackServerIP.getString());
            midlet.getSettings().setValue(3, settingsBackServerPort.getString());
            midlet.getSettings().setValue(4, settingsDriverID.getString());
            // An empty car ID, title height or disconnect delay is stored as null instead of an
            // empty string.
            midlet.getSettings().setValue(24, settingsCarID.getString().length() == 0 ? null : settingsCarID.getString());

            // The stored password is a hash, so the field is compared with the hash string. For
            // example, typing 1 stores Integer.toString of "1".hashCode(), which is "49".
            if (!settingsDriverPasswd.getString().equals(midlet.getSettings().getValue(5))) {
                midlet.getSettings().setValue(5, Integer.toString(settingsDriverPasswd.getString().hashCode()));
            }

            midlet.getSettings().setValue(6, settingsTitleHeight.getString().length() == 0 ? null : settingsTitleHeight.getString());

            // Checkbox groups are read back into flag arrays of their own size; the one-element
            // array serves both backlight and auto refresh.
            boolean b[] = new boolean[1];
            settingsUseLight.getSelectedFlags(b);

            if (b[0]) {
                midlet.getSettings().setValue(7, "1");
            } else {
                midlet.getSettings().setValue(7, "0");
            }

            settingsAutoRefresh.getSelectedFlags(b);

            if (b[0]) {
                midlet.getSettings().setValue(8, "1");
            } else {
                midlet.getSettings().setValue(8, "0");
            }

            b = new boolean[6];
            settingsSound.getSelectedFlags(b);

            if (b[0]) {
                midlet.getSettings().setValue(9, "1");
            } else {
                midlet.getSettings().setValue(9, "0");
            }

            if (b[1]) {
                midlet.getSettings().setValue(10, "1");
            } else {
                midlet.getSettings().setValue(10, "0");
            }

            if (b[2]) {
                midlet.getSettings().setValue(11, "1");
            } else {
                midlet.getSettings().setValue(11, "0");
            }

            if (b[3]) {
                midlet.getSettings().setValue(12, "1");
            } else {
                midlet.getSettings().setValue(12, "0");
            }

            if (b[4]) {
                midlet.getSettings().setValue(13, "1");
            } else {
                midlet.getSettings().setValue(13, "0");
            }

            if (b[5]) {
                midlet.getSettings().setValue(15, "1");
            } else {
                midlet.getSettings().setValue(15, "0");
            }

            b = new boolean[3];
            settingsFont.getSelectedFlags(b);

            // Only the selected font index is stored; if neither of the first two entries is
            // selected, the value is "2".
            if (b[0]) {
                midlet.getSettings().setValue(14, "0");
            } else if (b[1]) {
                midlet.getSettings().setValue(14, "1");
            } else {
                midlet.getSettings().setValue(14, "2");
            }

            midlet.getSettings().setValue(16, soundFileMessage.getString());
            midlet.getSettings().setValue(17, soundFileOrder.getString());
            midlet.getSettings().setValue(18, soundFileOrderRefuse.getString());
            midlet.getSettings().setValue(20, soundFileOrderDisconnect.getString());
            midlet.getSettings().setValue(21, soundFileOrderFree.getString());
            midlet.getSettings().setValue(19, soundFileOrderAccept.getString());

            b = new boolean[1];
            settingsMessageNewOrder.getSelectedFlags(b);


            if (b[0]) {
                midlet.getSettings().setValue(22, "1");
            } else {
                midlet.getSettings().setValue(22, "0");
            }

            midlet.getSettings().setValue(23, settingsPlayDisconnectSoundPeriod.getString().length() == 0 ? null : settingsPlayDisconnectSoundPeriod.getString());

            // The disconnect comes after the save, so the new values are already in Settings when
            // the link drops. In this class, the periodic checkConnection in the timer task is the
            // only later call to the server after a disconnect. The list font and the backlight
            // and auto refresh flags are taken from Settings only at start-up, so changes to them
            // show after the next start.
            settings.save();
            settings.load();
            showParkingList();

            if (needReconnect) {
                network.disconnect();
            }
        } else if (command == sendMessageCommand && displayable == messageForm) {
            // An empty text sends nothing but still returns to the parking list. A message goes
            // out as recipient, colon, text, with recipient 0 when the field is empty; for
            // example, recipient 12 and text ok give "12:ok". The shared static StringBuffer is
            // cleared first because it is reused between sends.
            if (messageText.getString() != null && messageText.getString().length() != 0) {
                sb.setLength(0);
                if (messageRecipient.getString() != null && messageRecipient.getString().length() != 0) {
                    sb.append(messageRecipient.getString());
                    sb.append(":");
                    sb.append(messageText.getString());
                    network.sendMessage(sb.toString());
                } else {
                    sb.append("0:");
                    sb.append(messageText.getString());
                    network.sendMessage(sb.toString());
                }
            }

            showParkingList();
        } else if (command == chooseTemplate && displayable == messageList) {
            messageChooseTemplate();
        } else if (command == parkCarsCommand) {
            showParkCars();
        } else if (command == parkOrdersCommand) {
            showOrders();
        } else if (command == currentOrderCommand) {
            showCurrentOrder(0);
        } else if (command == nextStateOrder) {
            if (stateStrategy == 0) {
                showTerminationWindow();
            } else if (stateStrategy == 1) {
                if (getCurrentOrderState() == 2) {
                    showAtPlace();
                } else {
                    showTerminationWindow();
                }
            } else if (stateStrategy == 2) {
                if (getCurrentOrderState() == 2) {
                    showInside();
                } else {
                    showTerminationWindow();
                }
            } else if (stateStrategy == 3) {
                if (getCurrentOrderState() == 2) {
                    showAtPlace();
                } else if (getCurrentOrderState() == 3) {
                    showInside();
                } else {
                    showTerminationWindow();
                }
            }
        } else if (command == terminateGoodCommand) {
            // The typed amount is used when network.getAmountPerm is 0, or when it is 1 and the
            // order came without an amount. That is the case in which showTerminationWindow
            // created the two amount fields. Rubles and kopecks combine as whole plus hundredths,
            // so 150 and 50 give 150.5. In the other case the order is terminated with -1 as the
            // amount and no field is read.
            if (network.getAmountPerm() == 0 || (network.getAmountPerm() == 1 && currentOrderWithAmount == false)) {
                // Проверка
                try {
                    float f = 0;

                    f = Float.parseFloat(amountOrderTextField.getString());
                    f += Float.parseFloat(amountOrderFloatField.getString()) / 100.0f;

                    // When currentOrder.isCou() is true, a zero total is refused with an alert and
                    // the form stays. stopCountDown runs whether the alert shows or the order is
                    // sent, while a parse failure skips it and shows a different alert.
                    if (currentOrder.isCou() == true && f == 0) {
                        showAlert("Заполните сумму за заказ.");
                    } else {
                        network.sendTerminateOrder(f, (byte) 1, currentOrder.getID());
                        if (dontHideCurrentOrder)
                            needShowCurrentOrder = false;

                        showParkingList();

                    }
                    stopCountDown();
                } catch (Exception e) {
                    showAlert("Сумма заполнена неверно.");
                }

            } else {
                // Сумма запрещена
                network.sendTerminateOrder(-1, (byte) 1, currentOrder.getID());
                if (dontHideCurrentOrder)
                    needShowCurrentOrder = false;
                showParkingList();
                stopCountDown();
            }
        } else if (command == terminateBadCommand) {
            // Отправить неуспешное завершение
            network.sendTerminateOrder(0, (byte) 0, currentOrder.getID());
            if (dontHideCurrentOrder)
                needShowCurrentOrder = false;

            // Unsuccessful termination sends amount 0 with result 0, ignores any typed amount,
            // returns home and stops the countdown like the successful path.
            showParkingList();
            stopCountDown();
        } else if (command == min1OrderCommand) {
            if (isOrderOnBoard())
                network.sendOrderDriverConfirmed(settings.getMinutesByte()[0], currentOrder.getID());
            orderActionSelected = true;
            stopRefuseTimer();
            if (!dontHideCurrentOrder)
                showParkingList();
        } else if (command == min2OrderCommand) {
            if (isOrderOnBoard())
                network.sendOrderDriverConfirmed(settings.getMinutesByte()[1], currentOrder.getID());
            orderActionSelected = true;
            stopRefuseTimer();
            if (!dontHideCurrentOrder)
                showParkingList();
        } else if (command == min3OrderCommand) {
            if (isOrderOnBoard())
                network.sendOrderDriverConfirmed(settings.getMinutesByte()[2], currentOrder.getID());
            orderActionSelected = true;
            stopRefuseTimer();
            if (!dontHideCurrentOrder)
                showParkingList();
        } else if (command == min4OrderCommand) {
            if (isOrderOnBoard())
                network.sendOrderDriverConfirmed(settings.getMinutesByte()[3], currentOrder.getID());
            orderActionSelected = true;
            stopRefuseTimer();
            if (!dontHideCurrentOrder)
                showParkingList();
        } else if (command == min5OrderCommand) {
            if (isOrderOnBoard())
                network.sendOrderDriverConfirmed(settings.getMinutesByte()[4], currentOrder.getID());
            orderActionSelected = true;
            stopRefuseTimer();
            if (!dontHideCurrentOrder)
                showParkingList();
        } else if (command == min6OrderCommand) {
            if (isOrderOnBoard())
                network.sendOrderDriverConfirmed(settings.getMinutesByte()[5], currentOrder.getID());
            orderActionSelected = true;
            stopRefuseTimer();
            if (!dontHideCurrentOrder)
                showParkingList();
        } else if (command == min7OrderCommand) {
            if (isOrderOnBoard())
                network.sendOrderDriverConfirmed(settings.getMinutesByte()[6], currentOrder.getID());
            orderActionSelected = true;
            stopRefuseTimer();
            if (!dontHideCurrentOrder)
                showParkingList();
        } else if (command == min8OrderCommand) {
            if (isOrderOnBoard())
                network.sendOrderDriverConfirmed(settings.getMinutesByte()[7], currentOrder.getID());
            orderActionSelected = true;
            stopRefuseTimer();
            if (!dontHideCurrentOrder)
                showParkingList();
        } else if (command == min9OrderCommand) {
            if (isOrderOnBoard())
                network.sendOrderDriverConfirmed(settings.getMinutesByte()[8], currentOrder.getID());
            orderActionSelected = true;
            stopRefuseTimer();
            if (!dontHideCurrentOrder)
                showParkingList();
        } else if (command == byTimeCommand) {
            OrderListItem li = (OrderListItem) orderList.getCurrentItem();
            network.sendOrder(li.getID(), 0xFF); // 0xFF = В НАЗНАЧ. ВРЕМЯ
            if (!dontHideCurrentOrder) {
                showParkingList();
            } else {
                needShowCurrentOrder = true;
            }
            getCurrentOrder().copy(li);
            setCurrentOrderState(0);
            setOrderOnBoard(true);
            isCurrentOrderEasy = isEasyOrderViewed;
        } else if (command == byTimeOrderCommand) {
            if (isOrderOnBoard())
                network.sendOrderDriverConfirmed(0xFF, currentOrder.getID());
            orderActionSelected = true;
            stopRefuseTimer();
            if (!dontHideCurrentOrder)
                showParkingList();
        } else if (command == inQueueCommand) {
            OrderListItem li = (OrderListItem) orderList.getCurrentItem();
            network.sendSetOrderInQueue(li.getID());
            showParkingList();
        } else if (command == getPreOrderCommand) {
            // Takes a free prior order selected in orderList, where showFreePreOrders put it; the
            // local order state is not changed here.
            OrderListItem li = (OrderListItem) orderList.getCurrentItem();
            network.sendPreOrder(li.getID());
            showParkingList();
        } else if (command == cancelOrder) {
            network.sendCancelOrder(currentOrder.getID());
            if (dontHideCurrentOrder)
                needShowCurrentOrder = false;

            showParkingList();
            stopCountDown();
        } else if (command == refuseOrderCommand) {
            if (isOrderOnBoard())
                network.sendCancelOrder(currentOrder.getID());
            orderActionSelected = true;
            stopCountDown();
            stopRefuseTimer();
            if (dontHideCurrentOrder)
                needShowCurrentOrder = false;

            showParkingList();
        } else if (command == cancelPriorOrder) {
            OrderListItem li = (OrderListItem) myPriorOrdersList.getCurrentItem();
            network.sendCancelPriorOrder(li.getID());
            showParkingList();
        } else if (command == freeOrdersCommand) {
            showFreeOrders();
        } else if (command == borderCommand) {
            showBorderOrder();
        } else if (command == startBorderCommand) {
            borderForm.deleteAll();
            borderForm.removeCommand(backCommand);
            borderForm.removeCommand(startBorderCommand);

            borderForm.addCommand(stopBorderCommand);

            borderForm.append("Завершите заказ:");

            amountOrderTextField = new TextField("Рубли:", "0", 50, TextField.NUMERIC);
            amountOrderFloatField = new TextField("Копейки:", "0", 50, TextField.NUMERIC);
            borderForm.append(amountOrderTextField);
            borderForm.append(amountOrderFloatField);

            amountOrderTextField.setString("0");
            amountOrderFloatField.setString("0");
            // Start is sent with code 0 and amount 0; stop sends code 1 with the typed total.
            network.sendBorderOrder((byte) 0, 0);
        } else if (command == stopBorderCommand) {
            try {
                float f = 0;

                f = Float.parseFloat(amountOrderTextField.getString());
                f += Float.parseFloat(amountOrderFloatField.getString()) / 100.0f;

                network.sendBorderOrder((byte) 1, f);
                showParkingList();

            } catch (Exception e) {
                showAlert("Сумма заполнена неверно.");
            }
        } else if (command == freePreOrdersCommand) {
            showFreePreOrders();
        } else if (command == myPreOrdersCommand || command == showMyPriorOrdersBeforeExitCommand) {
            showMyPreOrders();
        } else if (command == chooseOrderCommand && orderList.getList() != null && orderList.getList().size() > 0) {
            showOrder((OrderListItem) orderList.getCurrentItem());
        } else if (command == showPreOrderCommand && orderList.getList() != null && orderList.getList().size() > 0) {
            showOrder((OrderListItem) orderList.getCurrentItem());
        } else if (command == showMyPriorOrderCommand && myPriorOrdersList.getList() != null && myPriorOrdersList.getList().size() > 0) {
            showOrder((OrderListItem) myPriorOrdersList.getCurrentItem());
        } else if (command == min1Command) {
            OrderListItem li = (OrderListItem) orderList.getCurrentItem();
            network.sendOrder(li.getID(), settings.getMinutesByte()[0]);
            if (!dontHideCurrentOrder) {
                showParkingList();
            } else {
                needShowCurrentOrder = true;
            }
            getCurrentOrder().copy(li);
            setCurrentOrderState(0);
            setOrderOnBoard(true);
            isCurrentOrderEasy = isEasyOrderViewed;
        } else if (command == min2Command) {
            OrderListItem li = (OrderListItem) orderList.getCurrentItem();
            network.sendOrder(li.getID(), settings.getMinutesByte()[1]);
            if (!dontHideCurrentOrder) {
                showParkingList();
            } else {
                needShowCurrentOrder = true;
            }
            getCurrentOrder().copy(li);
            setCurrentOrderState(0);
            setOrderOnBoard(true);
            isCurrentOrderEasy = isEasyOrderViewed;
        } else if (command == min3Command) {
            OrderListItem li = (OrderListItem) orderList.getCurrentItem();
            network.sendOrder(li.getID(), settings.getMinutesByte()[2]);
            if (!dontHideCurrentOrder) {
                showParkingList();
            } else {
                needShowCurrentOrder = true;
            }
            getCurrentOrder().copy(li);
            setCurrentOrderState(0);
            setOrderOnBoard(true);
            isCurrentOrderEasy = isEasyOrderViewed;
        } else if (command == min4Command) {
            OrderListItem li = (OrderListItem) orderList.getCurrentItem();
            network.sendOrder(li.getID(), settings.getMinutesByte()[3]);
            if (!dontHideCurrentOrder) {
                showParkingList();
            } else {
                needShowCurrentOrder = true;
            }
            getCurrentOrder().copy(li);
            setCurrentOrderState(0);
            setOrderOnBoard(true);
            isCurrentOrderEasy = isEasyOrderViewed;
        } else if (command == min5Command) {
            OrderListItem li = (OrderListItem) orderList.getCurrentItem();
            network.sendOrder(li.getID(), settings.getMinutesByte()[4]);
            if (!dontHideCurrentOrder) {
                showParkingList();
            } else {
                needShowCurrentOrder = true;
            }
            getCurrentOrder().copy(li);
            setCurrentOrderState(0);
            setOrderOnBoard(true);
            isCurrentOrderEasy = isEasyOrderViewed;
        } else if (command == min6Command) {
            OrderListItem li = (OrderListItem) orderList.getCurrentItem();
            network.sendOrder(li.getID(), settings.getMinutesByte()[5]);
            if (!dontHideCurrentOrder) {
                showParkingList();
            } else {
                needShowCurrentOrder = true;
            }
            getCurrentOrder().copy(li);
            setCurrentOrderState(0);
            setOrderOnBoard(true);
            isCurrentOrderEasy = isEasyOrderViewed;
        } else if (command == min7Command) {
            OrderListItem li = (OrderListItem) orderList.getCurrentItem();
            network.sendOrder(li.getID(), settings.getMinutesByte()[6]);
            if (!dontHideCurrentOrder) {
                showParkingList();
            } else {
                needShowCurrentOrder = true;
            }
            getCurrentOrder().copy(li);
            setCurrentOrderState(0);
            setOrderOnBoard(true);
            isCurrentOrderEasy = isEasyOrderViewed;
        } else if (command == min8Command) {
            OrderListItem li = (OrderListItem) orderList.getCurrentItem();
            network.sendOrder(li.getID(), settings.getMinutesByte()[7]);
            if (!dontHideCurrentOrder) {
                showParkingList();
            } else {
                needShowCurrentOrder = true;
            }
            getCurrentOrder().copy(li);
            setCurrentOrderState(0);
            setOrderOnBoard(true);
            isCurrentOrderEasy = isEasyOrderViewed;
        } else if (command == min9Command) {
            OrderListItem li = (OrderListItem) orderList.getCurrentItem();
            network.sendOrder(li.getID(), settings.getMinutesByte()[8]);
            if (!dontHideCurrentOrder) {
                showParkingList();
            } else {
                needShowCurrentOrder = true;
            }
            getCurrentOrder().copy(li);
            setCurrentOrderState(0);
            setOrderOnBoard(true);
            isCurrentOrderEasy = isEasyOrderViewed;
        } else if (command == messageDrvCommand) {
            if (carList.getList() != null && carList.getList().size() > 0) {
                CarListItem ci = (CarListItem) carList.getCurrentItem();
                showMessageForm(ci.getName());
            }
        } else if (command == messageHistCommand) {
            display.setCurrent(messageShowForm);
        } else if (command == balanceCommand) {
            balanceReq();
        } else if (command == clientAbsent) {
            network.sendClientAbsent();
            if (!dontHideCurrentOrder)
                showParkingList();
        } else if (command == dispCallCommand) {
            // Without a dispatcher phone from the server, an alert is shown. Otherwise the call
            // goes through platformRequest with a tel: URL, and a ConnectionNotFoundException is
            // reported as unsupported dialing.
            if (network.getDispPhone() == null || network.getDispPhone().equals("")) {
                showAlert("Телефон диспетчера не был получен.");
            } else {
                try {
                    midlet.platformRequest(new StringBuffer("tel:").append(network.getDispPhone()).toString());
                } catch (ConnectionNotFoundException e) {
                    showDialFailed();
                }
            }
        } else if (command == dialNumberCommand) {
            showDialForm();
        } else if (command == doDialCommand) {
            // An empty number is ignored and the dial form stays on screen.
            if (phoneNumberField.getString().length() != 0) {
                try {
                    midlet.platformRequest(new StringBuffer("tel:").append(phoneNumberField.getString()).toString());
                } catch (ConnectionNotFoundException e) {
                    showDialFailed();
                }
            }
        } else if (command == clientDialCommand) {
            // Visibility and a non-empty phone are checked again, because the access level or the
            // order may have changed since the command was added.
            if (isPhoneVisible() && currentOrder.getClientPhone().length() != 0) {
                try {
                    midlet.platformRequest(new StringBuffer("tel:").append(currentOrder.getClientPhone()).toString());
                } catch (ConnectionNotFoundException e) {
                    showDialFailed();
                }
            }
        } else if (command == fastTerminateOrderCommand) {

            // Fast termination never reads the amount fields. It sends amount 0 when amounts are
            // accepted and -1 when they are not, then stops the countdown.
            if (network.getAmountPerm() == 0 || (network.getAmountPerm() == 1 && currentOrderWithAmount == false)) {
                // Проверка
                network.sendTerminateOrder(0, (byte) 1, currentOrder.getID());
                if (dontHideCurrentOrder)
                    needShowCurrentOrder = false;
                showParkingList();
            } else {
                // Сумма запрещена
                network.sendTerminateOrder(-1, (byte) 1, currentOrder.getID());
                if (dontHideCurrentOrder)
                    needShowCurrentOrder = false;
                showParkingList();
            }
            stopCountDown();
        } else if (command == accountsCommand) {
            showAccountsMenu();
        } else if (command == setCrewStateCommand) {
            showCrewStatesCanSet();
        } else if (command == termAccountsCommand) {
            display.setCurrent(termAccountsForm);
        } else if (command == ordersHistoryCommand) {
            // The archive title shows the day of the device clock converted by extractUNIXDate,
            // which counts from the epoch without a time zone. The list is shown before the
            // request is sent, and type 5 keeps auto refresh off.
            orderList.setListVisible(false);
            Date curdate = new Date();
            long curtime = curdate.getTime();
            orderList.setListName("Архив заказов " + extractUNIXDate((int) (curtime / 1000)));
            orderList.setType(5);
            orderList.setCurrentRecord(0);

            removeOrderListCommands();
            orderList.addCommand(showHistoryOrderCommand);
            orderList.addCommand(orderHistoryPrevDayCommand);
            orderList.addCommand(orderHistoryTodayCommand);
            orderList.addCommand(orderHistoryNextDayCommand);

            showList(orderList, -4);

            network.sendOrdersHistoryReq(0);

        } else if (command == showHistoryOrderCommand && orderList.getList() != null && orderList.getList().size() > 0) {
            showHistoryOrder((OrderListItem) orderList.getCurrentItem());
        } else if (command == orderHistoryPrevDayCommand && orderList.getOnDate() != 0) {
            network.sendOrdersHistoryReq(orderList.getOnDate() - 86400);
        }

        // A second chain follows the first. Every command compared here is a separate object not
        // tested above, so at most one action runs per event.
        if (command == orderHistoryTodayCommand) {
            orderList.setCurrentRecord(0);
            network.sendOrdersHistoryReq(0);
        } else if (command == orderHistoryNextDayCommand) {
            if (orderList.getOnDate() != 0) {
                network.sendOrdersHistoryReq(orderList.getOnDate() + 86400);
            }
        } else if (command == newsListCommand) {
            display.setCurrent(newsList);
        } else if (command == newsItemInfoCommand) {
            newsItemInfoForm.deleteAll();

            // Equal creation and change times show one line; otherwise both are listed. Both are
            // formatted from seconds by the helpers below.
            if (curNewsItemCreateDate == curNewsItemChangeDate) {
                newsItemInfoForm.append(new StringBuffer("Дата создания: ").append(extractUNIXDate(curNewsItemCreateDate)).append(" ").append(extractUNIXTime(curNewsItemCreateDate)).toString());
            } else {
                newsItemInfoForm.append(new StringBuffer("Дата создания: ").append(extractUNIXDate(curNewsItemCreateDate)).append(" ").append(extractUNIXTime(curNewsItemCreateDate)).append("\nДата изменения: ").append(extractUNIXDate(curNewsItemChangeDate)).append(" ").append(extractUNIXTime(curNewsItemChangeDate)).toString());
            }

            display.setCurrent(newsItemInfoForm);
        } else if (command == applyParkingFilterCommand) {

            midlet.getParkingList().updateFilteredList();
            midlet.showParkingList();
        }

    }

    /**
     * Handles the two button items. Opening the hot-key form reloads the popups from storage, so
     * unsaved selections from an earlier visit are discarded.
     */
    public void commandAction(Command command, Item item) {
        if (command == hotKeysCommand) {
            refreshHotKeysValues();
            display.setCurrent(hotKeysForm);
        } else if (command == hotKeysSetDefaultCommand) {
            hotKeysStorage.setDefaultHotKeys();
            refreshHotKeysValues();
        }
    }

    /**
     * Shows a waiting text and sends the request; showBalance replaces the text when it is called.
     */
    public void balanceReq() {
        balanceForm.deleteAll();
        balanceForm.append("Получение баланса...");
        network.sendBalanceReq();
        display.setCurrent(balanceForm);
    }

    public float amountFieldsToFloat() {
        return 0.0f;
    }

    public void showDialFailed() {
        showAlert("Ваш телефон не поддерживает набор номера из приложений java.");
    }

    public void showDialForm() {
        display.setCurrent(dialForm);
    }

    /**
     * Shows the order amount, plus two fresh amount fields set to 0 when network.getAmountPerm
     * allows entry. The test is the negation of the one in the successful-termination branch, so
     * the fields are created exactly when that branch reads them.
     */
    public void showTerminationWindow() {
        terminateOrderForm.deleteAll();
        terminateOrderForm.append(new StringBuffer("Сумма: ").append(currentOrder.getAmount()).toString());
        terminateOrderForm.append("\n");
        if (network.getAmountPerm() != 0 && (network.getAmountPerm() != 1 || currentOrderWithAmount == true)) {
            terminateOrderForm.append("Завершите заказ.");
        } else {
            amountOrderTextField = new TextField("Рубли:", "0", 50, TextField.NUMERIC);
            amountOrderFloatField = new TextField("Копейки:", "0", 50, TextField.NUMERIC);

            terminateOrderForm.append(amountOrderTextField);
            terminateOrderForm.append(amountOrderFloatField);

            amountOrderTextField.setString("0");
            amountOrderFloatField.setString("0");
        }

        display.setCurrent(terminateOrderForm);
    }

    /**
     * Sends the at-place step and returns home unless the order is kept on screen; the local order
     * state is not changed here.
     */
    public void showAtPlace() {
        network.sendDriverAtPlace();
        if (!dontHideCurrentOrder)
            showParkingList();
    }

    public void showInside() {
        network.sendDriverClientInside();
        if (!dontHideCurrentOrder)
            showParkingList();
    }

    /**
     * Returns to orderList without sending a request. currentList and currentParkingID keep their
     * values from when the list was opened, and only the archive keeps auto refresh off.
     */
    public void showOrderList() {
        display.setCurrent(orderList);
        canNowAutoUpdateOrders = (orderList.getType() != 5);
    }

    public void showParkingList() {
        showList(parkingList);
    }

    public void showBalance(float value) {
        balanceForm.deleteAll();
        balanceForm.append(new StringBuffer("Ваш баланс: ").append(Float.toString(value)).append(" р.").toString());
        display.setCurrent(balanceForm);
    }

    /**
     * Sends the alarm request before showing the form; showAlarmRecv replaces the text when it is
     * called.
     */
    public void showAlarmForm() {
        alarmForm.deleteAll();
        alarmForm.append("Отправка тревожного сигнала...");
        network.sendAlarmReq();
        display.setCurrent(alarmForm);
    }

    public void showAlarmRecv() {
        alarmForm.deleteAll();
        alarmForm.append("Тревога объявлена!");
        display.setCurrent(alarmForm);

    }

    public ParkingList getParkingList() {
        return parkingList;
    }

    public Sound getSound() {
        return sound;
    }

    public OrderListItem getCurrentOrder() {
        return currentOrder;
    }

    public Network getNetwork() {
        return network;
    }

    public static MarketsStorage getMarketsStorage() {
        return marketsStorage;
    }

    public static MarketTariffsStorage getMarketTariffsStorage() {
        return marketTariffsStorage;
    }

    public Settings getSettings() {
        return settings;
    }

    public int getStateStrategy() {
        return stateStrategy;
    }

    public void setStateStrategy(int addStates) {
        stateStrategy = addStates;
    }

    /**
     * If the alert is already showing, the new text is dropped instead of replacing the visible
     * one. When the alert is dismissed, MIDP returns to the screen that was current before it.
     */
    public void showAlert(String alertText) {
        if (display.getCurrent() != alert) {
            alert.setString(alertText);
            display.setCurrent(alert);
        }
    }

    public static boolean isOrderOnBoard() {
        return orderOnBoard;
    }

    /**
     * Only a true value recomputes currentOrderWithAmount from the copied order: an amount of "0"
     * or "" gives false, and "350" gives true. Setting false leaves the last value in place.
     */
    public void setOrderOnBoard(boolean orderOnBoard) {
        TaxiMasterDriver.orderOnBoard = orderOnBoard;

        if (orderOnBoard == true) {
            currentOrderWithAmount = !currentOrder.getAmount().equals("0") && !currentOrder.getAmount().equals("");
        }
    }

    public static int getCurrentOrderState() {
        return currentOrderState;
    }

    public void setCurrentOrderState(int currentOrderState) {
        TaxiMasterDriver.currentOrderState = currentOrderState;
    }

    /**
     * Starting the countdown pauses the per-minute repaint, because the countdown repaints every
     * second itself; stopCountDown restarts the per-minute repaint.
     */
    public void startCountDown(int seconds) {
        countDownTimer = true;
        countDownTimerTicks = seconds;
        stopParkTimer();
    }

    public void stopCountDown() {
        countDownTimer = false;
        startParkTimer();
    }

    public boolean isCountDownTimer() {
        return countDownTimer;
    }

    public int getCountDownTimerTicks() {
        return countDownTimerTicks;
    }

    /**
     * Resetting the tick count gives each call a full four-step flash, even if a flash was already
     * running. Blinking happens only while the backlight option is on.
     */
    public void startBlink() {
        blinkTimerTicks = 0;
        isBlink = true;
    }

    public void stopBlink() {
        isBlink = false;
    }

    /**
     * The parameter is a sound file slot. decodeSoundSwitch gives the checkbox slot that belongs
     * to it, and the file is played only when that checkbox holds "1".
     */
    public void fireSound(int settingsFileSoundIndex) {
        if (settings.getValue(settings.decodeSoundSwitch(settingsFileSoundIndex)).equals("1")) {
            sound.play(settings.getValue(settingsFileSoundIndex), 100);
        }
    }

    public static boolean isAutoRefresh() {
        return autoRefresh;
    }

    public static byte getAmountAccess() {
        return amountAccess;
    }

    public static byte getPhoneAccess() {
        return phoneAccess;
    }

    public static void setAmountAccess(byte amountAccess) {
        TaxiMasterDriver.amountAccess = amountAccess;
    }

    public static void setPhoneAccess(byte phoneAccess) {
        TaxiMasterDriver.phoneAccess = phoneAccess;
    }

    public static byte getClientNameAccess() {
        return clientNameAccess;
    }

    public static void setClientNameAccess(byte clientNameAccess) {
        TaxiMasterDriver.clientNameAccess = clientNameAccess;
    }

    public static byte getTariffAccess() {
        return tariffAccess;
    }

    public static void setTariffAccess(byte tariffAccess) {
        TaxiMasterDriver.tariffAccess = tariffAccess;
    }

    public static byte getPaymentTypeAccess() {
        return paymentTypeAccess;
    }

    public static void setPaymentTypeAccess(byte paymentTypeAccess) {
        TaxiMasterDriver.paymentTypeAccess = paymentTypeAccess;
    }

    public static void setUseSmens(boolean useSmens) {
        TaxiMasterDriver.useSmens = useSmens;
    }

    public static byte getDestAddrAccess() {
        return destAddrAccess;
    }

    public static void setDestAddrAccess(byte destAddrAccess) {
        TaxiMasterDriver.destAddrAccess = destAddrAccess;
    }

    /**
     * Access levels work as follows. 0 always shows the address. 1 shows it for an easy order:
     * either the on-board order viewed as current, or a list order from a parking without cars. 2
     * shows it for the current order in state 3 or later, 3 only in state 4, and 5 in state 2 or
     * later. Any other level, including the default 4, hides it.
     */
    public static boolean isDestAddrVisible() {
        if (getDestAddrAccess() == 0) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getDestAddrAccess() == 2) && (getCurrentOrderState() >= 3)) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getDestAddrAccess() == 3) && (getCurrentOrderState() == 4)) {
            return true;
        } else if (getDestAddrAccess() == 1 && ((isOrderOnBoard() && isCurrentOrderView() && isCurrentOrderEasy()) || (isEasyOrderViewed() && !isCurrentOrderView()))) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getDestAddrAccess() == 5) && (getCurrentOrderState() >= 2)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the same level table as isDestAddrVisible, for the order amount. A list order shows the
     * amount only at levels 0 and 1, because the other levels require the current-order view.
     */
    public static boolean isAmountVisible() {
        if (getAmountAccess() == 0) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getAmountAccess() == 2) && (getCurrentOrderState() >= 3)) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getAmountAccess() == 3) && (getCurrentOrderState() == 4)) {
            return true;
        } else if (getAmountAccess() == 1 && ((isOrderOnBoard() && isCurrentOrderView() && isCurrentOrderEasy()) || (isEasyOrderViewed() && !isCurrentOrderView()))) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getAmountAccess() == 5) && (getCurrentOrderState() >= 2)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same table as the other fields, plus level 6, which shows the phone of the current order
     * once it is marked client-absent. showCurrentOrder and the dial branch both consult this
     * method.
     */
    public static boolean isPhoneVisible() {
        if (getPhoneAccess() == 0) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getPhoneAccess() == 2) && (getCurrentOrderState() >= 3)) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getPhoneAccess() == 3) && (getCurrentOrderState() == 4)) {
            return true;
        } else if (getPhoneAccess() == 1 && ((isOrderOnBoard() && isCurrentOrderView() && isCurrentOrderEasy()) || (isEasyOrderViewed() && !isCurrentOrderView()))) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getPhoneAccess() == 5) && (getCurrentOrderState() >= 2)) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getPhoneAccess() == 6) && (currentOrder.getClientAbsent())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Client name visibility, using the same five levels as the destination address.
     */
    public static boolean isClientNameVisible() {
        if (getClientNameAccess() == 0) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getClientNameAccess() == 2) && (getCurrentOrderState() >= 3)) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getClientNameAccess() == 3) && (getCurrentOrderState() == 4)) {
            return true;
        } else if (getClientNameAccess() == 1 && ((isOrderOnBoard() && isCurrentOrderView() && isCurrentOrderEasy()) || (isEasyOrderViewed() && !isCurrentOrderView()))) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getClientNameAccess() == 5) && (getCurrentOrderState() >= 2)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tariff visibility, using the same five levels as the destination address.
     */
    public static boolean isTariffVisible() {
        if (getTariffAccess() == 0) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getTariffAccess() == 2) && (getCurrentOrderState() >= 3)) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getTariffAccess() == 3) && (getCurrentOrderState() == 4)) {
            return true;
        } else if (getTariffAccess() == 1 && ((isOrderOnBoard() && isCurrentOrderView() && isCurrentOrderEasy()) || (isEasyOrderViewed() && !isCurrentOrderView()))) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getTariffAccess() == 5) && (getCurrentOrderState() >= 2)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Payment type visibility, using the same five levels as the destination address.
     */
    public static boolean isPaymentTypeVisible() {
        if (getPaymentTypeAccess() == 0) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getPaymentTypeAccess() == 2) && (getCurrentOrderState() >= 3)) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getPaymentTypeAccess() == 3) && (getCurrentOrderState() == 4)) {
            return true;
        } else if (getPaymentTypeAccess() == 1 && ((isOrderOnBoard() && isCurrentOrderView() && isCurrentOrderEasy()) || (isEasyOrderViewed() && !isCurrentOrderView()))) {
            return true;
        } else if ((isOrderOnBoard() && isCurrentOrderView() && getPaymentTypeAccess() == 5) && (getCurrentOrderState() >= 2)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCurrentOrderView() {
        return isCurrentOrderView;
    }

    /**
     * Set by showOrder for the order being viewed; isCurrentOrderEasy is the copy taken when that
     * order was accepted.
     */
    public static boolean isEasyOrderViewed() {
        return isEasyOrderViewed;
    }

    public static boolean isCurrentOrderEasy() {
        return isCurrentOrderEasy;
    }

    /**
     * Repaints each list canvas after the link comes up, the same set doOnDisconnect repaints.
     */
    public void doOnConnect() {
        parkingList.repaint();
        messageList.repaint();
        orderList.repaint();
        carList.repaint();
        shiftsHistList.repaint();
        shiftsPlanList.repaint();
        crewStatesList.repaint();
    }

    /**
     * Besides repainting, this remembers when the first of a run of disconnects happened. Once the
     * delay from slot 23 has passed, each later call plays the loss-of-link sound (file slot 20);
     * with 30, the sound starts 30000 ms after the first disconnect. Integer.parseInt throws
     * NumberFormatException when slot 23 does not hold a decimal number.
     */
    public void doOnDisconnect() {
        parkingList.repaint();
        messageList.repaint();
        orderList.repaint();
        carList.repaint();
        shiftsHistList.repaint();
        shiftsPlanList.repaint();
        crewStatesList.repaint();

        if (firstDisconnectTime == 0) {
            firstDisconnectTime = System.currentTimeMillis();

        }

        if (System.currentTimeMillis() - firstDisconnectTime >= Integer.parseInt(midlet.getSettings().getValue(23)) * 1000) {
            fireSound(20);
        }
    }

    /**
     * A received ping ends the disconnect run, so the next disconnect starts a new delay.
     */
    public void doOnRecvPing() {
        firstDisconnectTime = 0;
    }

    /**
     * Zero means no disconnect is being timed.
     */
    public long firstDisconnectTime = 0;

    /**
     * Acts only while an order is on board. It refreshes the order form if the current order is on
     * it, then plays the message sound and shows an alert over whatever screen is current.
     */
    public void applyChangedOrder() {
        if (orderOnBoard) {
            if (isCurrentOrderView && display.getCurrent() == viewOrderForm) {
                showCurrentOrder(0);
            }
            fireSound(16);
            showAlert("Обновилась информация текущего заказа.");
        }
    }

    /**
     * A static nested task, so it reaches the class's static state directly, while instance
     * members go through driver. It runs on the Timer thread and catches the light-control errors,
     * because an exception escaping run would end the Timer.
     */
    private static class MainTimerTask extends TimerTask {

        final TaxiMasterDriver driver;

        private MainTimerTask(TaxiMasterDriver driver) {
            super();

            this.driver = driver;
        }

        /**
         * Each run counts as one second for every counter below. The blocks are independent and
         * all run on each tick, in this order.
         */
        public void run() {
            if (splashTimer) {
                splashTimerTicks--;
                // Setup happens on the fifth run. Settings with its minute slots, the hot keys and
                // both market storages are loaded before createInterface, which reads them.
                // Network is created before it too, because the menu reads network.isOnLine.
                if (splashTimerTicks == 0) {
                    settings = new Settings();
                    settings.load();
                    settings.loadOrderMinutes();

                    hotKeysStorage = new HotKeysStorage();
                    hotKeysStorage.load();

                    marketsStorage = new MarketsStorage();
                    marketsStorage.load();
                    marketTariffsStorage = new MarketTariffsStorage();
                    marketTariffsStorage.load();

                    // Font slot 14: "0" is small, "1" medium, and anything else large, for both
                    // canvas list classes.
                    if (settings.getValue(14).equals("0")) {
                        CanvasList.setFontSize(Font.SIZE_SMALL);
                        CanvasListEx.setFontSize(Font.SIZE_SMALL);
                    } else if (settings.getValue(14).equals("1")) {
                        CanvasList.setFontSize(Font.SIZE_MEDIUM);
                        CanvasListEx.setFontSize(Font.SIZE_MEDIUM);
                    } else {
                        CanvasList.setFontSize(Font.SIZE_LARGE);
                        CanvasListEx.setFontSize(Font.SIZE_LARGE);
                    }

                    network = new Network(driver.midlet);

                    pingTimer = true;
                    driver.createInterface();

                    // Auto refresh and backlight are read from Settings only here, so changing
                    // their checkboxes takes effect on the next start.
                    autoRefresh = settings.getValue(8).equals("1");

                    useLight = settings.getValue(7).equals("1");
                    lightTimerTicks = 0;
                    driver.messageCount = 0;

                    // Connecting needs the server, port, driver ID and password all non-empty;
                    // otherwise the settings form opens instead of the parking list. splashTimer
                    // is cleared last, so startApp shows the splash only while setup is pending.
                    if (settings.getValue(0).length() != 0
                            && settings.getValue(1).length() != 0
                            && settings.getValue(4).length() != 0
                            && settings.getValue(5).length() != 0) {
                        network.connect();
                        driver.showParkingList();
                    } else {
                        display.setCurrent(driver.settingsForm);
                    }
                    splashTimer = false;
                }
            }

            // Диспетчер связи
            if (pingTimer && blockTime == 0) {
                pingTimerTicks--;
                if (pingTimerTicks <= 0 && display.getCurrent() != driver.settingsForm) {
                    network.checkConnection();
                    pingTimerTicks = 5;
                }
            } else if (blockTime != 0) {
                parkingList.repaint();
            }


            // Таймер автозакрытия
            if (refuseTimer) {
                // When the count reaches zero, the unanswered offer is closed by returning home; a
                // confirm or refuse command stops the timer before that.
                refuseTimerTicks--;
                if (refuseTimerTicks == 0) {
                    driver.showParkingList();
                    driver.stopRefuseTimer();
                }
            }

            // Таймер ежеминутного обновления
            if (parkTimer) {
                // parkTimerTicks grows while the park timer runs, and the parking list repaints
                // every sixtieth run, once a minute.
                parkTimerTicks++;
                if (parkTimerTicks % 60 == 0) {
                    parkingList.repaint();
                }
            }

            // Таймер обратного отсчета
            if (countDownTimer) {
                // Each run lowers the countdown by one and repaints the parking list; the count
                // keeps falling below zero until stopCountDown is called.
                countDownTimerTicks--;
                parkingList.repaint();
            }

            // Использовать подсветку?
            if (useLight) {
                // With the backlight option on, the light is set to full every fifth run to keep
                // it lit, except while blinking. A blink started by startBlink goes off at tick 1,
                // on at 2, off at 3 and on at 4, then stops, so it always ends lit.
                lightTimerTicks++;
                if (lightTimerTicks % 5 == 0 && !isBlink) {
                    try {
                        DeviceControl.setLights(0, 100);
                    } catch (Exception e) {
                    }
                }

                if (isBlink) {
                    blinkTimerTicks++;

                    if (blinkTimerTicks % 2 == 0) {
                        try {
                            DeviceControl.setLights(0, 100);
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            DeviceControl.setLights(0, 0);
                        } catch (Exception e) {
                        }
                    }

                    if (blinkTimerTicks >= 4) {
                        driver.stopBlink();
                    }
                }
            }

            // Авто обновление списков
            if (autoRefresh && timeToGC % 5 == 0) {
                if (currentList == carList) {
                    ParkingListItem li = (ParkingListItem) parkingList.getCurrentItem();
                    network.sendParkInfoReq(li.getID());
                } else if (currentList == orderList && driver.canNowAutoUpdateOrders) {
                    network.sendParkOrdersReq(currentParkingID);
                }
            }

            // timeToGC is a byte, so it wraps from 127 to -128. Java keeps the sign in %, so the
            // five-run and sixty-run tests still fire on multiples of those values, but with a
            // different gap around the wrap.
            timeToGC++;
            if (timeToGC % 60 == 0) {
                System.gc();
            }
        }
    }

    /**
     * Each accounts screen is prepared before it is shown.
     */
    public void showAccountsMenu() {
        accountsMenu.prepareShow();
        display.setCurrent(accountsMenu);
    }

    public void showShiftsHist() {
        shiftsHistList.prepareShow();
        display.setCurrent(shiftsHistList);
    }

    public void showShiftsPlan() {
        shiftsPlanList.prepareShow();
        display.setCurrent(shiftsPlanList);
    }

    public ShiftsHistList getShiftsHistList() {
        return shiftsHistList;
    }

    public ShiftsPlanList getShiftsPlanList() {
        return shiftsPlanList;
    }

    /**
     * Brings up the shift plan list only if it is not already current, so an open list is not
     * prepared again, then passes it the result; the sell variant below does the same with the
     * history list.
     */
    public void showBuyShiftResult(int result) {
        if (display.getCurrent() != shiftsPlanList) {
            shiftsPlanList.prepareShow();
            display.setCurrent(shiftsPlanList);
        }
        shiftsPlanList.showBuyShiftResult(result);
    }

    public void showSellShiftResult(int result) {
        if (display.getCurrent() != shiftsHistList) {
            shiftsHistList.prepareShow();
            display.setCurrent(shiftsHistList);
        }
        shiftsHistList.showSellShiftResult(result);
    }

    /**
     * Refreshes the crew states the driver may set before showing the list.
     */
    public void showCrewStatesCanSet() {
        crewStatesList.prepareShow();
        crewStatesList.updateCrewStatesCanSet();
        display.setCurrent(crewStatesList);
    }

    public CrewStatesList getCrewStatesList() {
        return crewStatesList;
    }

    public int getCurCrewState() {
        return curCrewState;
    }

    public void setCurCrewState(int crewState) {
        curCrewState = crewState;
    }

    /**
     * Only sends the request; curCrewState changes through setCurCrewState.
     */
    public void setCrewState(int crewState) {
        network.sendSetCrewState(crewState);
    }

    public void setTermAccounts(String termAccounts) {
        // Rebuilding the menu adds termAccountsCommand. parkingAddCommands always adds the
        // shift command that fits the driver's shift state.
        hasTermAccounts = true;
        // Each call replaces the form's text with the latest accounts text.
        termAccountsForm.deleteAll();
        termAccountsForm.append(termAccounts);
        parkingRemoveCommands();
        parkingAddCommands();
    }

    public void setAllowFastTerminateOrder(boolean allowFastTerminateOrderVal) {
        allowFastTerminateOrder = allowFastTerminateOrderVal;
    }

    public boolean getDontHideCurrentOrder() {
        return dontHideCurrentOrder;
    }

    /**
     * When true, order actions keep viewOrderForm on screen instead of returning home.
     * needShowCurrentOrder then tracks whether Back from the message screens should reopen the
     * order.
     */
    public void setDontHideCurrentOrder(boolean dontHideCurrentOrderVal) {
        dontHideCurrentOrder = dontHideCurrentOrderVal;
    }

    public boolean getNeedShowCurrentOrder() {
        return needShowCurrentOrder;
    }

    public void setNeedShowCurrentOrder(boolean needShowCurrentOrderVal) {
        needShowCurrentOrder = needShowCurrentOrderVal;
    }

    public void setAllowOrdersHistory(boolean allowOrdersHistoryVal) {
        allowOrdersHistory = allowOrdersHistoryVal;
    }

    public void setAllowCancelPriorOrder(boolean allowCancelPriorOrderVal) {
        allowCancelPriorOrder = allowCancelPriorOrderVal;
    }

    public MessageList getMessageList() {
        return messageList;
    }

    public NewsList getNewsList() {
        return newsList;
    }

    /**
     * Shows the new cost and sets the flag that makes Back from the message screens return here;
     * Back on this form clears the flag.
     */
    public synchronized void showRecalcOrderCost(int orderID, float cost) {
        recalcedOrderCostForm.deleteAll();
        recalcedOrderCostForm.append("Заказ: #" + Integer.toString(orderID));
        recalcedOrderCostForm.append("\n\n");
        recalcedOrderCostForm.append("Сумма: " + Float.toString(cost));
        recalcedOrderCostIsShowing = true;
        display.setCurrent(recalcedOrderCostForm);
    }

    /**
     * Stores both times so the info command can show creation and change dates, formatted from
     * seconds.
     */
    public void showNewsItem(int createDate, int changeDate, String head, String body) {
        newsItemHead.setText(head);
        newsItemBody.setText(body);
        curNewsItemCreateDate = createDate;
        curNewsItemChangeDate = changeDate;
        display.setCurrent(newsItemForm);
    }

    public long getBlockTime() {
        return blockTime;
    }

    /**
     * A non-zero block time suspends the timer's connection checks and makes it repaint the
     * parking list each second.
     */
    public void setBlockTime(long newBlockTime) {
        blockTime = newBlockTime;
    }

    public void showParkingFilter() {
        display.setCurrent(parkingFilterForm);
    }

    public String getParkingFilter() {
        return parkingFilter.getString();
    }

    // Время суток "ЧЧ:ММ" из UNIX-времени в секундах
    public static String extractUNIXTime(int time) {
        String h = Integer.toString(time % 86400 / 3600);
        if (h.length() == 1)
            h = "0" + h;
        String m = Integer.toString(time % 86400 % 3600 / 60);
        if (m.length() == 1)
            m = "0" + m;
        return h + ":" + m;
    }

    // Дата "ДД.ММ" из UNIX-времени в секундах
    public static String extractUNIXDate(int time) {
        int daysLeft = time / 86400;
        int year = 1970;
        int prevYear;
        boolean leap;
        // The loop stops when a pass leaves the year unchanged, so leap ends up as the flag of the
        // year containing the date and picks the month table below.
        do {
            prevYear = year;
            leap = year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
            if (leap && daysLeft >= 366) {
                daysLeft -= 366;
                year++;
            } else if (!leap && daysLeft >= 365) {
                daysLeft -= 365;
                year++;
            }
        } while (year != prevYear);

        int[] mdays = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int[] mdaysLeap = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int[] days = leap ? mdaysLeap : mdays;

        int month = 0;
        // The month loop leaves daysLeft as the zero-based day within the month, hence the +1 when
        // formatting the day.
        while (daysLeft >= days[month]) {
            daysLeft -= days[month];
            month++;
        }
        month++;

        String day = Integer.toString(daysLeft + 1);
        if (day.length() == 1)
            day = "0" + day;
        String monthStr = Integer.toString(month);
        if (monthStr.length() == 1)
            monthStr = "0" + monthStr;
        return day + "." + monthStr;
    }

    // Разбор строки "ДД.ММ.ГГ ЧЧ:ММ", результат в миллисекундах; 0 при ошибке
    public static long getUNIXDateTimeFromStr(String StrDate) {
        long time;
        int day;
        int hour;
        int minute;
        try {
            time = 0;
            // Length, separator positions and digits are checked before parsing, so malformed text
            // returns 0 without reaching the parser.
            if (StrDate.length() != 14) {
                return 0;
            }
            if (StrDate.charAt(2) != '.' || StrDate.charAt(5) != '.' || StrDate.charAt(8) != ' '
                    || StrDate.charAt(11) != ':') {
                return 0;
            }
            for (int i = 0; i < 14; i++) {
                if (i == 2 || i == 5 || i == 8 || i == 11) {
                    continue;
                }
                if (StrDate.charAt(i) < '0' || StrDate.charAt(i) > '9') {
                    return 0;
                }
            }

            // Day, hour and minute are not range-checked. A month of 13 adds all twelve months,
            // while a month above 13 indexes past the table and returns 0 through the catch.
            day = Integer.parseInt(StrDate.substring(0, 2));
            int month = Integer.parseInt(StrDate.substring(3, 5));
            int year = 2000 + Integer.parseInt(StrDate.substring(6, 8));
            hour = Integer.parseInt(StrDate.substring(9, 11));
            minute = Integer.parseInt(StrDate.substring(12, 14));

            // Adds the days of every whole year before the given one, counting 366 for leap years.
            for (int y = 1970; y < year; y++) {
                boolean leap = y % 4 == 0 && y % 100 != 0 || y % 400 == 0;
                if (leap) {
                    time += 366;
                } else {
                    time += 365;
                }
            }

            boolean leap = year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
            int[] mdays = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
            int[] mdaysLeap = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
            int[] days = leap ? mdaysLeap : mdays;
            for (int m = 1; m < month; m++) {
                time += days[m - 1];
            }
        } catch (Exception e) {
            return 0;
        }
        time += day - 1;
        // Converts days to hours, then minutes, then multiplies by 60000 to reach milliseconds;
        // the format has no seconds.
        time = ((time * 24 + hour) * 60 + minute) * 60000;
        return time;
    }

    public boolean getReceiveNowOrderList() {
        return canNowAutoUpdateOrders;
    }

    public void setCancelOrderRefuse(boolean cancelOrderRefuseValue) {
        cancelOrderRefuse = cancelOrderRefuseValue;
    }

    /**
     * Selects in each popup the stored action code of its key, in the same key order as the apply
     * branch.
     */
    private void refreshHotKeysValues() {
        hotKeyNum1Button.setSelectedIndex(hotKeysStorage.getHotKeyAction((byte) 0), true);
        hotKeyNum2Button.setSelectedIndex(hotKeysStorage.getHotKeyAction((byte) 1), true);
        hotKeyNum3Button.setSelectedIndex(hotKeysStorage.getHotKeyAction((byte) 2), true);
        hotKeyNum4Button.setSelectedIndex(hotKeysStorage.getHotKeyAction((byte) 3), true);
        hotKeyNum5Button.setSelectedIndex(hotKeysStorage.getHotKeyAction((byte) 4), true);
        hotKeyNum6Button.setSelectedIndex(hotKeysStorage.getHotKeyAction((byte) 5), true);
        hotKeyNum7Button.setSelectedIndex(hotKeysStorage.getHotKeyAction((byte) 6), true);
        hotKeyNum8Button.setSelectedIndex(hotKeysStorage.getHotKeyAction((byte) 7), true);
        hotKeyNum9Button.setSelectedIndex(hotKeysStorage.getHotKeyAction((byte) 8), true);
        hotKeyNum0Button.setSelectedIndex(hotKeysStorage.getHotKeyAction((byte) 9), true);
        hotKeyLeftButton.setSelectedIndex(hotKeysStorage.getHotKeyAction((byte) 10), true);
        hotKeyRightButton.setSelectedIndex(hotKeysStorage.getHotKeyAction((byte) 11), true);
    }

    /**
     * Runs the action stored for a key index. Codes 1 to 14 open the same screens as their menu
     * commands; for example, 2 shows the selected parking's orders and 6 the current order. Code 0
     * or any unknown code does nothing.
     */
    public void activateHotKeyAction(byte hotKey) {
        byte action = hotKeysStorage.getHotKeyAction(hotKey);
        if (action == 1) {
            showParkCars();
        } else if (action == 2) {
            showOrders();
        } else if (action == 3) {
            showFreeOrders();
        } else if (action == 4) {
            showFreePreOrders();
        } else if (action == 5) {
            showMyPreOrders();
        } else if (action == 6) {
            showCurrentOrder(0);
        } else if (action == 7) {
            parkRegister();
        } else if (action == 8) {
            parkUnRegister();
        } else if (action == 9) {
            showCrewStatesCanSet();
        } else if (action == 10) {
            showBorderOrder();
        } else if (action == 11) {
            showMessageForm("");
        } else if (action == 12) {
            balanceReq();
        } else if (action == 13) {
            display.setCurrent(newsList);
        } else if (action == 14) {
            showParkingFilter();
        }
    }

    /**
     * Registers on the selected parking, reading the item by its record index; an empty list sends
     * nothing.
     */
    private void parkRegister() {
        if (parkingList.getList() != null && parkingList.getList().size() > 0) {
            ParkingListItem item = (ParkingListItem) parkingList.getList().elementAt(parkingList.getCurrentRecord());
            network.sendParkRegister(item.getID());
        }
    }

    /**
     * Unregistering sends the same request with parking -1.
     */
    private void parkUnRegister() {
        network.sendParkRegister(-1);
    }

    /**
     * Resets the border form to its start prompt with only start and Back, whatever step it was
     * left in.
     */
    private void showBorderOrder() {
        borderForm.deleteAll();
        borderForm.removeCommand(backCommand);
        borderForm.removeCommand(startBorderCommand);
        borderForm.removeCommand(stopBorderCommand);

        borderForm.append("Для начала бордюрного заказа выберите \"Начать\".");

        borderForm.addCommand(startBorderCommand);
        borderForm.addCommand(backCommand);
        display.setCurrent(borderForm);
    }

    public void setServerTimeDelta(int value) {
        serverTimeDelta = value;
    }

    public int getServerTimeDelta() {
        return serverTimeDelta;
    }

    public void setOrdersSortType(byte value) {
        ordersSortType = value;
    }

    public byte getOrdersSortType() {
        return ordersSortType;
    }

    public void setQueueOrdersCount(int value) {
        queueOrdersCount = value;
    }

    /**
     * True when the timer may repeat the orderList request. It is cleared while an order form is
     * open and recomputed by showList and showOrderList.
     */
    private boolean canNowAutoUpdateOrders = true;
    private MainTimerTask mainTimerTask;
    private Timer mainTimer;
    private TaxiMasterDriver midlet;
    /**
     * The list screens are static so MainTimerTask and the static helpers can reach them without
     * an instance.
     */
    private static ParkingList parkingList;
    private static MessageList messageList;
    private static OrderList orderList;
    private static OrderList myPriorOrdersList;
    private static CarList carList;
    private static AccountsMenu accountsMenu;
    private static ShiftsHistList shiftsHistList;
    private static ShiftsPlanList shiftsPlanList;
    private static CrewStatesList crewStatesList;
    private static NewsList newsList;
    // Команды
    private Command quitCommand;
    private Command helpCommand;
    private Command settingsCommand;
    private Command backCommand;
    private Command backToOrderListCommand;
    private Command backToMyPriorOrdersListCommand;
    private Command applyCommand;
    private Command parkRegisterCommand;
    private Command parkUnregCommand;
    private Command parkOnLineCommand;
    private Command parkOffLineCommand;
    private Command parkMessageCommand;
    private Command parkCarsCommand;
    private Command parkOrdersCommand;
    private Command sendMessageCommand;
    private Command messageDrvCommand;
    private Command chooseTemplate;
    private Command currentOrderCommand;
    /**
     * Holds whichever of terminateCommand, atPlaceStateCommand or inCarCommand showCurrentOrder
     * last added; commandAction recognises it by reference.
     */
    private Command nextStateOrder;
    private Command terminateGoodCommand;
    private Command terminateBadCommand;
    private Command clientAbsent;
    private Command min1OrderCommand;
    private Command min2OrderCommand;
    private Command min3OrderCommand;
    private Command min4OrderCommand;
    private Command min5OrderCommand;
    private Command min6OrderCommand;
    private Command min7OrderCommand;
    private Command min8OrderCommand;
    private Command min9OrderCommand;
    private Command freeOrdersCommand;
    private Command cancelOrder;
    private Command cancelPriorOrder;
    private Command refuseOrderCommand;
    private Command borderCommand;
    private Command startBorderCommand;
    private Command stopBorderCommand;
    private Form borderForm;
    private Command freePreOrdersCommand;
    private Command myPreOrdersCommand;
    private Command chooseOrderCommand;
    private Command min1Command;
    private Command min2Command;
    private Command min3Command;
    private Command min4Command;
    private Command min5Command;
    private Command min6Command;
    private Command min7Command;
    private Command min8Command;
    private Command min9Command;
    private Command showPreOrderCommand;
    private Command showMyPriorOrderCommand;
    private Command getPreOrderCommand;
    private Command messageHistCommand;
    private Command accountsCommand;
    private Command setCrewStateCommand;
    private Command balanceCommand;
    private Command terminateCommand;
    private Command atPlaceStateCommand;
    private Command inCarCommand;
    private Command dispCallCommand;
    private Command dialNumberCommand;
    private Command doDialCommand;
    private Command clientDialCommand;
    private Command fastTerminateOrderCommand;
    private Command byTimeCommand;
    private Command byTimeOrderCommand;
    private Command inQueueCommand;
    private Command termAccountsCommand;
    private Command ordersHistoryCommand;
    private Command newsListCommand;
    private Command showHistoryOrderCommand;
    private Command orderHistoryPrevDayCommand;
    private Command orderHistoryTodayCommand;
    private Command orderHistoryNextDayCommand;
    private Command newsItemInfoCommand;
    private Command applyParkingFilterCommand;
    private Command hotKeysCommand;
    private Command backToSettingsFormCommand;
    private Command applyHotKeysSettingsCommand;
    private Command hotKeysSetDefaultCommand;
    private Command showMyPriorOrdersBeforeExitCommand;
    private ChoiceGroup settingsUseLight;
    private ChoiceGroup settingsAutoRefresh;
    private ChoiceGroup settingsSound;
    private ChoiceGroup settingsFont;
    private ChoiceGroup settingsMessageNewOrder;
    private TextField settingsServerIP;
    private TextField settingsServerPort;
    private TextField settingsBackServerIP;
    private TextField settingsBackServerPort;
    private TextField settingsDriverID;
    private TextField settingsCarID;
    private TextField settingsDriverPasswd;
    private TextField settingsTitleHeight;
    private TextField settingsPlayDisconnectSoundPeriod;
    private StringItem settingsHotKeys;
    private TextField messageRecipient;
    private TextField messageText;
    /**
     * Recreated by showTerminationWindow and by the border start branch. The termination and
     * border stop branches parse whichever pair was created last.
     */
    private TextField amountOrderTextField;
    private TextField amountOrderFloatField;
    private TextField phoneNumberField;
    // Необязательные звуки
    private TextField soundFileMessage;
    private TextField soundFileOrder;
    private TextField soundFileOrderRefuse;
    private TextField soundFileOrderDisconnect;
    private TextField soundFileOrderFree;
    private TextField soundFileOrderAccept;
    // Новость
    private StringItem newsItemHead;
    private StringItem newsItemBody;
    // Фильтр стоянок
    private TextField parkingFilter;
    // Горячие клавиши
    private ChoiceGroup hotKeyNum1Button;
    private ChoiceGroup hotKeyNum2Button;
    private ChoiceGroup hotKeyNum3Button;
    private ChoiceGroup hotKeyNum4Button;
    private ChoiceGroup hotKeyNum5Button;
    private ChoiceGroup hotKeyNum6Button;
    private ChoiceGroup hotKeyNum7Button;
    private ChoiceGroup hotKeyNum8Button;
    private ChoiceGroup hotKeyNum9Button;
    private ChoiceGroup hotKeyNum0Button;
    private ChoiceGroup hotKeyLeftButton;
    private ChoiceGroup hotKeyRightButton;
    private ChoiceGroup hotKeyStarButton;
    private ChoiceGroup hotKeyGridButton;
    private StringItem hotKeysSetDefault;
    // Формы
    private Form helpForm;
    private Form settingsForm;
    private Form messageForm;
    private Form messageShowForm;
    private Form viewOrderForm;
    private Form terminateOrderForm;
    private Form balanceForm;
    private Form alarmForm;
    private Form dialForm;
    private Form termAccountsForm;
    private Form newsItemForm;
    private Form newsItemInfoForm;
    private Form recalcedOrderCostForm;
    private Form parkingFilterForm;
    private Form hotKeysForm;
    private Form showMyPriorOrdersBeforeExitForm;
    // Остальное
    private static Network network;
    private static Settings settings;
    private static HotKeysStorage hotKeysStorage;
    private static MarketsStorage marketsStorage;
    private static MarketTariffsStorage marketTariffsStorage;
    private static Display display;
    private static boolean orderOnBoard = false;
    private static int currentOrderState = 0;
    /**
     * The single current-order object. It is final, so accepting an order copies list data into it
     * with copy instead of replacing it.
     */
    private static final OrderListItem currentOrder = new OrderListItem();
    /**
     * True when the accepted order already has an amount. It is recomputed by setOrderOnBoard and
     * read by the amount-permission tests.
     */
    private static boolean currentOrderWithAmount = false;
    /**
     * Copy of isEasyOrderViewed taken when an order is accepted; access level 1 uses it for the
     * on-board order.
     */
    private static boolean isCurrentOrderEasy = false;
    /**
     * False while an offered current order is unanswered. Every confirm or refuse branch sets it,
     * and so does showOrder.
     */
    private static boolean orderActionSelected = false;
    /**
     * Number of entries in messageShowForm, kept at four or fewer.
     */
    private int messageCount;
    private SplashScreen splashScreen;
    /**
     * Chooses the intermediate steps between acceptance and termination: 0 none, 1 at-place, 2
     * in-car, 3 both.
     */
    private int stateStrategy;
    private static Alert alert;
    /**
     * The list last shown through showList; screens set on the display directly leave it
     * unchanged.
     */
    private static CanvasList currentList;
    /**
     * The parking of the current orderList view, or -1 orders without a parking, -2 free prior
     * orders, -3 the driver's prior orders, -4 the archive.
     */
    private static int currentParkingID;
    /**
     * -1 until a crew state is set.
     */
    private static int curCrewState = -1;
    /**
     * The counters and on/off flags of the timer task's independent timers, all counted in
     * one-second runs.
     */
    private static int refuseTimerTicks;
    private static boolean refuseTimer;
    private static int splashTimerTicks;
    private static boolean splashTimer;
    private static int parkTimerTicks;
    private static boolean parkTimer;
    private static int countDownTimerTicks;
    private static boolean countDownTimer;
    private static boolean useLight;
    private static int lightTimerTicks;
    private static boolean isBlink;
    private static int blinkTimerTicks;
    private static boolean autoRefresh;
    /**
     * Run counter for auto refresh every five runs and garbage collection every sixty.
     */
    private static byte timeToGC = 0;
    /**
     * Runs left until the next connection check.
     */
    private static byte pingTimerTicks;
    private static boolean pingTimer;
    /**
     * Access level 4 matches no branch of the is*Visible checks, so each field stays hidden until
     * a setter changes its level.
     */
    private static byte destAddrAccess = 4;
    private static byte amountAccess = 4;
    private static byte phoneAccess = 4;
    private static byte clientNameAccess = 4;
    private static byte tariffAccess = 4;
    private static byte paymentTypeAccess = 4;
    /**
     * Selects accountsCommand instead of balanceCommand for the main menu.
     */
    private static boolean useSmens = false;
    private static boolean isCurrentOrderView = false;
    private static boolean isEasyOrderViewed = false;
    private static boolean allowFastTerminateOrder = false;
    private static Sound sound = new Sound();
    /**
     * Reused by the send branch and cleared with setLength(0) before each message.
     */
    private static final StringBuffer sb = new StringBuffer();
    private static boolean hasTermAccounts = false;
    private static boolean dontHideCurrentOrder = false;
    /**
     * Starts true. With dontHideCurrentOrder set, it decides whether Back from the message screens
     * reopens the order.
     */
    private static boolean needShowCurrentOrder = true;
    private static boolean allowOrdersHistory = false;
    private static boolean allowCancelPriorOrder = false;
    private static int curNewsItemCreateDate = 0;
    private static int curNewsItemChangeDate = 0;
    /**
     * True while the recalculated cost form is the target of Back from the message screens.
     */
    private static boolean recalcedOrderCostIsShowing = false;
    /**
     * A non-zero value suspends connection checks in the timer task.
     */
    private static long blockTime = 0;
    private static boolean cancelOrderRefuse = false;
    private int serverTimeDelta = 0;
    private byte ordersSortType = 0;
    /**
     * Set by setQueueOrdersCount; showOrder offers queuing only when it is above zero.
     */
    private int queueOrdersCount = 0;
    /**
     * Text of the help form, appended once when the form is built.
     */
    private static final String helpMessage = "Версия TMDriver: 1.61.3\n" +
            "Протокол: 3.00.61\n" +
            "(c) 2008-2011\n" +
            "ООО \"Пример Софт\"";
}
