/*
 * Binds MainFragment's view fields to views found by id under an inflated layout, and clears them
 * on unbind. The constructor covers the main scroll view, the horizontal lists and their wrapper
 * layouts, the archive item card with its progress bar views, and the live card with its EPG
 * controls. Each view is stored straight into a fragment field. unbind() nulls every one of them
 * and can run only once per instance, so the fragment keeps no view references afterwards.
 */
package ru.pelvitra.zvezdatv.Fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.pelvitra.zvezdatv.CustomViews.NonFocusingScrollView;
import ru.pelvitra.zvezdatv.R;

public class MainFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound; unbind() resets it to null to mark the bindings as cleared.
   */
  private MainFragment target;

  public MainFragment_ViewBinding(MainFragment target, View source) {
    this.target = target;

    // All lookups are required. ButterKnife throws IllegalStateException naming the field when an
    // id is missing under source or the view has another class, so the layout must supply every id
    // below.
    target.mainScreenScroll = Utils.findRequiredViewAsType(source, R.id.mainScreenScroll, "field 'mainScreenScroll'", NonFocusingScrollView.class);
    target.mainFragmentScrollLayout = Utils.findRequiredViewAsType(source, R.id.mainFragmentScrollLayout, "field 'mainFragmentScrollLayout'", LinearLayout.class);
    target.imageBottomGradient = Utils.findRequiredViewAsType(source, R.id.imageBottomGradient, "field 'imageBottomGradient'", RelativeLayout.class);
    // The lists are RecyclerViews, while the LinearLayouts wrapping some of them are bound
    // separately as the Layout fields.
    target.newsList = Utils.findRequiredViewAsType(source, R.id.newsList, "field 'newsList'", RecyclerView.class);
    target.lastProgramsListLayout = Utils.findRequiredViewAsType(source, R.id.lastProgramsListLayout, "field 'lastProgramsListLayout'", LinearLayout.class);
    target.lastProgramsList = Utils.findRequiredViewAsType(source, R.id.lastProgramsList, "field 'lastProgramsList'", RecyclerView.class);
    target.broadcastsLayout = Utils.findRequiredViewAsType(source, R.id.broadcastsLayout, "field 'broadcastsLayout'", LinearLayout.class);
    target.broadcatsList = Utils.findRequiredViewAsType(source, R.id.broadcatsList, "field 'broadcatsList'", RecyclerView.class);
    target.filmsList = Utils.findRequiredViewAsType(source, R.id.filmsList, "field 'filmsList'", RecyclerView.class);
    // historyList here comes from id historyList, whereas HistoryFragment's binding fills its
    // historyList from horizontalScroll.
    target.historyList = Utils.findRequiredViewAsType(source, R.id.historyList, "field 'historyList'", RecyclerView.class);
    target.historyListLayout = Utils.findRequiredViewAsType(source, R.id.historyListLayout, "field 'historyListLayout'", LinearLayout.class);
    target.currentLive = Utils.findRequiredViewAsType(source, R.id.currentLive, "field 'currentLive'", RelativeLayout.class);
    target.current_liveFocusAnchor = Utils.findRequiredViewAsType(source, R.id.current_liveFocusAnchor, "field 'current_liveFocusAnchor'", FrameLayout.class);
    // Id on_airItemLayout fills onAirLayout. LiveFragment.updateScroll looks up the same id in the
    // activity as its default scroll anchor.
    target.onAirLayout = Utils.findRequiredViewAsType(source, R.id.on_airItemLayout, "field 'onAirLayout'", LinearLayout.class);
    target.currentLiveImage = Utils.findRequiredViewAsType(source, R.id.currentLiveImage, "field 'currentLiveImage'", ImageView.class);
    // The archive card ids from currentArchiveItemCard through archiveDatetime are the same ids
    // HistoryFragment's binding uses. The exceptions are logo and remainingTime, which
    // HistoryFragment's binding does not look up.
    target.currentArchiveItemCard = Utils.findRequiredViewAsType(source, R.id.currentArchiveItemCard, "field 'currentArchiveItemCard'", RelativeLayout.class);
    target.currentCarouselLayout = Utils.findRequiredViewAsType(source, R.id.currentCarouselLayout, "field 'currentCarouselLayout'", LinearLayout.class);
    target.currentCarouselIcon = Utils.findRequiredViewAsType(source, R.id.currentCarouselIcon, "field 'currentCarouselIcon'", ImageView.class);
    target.currentCarouselName = Utils.findRequiredViewAsType(source, R.id.currentCarouselName, "field 'currentCarouselName'", TextView.class);
    target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
    target.archiveGenre = Utils.findRequiredViewAsType(source, R.id.archiveGenre, "field 'archiveGenre'", TextView.class);
    target.archiveTitle = Utils.findRequiredViewAsType(source, R.id.archiveTitle, "field 'archiveTitle'", TextView.class);
    target.archiveDescription = Utils.findRequiredViewAsType(source, R.id.archiveDescription, "field 'archiveDescription'", TextView.class);
    target.archiveAgeRating = Utils.findRequiredViewAsType(source, R.id.archiveAgeRating, "field 'archiveAgeRating'", TextView.class);
    target.archiveMovieGenre = Utils.findRequiredViewAsType(source, R.id.archiveMovieGenre, "field 'archiveMovieGenre'", TextView.class);
    target.cardBG = Utils.findRequiredViewAsType(source, R.id.card_bg, "field 'cardBG'", ImageView.class);
    target.historyBlock = Utils.findRequiredViewAsType(source, R.id.historyBlock, "field 'historyBlock'", RelativeLayout.class);
    // thumbCurrent and progress use the untyped lookup, so both are held as plain View.
    target.thumbCurrent = Utils.findRequiredView(source, R.id.thumbCurrent, "field 'thumbCurrent'");
    target.currentTime = Utils.findRequiredViewAsType(source, R.id.currentTime, "field 'currentTime'", TextView.class);
    target.startTime = Utils.findRequiredViewAsType(source, R.id.startTime, "field 'startTime'", TextView.class);
    target.endTime = Utils.findRequiredViewAsType(source, R.id.endTime, "field 'endTime'", TextView.class);
    // Id duration fills the bar field, as in HistoryFragment's binding.
    target.bar = Utils.findRequiredViewAsType(source, R.id.duration, "field 'bar'", FrameLayout.class);
    target.progress = Utils.findRequiredView(source, R.id.progress, "field 'progress'");
    target.remainingTime = Utils.findRequiredViewAsType(source, R.id.remainingTime, "field 'remainingTime'", TextView.class);
    target.archiveDatetime = Utils.findRequiredViewAsType(source, R.id.archiveDatetime, "field 'archiveDatetime'", TextView.class);
    // The live card ids from here on reuse the ids LiveFragment binds for its card, except
    // liveIcon. liveButton, epgButton and epgRecycler are bound only here.
    target.currentLiveCard = Utils.findRequiredViewAsType(source, R.id.currentLiveCard, "field 'currentLiveCard'", RelativeLayout.class);
    target.liveGenre = Utils.findRequiredViewAsType(source, R.id.liveGenre, "field 'liveGenre'", TextView.class);
    target.liveTitle = Utils.findRequiredViewAsType(source, R.id.liveTitle, "field 'liveTitle'", TextView.class);
    target.liveDescription = Utils.findRequiredViewAsType(source, R.id.liveDescription, "field 'liveDescription'", TextView.class);
    target.liveAgeRating = Utils.findRequiredViewAsType(source, R.id.liveAgeRating, "field 'liveAgeRating'", TextView.class);
    target.liveMovieGenre = Utils.findRequiredViewAsType(source, R.id.liveMovieGenre, "field 'liveMovieGenre'", TextView.class);
    target.liveBG = Utils.findRequiredViewAsType(source, R.id.live_bg, "field 'liveBG'", ImageView.class);
    target.liveButton = Utils.findRequiredViewAsType(source, R.id.liveButton, "field 'liveButton'", LinearLayout.class);
    target.epgButton = Utils.findRequiredViewAsType(source, R.id.epgButton, "field 'epgButton'", TextView.class);
    // Days here go into a RecyclerView, while LiveFragment lays its day rows into a LinearLayout.
    target.epgRecycler = Utils.findRequiredViewAsType(source, R.id.epgRecycler, "field 'epgRecycler'", RecyclerView.class);
    target.liveDatetime = Utils.findRequiredViewAsType(source, R.id.liveDatetime, "field 'liveDatetime'", TextView.class);
  }

  @Override
  public void unbind() {
    MainFragment target = this.target;
    // Throws on a second call. target is cleared before the fields, so a repeat fails immediately.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each field bound above is nulled here in the same order. A new binding needs a matching line
    // so the fragment keeps no reference to that view.
    target.mainScreenScroll = null;
    target.mainFragmentScrollLayout = null;
    target.imageBottomGradient = null;
    target.newsList = null;
    target.lastProgramsListLayout = null;
    target.lastProgramsList = null;
    target.broadcastsLayout = null;
    target.broadcatsList = null;
    target.filmsList = null;
    target.historyList = null;
    target.historyListLayout = null;
    target.currentLive = null;
    target.current_liveFocusAnchor = null;
    target.onAirLayout = null;
    target.currentLiveImage = null;
    target.currentArchiveItemCard = null;
    target.currentCarouselLayout = null;
    target.currentCarouselIcon = null;
    target.currentCarouselName = null;
    target.logo = null;
    target.archiveGenre = null;
    target.archiveTitle = null;
    target.archiveDescription = null;
    target.archiveAgeRating = null;
    target.archiveMovieGenre = null;
    target.cardBG = null;
    target.historyBlock = null;
    target.thumbCurrent = null;
    target.currentTime = null;
    target.startTime = null;
    target.endTime = null;
    target.bar = null;
    target.progress = null;
    target.remainingTime = null;
    target.archiveDatetime = null;
    target.currentLiveCard = null;
    target.liveGenre = null;
    target.liveTitle = null;
    target.liveDescription = null;
    target.liveAgeRating = null;
    target.liveMovieGenre = null;
    target.liveBG = null;
    target.liveButton = null;
    target.epgButton = null;
    target.epgRecycler = null;
    target.liveDatetime = null;
  }
}
