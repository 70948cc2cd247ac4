/*
 * Connects an EpgDaysAdapter.ViewHolder's date, epgRecycler and container fields to their views in
 * an inflated row, and clears them again on unbind, which may run only once.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.pelvitra.zvezdatv.R;

public class EpgDaysAdapter$ViewHolder_ViewBinding implements Unbinder {
  private EpgDaysAdapter.ViewHolder target;

  public EpgDaysAdapter$ViewHolder_ViewBinding(EpgDaysAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, so a layout lacking
    // any of these three views fails when the row is bound.
    target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
    target.epgRecycler = Utils.findRequiredViewAsType(source, R.id.epgRecycler, "field 'epgRecycler'", RecyclerView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    EpgDaysAdapter.ViewHolder target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.date = null;
    target.epgRecycler = null;
    target.container = null;
  }
}
