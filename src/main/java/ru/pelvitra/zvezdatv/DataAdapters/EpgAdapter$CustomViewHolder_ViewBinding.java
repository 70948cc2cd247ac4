/*
 * Wires one EPG row holder to its layout. The constructor looks up nine views by id inside the
 * source view and assigns them to the holder's fields, and Butter Knife's required lookups throw
 * when an id is missing or has the wrong type. unbind nulls the same fields so the holder no
 * longer references those views.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.joooonho.SelectableRoundedImageView;

import ru.pelvitra.zvezdatv.R;

public class EpgAdapter$CustomViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields were filled; unbind sets it to null, which is how a second unbind is
   * detected.
   */
  private EpgAdapter.CustomViewHolder target;

  public EpgAdapter$CustomViewHolder_ViewBinding(EpgAdapter.CustomViewHolder target, View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
    target.focusAnchor = Utils.findRequiredViewAsType(source, R.id.focusAnchor, "field 'focusAnchor'", FrameLayout.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", SelectableRoundedImageView.class);
    target.bellIconImg = Utils.findRequiredViewAsType(source, R.id.bellIconImg, "field 'bellIconImg'", ImageView.class);
    target.bell = Utils.findRequiredViewAsType(source, R.id.bell, "field 'bell'", ImageView.class);
    target.bar_container = Utils.findRequiredViewAsType(source, R.id.bar_container, "field 'bar_container'", FrameLayout.class);
    // thumbStart is fetched as a plain View, so its class is not checked; every other lookup also
    // checks the view's type.
    target.thumbStart = Utils.findRequiredView(source, R.id.thumbStart, "field 'thumbStart'");
    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
  }

  @Override
  public void unbind() {
    EpgAdapter.CustomViewHolder target = this.target;
    // A second unbind throws instead of silently doing nothing, because the first call already
    // cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
    target.focusAnchor = null;
    target.image = null;
    target.bellIconImg = null;
    target.bell = null;
    target.bar_container = null;
    target.thumbStart = null;
    target.time = null;
    target.title = null;
  }
}
