/*
 * Supplies a spinner wheel with named point entries. generatePointUseItems builds PointItem
 * objects from parallel string arrays, and setPointItem installs them. The wheel then asks for the
 * count, text and row views by index. Rows marked as formula show their unit in parentheses
 * instead of a point figure.
 */
package com.synera.cards.merchant.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.synera.cards.merchant.R;

import java.text.NumberFormat;

public class PointWheelAdapter extends AbstractWheelTextAdapter {
	
	public static class PointItem{
		public String name;
        public String id;
		public int point;
        public boolean isEditable;
        public boolean isFormula;
        public String unit;
	}
	
	public static PointItem[] generatePointUseItems(String[] id,String[]title, String[]point,String[]editable,boolean[]isFormular,String[]unit){
		// A null title gives an empty array. Otherwise id, point and editable are indexed up to
		// title.length, so they must be non-null and at least that long. isFormular and unit may
		// be null.
		int numItem = title!=null?title.length:0;
		PointItem[] pointItems =new PointItem[numItem];

		for( int i =0;i<numItem;i+=1){
			pointItems[i] = new PointItem();
            pointItems[i].id = id[i];
			pointItems[i].name = title[i];
			// parseInt throws on non-numeric text, and the sign is dropped, so "-50" becomes 50.
			int p = Integer.parseInt(point[i]);
			pointItems[i].point = (p>0)?p:-p;
            // Only the exact string "1" marks an item editable.
            pointItems[i].isEditable = editable[i].equals("1");
            if(isFormular!=null)pointItems[i].isFormula=isFormular[i];
            if(unit!=null)pointItems[i].unit=unit[i];
		}
		
		return pointItems;
	}

    private PointItem[] mPointItems;
    public PointWheelAdapter(Context context) {
        super(context);
    }
    
    public void setPointItem(PointItem[] pointItems){
    	mPointItems = pointItems;
    }
    

    @Override
    public CharSequence getItemText(int index) {
        // Every index accessor assumes setPointItem has installed a non-null array and that the
        // index is in range.
        return mPointItems[index].name;
    }
    
    public int getPoint(int index ){
    	 return mPointItems[index].point; 
    }
    
    public String getPointFormat(int index ){
        // Uses the default locale's grouping, for example 12000 becomes "12,000" under a US
        // locale.
        NumberFormat nf=  NumberFormat.getIntegerInstance();
   	 return nf.format( mPointItems[index].point);
   }
    
    public String getName(int index ){
   	 return mPointItems[index].name; 
   }

    public String getId(int index ){
        return mPointItems[index].id;
    }

    public boolean isEditable(int index ){
        return mPointItems[index].isEditable;
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        // A fresh row is inflated on each call and cachedView is ignored.
        View view = inflater.inflate(R.layout.list_wheel_item_point, parent, false);
        final TextView tvName = (TextView) view.findViewById(R.id.tv_name);
        final TextView tvPrice = (TextView) view.findViewById(R.id.tv_price);
        tvName.setText(getName(index));
        if(mPointItems[index].isFormula){
            // A formula item with unit "kg" shows "(kg)".
            tvPrice.setText("("+mPointItems[index].unit+")");
        }else {
            tvPrice.setText(getPointFormat(index));
        }
        return view;
    }

    public PointItem getPointItem(int idx){
        // Returns a new object with only name and point copied, so id, unit and the flags keep
        // their defaults; a null slot yields an item with a null name and point 0.
        PointItem pi = new PointItem();
        if(mPointItems[idx]!=null){
            pi.name=mPointItems[idx].name;
            pi.point=mPointItems[idx].point;
        }

        return pi;
    }

    @Override
    public int getItemsCount() {
        return mPointItems==null?0:mPointItems.length;
    }
}
