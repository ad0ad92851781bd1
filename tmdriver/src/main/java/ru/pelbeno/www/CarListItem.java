package ru.pelbeno.www;

/**
 * A car on a parking; its name is the car's call sign.
 */
public class CarListItem extends ListItem {

    public CarListItem(int newID, String callSign) {
        super(newID, callSign);
    }
}
