/*
 * Connects the six view fields of a search-result row holder to the views inside its layout, and
 * later releases them. The constructor looks up each id under the given root view and casts it to
 * the field's type. unbind drops the link, so the holder no longer keeps those views.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.joooonho.SelectableRoundedImageView;

import ru.pelvitra.zvezdatv.R;

public class SearchBroadcastsAdapter$CustomViewHolder_ViewBinding implements Unbinder {
  private SearchBroadcastsAdapter.CustomViewHolder target;

  public SearchBroadcastsAdapter$CustomViewHolder_ViewBinding(SearchBroadcastsAdapter.CustomViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the row or has another view type, so the layout
    // must contain all six.
    target.cover = Utils.findRequiredViewAsType(source, R.id.img, "field 'cover'", SelectableRoundedImageView.class);
    target.focusAnchor = Utils.findRequiredViewAsType(source, R.id.focusAnchor, "field 'focusAnchor'", FrameLayout.class);
    target.playIcon = Utils.findRequiredViewAsType(source, R.id.playIcon, "field 'playIcon'", FrameLayout.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
  }

  @Override
  public void unbind() {
    SearchBroadcastsAdapter.CustomViewHolder target = this.target;
    // A second unbind finds the target already null and throws, so each binding is released once
    // only.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cover = null;
    target.focusAnchor = null;
    target.playIcon = null;
    target.container = null;
    target.title = null;
    target.description = null;
  }
}
