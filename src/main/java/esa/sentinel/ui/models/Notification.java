/*
 * Model of one application notification: flags, constellation and location names, id, type and a
 * LocationProduct. It also owns a static list shared by every instance. addToNotificationList,
 * getNotificationsList and setNotificationsList are instance methods, but they all act on that one
 * class-wide list, so calling them on different instances has the same effect.
 */
package esa.sentinel.ui.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Data structure for the notifications of the application
 */
public class Notification {

    private boolean areNewProducts;

    /**
     * Static, so it lives as long as the class is loaded and is shared by all instances.
     */
    public static List<Notification> notificationsList = new ArrayList<>();
    private boolean isNotification;
    private boolean isSimpleSearch;
    private String constellationName;
    private String locationName;
    private String id;
    private String type;
    /**
     * Package-private, so other classes in this package can read and set it without the accessors.
     */
    LocationProduct location;

    /**
     * Appends to the shared static list, whichever instance it is called on; duplicates are kept.
     */
    public void addToNotificationList(Notification notification) {
        notificationsList.add(notification);
    }

    public boolean isAreNewProducts() {
        return areNewProducts;
    }

    public boolean isNotification() {
        return isNotification;
    }

    public boolean isSimpleSearch() {
        return isSimpleSearch;
    }

    public void setAreNewProducts(boolean areNewProducts) {
        this.areNewProducts = areNewProducts;
    }

    public void setNotification(boolean notification) {
        isNotification = notification;
    }

    public void setSimpleSearch(boolean simpleSearch) {
        isSimpleSearch = simpleSearch;
    }

    /**
     * Returns the shared list itself, so changes made through it show up for every caller.
     */
    public List<Notification> getNotificationsList() {
        return notificationsList;
    }

    /**
     * Replaces the list for every instance; after passing null, a later addToNotificationList
     * throws NullPointerException.
     */
    public void setNotificationsList(List<Notification> notificationsList) {
        Notification.notificationsList = notificationsList;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getConstellationName() {
        return constellationName;
    }

    public void setConstellationName(String constellationName) {
        this.constellationName = constellationName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocationProduct getLocation() {
        return location;
    }

    public void setLocation(LocationProduct location) {
        this.location = location;
    }
}
