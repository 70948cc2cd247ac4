package ru.pelvitra.zvezdatv.mobile.Utils;

/**
 * One bottom-navigation entry: its title, its section key and its menu item id.
 */
public class MyMenuItem {
    public String title;
    public String key;
    public int id;

    public MyMenuItem(String title, String key, int id) {
        this.title = title;
        this.key = key;
        this.id = id;
    }
}
