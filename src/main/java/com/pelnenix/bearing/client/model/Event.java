package com.pelnenix.bearing.client.model;

/**
 * The event that the user has selected; its oid scopes event data such as crash reports.
 */
public class Event {

    private static String selectedEventOid;

    /**
     * @return The selected event's oid, or null when no event is selected
     */
    public static String getSelectedEventOid() {
        return selectedEventOid;
    }

    public static void setSelectedEventOid(String eventOid) {
        selectedEventOid = eventOid;
    }
}
