package ru.pelbeno.www;

/**
 * The cars on one parking, filled from the server's MSGID_PARK_INFO answer.
 */
public class CarList extends CanvasList {

    public CarList(String listName, TaxiMasterDriver ownerMidlet) {
        super(listName, ownerMidlet);
    }
}
