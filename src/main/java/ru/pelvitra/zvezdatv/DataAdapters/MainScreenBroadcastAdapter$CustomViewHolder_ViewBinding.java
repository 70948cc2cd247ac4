/*
 * Binds and releases the view fields of a broadcast carousel item holder. The constructor finds
 * five child views of the inflated item by resource id and stores them in the holder's fields, and
 * unbind sets those fields back to null. Each instance can be unbound only once.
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

public class MainScreenBroadcastAdapter$CustomViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields are filled. unbind sets it to null so that a second call can be detected.
   */
  private MainScreenBroadcastAdapter.CustomViewHolder target;

  public MainScreenBroadcastAdapter$CustomViewHolder_ViewBinding(
      MainScreenBroadcastAdapter.CustomViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the item view or the view has a different type.
    // The quoted field name goes into that error message.
    target.cover = Utils.findRequiredViewAsType(source, R.id.img, "field 'cover'", SelectableRoundedImageView.class);
    target.focusAnchor = Utils.findRequiredViewAsType(source, R.id.focusAnchor, "field 'focusAnchor'", FrameLayout.class);
    target.playIcon = Utils.findRequiredViewAsType(source, R.id.playIcon, "field 'playIcon'", FrameLayout.class);
    target.playIconImg = Utils.findRequiredViewAsType(source, R.id.playIconImg, "field 'playIconImg'", ImageView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MainScreenBroadcastAdapter.CustomViewHolder target = this.target;
    // A second unbind fails here because the first call already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cover = null;
    target.focusAnchor = null;
    target.playIcon = null;
    target.playIconImg = null;
    target.container = null;
  }
}
