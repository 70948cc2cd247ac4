/*
 * Builds one list row per archive category: each row shows the category name above a horizontal
 * RecyclerView backed by a new ArchiveItemAdapter, whose first page is fetched through ApiZvezdatv
 * on the io scheduler. Rows with id "new" load the latest programs or films, chosen by request;
 * every other row loads that category's page of 20 items. uploadMore appends later pages to an
 * existing item adapter and then reposts its regainFocus runnable. Row 0 alone drives the
 * MainActivity progress bar and, while fragment.isOpening is set, moves focus into its list once
 * loaded.
 */
package ru.pelvitra.zvezdatv.tv.DataAdapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.ArchiveCategory;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.tv.Fragments.ProgramsFragment;
import ru.pelvitra.zvezdatv.tv.MainActivity;

public class ArchiveCategoryAdapter extends ArrayAdapter<ArchiveCategory> {
    private Runnable putFocus;
    /**
     * The API section name. The value "programs" picks latest programs for the "new" row, and the
     * value also prefixes category request URLs.
     */
    String request = "";
    Handler mHandler = new Handler();
    /**
     * The same list passed to super, so removing a category from it and calling
     * notifyDataSetChanged drops that row.
     */
    ArrayList<ArchiveCategory> objects;
    /**
     * Null when the four-argument constructor is used; every use checks for null first.
     */
    ProgramsFragment fragment;

    public ArchiveCategoryAdapter(Context context, int resource, ArrayList<ArchiveCategory> objects, String request) {
        super(context, resource, objects);
        this.request=request;
        this.objects = objects;
    }

    public ArchiveCategoryAdapter(Context context, int resource, ArrayList<ArchiveCategory> objects, ProgramsFragment fragment, String request) {
        super(context, resource, objects);
        this.request=request;
        this.objects = objects;
        this.fragment = fragment;
    }


    /**
     * Reuses the recycled row's ViewHolder from its tag or inflates archive_category_item. Every
     * call, including a reused row, creates a fresh item list and adapter and starts a new
     * first-page request.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArchiveCategory c = getItem(position);
        ViewHolder viewHolder;
        final float scale = getContext().getResources().getDisplayMetrics().density;
        View result = null;
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        } else {
            result = LayoutInflater.from(getContext()).inflate(R.layout.archive_category_item, parent, false);
            viewHolder = new ViewHolder(result);
            result.setTag(viewHolder);
        }

        viewHolder.container.setVisibility(View.VISIBLE);
        if (position == 0) {
            viewHolder.container.setPadding(0,0,0,0);
        } else {
            viewHolder.container.setPadding(0,0,0,0);
        }

        Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Bottom padding is in dp scaled by density: 200 dp on the last row and 18 dp elsewhere,
        // for example 300 px and 27 px at density 1.5.
        if (position == getCount()-1){
            viewHolder.container.setPadding(0,0,0,(int) (200*scale));
        }else{
            viewHolder.container.setPadding(0,0,0,(int) (18*scale));
        }
        viewHolder.name.setText(c.name);
        final ArrayList<ArchiveItem> items = new ArrayList<>();
        final ArchiveItemAdapter adapter = new ArchiveItemAdapter(getContext(), items, fragment, viewHolder.horizontalScroll);

        // Only the last category row asks its item adapter to block scrolling down.
        if (position == getCount()-1){
            adapter.setBlockScrollDown(true);
        }
        adapter.setParentPosition(position);
        adapter.setCategoryId(c.id);
        adapter.setParentAdapter(ArchiveCategoryAdapter.this);
        final ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
        final ViewHolder holder = viewHolder;


        // Focuses the item at current_position in this row. If that position has no bound view
        // holder yet, the runnable reposts itself every 50 ms until one exists, with no retry
        // limit.
        adapter.regainFocus = () -> {
            if (holder.horizontalScroll.findViewHolderForAdapterPosition(adapter.current_position) != null) {
                holder.horizontalScroll.findViewHolderForAdapterPosition(adapter.current_position).itemView.requestFocus();
            } else {
                mHandler.postDelayed(adapter.regainFocus, 50);
            }
        };
        items.clear();
        if (c.id.equals("new")){
            // The progress bar is driven by row 0 only and is hidden when its request completes.
            if (position == 0){
                ((MainActivity) getContext()).showProgressBar();
            }
            // A JSONException or ParseException is only logged. It skips the rest of the try
            // block, so current_page and maxLength stay as they were, but the progress-bar step
            // after the try still runs.
            DisposableSingleObserver o = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (getContext() == null){
                        return;
                    }
                    try {
                        JSONArray array = jsonObject.getJSONArray("result");
                        for (int i = 0; i < array.length(); i++){
                            items.add(new ArchiveItem(array.getJSONObject(i)));
                        }
                        // An empty first page for the "new" row hides its container, removes its
                        // category from objects and refreshes this adapter, so the row disappears.
                        if (items.size() == 0){
                            holder.container.setVisibility(View.GONE);
                            objects.remove(c);
                            notifyDataSetChanged();
                        }
                        adapter.notifyDataSetChanged();
                        // The page counter advances only after a page parses. maxLength is taken
                        // from options.count in the response.
                        adapter.current_page++;
                        adapter.maxLength = jsonObject.getJSONObject("options").getInt("count");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (position == 0) {
                        ((MainActivity) getContext()).hideProgressBar();
                        // On the fragment's opening load, focus moves into row 0's list 50 ms
                        // later. isOpening is then cleared, so later loads of row 0 do not move
                        // focus again.
                        if (fragment != null && fragment.isOpening) {
                            mHandler.postDelayed(() -> {
                                holder.horizontalScroll.requestFocus();
                            }, 50);
                            fragment.isOpening = false;
                        }
                    }

                }

                @Override
                public void onError(Throwable e) {
                    // Failures of other rows are ignored silently; the row stays with an empty
                    // list.
                    if (position == 0) {
                        ((MainActivity) getContext()).hideProgressBar();
                    }
                }
            };
            // "programs" loads latest programs with request URL "programs/?tree=child"; any other
            // value loads latest films with "films-online/".
            if ("programs".equals(request)){
                adapter.setRequestURL("programs/?tree=child");
                api.getLatestPrograms(adapter.current_page)
                        .subscribeOn(Schedulers.io())
                        .subscribe(o);
            }else{
                adapter.setRequestURL("films-online/");
                api.getLatestFilms(adapter.current_page)
                        .subscribeOn(Schedulers.io())
                        .subscribe(o);
            }
        }else {
            if (position == 0){
                ((MainActivity) getContext()).showProgressBar();
            }
            // Category rows use request + "/r/" + id, so request "films" with id "12" gives
            // "films/r/12".
            adapter.setRequestURL(request+"/r/"+c.id);
            DisposableSingleObserver o = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (getContext() == null){
                        return;
                    }
                    try {
                        JSONArray array = jsonObject.getJSONArray("result");
                        for (int i = 0; i < array.length(); i++){
                            items.add(new ArchiveItem(array.getJSONObject(i)));
                        }
                        // Unlike the "new" row, an empty page here leaves the row visible.
                        adapter.notifyDataSetChanged();
                        adapter.current_page++;
                        adapter.maxLength = jsonObject.getJSONObject("options").getInt("count");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (position == 0) {
                        ((MainActivity) getContext()).hideProgressBar();
                        if (fragment != null && fragment.isOpening) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    holder.horizontalScroll.requestFocus();
                                }
                            }, 50);
                            fragment.isOpening = false;
                        }
                    }

                }

                @Override
                public void onError(Throwable e) {
                    if (position == 0) {
                        ((MainActivity) getContext()).hideProgressBar();
                    }
                }
            };
            // Requests 20 items of this category at the adapter's current_page.
            api.getCategory(request, c.id, 20, adapter.current_page)
                    .subscribeOn(Schedulers.io())
                    .subscribe(o);

        }

        // A new horizontal layout manager and the new adapter replace whatever a recycled row was
        // showing.
        LinearLayoutManager m = new LinearLayoutManager(getContext());
        m.setOrientation(LinearLayoutManager.HORIZONTAL);

        viewHolder.horizontalScroll.setLayoutManager(m);
        viewHolder.horizontalScroll.setAdapter(adapter);

        viewHolder.horizontalScroll.invalidate();
        // Always returns false, so key events on the container pass on to normal handling.
        viewHolder.container.setOnKeyListener((v, keyCode, event) -> {
            return false;
        });
        return result;
    }
    /**
     * Appends the next page of a category to the given item adapter. isUploading is set before the
     * request and cleared after a page parses successfully or the request fails.
     */
    public void uploadMore(ArchiveItemAdapter adapter, String id){
        final ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
        adapter.isUploading = true;
        if (id.equals("new")){
            DisposableSingleObserver o = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (getContext() == null){
                        return;
                    }
                    try {
                        JSONArray array = jsonObject.getJSONArray("result");
                        for (int i = 0; i < array.length(); i++){
                            // Pages are appended to the item adapter's feedItemList. Unlike the
                            // first-page load, maxLength is not updated here.
                            adapter.feedItemList.add(new ArchiveItem(array.getJSONObject(i)));
                        }
                        adapter.current_page++;
                        adapter.notifyDataSetChanged();
                        adapter.isUploading = false;
                        // Once the new items are bound, regainFocus puts focus back on
                        // current_position 50 ms later, retrying until that item has a view
                        // holder.
                        mHandler.postDelayed(adapter.regainFocus, 50);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onError(Throwable e) {
                    adapter.isUploading = false;
                }
            };
            // Uses the same "programs" versus films choice as the first-page load in getView.
            if ("programs".equals(request)){
                api.getLatestPrograms(adapter.current_page)
                        .subscribeOn(Schedulers.io())
                        .subscribe(o);
            }else{
                api.getLatestFilms(adapter.current_page)
                        .subscribeOn(Schedulers.io())
                        .subscribe(o);
            }
        }else {
            DisposableSingleObserver o = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (getContext() == null){
                        return;
                    }
                    try {
                        JSONArray array = jsonObject.getJSONArray("result");
                        for (int i = 0; i < array.length(); i++){
                            adapter.feedItemList.add(new ArchiveItem(array.getJSONObject(i)));
                        }
                        adapter.current_page++;
                        adapter.notifyDataSetChanged();
                        adapter.isUploading = false;
                        mHandler.postDelayed(adapter.regainFocus, 50);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    adapter.isUploading = false;
                }
            };
            // Fetches the next 20 items of category id at the adapter's current_page.
            api.getCategory(request, id, 20, adapter.current_page)
                    .subscribeOn(Schedulers.io())
                    .subscribe(o);

        }
    }
    /**
     * Holds the container, name label and horizontal list of one archive_category_item row, stored
     * as the row view's tag.
     */
    static class ViewHolder {

        LinearLayout container;
        TextView name;
        RecyclerView horizontalScroll;

        public ViewHolder(View view){
            this.container = view.findViewById(R.id.container);
            this.name = view.findViewById(R.id.name);
            this.horizontalScroll = view.findViewById(R.id.horizontalScroll);
        }
    }
}
