/*
 * Holds one archive category: an id, a display name and its list of ArchiveItem entries, all
 * starting empty rather than null.
 */
package ru.pelvitra.zvezdatv.common.Data;

import java.util.ArrayList;

public class ArchiveCategory {
    public String id;
    public String name;
    public ArrayList<ArchiveItem> items;

    public ArchiveCategory()
    {
        id = "";
        name = "";
        items = new ArrayList<ArchiveItem>();
    }

    public void setItems(ArrayList<ArchiveItem> items)
    {
        this.items = items;
    }
}
