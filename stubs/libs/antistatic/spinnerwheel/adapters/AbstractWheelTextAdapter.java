/*
 * Working replacement of the android-spinnerwheel library (not served by any registry), written
 * from the app's calls: an adapter whose items are shown as text unless getItem is overridden.
 */
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {
    protected Context context;
    protected LayoutInflater inflater;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView view = new TextView(context);
        view.setText(getItemText(index));
        return view;
    }
}
