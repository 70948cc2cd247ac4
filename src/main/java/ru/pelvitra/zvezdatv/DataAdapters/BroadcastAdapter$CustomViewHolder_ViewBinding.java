/*
 * Binds the six view fields of a BroadcastAdapter.CustomViewHolder to the children of one
 * broadcast item view by resource id, and clears them again on unbind. The constructor looks up
 * every view in the source view before the holder is used, and unbind drops the holder reference
 * first, so a second unbind call throws instead of silently passing.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.joooonho.SelectableRoundedImageView;

import ru.pelvitra.zvezdatv.R;

public class BroadcastAdapter$CustomViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields are filled; a null value here marks the bindings as already cleared.
   */
  private BroadcastAdapter.CustomViewHolder target;

  public BroadcastAdapter$CustomViewHolder_ViewBinding(BroadcastAdapter.CustomViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the source view or the view is not of the given
    // class; the quoted name is used in that error message.
    target.cover = Utils.findRequiredViewAsType(source, R.id.img, "field 'cover'", SelectableRoundedImageView.class);
    target.focusAnchor = Utils.findRequiredViewAsType(source, R.id.focusAnchor, "field 'focusAnchor'", FrameLayout.class);
    target.playIcon = Utils.findRequiredViewAsType(source, R.id.playIcon, "field 'playIcon'", FrameLayout.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
    target.notificationIcon = Utils.findRequiredViewAsType(source, R.id.notification_icon, "field 'notificationIcon'", ImageView.class);
    target.playIconImg = Utils.findRequiredViewAsType(source, R.id.playIconImg, "field 'playIconImg'", ImageView.class);
  }

  @Override
  public void unbind() {
    BroadcastAdapter.CustomViewHolder target = this.target;
    // Reading the field into a local and then nulling it means a repeated unbind fails fast here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cover = null;
    target.focusAnchor = null;
    target.playIcon = null;
    target.container = null;
    target.notificationIcon = null;
    target.playIconImg = null;
  }
}
