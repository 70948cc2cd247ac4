/*
 * Feeds a vertical list whose rows are archive categories, each showing a title and a horizontal
 * RecyclerView of items. getView builds a fresh item adapter for the row and requests its first
 * page, either from the latest-programs or latest-films endpoint for the "new" category, or from
 * the category endpoint otherwise. uploadMore appends later pages to a row's item adapter and
 * restores focus through the adapter's regainFocus runnable, posted on the shared mHandler. Row 0
 * alone shows and hides the activity's progress bar, and, when a fragment is opening, it takes
 * focus after its first page loads.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.ApiZvezdatv;
import ru.pelvitra.zvezdatv.Data.ArchiveCategory;
import ru.pelvitra.zvezdatv.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.Fragments.ProgramsFragment;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

public class ArchiveCategoryAdapter extends ArrayAdapter<ArchiveCategory> {
    /**
     * Section path: "programs" makes "new" rows use the latest-programs call; any other value uses
     * latest films. It is also the prefix of category URLs.
     */
    String request = "";

    public ArchiveCategoryAdapter(Context context, int resource, ArrayList<ArchiveCategory> objects, ProgramsFragment fragment, String request) {
        super(context, resource, objects);
        this.request = request;
        // The same list the base adapter shows, kept so an empty "new" row can remove its category
        // from it.
        this.objects = objects;
        this.fragment = fragment;
    }

    /**
     * fragment stays null here, so row 0 skips the isOpening focus step once its first page arrives.
     */
    public ArchiveCategoryAdapter(Context context, int resource, ArrayList<ArchiveCategory> objects, String request) {
        super(context, resource, objects);
        this.request = request;
        this.objects = objects;
    }


    /**
     * Each call, including one for a recycled row, creates a new item list and item adapter and
     * sends a new first-page request; reusing the holder only saves inflating the layout.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ArchiveCategory category = getItem(position);
        float dp = getContext().getResources().getDisplayMetrics().density;

        ViewHolder holder;

        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.archive_category_item, parent, false);
            holder  = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        if(position == 0){
            holder.container.setPadding(0, 0, 0, 0);
        }else{
            holder.container.setPadding(0, 0, 0, 0);
        }

        Point p = new Point();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getSize(p);
        int width = p.x;
        int height = p.y;

        // This overrides the padding set above: the last row gets a 200dp bottom margin and the
        // others 18dp. At density 2.0 that is 400px versus 36px.
        if(position == getCount() - 1){
            holder.container.setPadding(0, 0, 0, (int)(200 * dp));
        }else{
            holder.container.setPadding(0, 0, 0, (int)(18 * dp));
        }

        holder.name.setText(category.name);

        final ArrayList<ArchiveItem> feedItemList = new ArrayList<>();
        final ArchiveItemAdapter adapter = new ArchiveItemAdapter(getContext(), feedItemList, fragment, holder.horizontalScroll);

        if(position == getCount() - 1){
            adapter.setBlockScrollDown(true);
        }

        adapter.setCategoryId(category.id);
        adapter.setParentAdapter(this);

        final ViewHolder holder1 = holder;
        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());

        // keeps retrying until the item at current_position has been laid out
        adapter.regainFocus = new Runnable() {
            @Override
            public void run() {
                if(holder1.horizontalScroll.findViewHolderForAdapterPosition(adapter.current_position) != null)
                    holder1.horizontalScroll.findViewHolderForAdapterPosition(adapter.current_position).itemView.requestFocus();
                else
                    mHandler.postDelayed(adapter.regainFocus, 50);
            }
        };

        feedItemList.clear();

        // "new" is not fetched by id; it maps to the latest-items endpoints, and only this branch
        // removes a row that comes back empty.
        if(category.id.equals("new")) {
            // Only row 0 drives the progress bar. It is hidden from onSuccess or onError.
            if(position == 0){
                ((MainActivity)getContext()).showProgressBar();
            }

            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (getContext() == null) return;
                    try {
                        JSONArray array = result.getJSONArray("result");

                        for (int i = 0; i < array.length(); i++) {
                            feedItemList.add(new ArchiveItem(array.getJSONObject(i)));
                        }

                        // An empty "new" page hides the row and removes its category from objects,
                        // and notifyDataSetChanged then redraws the list without it, moving later
                        // rows up one position.
                        if(feedItemList.size() == 0){
                            holder1.container.setVisibility(View.GONE);
                            objects.remove(category);
                            notifyDataSetChanged();
                        }

                        // current_page is advanced only after the items are added, so the next
                        // uploadMore asks for the following page. maxLength takes the total count
                        // from "options"; if that key is missing, the page has already been
                        // advanced.
                        adapter.notifyDataSetChanged();
                        adapter.current_page++;
                        adapter.maxLength = result.getJSONObject("options").getInt("count");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // This runs outside the try block, so row 0 hides the progress bar even when
                    // parsing fails. Clearing isOpening means the focus request happens once per
                    // opening, not on every later redraw of row 0.
                    if(position == 0){
                        ((MainActivity)getContext()).hideProgressBar();

                        if(fragment != null && fragment.isOpening){
                            // The 50ms delay gives the horizontal list time to lay out its new
                            // items before it asks for focus.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    holder1.horizontalScroll.requestFocus();
                                }
                            }, 50);

                            fragment.isOpening = false;
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    if(position == 0 && getContext() != null){
                        ((MainActivity)getContext()).hideProgressBar();
                    }
                }
            };

            // The request URL recorded on the item adapter matches the endpoint used:
            // "programs/?tree=child" for programs, "films-online/" for everything else.
            if("programs".equals(request)){
                adapter.setRequestURL("programs/?tree=child");
                api.getLatestPrograms(adapter.current_page)
                        .subscribeOn(Schedulers.io())
                        .subscribe(observer);
            }else{
                adapter.setRequestURL("films-online/");
                api.getLatestFilms(adapter.current_page)
                        .subscribeOn(Schedulers.io())
                        .subscribe(observer);
            }
        }else{
            if(position == 0){
                ((MainActivity)getContext()).showProgressBar();
            }

            // For example, request "programs" and category id "12" give "programs/r/12".
            adapter.setRequestURL(request + "/r/" + category.id);

            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {

                    if (getContext() == null) return;

                    try {
                        JSONArray array = result.getJSONArray("result");

                        for (int i = 0; i < array.length(); i++) {
                            feedItemList.add(new ArchiveItem(array.getJSONObject(i)));
                        }

                        adapter.notifyDataSetChanged();
                        adapter.current_page++;
                        // Unlike the "new" branch, an empty page here leaves the row visible.
                        adapter.maxLength = result.getJSONObject("options").getInt("count");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if(position == 0){
                        ((MainActivity)getContext()).hideProgressBar();

                        if(fragment != null && fragment.isOpening){
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    holder1.horizontalScroll.requestFocus();
                                }
                            }, 50);

                            fragment.isOpening = false;
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    if(position == 0 && getContext() != null){
                        ((MainActivity)getContext()).hideProgressBar();
                    }
                }
            };

            // Pages hold 20 items; the page number comes from the new adapter's current_page, so a
            // fresh row asks for its starting page again.
            api.getCategory(request, category.id, 20, adapter.current_page)
                    .subscribeOn(Schedulers.io())
                    .subscribe(observer);
        }

        // A new horizontal layout manager is set on every call, because each call also installs a
        // new item adapter.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        holder.horizontalScroll.setLayoutManager(layoutManager);
        holder.horizontalScroll.setAdapter(adapter);

        holder.horizontalScroll.invalidate();

        // Returning false lets the row's default key handling and the focused child process the
        // key; the listener only logs the row position.
        holder.container.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.e("CATEGORY", "ONKEY " + String.valueOf(position));
                return false;
            }
        });
        return convertView;
    }

    /**
     * Bound to the Looper of the thread that constructs this adapter; every delayed focus step and
     * regainFocus retry is posted through it.
     */
    Handler mHandler = new Handler();
    ArrayList<ArchiveCategory> objects;
    /**
     * Null when the second constructor is used, which turns off the opening focus step.
     */
    ProgramsFragment fragment;

    /**
     * Appends the next page to an existing row. isUploading is cleared once the response has
     * been handled, whether it parsed, was malformed or failed.
     */
    public void uploadMore(final ArchiveItemAdapter adapter, String categoryId){
        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
        // Set before the request is sent, so the flag is already raised while the page is in
        // flight.
        adapter.isUploading = true;

        // Same endpoint choice as getView, but this path neither updates maxLength nor removes a
        // row that comes back empty.
        if(categoryId.equals("new")) {
            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {

                    if (getContext() == null) return;

                    try {
                        JSONArray array = result.getJSONArray("result");

                        for (int i = 0; i < array.length(); i++) {
                            adapter.feedItemList.add(new ArchiveItem(array.getJSONObject(i)));
                        }

                        // The page is advanced before the redraw, and regainFocus is posted
                        // afterwards so focus returns to current_position once the new items are
                        // laid out.
                        adapter.current_page++;
                        adapter.notifyDataSetChanged();
                        mHandler.postDelayed(adapter.regainFocus, 50);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    adapter.isUploading = false;
                }

                @Override
                public void onError(Throwable e) {
                    adapter.isUploading = false;
                }
            };

            if("programs".equals(request)){
                api.getLatestPrograms(adapter.current_page)
                        .subscribeOn(Schedulers.io())
                        .subscribe(observer);
            }else{
                api.getLatestFilms(adapter.current_page)
                        .subscribeOn(Schedulers.io())
                        .subscribe(observer);
            }
        }else{
            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {

                    if (getContext() == null) return;

                    try {
                        JSONArray array = result.getJSONArray("result");

                        for (int i = 0; i < array.length(); i++) {
                            adapter.feedItemList.add(new ArchiveItem(array.getJSONObject(i)));
                        }

                        // Same order as the "new" branch: append, advance the page, redraw, then
                        // post the focus restore.
                        adapter.current_page++;
                        adapter.notifyDataSetChanged();
                        mHandler.postDelayed(adapter.regainFocus, 50);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    adapter.isUploading = false;
                }

                @Override
                public void onError(Throwable e) {
                    Log.e("UPLOAD", "FINISHED");
                    adapter.isUploading = false;
                }
            };

            // Requests the next page of 20 items from the category endpoint, using the page number
            // advanced by the previous load.
            api.getCategory(request, categoryId, 20, adapter.current_page)
                    .subscribeOn(Schedulers.io())
                    .subscribe(observer);
        }
    }

    /**
     * Stored as the row view's tag, so getView can reuse its bound views when Android passes the
     * row back as convertView.
     */
    static class ViewHolder{
        @BindView(R.id.container)
        LinearLayout container;
        @BindView(R.id.name)
        TextView name;
        @BindView(R.id.horizontalScroll)
        RecyclerView horizontalScroll;

        public ViewHolder(View view){
            ButterKnife.bind(this, view);
        }
    }
}
