/*
 * Shows a paged grid of archive items for the request and key given in the launching intent, under
 * a bottom tab bar. Both onResume and scrolling to the end call loadData, which fetches twenty
 * items per page until the server-reported count is reached. Tapping an item that has a video
 * opens ArchiveItemActivity. A tab chosen here, or returned from that screen, finishes this
 * activity with the tab number in the "page" extra, while back and home return page -1.
 */
package ru.pelvitra.zvezdatv.mobile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.ZvezdaApplication;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.ZvezdaActivity;
import ru.pelvitra.zvezdatv.mobile.DataAdapters.ArchiveItemAdapter;
import ru.pelvitra.zvezdatv.mobile.Utils.GlobalVars;
import ru.pelvitra.zvezdatv.mobile.Utils.MyMenuItem;

public class ArchiveListActivity extends ZvezdaActivity {

	String TAG = getClass().getSimpleName().toString();

	Toolbar toolbar;
	RelativeLayout customToolbar;
	TextView mTitleTextView;
	public ArrayList<MyMenuItem> mMenuTitles;
	BottomNavigationView navView;

	/**
	 * Default value only: onCreate replaces it with the "request" extra, which must be present
	 * because createMenu calls contains on it.
	 */
	private String request = "programs";
	/**
	 * Next page to ask the server for; it starts at 1 and advances once a page's items have been
	 * added.
	 */
	private int current_page = 1;
	private String key = "";
	private String title = "";

	RecyclerView contentList;

	ArrayList<ArchiveItem> programEpisodes;
	ArchiveItemAdapter adapterEpisodes;

	/**
	 * Keeps loadData to one page request at a time; both callbacks clear it.
	 */
	private boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_archive_list);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		customToolbar = (RelativeLayout) findViewById(R.id.custom_toolbar);
		mTitleTextView = (TextView) findViewById(R.id.title);
		navView = findViewById(R.id.nav_view);
		contentList = findViewById(R.id.content_list);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
			customToolbar.setVisibility(View.GONE);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.bringToFront();
		}

		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		customToolbar.setVisibility(View.VISIBLE);

		if(getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(this.getResources().getColor(R.color.main_bg));

		request = getIntent().getStringExtra("request");
		key = getIntent().getStringExtra("key");
		title = getIntent().getStringExtra("title");

		mTitleTextView.setText(title);

		float dpHeight = getResources().getDisplayMetrics().density;


		// From Android P the window may draw under the system bars. The toolbar grows by the
		// status bar height and is padded down by that height, and the main view is padded by the
		// new toolbar height. For example, a 56-pixel toolbar and a 24-pixel status bar give an
		// 80-pixel toolbar, and content starts at 80.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			Window tWindow = this.getWindow();

			tWindow.setNavigationBarColor(getResources()
					.getColor(R.color.Black));

			tWindow.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

			int mToolbarHeight = this.toolbar.getLayoutParams().height;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.toolbar
					.getLayoutParams();
			layoutParams.height = mToolbarHeight + ZvezdaApplication.getStatusbarHeight(this);
			this.toolbar.setLayoutParams(layoutParams);
			findViewById(R.id.main_view).setPadding(0, layoutParams.height, 0,
					0);
			this.toolbar.setPadding(0,
					ZvezdaApplication.getStatusbarHeight(this),
					0, 0);

			// нижний отступ под программное меню
			RelativeLayout.LayoutParams bLayoutParams = (RelativeLayout.LayoutParams) this.navView
					.getLayoutParams();
			bLayoutParams.setMargins(0, 0, 0, ZvezdaApplication.getNavbarHeight(this));
			navView.setLayoutParams(bLayoutParams);
		}

		programEpisodes = new ArrayList<>();
		adapterEpisodes = new ArchiveItemAdapter(this, programEpisodes, contentList);
		adapterEpisodes.setIsGrid(true);
		adapterEpisodes.setArchiveItemClickListener(item -> {
			// Only items with a non-empty video_path open; the item's url goes in as the key,
			// along with this screen's request and title. Request code 0 brings the reply back to
			// onActivityResult.
			if (!item.video_path.isEmpty()) {
				Intent intent = new Intent(this, ArchiveItemActivity.class);
				intent.putExtra("key", item.url);
				intent.putExtra("request", request);
				intent.putExtra("title", title);
				startActivityForResult(intent, 0);
			}
		});
		int grid = GlobalVars.isTablet() ? 4 : 2;
		GridLayoutManager layoutManager = new GridLayoutManager(this, grid);
		contentList.setLayoutManager(layoutManager);
		contentList.setAdapter(adapterEpisodes);
		contentList.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
			LinearLayoutManager llm = (LinearLayoutManager)contentList.getLayoutManager();
			int lastVisibleItemPosition = llm.findLastVisibleItemPosition();
			// Loads when the last item is visible: with 20 items, reaching position 19 triggers
			// it. On an empty list both sides are -1, so the check passes too. Repeated scroll
			// calls are absorbed by loadData's guards.
			if (lastVisibleItemPosition >= programEpisodes.size()-1) {
				this.loadData();
			}
		});

		createMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Page -1 with RESULT_CANCELED tells the caller that no tab was chosen; the back
				// key sends the same reply.
				getIntent().putExtra("page", -1);
				setResult(RESULT_CANCELED, getIntent());
				finish();
				return true;
		}

		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration pNewConfig) {
		super.onConfigurationChanged(pNewConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("key down", String.valueOf(keyCode) + ", back code = " + String.valueOf(KeyEvent.KEYCODE_BACK));
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			getIntent().putExtra("page", -1);
			setResult(RESULT_CANCELED, getIntent());
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A tab chosen on the item screen finishes the grid with that same page.
		int page = data != null ? data.getIntExtra("page", -1) : -1;
		// -1 covers a null result intent as well as a child that returned no tab, and in that case
		// this grid stays open.
		if (page != -1) {
			selectMenuItem(page);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume, including a return from an item, asks for the next page while more remain.
		this.loadData();
	}

	private void loadData() {
		ApiZvezdatv api = ApiZvezdatv.getInstance(this);
		DisposableSingleObserver<JSONObject> disposableObserver = new DisposableSingleObserver<JSONObject>() {

			@Override
			public void onSuccess(JSONObject posts) {
				isLoading = false;
				try {
					JSONArray result = posts.getJSONArray("result");
					// Items are parsed into a local list and added together. A page that fails
					// midway therefore adds nothing and leaves current_page unchanged, so the same
					// page is retried.
					ArrayList<ArchiveItem> pageItems = new ArrayList<>();
					for (int i = 0; i < result.length(); i++) {
						ArchiveItem item = new ArchiveItem(result.getJSONObject(i));
						pageItems.add(item);
					}
					programEpisodes.addAll(pageItems);
					adapterEpisodes.notifyDataSetChanged();
					current_page++;
					// The server total drives the stop check in loadData. If options is missing,
					// the page's items are already kept and current_page has already advanced.
					adapterEpisodes.maxLength = posts.getJSONObject("options").getInt("count");
				} catch (JSONException | ParseException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable e) {
				// current_page is left unchanged, so the next scroll or resume retries the same
				// page.
				isLoading = false;
			}
		};
		// With request "programs" and key "x", this gives "programs/x/".
		adapterEpisodes.setRequestURL(request + "/" + key + "/");

		if (!isLoading) {
			// A maxLength of 0 means no total is known yet, so the first request goes out. After
			// that, loading stops at the total: with 45 items, pages bring the list to 20, 40 and
			// then 45, and 45 < 45 fails.
			if ((programEpisodes.size() < adapterEpisodes.maxLength && adapterEpisodes.maxLength > 0)
					|| adapterEpisodes.maxLength == 0) {
				isLoading = true;
				api.getArchiveItems(request, key, current_page, 20)
						.subscribeOn(Schedulers.io())
						.subscribe(disposableObserver);
			}
		}
	}

	private void loadItem(String id) {
		ApiZvezdatv api = ApiZvezdatv.getInstance(this);
		DisposableSingleObserver<JSONObject> disposableObserver = new DisposableSingleObserver<JSONObject>() {

			@Override
			public void onSuccess(JSONObject posts) {

			}

			@Override
			public void onError(Throwable e) {

			}
		};
		api.getArchiveItem(request, id)
				.subscribeOn(Schedulers.io())
				.subscribe(disposableObserver);
	}

	/**
	 * Rebuilds the tab bar from the menu_title_mobile array. Only titles equal to one of five
	 * known strings become tabs, each with a fixed id from 1 to 5 that is also the page number
	 * sent back, and they appear in the array's order.
	 */
	protected void createMenu() {
		navView.getMenu().clear();
		navView.clearAnimation();

		String[] menu_title = getResources().getStringArray(R.array.menu_title_mobile);
		mMenuTitles = new ArrayList<>();
		for (String title : menu_title) {
			// Все программы
			if (title
					.equals(getResources().getString(R.string.all_programs_mobile))) {
				mMenuTitles.add(new MyMenuItem(title, "programs", 1));
				navView.getMenu().add(0, 1, 0, title)
						.setIcon(R.drawable.programs);
			}
			// Кино
			if (title
					.equals(getResources().getString(R.string.films_mobile))) {
				mMenuTitles.add(new MyMenuItem(title, "films", 2));
				navView.getMenu().add(0, 2, 0, title)
						.setIcon(R.drawable.films);
			}
			// Эфир
			if (title
					.equals(getResources().getString(R.string.on_air_mobile))) {
				mMenuTitles.add(new MyMenuItem(title, "live", 3));
				navView.getMenu().add(0, 3, 0, title)
						.setIcon(R.drawable.on_air);
			}
			// Новости
			if (title
					.equals(getResources().getString(R.string.news_mobile))) {
				mMenuTitles.add(new MyMenuItem(title, "news", 4));
				navView.getMenu().add(0, 4, 0, title)
						.setIcon(R.drawable.news);
			}
			// Радио
			if (title
					.equals(getResources().getString(R.string.radio_mobile))) {
				mMenuTitles.add(new MyMenuItem(title, "radio", 5));
				navView.getMenu().add(0, 5, 0, title)
						.setIcon(R.drawable.radio_icon);
			}
		}

		// The current tab is marked before any listener is attached, so marking it does not call
		// selectMenuItem and close the screen. A request containing "films" selects tab 2, and any
		// other request selects tab 1.
		if (this.request.contains("films")) {
			navView.setSelectedItemId(2);
		} else {
			navView.setSelectedItemId(1);
		}
		navView.setOnItemSelectedListener(item -> {
			Log.i(TAG, "select: getItemId " + item.getItemId());
			selectMenuItem(item.getItemId());

			return true;
		});
		navView.setOnNavigationItemSelectedListener(item -> {
			Log.i(TAG, "select: getItemId " + item.getItemId());
			selectMenuItem(item.getItemId());
			return true;
		});
	}

	/**
	 * Each id from 1 to 5 finishes the screen with RESULT_CANCELED and that id as the page extra
	 * for the caller to act on; other ids are ignored and the screen stays open.
	 */
	private void selectMenuItem(int id) {
		switch (id) {
			case 1:
				getIntent().putExtra("page", 1);
				setResult(RESULT_CANCELED, getIntent());
				finish();
				break;
			case 2:
				getIntent().putExtra("page", 2);
				setResult(RESULT_CANCELED, getIntent());
				finish();
				break;
			case 3:
				getIntent().putExtra("page", 3);
				setResult(RESULT_CANCELED, getIntent());
				finish();
				break;
			case 4:
				getIntent().putExtra("page", 4);
				setResult(RESULT_CANCELED, getIntent());
				finish();
				break;
			case 5:
				getIntent().putExtra("page", 5);
				setResult(RESULT_CANCELED, getIntent());
				finish();
				break;
		}
	}
}
