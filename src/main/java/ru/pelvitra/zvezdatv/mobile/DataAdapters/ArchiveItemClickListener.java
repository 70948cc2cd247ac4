/*
 * Receives the ArchiveItem of a card tapped in ArchiveItemAdapter.
 */
package ru.pelvitra.zvezdatv.mobile.DataAdapters;

import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;

public interface ArchiveItemClickListener {
    public void itemClick(ArchiveItem item);
}
