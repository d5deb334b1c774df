/*
 * Backs a spinner-style sort and filter menu. The closed spinner shows only a sort icon the height
 * of the action bar. The open list shows four rows. Rows 0 and 1 pick one of two sort modes
 * through sortFilterTime. Rows 2 and 3 toggle `filter` between 0 (off), 1 and 2, so at most one
 * filter is on at a time. onClick only changes this state. The rows show the new state only when
 * getDropDownView runs again.
 */
package com.synera.cards.merchant.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synera.cards.merchant.R;

public class MenuAdapter extends ArrayAdapter<String> {
    /**
     * These English texts are placeholders. The constructor overwrites all four with localized
     * strings, and the array length of 4 sets getCount.
     */
    private String[] items = { "Time received", "Unread messages", "Ongoing cases only", "Closed case only" };
    /**
     * Only entries 0 and 1 are read. Rows 2 and 3 choose between the two check drawables directly,
     * based on `filter`.
     */
    private final int[] icons = { R.drawable.ic_time, R.drawable.ic_unread, R.drawable.ic_check, R.drawable.ic_check_white };

    /**
     * When true, row 0 is the active sort; when false, row 1 is.
     */
    public boolean sortFilterTime = true;
    /**
     * 0 means no filter, 1 means row 2 is active and 2 means row 3 is active.
     */
    public int filter = 0;
    private Context mContext;
    private Activity mActivity;
    /**
     * Nothing in this class changes this value, so whoever uses the adapter must set it to move
     * the grey highlight.
     */
    public int currentSelected = 0;


    public MenuAdapter(Context context, Activity activity) {
        // Resource id 0 is passed because every row view is built by hand here, and there is no
        // backing list, so getCount and getItem are overridden.
        super(context, 0);
        mContext = context;
        mActivity = activity;
        items[0] = context.getString(R.string.helpdesk_time_received);
        items[1] = context.getString(R.string.helpdesk_unread_messages);
        items[2] = context.getString(R.string.helpdesk_ongoing_cases_only);
        items[3] = context.getString(R.string.helpdesk_closed_case_only);
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public String getItem(final int position) {
        return items[position];
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_helpdesk_menu, parent, false);
        }
        convertView.setTag(position);

        TextView textView = ((TextView) convertView.findViewById(R.id.menu_text));
        textView.setTextColor(Color.BLACK);
        textView.setText(items[position]);

        // The selected state is only ever set to true, and only on the row that matches the
        // current sort mode.
        if (position == 0 && sortFilterTime) {
            convertView.setSelected(true);
        } else if (position == 1 && !sortFilterTime) {
            convertView.setSelected(true);
        }

        if (position == currentSelected) {
            textView.setBackgroundColor(Color.LTGRAY);
        } else {
            textView.setBackgroundColor(Color.TRANSPARENT);
        }

        // For filter == 1, row 2 gets ic_check and row 3 gets ic_check_white; for filter == 0,
        // both filter rows get the white check.
        if (position < 2) {
            textView.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
        } else if (position == 2) {
            if (filter == 1) {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_white, 0, 0, 0);
            }
        } else if (position == 3) {
            if (filter == 2) {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_white, 0, 0, 0);
            }
        }

        // Only row 2, the first filter row, shows its divider view.
        boolean divider = position == 2;

        convertView.findViewById(R.id.menu_divider).setVisibility(divider ? View.VISIBLE : View.GONE);
        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new icon view is built on every call, ignoring position and convertView, so the closed
        // spinner looks the same whichever row is chosen.
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.ic_action_sort);
        // The icon is a square with the action bar height as its side; if the theme lacks the
        // attribute, the size becomes 0.
        int actionbarSize = getDimensionFromAttribute(android.R.attr.actionBarSize);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(actionbarSize, actionbarSize));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setBackgroundResource(getResIdFromAttribute(R.attr.selectableItemBackground));
        return imageView;
    }

    public int getResIdFromAttribute(int attr) {

        if (attr == 0) {
            return 0;
        }
        TypedValue typedValue = new TypedValue();
        // The return value is ignored, so an unresolved attribute leaves resourceId at the
        // TypedValue default of 0.
        mActivity.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.resourceId;
    }


    public int getDimensionFromAttribute(int attr) {
        TypedValue typedValue = new TypedValue();
        if (mContext.getTheme().resolveAttribute(attr, typedValue, true)) {
            // Converts the theme's complex dimension to pixels; for example, 56dp at density 2.0
            // gives 112 px.
            return TypedValue.complexToDimensionPixelSize(typedValue.data, mContext.getResources().getDisplayMetrics());
        }
        return 0;
    }


    /**
     * Tapping row 3 while filter is 1 switches straight to 2. Tapping row 2 again while filter is
     * 1 clears it to 0. Any position above 2 is treated as row 3.
     */
    public void onClick(int position) {

        if (position == 0) {
            sortFilterTime = true;
        } else if (position == 1) {
            sortFilterTime = false;
        } else if (position == 2) {
            if (filter == 1) {
                filter = 0;
            } else {
                filter = 1;
            }
        } else {
            if (filter == 2) {
                filter = 0;
            } else {
                filter = 2;
            }
        }

    }

}
