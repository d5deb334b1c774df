/*
 * Shows point-history rows from parallel arrays supplied through setData. Each row has a remark, a
 * signed point amount with digit grouping, and a formatted date. The names array sets the row
 * count, capped at 24. The amounts and ats arrays must be at least that long at the same indexes.
 */
package com.synera.cards.merchant.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synera.cards.merchant.R;
import com.synera.cards.merchant.util.DateTimeUtils;

public class PointHistoryAdapter extends BaseAdapter {
    class ViewHolder {
        TextView tvRemark;
        TextView tvPoint;
        TextView tvAt;
    }
    public String names[];
    public int amounts[];
    public int balances[];
    public int ats[];
    private final LayoutInflater mInflater;
    private Activity mActivity;

    /**
     * The parameter order (names, ats, amounts, balances) differs from the field order. The
     * adapter keeps the arrays as given, and notifyDataSetChanged makes the list redraw.
     */
    public void setData(String[] names,int[] ats,int[] amounts,int[] balances){

        this.names=names;
        this.amounts=amounts;
        this.balances=balances;
        this.ats=ats;

        notifyDataSetChanged();
    }

    public PointHistoryAdapter(Activity c) {

        mInflater = (LayoutInflater) c.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mActivity = c;
    }



    public int getCount() {
        if(names==null)return 0;
        // With 30 names this returns 24, with 10 names it returns 10, and with null it returns 0.
        return (names.length<=24)?names.length:24;
    }


    public Object getItem(int position) {

        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Make a view to hold each row.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent; the ViewHolder is stored in the tag so recycled rows skip
            // the findViewById lookups.
            convertView = mInflater.inflate(R.layout.list_item_point,
                    null);
            holder=new ViewHolder();
            holder.tvRemark = (TextView) convertView.findViewById(R.id.tv_remark);
            holder.tvPoint = (TextView) convertView.findViewById(R.id.tv_point);
            holder.tvAt = (TextView) convertView.findViewById(R.id.tv_at);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }

        holder.tvRemark.setText(names[position]);
        // Only positive amounts get a "+" and %,d groups digits: 1500 gives "+1,500", -200 gives
        // "-200" and 0 gives "0".
        holder.tvPoint.setText(String.format("%s%,d",(amounts[position]>0)?"+":"",amounts[position]));
        // The seconds value is widened to long before multiplying, because 1700000000 * 1000 would
        // overflow an int.
        holder.tvAt.setText(DateTimeUtils.unixTimeToFormattedDateTime(((long)ats[position])*1000,mActivity));
        return convertView;
    }



}
