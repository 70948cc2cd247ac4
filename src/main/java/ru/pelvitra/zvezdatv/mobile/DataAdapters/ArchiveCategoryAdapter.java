/*
 * Shows archive categories as vertical list rows, each with a title and a horizontal RecyclerView
 * of item cards. getView binds a row, keeps one ArchiveItemAdapter per category, sets its click
 * handling from request, and loads the first page when the category has no items yet. uploadMore
 * loads later pages when the row is scrolled to its end. Loaded items are appended to
 * category.items, which is the same list the item adapter displays. The item adapter's
 * isUploading, current_page and maxLength fields hold the paging state that both methods read and
 * update.
 */
package ru.pelvitra.zvezdatv.mobile.DataAdapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.ZvezdaApplication;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.ArchiveCategory;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.mobile.ArchiveItemActivity;
import ru.pelvitra.zvezdatv.mobile.ArchiveListActivity;
import ru.pelvitra.zvezdatv.mobile.Fragments.ProgramsFragment;

/**
 * getContext() must be an Activity. Rows read the screen size, start activities for result and
 * show or hide the progress bar through casts to Activity.
 */
public class ArchiveCategoryAdapter extends ArrayAdapter<ArchiveCategory> {
    private Runnable putFocus;
    /**
     * Same list passed to ArrayAdapter's constructor, so removing a category here removes its row
     * once notifyDataSetChanged runs.
     */
    ArrayList<ArchiveCategory> objects;
    /**
     * Selects both endpoints and click behaviour. An exact "programs" picks latest programs for
     * the "new" category. Any value containing "films" opens every item in ArchiveItemActivity.
     * For other categories the value is the first path segment of the request.
     */
    String request = "";
    Handler mHandler = new Handler();
    ProgramsFragment fragment;
    /**
     * Keyed by the category object, so ArchiveCategory's equals and hashCode decide matches.
     * Nothing here removes entries, so a category's adapter, page counter and loading flag survive
     * row recycling.
     */
    HashMap<ArchiveCategory, ArchiveItemAdapter> itemAdapters = new HashMap<>();

    public ArchiveCategoryAdapter(Context context, int resource, ArrayList<ArchiveCategory> objects, String request) {
        super(context, resource, objects);
        this.request = request;
        this.objects = objects;
    }

    /**
     * Same as the constructor above, also keeping the owning ProgramsFragment; the other
     * constructor leaves fragment null.
     */
    public ArchiveCategoryAdapter(Context context, int resource, ArrayList<ArchiveCategory> objects, ProgramsFragment fragment, String request) {
        super(context, resource, objects);
        this.request = request;
        this.objects = objects;
        this.fragment = fragment;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Loaded items live in the category (item.items), not in the row. Each category keeps its
        // item adapter (and so its paging state) across rebinds, and fetches again only while its
        // list is empty.
        final ArchiveCategory item = getItem(position);
        ViewHolder holder = null;
        float density = getContext().getResources().getDisplayMetrics().density;

        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.archive_category_item_mobile, parent, false);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        Point size = new Point();
        ((Activity) getContext())
                .getWindowManager()
                .getDefaultDisplay()
                .getSize(size);

        int width = size.x;
        int height = size.y;
        holder.name.setText(item.name);

        // Created once per category around item.items itself rather than a copy, so items the
        // callbacks below append appear after a notify.
        if (!itemAdapters.containsKey(item))
            itemAdapters.put(item, new ArchiveItemAdapter(getContext(), item.items, holder.horizontalScroll));
        final ArchiveItemAdapter adapter = itemAdapters.get(item);
        adapter.setCategoryId(item.id);
        final ViewHolder finalHolder = holder;
        adapter.setParentAdapter(this);

        final ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());

        // Film requests open every item as a detail screen; other requests choose the screen from
        // the item's url below.
        if (request.contains("films")) {
            adapter.setArchiveItemClickListener(item1 -> {
                Intent intent = new Intent(getContext(), ArchiveItemActivity.class);
                intent.putExtra("request", request);
                // A fixed title for the film detail screen, not the item's own title.
                intent.putExtra("title", "\u0424\u0438\u043b\u044c\u043c\u044b");
                intent.putExtra("item", item1);
                ((Activity) getContext()).startActivityForResult(intent, 0);
            });
        } else {
            adapter.setArchiveItemClickListener(item1 -> {
                // A url containing "programs" with fewer than 3 '/' as counted by
                // Garbage.countOfChar opens the programme's item list keyed by item1.key, with
                // request code 1. Anything else opens the item detail screen with request code 0.
                if(item1.url.contains("programs") && Garbage.countOfChar(item1.url, '/') < 3) {
                    Intent intent = new Intent(getContext(), ArchiveListActivity.class);
                    intent.putExtra("key", item1.key);
                    intent.putExtra("request", request);
                    intent.putExtra("title", item1.title);
                    ((Activity) getContext()).startActivityForResult(intent, 1);
                } else {
                    Intent intent = new Intent(getContext(), ArchiveItemActivity.class);
                    intent.putExtra("request", request);
                    intent.putExtra("title", item1.title);
                    intent.putExtra("item", item1);
                    ((Activity) getContext()).startActivityForResult(intent, 0);
                }
            });
        }

        // The "new" category is a latest-items feed, so it uses separate API calls and sets its
        // request URL itself.
        if (item.id.equals("new")) {
            // Only the first page is loaded here; a category that already has items or has a
            // request in flight is just rebound. The isUploading check keeps a rebind during the
            // request from sending page 1 twice.
            if (item.items.isEmpty() && !adapter.isUploading){
                // Only the first row shows the global progress bar, so a screen of rows shows it
                // once; success hides it under the same condition.
                if (position == 0)
                    ZvezdaApplication.showProgressBar((Activity) getContext());
                DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        adapter.isUploading = false;
                        // The result can arrive after the context is gone; it is then dropped,
                        // with isUploading already cleared.
                        if(getContext() == null) return;
                        try {
                            JSONArray jsonArray;
                            jsonArray = jsonObject.getJSONArray("result");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                item.items.add(new ArchiveItem(jsonArray.getJSONObject(i)));
                            }
                            // An empty first page removes the "new" category from the list itself,
                            // so its whole row disappears on the next layout. Other categories
                            // only hide their container.
                            if(item.items.isEmpty()){
                                finalHolder.container.setVisibility(View.GONE);
                                objects.remove(item);
                                notifyDataSetChanged();
                            }
                            adapter.notifyDataSetChanged();
                            adapter.current_page++;
                            // current_page advances only after a parse reaches this point. If
                            // parsing fails before any item is added, the list stays empty with
                            // isUploading cleared, so the next bind requests the same page again.
                            adapter.maxLength = jsonObject.getJSONObject("options").getInt("count");

                            if(item.items.isEmpty()){
                                finalHolder.container.setVisibility(View.GONE);
                            } else {
                                finalHolder.container.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException | ParseException e) {
                            e.printStackTrace();
                            ZvezdaApplication.hideProgressBar((Activity) getContext());
                        }
                        if (position == 0)
                            ZvezdaApplication.hideProgressBar((Activity) getContext());
                    }

                    @Override
                    public void onError(Throwable e) {
                        adapter.isUploading = false;
                        // Errors hide the progress bar whatever the row's position. The cleared
                        // flag lets a later bind retry while the list is empty.
                        ZvezdaApplication.hideProgressBar((Activity) getContext());
                    }
                };

                // Set before subscribing, so the scroll listener and later binds see the load as
                // in flight.
                adapter.isUploading = true;
                if(request.equals("programs")) {
                    adapter.setRequestURL("programs/?tree=child");
                    api.getLatestPrograms(adapter.current_page).subscribeOn(Schedulers.io()).subscribe(observer);
                } else {
                    adapter.setRequestURL("films-online/");
                    api.getLatestFilms(adapter.current_page).subscribeOn(Schedulers.io()).subscribe(observer);
                }
            }
        } else {
            // Other categories follow the same first-page rule, asking getCategory for 20 items
            // per page.
            if (item.items.isEmpty() && !adapter.isUploading){
                if (position == 0)
                    ZvezdaApplication.showProgressBar((Activity) getContext());
                adapter.setRequestURL(request + "/r/" + item.id);

                DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        adapter.isUploading = false;
                        if(getContext() == null) return;
                        try {
                            JSONArray jsonArray;
                            jsonArray = jsonObject.getJSONArray("result");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                item.items.add(new ArchiveItem(jsonArray.getJSONObject(i)));
                            }
                            adapter.notifyDataSetChanged();
                            adapter.current_page++;
                            adapter.maxLength = jsonObject.getJSONObject("options").getInt("count");

                            // The holder is shared through recycling, so visibility changes only
                            // while it still displays this category's adapter.
                            if(finalHolder.horizontalScroll.getAdapter() != adapter){
                                // The row now shows another category.
                            } else if(item.items.isEmpty()){
                                finalHolder.container.setVisibility(View.GONE);
                            } else {
                                finalHolder.container.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException | ParseException e) {
                            e.printStackTrace();
                            ZvezdaApplication.hideProgressBar((Activity) getContext());
                        }
                        if (position == 0)
                            ZvezdaApplication.hideProgressBar((Activity) getContext());
                    }

                    @Override
                    public void onError(Throwable e) {
                        adapter.isUploading = false;
                        ZvezdaApplication.hideProgressBar((Activity) getContext());
                    }
                };

                adapter.isUploading = true;
                // Page size 20 matches uploadMore's request, so page numbers from current_page
                // continue the same sequence.
                api.getCategory(request, item.id, 20, adapter.current_page).subscribeOn(Schedulers.io()).subscribe(observer);
            }
        }

        // A new horizontal layout manager and scroll listener are set on each bind. The listener
        // captures this manager, item and adapter, and replaces the listener left from the row's
        // previous category.
        final LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        holder.horizontalScroll.setLayoutManager(manager);
        holder.horizontalScroll.setAdapter(adapter);
        holder.horizontalScroll.invalidate();
        holder.horizontalScroll.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Triggers when the last loaded card is visible. With no items the target is -1, which
            // equals RecyclerView.NO_POSITION, but uploadMore still requests nothing while
            // maxLength is 0.
            if(manager.findLastVisibleItemPosition() == item.items.size() - 1 && !adapter.isUploading) {
                uploadMore(adapter, item);
            }
        });

        return convertView;
    }


    /**
     * Requests the next page for a category whose first page has loaded and appends it to
     * category.items. A request goes out only while the adapter's list is shorter than maxLength
     * and no request is in flight. That list is the same object as category.items.
     */
    public void uploadMore(final ArchiveItemAdapter adapter, final ArchiveCategory category) {
        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
        if(category.id.equals("new")) {
            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if(getContext() == null) return;
                    try {
                        JSONArray jsonArray;
                        jsonArray = jsonObject.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            category.items.add(new ArchiveItem(jsonArray.getJSONObject(i)));
                        }
                        // The page counter moves only after the page has parsed, so a failed
                        // request is retried with the same page number on a later scroll.
                        adapter.current_page++;
                        adapter.notifyDataSetChanged();
                        // isUploading is cleared after a successful parse or a failed request. After
                        // a parse failure, this adapter makes no further page requests.
                        adapter.isUploading = false;
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                        ZvezdaApplication.hideProgressBar((Activity) getContext());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    adapter.isUploading = false;
                    ZvezdaApplication.hideProgressBar((Activity) getContext());
                }
            };
            // The scroll listener calls this on every scroll change while the end is visible, so
            // this guard stops repeated or surplus requests.
            if(adapter.feedItemList.size() < adapter.maxLength && !adapter.isUploading) {
                adapter.isUploading = true;
                if(request.equals("programs")) {
                    api.getLatestPrograms(adapter.current_page).subscribeOn(Schedulers.io()).subscribe(observer);
                } else {
                    api.getLatestFilms(adapter.current_page).subscribeOn(Schedulers.io()).subscribe(observer);
                }
            }
        } else {
            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if(getContext() == null) return;
                    try {
                        JSONArray jsonArray;
                        jsonArray = jsonObject.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            category.items.add(new ArchiveItem(jsonArray.getJSONObject(i)));
                        }
                        adapter.current_page++;
                        adapter.notifyDataSetChanged();
                        adapter.isUploading = false;
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                        ZvezdaApplication.hideProgressBar((Activity) getContext());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Log.e("UPLOAD", "FINISHED");
                    adapter.isUploading = false;
                    ZvezdaApplication.hideProgressBar((Activity) getContext());
                }
            };
            // Example: a count of 45 with 20 items per page. The first bind loads page 1, giving
            // 20 items, and current_page becomes 2. Scrolling then loads page 2, giving 40, and
            // page 3, giving 45. At 45 the check fails, so no page 4 is requested.
            if(adapter.feedItemList.size() < adapter.maxLength && !adapter.isUploading) {
                adapter.isUploading = true;
                api.getCategory(request, category.id, 20, adapter.current_page).subscribeOn(Schedulers.io()).subscribe(observer);
            }
        }
    }

    /**
     * Views are looked up once per inflated row and stored as its tag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        public LinearLayout container;
        public TextView name;
        RecyclerView horizontalScroll;

        public ViewHolder(View convertView) {
            this.container = (LinearLayout) convertView.findViewById(R.id.container);
            this.name = (TextView) convertView.findViewById(R.id.name);
            this.horizontalScroll = (RecyclerView) convertView.findViewById(R.id.horizontalScroll);
        }
    }
}
