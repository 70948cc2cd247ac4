/*
 * Binds the views of a broadcasts screen to fields of BroadcastsFragment and later releases them,
 * as a ButterKnife Unbinder. The constructor looks up each view by id inside the source view and
 * stores it in the matching fragment field. unbind then nulls every one of those fields and
 * forgets the fragment, so each instance can be unbound only once.
 */
package ru.pelvitra.zvezdatv.Fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.pelvitra.zvezdatv.CustomViews.NonFocusingScrollView;
import ru.pelvitra.zvezdatv.R;

public class BroadcastsFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind; a null value here marks the bindings as cleared and makes a
   * second unbind call throw.
   */
  private BroadcastsFragment target;

  /**
   * Each lookup searches the source view tree for the id and casts the result to the given class.
   * If the id is missing or the type differs, it throws IllegalStateException, and the message
   * includes the quoted field description. The layout must therefore contain all 22 views.
   */
  public BroadcastsFragment_ViewBinding(BroadcastsFragment target, View source) {
    this.target = target;

    target.mainScreenScroll = Utils.findRequiredViewAsType(source, R.id.mainScreenScroll, "field 'mainScreenScroll'", NonFocusingScrollView.class);
    target.mainFragmentScrollLayout = Utils.findRequiredViewAsType(source, R.id.mainFragmentScrollLayout, "field 'mainFragmentScrollLayout'", LinearLayout.class);
    target.imageBottomGradient = Utils.findRequiredViewAsType(source, R.id.imageBottomGradient, "field 'imageBottomGradient'", RelativeLayout.class);
    target.currentArchiveItemCard = Utils.findRequiredViewAsType(source, R.id.currentArchiveItemCard, "field 'currentArchiveItemCard'", RelativeLayout.class);
    target.currentCarouselLayout = Utils.findRequiredViewAsType(source, R.id.currentCarouselLayout, "field 'currentCarouselLayout'", LinearLayout.class);
    target.currentCarouselIcon = Utils.findRequiredViewAsType(source, R.id.currentCarouselIcon, "field 'currentCarouselIcon'", ImageView.class);
    target.currentCarouselName = Utils.findRequiredViewAsType(source, R.id.currentCarouselName, "field 'currentCarouselName'", TextView.class);
    target.archiveGenre = Utils.findRequiredViewAsType(source, R.id.archiveGenre, "field 'archiveGenre'", TextView.class);
    target.archiveTitle = Utils.findRequiredViewAsType(source, R.id.archiveTitle, "field 'archiveTitle'", TextView.class);
    target.archiveDescription = Utils.findRequiredViewAsType(source, R.id.archiveDescription, "field 'archiveDescription'", TextView.class);
    target.archiveAgeRating = Utils.findRequiredViewAsType(source, R.id.archiveAgeRating, "field 'archiveAgeRating'", TextView.class);
    target.archiveMovieGenre = Utils.findRequiredViewAsType(source, R.id.archiveMovieGenre, "field 'archiveMovieGenre'", TextView.class);
    target.cardBG = Utils.findRequiredViewAsType(source, R.id.card_bg, "field 'cardBG'", ImageView.class);
    // The field name and the id differ here: notificationHint is filled from folderHelpLayout, so
    // renaming either one means editing this line.
    target.notificationHint = Utils.findRequiredViewAsType(source, R.id.folderHelpLayout, "field 'notificationHint'", LinearLayout.class);
    target.remainingTime = Utils.findRequiredViewAsType(source, R.id.remainingTime, "field 'remainingTime'", TextView.class);
    target.archiveDatetime = Utils.findRequiredViewAsType(source, R.id.archiveDatetime, "field 'archiveDatetime'", TextView.class);
    // The resource id is spelled latestBroadcatsList while the field is latestBroadcastsList; each
    // must keep matching its own declaration.
    target.latestBroadcastsList = Utils.findRequiredViewAsType(source, R.id.latestBroadcatsList, "field 'latestBroadcastsList'", RecyclerView.class);
    target.latestBroadcastsLayout = Utils.findRequiredViewAsType(source, R.id.latestBroadcastsLayout, "field 'latestBroadcastsLayout'", LinearLayout.class);
    target.actualBroadcastsList = Utils.findRequiredViewAsType(source, R.id.actualBroadcastsList, "field 'actualBroadcastsList'", RecyclerView.class);
    target.actualBroadcastsLayout = Utils.findRequiredViewAsType(source, R.id.actualBroadcastsLayout, "field 'actualBroadcastsLayout'", LinearLayout.class);
    target.anonsBroadcastsList = Utils.findRequiredViewAsType(source, R.id.anonsBroadcastsList, "field 'anonsBroadcastsList'", RecyclerView.class);
    target.anonsBroadcastsLayout = Utils.findRequiredViewAsType(source, R.id.anonsBroadcastsLayout, "field 'anonsBroadcastsLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    // Copying to a local and clearing this.target before the fields are nulled means a repeated
    // call fails at the check instead of running again.
    BroadcastsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the fragment's references to the view tree; the fields must not be
    // read again until the fragment is bound anew.
    target.mainScreenScroll = null;
    target.mainFragmentScrollLayout = null;
    target.imageBottomGradient = null;
    target.currentArchiveItemCard = null;
    target.currentCarouselLayout = null;
    target.currentCarouselIcon = null;
    target.currentCarouselName = null;
    target.archiveGenre = null;
    target.archiveTitle = null;
    target.archiveDescription = null;
    target.archiveAgeRating = null;
    target.archiveMovieGenre = null;
    target.cardBG = null;
    target.notificationHint = null;
    target.remainingTime = null;
    target.archiveDatetime = null;
    target.latestBroadcastsList = null;
    target.latestBroadcastsLayout = null;
    target.actualBroadcastsList = null;
    target.actualBroadcastsLayout = null;
    target.anonsBroadcastsList = null;
    target.anonsBroadcastsLayout = null;
  }
}
