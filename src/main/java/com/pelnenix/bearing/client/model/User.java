package com.pelnenix.bearing.client.model;

/**
 * The signed-in user. Sign-in fills it; until then it is no admin and has no display email.
 */
public class User {

    private static User instance;

    private boolean adminAtAppLevel;
    private String displayEmail;

    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    public boolean isAdminAtAppLevel() {
        return adminAtAppLevel;
    }

    public void setAdminAtAppLevel(boolean adminAtAppLevel) {
        this.adminAtAppLevel = adminAtAppLevel;
    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }
}
