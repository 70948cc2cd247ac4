/*
 * Supplies the rows of a side menu owned by MainActivity. Each string becomes a row whose icon is
 * chosen by its position, and whose container handles focus and D-pad keys. getView reuses a
 * recycled row through the ViewHolder kept in its tag, then binds the label and icon. It also
 * installs listeners that highlight the focused row, record it in the activity's lastMenuFocus and
 * expand a minimized menu. Up on the first row and down on the last row move focus out of the
 * list, and the first and last containers are remembered for other code to fetch.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

public class MenuItemAdapter extends ArrayAdapter<String> {
    /**
     * Container of the row bound to position 0, refreshed each time that position is bound; null
     * until then.
     */
    View firstElement;
    /**
     * Container of the row bound to the last position, set the same way as firstElement.
     */
    View lastElement;
    MainActivity activity;
    public MenuItemAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
        // The cast means the adapter can only be built with a MainActivity context; any other
        // Context throws ClassCastException here.
        activity = (MainActivity)context;
    }

    static class ViewHolder {

        @BindView(R.id.text) TextView text;
        @BindView(R.id.icon) ImageView icon;
        @BindView(R.id.focusable) RelativeLayout focusable;
        @BindView(R.id.container) RelativeLayout container;

        /**
         * Fills the four annotated fields from view, so the menu_item layout must hold all four
         * ids.
         */
        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final String item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder holder;
        // A recycled row already carries the ViewHolder stored when it was inflated, so the view
        // lookups are skipped.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        // Populate the data into the template view using the data object

        switch (position){
            // Icons follow positions, not the strings, so the objects array must be ordered to
            // match: position 0 gets search and 9 gets history. Positions past 9 keep the layout's
            // icon or the one left by the row's previous use.
            case 0:{
                holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.search));
                break;
            }
            case 1:{
                holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.home));
                break;
            }
            case 2:{
                holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.programs));
                break;
            }
            case 3:{
                holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.on_air));
                break;
            }
            case 4:{
                holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.zvezda_plus));
                break;
            }
            case 5:{
                holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.broadcasts));
                break;
            }
            case 6:{
                holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.news));
                break;
            }
            case 7:{
                holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.films));
                break;
            }
            case 8:{
                holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.radio_icon));
                break;
            }
            case 9:{
                holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.history));
                break;
            }
        }
        holder.text.setText(item);
        // Listeners are set again on every bind, so the captured holder and position always belong
        // to the current row and replace those from the row's previous use.
        holder.container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    holder.focusable.setBackgroundColor(getContext().getResources().getColor(R.color.MenuFocus));
                    // Remembering the container lets other screens send focus back to this row, as
                    // SearchArchiveItemAdapter does on D-pad left from its first card.
                    activity.lastMenuFocus = holder.container;
                    if(activity.menuMinimized) activity.maximizeMenu();
                }
                else {
                    holder.focusable.setBackground(null);
                }
            }
        });
        holder.container.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled; key-up and other actions return false and fall through
                // to normal focus search.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Returning true consumes the key so the list does not also move focus. With
                    // 10 items, up on row 0 goes to exitFocusable and down on row 9 goes to
                    // profileFocusable.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP && position == 0) {
                        activity.findViewById(R.id.exitFocusable).requestFocus();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && position == getCount() - 1) {
                        activity.findViewById(R.id.profileFocusable).requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        // These are set only while binding, so getFirstElement and getLastElement return null
        // until those rows have been shown.
        if(position == 0) firstElement = holder.container;
        if(position == getCount() - 1) lastElement = holder.container;
        // Return the completed view to render on screen
        return convertView;
    }

    public View getLastElement(){return  lastElement;}
    public View getFirstElement(){return  firstElement;}
}
