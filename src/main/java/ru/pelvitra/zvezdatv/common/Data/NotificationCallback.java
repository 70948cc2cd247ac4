/*
 * No-argument hook that User.requestNotifications runs once the notification list is filled.
 */
package ru.pelvitra.zvezdatv.common.Data;

public interface NotificationCallback {
    public void callback();
}
