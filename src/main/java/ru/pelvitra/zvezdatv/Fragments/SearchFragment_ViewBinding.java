/*
 * Connects a search fragment's fields to the views of its layout: the constructor finds nine views
 * in the given view tree by resource id and stores each in the matching field, and unbind later
 * nulls those fields again. The constructor must run before unbind, and unbind may run only once.
 */
package ru.pelvitra.zvezdatv.Fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.pelvitra.zvezdatv.R;

public class SearchFragment_ViewBinding implements Unbinder {

    /**
     * Held only until unbind; null afterwards, which marks the bindings as cleared.
     */
    private SearchFragment target;

    /**
     * Each lookup needs the view to exist in source with the stated type. The quoted field name
     * goes into the error raised when it does not.
     */
    public SearchFragment_ViewBinding(final SearchFragment target, View source) {
        this.target = target;
        target.search = Utils.findRequiredViewAsType(source, R.id.search, "field 'search'", EditText.class);
        target.programsResultsLayout = Utils.findRequiredViewAsType(source, R.id.programsResultsLayout, "field 'programsResultsLayout'", LinearLayout.class);
        target.programsResultsList = Utils.findRequiredViewAsType(source, R.id.programsResultsList, "field 'programsResultsList'", RecyclerView.class);
        target.newsResultsLayout = Utils.findRequiredViewAsType(source, R.id.newsResultsLayout, "field 'newsResultsLayout'", LinearLayout.class);
        target.newsResultsList = Utils.findRequiredViewAsType(source, R.id.newsResultsList, "field 'newsResultsList'", RecyclerView.class);
        target.broadcastsResultsLayout = Utils.findRequiredViewAsType(source, R.id.broadcastsResultsLayout, "field 'broadcastsResultsLayout'", LinearLayout.class);
        target.broadcastsResultsList = Utils.findRequiredViewAsType(source, R.id.broadcastsResultsList, "field 'broadcastsResultsList'", RecyclerView.class);

        target.filmsResultsLayout = Utils.findRequiredViewAsType(source, R.id.filmsResultsLayout, "field 'filmsResultsLayout'", LinearLayout.class);
        target.filmsResultsList = Utils.findRequiredViewAsType(source, R.id.filmsResultsList, "field 'filmsResultsList'", RecyclerView.class);
    }


    @Override
    public void unbind() {
        SearchFragment target = this.target;
        // A second unbind call lands here, because the first call already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        // Clearing every bound field releases the fragment's hold on the old views.
        target.search = null;
        target.programsResultsLayout = null;
        target.programsResultsList = null;
        target.newsResultsLayout = null;
        target.newsResultsList = null;
        target.broadcastsResultsLayout = null;
        target.broadcastsResultsList = null;

        target.filmsResultsLayout = null;
        target.filmsResultsList = null;
    }
}
