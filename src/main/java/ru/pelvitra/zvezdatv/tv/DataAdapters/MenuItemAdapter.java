/*
 * Builds the rows of the side navigation menu from a string array. Each row's icon is picked by
 * its position, and its focus and key events are wired into MainActivity. A focused row is
 * highlighted, recorded as the activity's lastMenuFocus, and expands the menu if it was minimized.
 * Up from the first row and down from the last row move focus to the exit and profile controls.
 * The first and last row containers are kept for getFirstElement and getLastElement.
 */
package ru.pelvitra.zvezdatv.tv.DataAdapters;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.tv.MainActivity;

public class MenuItemAdapter extends ArrayAdapter<String> {


    MainActivity activity;
    View firstElement, lastElement;

    public MenuItemAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
        // The context must be a MainActivity; any other context makes this cast throw
        // ClassCastException.
        activity = (MainActivity)context;


    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String item = getItem(position);

        final ViewHolder holder;

        // A recycled row keeps its ViewHolder in the view tag, so findViewById runs only when a
        // new row is inflated.
        if (convertView != null) {

            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.menu_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        // Icons are fixed for positions 0 to 9; a row at any other position keeps the icon its
        // layout or recycled view already had.
        switch (position) {
            case 0: holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.search)); break;
            case 1: holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.home)); break;
            case 2: holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.programs)); break;
            case 3: holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.on_air)); break;
            case 4: holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.zvezda_plus)); break;
            case 5: holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.broadcasts)); break;
            case 6: holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.news)); break;
            case 7: holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.films)); break;
            case 8: holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.radio_icon)); break;
            case 9: holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.history)); break;

        }

        holder.text.setText(item);

        // Listeners are reattached on every getView because a recycled row may have been bound to
        // another position.
        holder.container.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                holder.focusable.setBackgroundColor(getContext().getResources().getColor(R.color.MenuFocus));
                activity.lastMenuFocus = holder.container;
                if(activity.menuMinimized) {
                    activity.maximizeMenu();
                }
            } else {
                holder.focusable.setBackground(null);
            }
        });

        holder.container.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // Up on the first row jumps to exitFocusable and down on the last row to
                    // profileFocusable. Any other key returns false so normal focus search runs.
                    if(position == 0){activity.findViewById(R.id.exitFocusable).requestFocus(); return true;}
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (position == getCount()-1){activity.findViewById(R.id.profileFocusable).requestFocus(); return true;}
                }
            }
            return false;
        });

        // Both references are updated only when those positions are bound, so they stay null until
        // the first or last row has been shown.
        if(position==0) firstElement = holder.container;
        if(position==getCount()-1) lastElement = holder.container;
        return convertView;
    }

    public View getLastElement(){
        return lastElement;
    }

    public View getFirstElement(){
        return firstElement;
    }


    static class ViewHolder {
        TextView text;
        ImageView icon;
        RelativeLayout focusable, container;

        public ViewHolder(View view) {
            text = view.findViewById(R.id.text);
            icon = view.findViewById(R.id.icon);
            focusable = view.findViewById(R.id.focusable);
            container = view.findViewById(R.id.container);
        }
    }
}
