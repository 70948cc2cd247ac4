/*
 * Connects the five view fields of a related-item row holder, including the play icon's image, to
 * the views in its layout, and later releases them. The constructor looks up each id under the
 * root view and casts it to the field's type, and throws if any id is missing. unbind drops the
 * link.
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

public class SeeAlsoAdapter$CustomViewHolder_ViewBinding implements Unbinder {
  private SeeAlsoAdapter.CustomViewHolder target;

  public SeeAlsoAdapter$CustomViewHolder_ViewBinding(SeeAlsoAdapter.CustomViewHolder target,
      View source) {
    this.target = target;

    target.cover = Utils.findRequiredViewAsType(source, R.id.img, "field 'cover'", SelectableRoundedImageView.class);
    target.focusAnchor = Utils.findRequiredViewAsType(source, R.id.focusAnchor, "field 'focusAnchor'", FrameLayout.class);
    target.playIcon = Utils.findRequiredViewAsType(source, R.id.playIcon, "field 'playIcon'", FrameLayout.class);
    target.playIconImg = Utils.findRequiredViewAsType(source, R.id.playIconImg, "field 'playIconImg'", ImageView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SeeAlsoAdapter.CustomViewHolder target = this.target;
    // Calling unbind twice throws, because the target was cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cover = null;
    target.focusAnchor = null;
    target.playIcon = null;
    target.playIconImg = null;
    target.container = null;
  }
}
