/*
 * Binds the seven view fields of the EPG adapter's row holder to the views with matching ids
 * inside an inflated row, and sets them back to null in unbind so the holder stops referencing
 * those views.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.pelvitra.zvezdatv.R;

public class MainScreenEPGAdater$CustomViewHolder_ViewBinding implements Unbinder {
  private MainScreenEPGAdater.CustomViewHolder target;

  /**
   * Each findRequiredView call throws if the id is not found under source, and the AsType variants
   * also throw if the view is not of the given class, so a layout lacking any of these ids fails
   * here instead of later with a null field.
   */
  public MainScreenEPGAdater$CustomViewHolder_ViewBinding(MainScreenEPGAdater.CustomViewHolder target,
      View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
    target.bar_container = Utils.findRequiredViewAsType(source, R.id.bar_container, "field 'bar_container'", FrameLayout.class);
    target.progress_current = Utils.findRequiredView(source, R.id.progress_current, "field 'progress_current'");
    target.thumbStart = Utils.findRequiredView(source, R.id.thumbStart, "field 'thumbStart'");
    target.thumbCurrent = Utils.findRequiredView(source, R.id.thumbCurrent, "field 'thumbCurrent'");
    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
  }

  @Override
  public void unbind() {
    MainScreenEPGAdater.CustomViewHolder target = this.target;
    // A second unbind throws, because the first call set target to null on the next line.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
    target.bar_container = null;
    target.progress_current = null;
    target.thumbStart = null;
    target.thumbCurrent = null;
    target.time = null;
    target.title = null;
  }
}
