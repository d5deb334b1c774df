/*
 * Shows a list in a RecyclerView with an extra loading row while more pages may come. The loading
 * row sits after the last item normally, or at position 0 in revert mode, which shifts item
 * positions by one. Item view types and holders come from an EndlessFactory, and type 0 is kept
 * for the loading row. Callers append pages with addData or put single items in front with addNew,
 * and the done flag removes the loading row.
 */
package com.synera.endlessrecyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

@SuppressWarnings("ALL")
public class EndlessAdapter<T, H extends EndlessHolder<T>> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Factory types must be at least 1, because 0 renders as the loading row and, with a layout
     * array, type n inflates mLayoutIds[n-1].
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;

    private boolean isDone = false;
    private boolean isRevert = false;
    /**
     * The caller's list itself is kept, and addNew and addData change it in place.
     */
    public List<T> data;

    private int mLayoutId;
    private int[] mLayoutIds;
    private EndlessFactory<H, T> mFactory;


    public EndlessAdapter(List<T> initdata, EndlessFactory<H, T> factory, int layoutId) {
        data = initdata;
        this.mLayoutId = layoutId;
        this.mFactory = factory;
    }

    public EndlessAdapter(List<T> initdata, EndlessFactory<H, T> factory, int[] layoutId) {
        data = initdata;
        mLayoutIds = layoutId;
        this.mFactory = factory;
    }

    public void setRevert(boolean isRevert) {
        this.isRevert = isRevert;
    }

    public void addNew(T value) {
        // Inserts at the front of the data, so existing items move down by one. In revert mode
        // the progress row keeps position 0, and a first item also brings the progress row.
        data.add(0, value);
        // Going from zero items to one also adds the loading row, so two rows appear and a full
        // refresh is used.
        if (!isDone && data.size() == 1) notifyDataSetChanged();
        else notifyItemInserted(isRevert && !isDone ? 1 : 0);
    }

    public void setDone(boolean isdone) {
        isDone = isdone;
        if(isDone) notifyDataSetChanged();
    }

    /**
     * Uses a full refresh because the new done flag may add or drop the loading row along with the
     * new items.
     */
    public void addData(List<T> ndata, boolean isDone) {
        data.addAll(ndata);
        this.isDone = isDone;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != VIEW_PROG) {
            // In revert mode while loading, row 0 is the loading row, so row p shows data item
            // p-1.
            if(isRevert && !isDone) {
                ((EndlessHolder)holder).setData(data.get(position-1));
            } else {
                ((EndlessHolder)holder).setData(data.get(position));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isDone) {
            return mFactory.getType(data.get(position));
        } else {
            if(isRevert) {
                if (isDone) {
                    return position > 0 ? mFactory.getType(data.get(position)) : VIEW_PROG;
                } else {
                    return position > 0 ? mFactory.getType(data.get(position - 1)) : VIEW_PROG;
                }
            } else {
                // In normal mode the row at index data.size() is the loading row.
                return position < data.size() ? mFactory.getType(data.get(position)) : VIEW_PROG;
            }
        }
    }

    public int getSize() {
        return (data != null && !data.isEmpty()) ? data.size() : 0;
    }

    @Override
    public int getItemCount() {
        int size = getSize();
        // An empty list gets no loading row and shows zero rows, while e.g. 3 items not done give
        // 4 rows.
        if (!isDone && size > 0)
            size++;
        return size;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == VIEW_PROG) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.endless_progress, parent, false);
            return new ProgressHolder(v);
        } else {
            if(mLayoutIds != null && mLayoutIds.length > 0) {
                View v = LayoutInflater.from(parent.getContext()).inflate(mLayoutIds[viewType-1], parent, false);
                return mFactory.create(v);
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
            return mFactory.create(v);
        }
    }

    class ProgressHolder extends RecyclerView.ViewHolder {
        public ProgressHolder(View itemView) {
            super(itemView);
        }
    }

    // DECLARES

    public interface EndlessFactory<M, N> {
        M create(View v);
        int getType(N value);
    }


}
