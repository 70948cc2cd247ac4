/*
 * Declares what a host screen offers for archive items: filling the detail card, showing the
 * current program, scrolling to a row and loading more items.
 */
package ru.pelvitra.zvezdatv.tv.Fragments;

import androidx.recyclerview.widget.RecyclerView;

import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;

public interface ArchiveInteractionInterface {
    void fillArchiveCard(ArchiveItem item, boolean newControlIdentifierText, String platformIdentifier, int option);
    void showCurrentProgram(ArchiveItem item);
    void fillArchiveCardProg(ArchiveItem item, boolean newControlIdentifierText, String platformIdentifier, int option);
    void updateScroll(RecyclerView archiveChild);
    void uploadMore();
    void uploadMore(ArchiveItem adapter);
}
