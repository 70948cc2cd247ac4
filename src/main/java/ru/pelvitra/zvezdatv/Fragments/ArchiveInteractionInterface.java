/*
 * Declares the callbacks that carousel adapters use to reach their host screen: paging requests,
 * scrolling a carousel into view, and filling a details card or the current program from an
 * ArchiveItem.
 */
package ru.pelvitra.zvezdatv.Fragments;

import androidx.recyclerview.widget.RecyclerView;

import ru.pelvitra.zvezdatv.Data.ArchiveItem;

public interface ArchiveInteractionInterface {
    void uploadMore();

    void uploadMore(ArchiveItem item);

    void updateScroll(RecyclerView carousel);

    void fillArchiveCard(ArchiveItem item, boolean onTime, String tag, int receiverPosition);

    void fillArchiveCardProg(ArchiveItem item, boolean onTime, String tag, int receiverPosition);

    void showCurrentProgram(ArchiveItem item);
}
