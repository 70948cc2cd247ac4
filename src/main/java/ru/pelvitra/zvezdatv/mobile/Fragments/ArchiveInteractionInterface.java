/*
 * Declares callbacks that archive screens implement for loading more items, filling an item card,
 * updating scroll and showing the current program; NewsFragment and ProgramsFragment implement all
 * six as empty methods.
 */
package ru.pelvitra.zvezdatv.mobile.Fragments;

import androidx.recyclerview.widget.RecyclerView;

import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;

public interface ArchiveInteractionInterface {
    void uploadMore();

    void fillArchiveCard(ArchiveItem item, boolean savePosition, String sizes, int progress);

    void fillArchiveCardProg(ArchiveItem item, boolean savePosition, String sizes, int progress);

    void updateScroll(final RecyclerView recyclerView);

    void uploadMore(ArchiveItem item);

    void showCurrentProgram(final ArchiveItem item);
}
