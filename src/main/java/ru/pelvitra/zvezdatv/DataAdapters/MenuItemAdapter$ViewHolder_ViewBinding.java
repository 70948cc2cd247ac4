/*
 * Ties a MenuItemAdapter.ViewHolder to the views inside one inflated menu row and later releases
 * them. The constructor finds each required child of source by id and casts it to the field's
 * type. unbind clears all four fields once; a second call throws IllegalStateException.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.pelvitra.zvezdatv.R;

public class MenuItemAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MenuItemAdapter.ViewHolder target;

  /**
   * The lookups are required ones, so the row layout must contain all four ids or construction
   * fails with a message naming the field.
   */
  public MenuItemAdapter$ViewHolder_ViewBinding(MenuItemAdapter.ViewHolder target, View source) {
    this.target = target;

    target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.focusable = Utils.findRequiredViewAsType(source, R.id.focusable, "field 'focusable'", RelativeLayout.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    MenuItemAdapter.ViewHolder target = this.target;
    // A null target means unbind already ran, so the repeat call fails instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text = null;
    target.icon = null;
    target.focusable = null;
    target.container = null;
  }
}
