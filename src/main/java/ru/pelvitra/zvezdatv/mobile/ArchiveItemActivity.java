/*
 * Shows one archive item on a phone screen: startRelated fills the views, plays the item's video
 * or shows its picture, then resets paging and loads related items page by page into a horizontal
 * list, asking for the next page as the list scrolls to its end. Replies carry the uid they were
 * asked for and are dropped when another item is shown by then, so tapping a related card mid-load
 * does not mix lists.
 */
package ru.pelvitra.zvezdatv.mobile;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.common.ZvezdaActivity;
import ru.pelvitra.zvezdatv.mobile.DataAdapters.SeeAlsoAdapter;

/**
 * One archive item: its picture, title, date, text and video, with related items below. The item
 * comes as the "item" extra, or is fetched by "key" (a site path, or a key within "request").
 * Back, home and bottom-nav taps finish with RESULT_CANCELED and a "page" extra, as
 * ArchiveListActivity does.
 */
public class ArchiveItemActivity extends ZvezdaActivity {

	Toolbar toolbar;
	TextView mTitleTextView;
	BottomNavigationView navView;
	VideoView videoView;
	ImageView image;
	TextView itemTitle;
	TextView itemDate;
	TextView itemText;
	RecyclerView relatedList;

	/**
	 * Section key from the "request" extra, empty when absent; it picks the selected nav item and
	 * the section for bare keys.
	 */
	private String request = "";
	ArchiveItem item;

	ArrayList<ArchiveItem> related = new ArrayList<>();
	SeeAlsoAdapter relatedAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_archive_item);
		toolbar = findViewById(R.id.toolbar);
		mTitleTextView = findViewById(R.id.title);
		navView = findViewById(R.id.nav_view);
		videoView = findViewById(R.id.video_view);
		image = findViewById(R.id.img);
		itemTitle = findViewById(R.id.item_title);
		itemDate = findViewById(R.id.item_date);
		itemText = findViewById(R.id.item_text);
		relatedList = findViewById(R.id.related_list);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		if (getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getWindow().setStatusBarColor(getResources().getColor(R.color.main_bg));

		if (getIntent().getStringExtra("request") != null) {
			request = getIntent().getStringExtra("request");
		}
		mTitleTextView.setText(getIntent().getStringExtra("title"));

		relatedAdapter = new SeeAlsoAdapter(this, related, relatedList);
		relatedList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		relatedList.setAdapter(relatedAdapter);
		// Asks for more when the last visible card is the last loaded one; loadRelated ignores
		// calls while a page is pending or all items are loaded, so repeated scroll events start
		// at most one request.
		relatedList.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
			LinearLayoutManager llm = (LinearLayoutManager) relatedList.getLayoutManager();
			if (llm.findLastVisibleItemPosition() >= related.size() - 1) {
				loadRelated();
			}
		});

		// Runs after request is read, since the selected nav item depends on it.
		createMenu();

		// A passed item wins; key is read only when no item extra is present, and a null key
		// leaves the screen empty.
		ArchiveItem passed = (ArchiveItem) getIntent().getSerializableExtra("item");
		if (passed != null) {
			startRelated(passed);
		} else {
			loadItem(getIntent().getStringExtra("key"));
		}
	}

	/**
	 * Shows the item in this screen and plays its video; its related items replace the old ones.
	 * SeeAlsoAdapter calls it for a tapped card.
	 */
	public void startRelated(ArchiveItem selected) {
		item = selected;
		itemTitle.setText(item.title);
		itemDate.setText(item.date_create == null ? ""
				: Garbage.secondsToDateTimestrNoSecondsNoZero(item.date_create.getTime(), this));
		itemText.setText(Html.fromHtml(item.text.isEmpty() ? item.anons : item.text, Html.FROM_HTML_MODE_COMPACT));
		Glide.with(this).load(item.image_16x9).placeholder(R.drawable.image_placeholder).into(image);

		// video_path is preferred and broadcast_url used when it is empty; with neither, the
		// player stops and the picture shows instead.
		String video = item.video_path.isEmpty() ? item.broadcast_url : item.video_path;
		if (video.isEmpty()) {
			videoView.stop();
			videoView.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
		} else {
			image.setVisibility(View.GONE);
			videoView.setVisibility(View.VISIBLE);
			videoView.setMedia(Uri.parse(video));
			videoView.start();
		}

		// Paging restarts for the new item: empty list, page 1, count unknown (0), nothing
		// pending, so loadRelated fetches at once. A request still pending for the previous item
		// is dropped on arrival by its uid check, which is why isUploading can be reset here.
		related.clear();
		relatedAdapter.notifyDataSetChanged();
		relatedAdapter.current_page = 1;
		relatedAdapter.maxLength = 0;
		relatedAdapter.isUploading = false;
		loadRelated();
	}

	private void loadItem(String key) {
		if (key == null) {
			return;
		}
		DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
			@Override
			public void onSuccess(JSONObject posts) {
				// A reply arriving after finish is ignored.
				if (isFinishing()) {
					return;
				}
				try {
					startRelated(new ArchiveItem(posts.getJSONObject("result")));
				} catch (JSONException | ParseException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable e) {
			}
		};
		ApiZvezdatv api = ApiZvezdatv.getInstance(this);
		// A site path (an episode's url) is fetched as is; a bare key lies within the request's section.
		(key.startsWith("/") ? api.getArchiveItem(key) : api.getArchiveItem(request, key))
				.subscribeOn(Schedulers.io())
				.subscribe(observer);
	}

	private void loadRelated() {
		// Stops when no item is shown, a page is pending, or the total from the last reply is
		// known and reached; with a count of 25 and 25 loaded, paging ends.
		if (item == null || relatedAdapter.isUploading
				|| (relatedAdapter.maxLength > 0 && related.size() >= relatedAdapter.maxLength)) {
			return;
		}
		// Captured so each reply can be matched to the item it was asked for.
		final String uid = item.uid;
		DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
			@Override
			public void onSuccess(JSONObject posts) {
				// A reply for an item no longer shown is dropped.
				if (item == null || !uid.equals(item.uid)) {
					return;
				}
				relatedAdapter.isUploading = false;
				try {
					JSONArray result = posts.getJSONArray("result");
					for (int i = 0; i < result.length(); i++) {
						related.add(new ArchiveItem(result.getJSONObject(i)));
					}
					relatedAdapter.notifyDataSetChanged();
					// current_page advances only after a parsed result array, and options.count,
					// the total, becomes the stop limit; a reply without a result array leaves the
					// page unchanged, so the same page is asked again on the next scroll.
					relatedAdapter.current_page++;
					relatedAdapter.maxLength = posts.getJSONObject("options").getInt("count");
				} catch (JSONException | ParseException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable e) {
				// Only a request for the shown item clears the flag, so a stale failure cannot
				// unblock paging for the new item.
				if (item != null && uid.equals(item.uid)) {
					relatedAdapter.isUploading = false;
				}
			}
		};
		// Set before subscribing so scroll events during the request do not start another.
		relatedAdapter.isUploading = true;
		ApiZvezdatv.getInstance(this).getRelated(uid, relatedAdapter.current_page)
				.subscribeOn(Schedulers.io())
				.subscribe(observer);
	}

	@Override
	public void onPause() {
		super.onPause();
		videoView.pause();
	}

	@Override
	protected void onDestroy() {
		videoView.release();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			finishWithPage(-1);
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and ends the screen with page -1, the same as the toolbar home button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithPage(-1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The bottom menu of ArchiveListActivity: entries of menu_title_mobile in array order, ids 1
	 * to 5; any tap finishes the screen with that id as "page".
	 */
	protected void createMenu() {
		int[] titles = {R.string.all_programs_mobile, R.string.films_mobile, R.string.on_air_mobile,
				R.string.news_mobile, R.string.radio_mobile};
		int[] icons = {R.drawable.programs, R.drawable.films, R.drawable.on_air, R.drawable.news,
				R.drawable.radio_icon};
		navView.getMenu().clear();
		// Entries follow menu_title_mobile order; each title is matched to its index in titles,
		// which gives its id (index plus 1) and its icon, and titles missing from the array get no
		// entry.
		for (String title : getResources().getStringArray(R.array.menu_title_mobile)) {
			for (int i = 0; i < titles.length; i++) {
				if (title.equals(getResources().getString(titles[i]))) {
					navView.getMenu().add(0, i + 1, 0, title).setIcon(icons[i]);
				}
			}
		}
		// Selected before the listener is attached, so this does not finish the screen.
		if (request.equals("news")) {
			navView.setSelectedItemId(4);
		} else if (request.contains("films")) {
			navView.setSelectedItemId(2);
		} else {
			navView.setSelectedItemId(1);
		}
		navView.setOnItemSelectedListener(menuItem -> {
			finishWithPage(menuItem.getItemId());
			return true;
		});
	}

	private void finishWithPage(int page) {
		// The page extra is put on this activity's own intent, which goes back as the result data
		// with RESULT_CANCELED.
		getIntent().putExtra("page", page);
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}
}
