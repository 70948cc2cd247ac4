/*
 * Links an ArchiveCategoryAdapter row holder to its layout: the constructor looks up the
 * container, title and horizontal list by id and assigns them to the holder, and unbind clears
 * those references.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.pelvitra.zvezdatv.R;

public class ArchiveCategoryAdapter$ViewHolder_ViewBinding implements Unbinder {
    private ArchiveCategoryAdapter.ViewHolder target;

    public ArchiveCategoryAdapter$ViewHolder_ViewBinding(ArchiveCategoryAdapter.ViewHolder target, View source) {
        this.target = target;

        // The description string names the holder field in the error raised when the id is missing
        // or the view has another type.
        target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
        target.horizontalScroll = Utils.findRequiredViewAsType(source, R.id.horizontalScroll, "field 'horizontalScroll'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        ArchiveCategoryAdapter.ViewHolder target = this.target;
        // A second unbind throws, because the first one nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.container = null;
        target.name = null;
        target.horizontalScroll = null;
    }
}
