/*
 * Binds LiveFragment's view fields to views found by id under an inflated layout, and clears them
 * on unbind. The constructor stores each required view straight into the fragment's fields.
 * unbind() nulls the same fields and can be called only once per instance.
 */
package ru.pelvitra.zvezdatv.Fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.pelvitra.zvezdatv.CustomViews.NonFocusingScrollView;
import ru.pelvitra.zvezdatv.R;

public class LiveFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound; it is null after unbind(), which marks the bindings as cleared.
   */
  private LiveFragment target;

  public LiveFragment_ViewBinding(LiveFragment target, View source) {
    this.target = target;

    // Every lookup is required, so a missing id or a view of another class makes ButterKnife throw
    // IllegalStateException when the fragment binds.
    target.mainScreenScroll = Utils.findRequiredViewAsType(source, R.id.mainScreenScroll, "field 'mainScreenScroll'", NonFocusingScrollView.class);
    target.currentCarouselName = Utils.findRequiredViewAsType(source, R.id.currentCarouselName, "field 'currentCarouselName'", TextView.class);
    target.currentLiveCard = Utils.findRequiredViewAsType(source, R.id.currentLiveCard, "field 'currentLiveCard'", RelativeLayout.class);
    target.liveIcon = Utils.findRequiredViewAsType(source, R.id.liveIcon, "field 'liveIcon'", ImageView.class);
    target.liveGenre = Utils.findRequiredViewAsType(source, R.id.liveGenre, "field 'liveGenre'", TextView.class);
    target.liveTitle = Utils.findRequiredViewAsType(source, R.id.liveTitle, "field 'liveTitle'", TextView.class);
    target.liveDescription = Utils.findRequiredViewAsType(source, R.id.liveDescription, "field 'liveDescription'", TextView.class);
    target.liveAgeRating = Utils.findRequiredViewAsType(source, R.id.liveAgeRating, "field 'liveAgeRating'", TextView.class);
    target.liveMovieGenre = Utils.findRequiredViewAsType(source, R.id.liveMovieGenre, "field 'liveMovieGenre'", TextView.class);
    // Id live_bg fills the liveBG field.
    target.liveBG = Utils.findRequiredViewAsType(source, R.id.live_bg, "field 'liveBG'", ImageView.class);
    target.liveDatetime = Utils.findRequiredViewAsType(source, R.id.liveDatetime, "field 'liveDatetime'", TextView.class);
    target.epgContainer = Utils.findRequiredViewAsType(source, R.id.epgContainer, "field 'epgContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    LiveFragment target = this.target;
    // A second unbind() fails here because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Keep this list matched with the constructor when adding a binding, so no view stays
    // referenced after unbind.
    target.mainScreenScroll = null;
    target.currentCarouselName = null;
    target.currentLiveCard = null;
    target.liveIcon = null;
    target.liveGenre = null;
    target.liveTitle = null;
    target.liveDescription = null;
    target.liveAgeRating = null;
    target.liveMovieGenre = null;
    target.liveBG = null;
    target.liveDatetime = null;
    target.epgContainer = null;
  }
}
