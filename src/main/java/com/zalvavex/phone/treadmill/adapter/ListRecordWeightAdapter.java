/*
 * Lists recorded weights, one row per map with date, time and weight values. It can show or hide a
 * delete icon on every row at once. The delete flag is shared by all rows, and switching it
 * redraws the list.
 */
package com.zalvavex.phone.treadmill.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ListRecordWeightAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private ArrayList<HashMap<String,Object>> mItemArrayList;
    /**
     * Starts false, so delete icons stay hidden until setIsShowDelete(true) is called.
     */
    private boolean isShowDelete;

    /**
     * This constructor leaves the list and inflater unset. getCount and getView need the
     * two-argument constructor before the adapter is attached to a view.
     */
    public ListRecordWeightAdapter( ){}

    public ListRecordWeightAdapter(final Context context,
                                   final ArrayList<HashMap<String,Object>> itemArrayList ){
        this.context =context;
        this.mItemArrayList =itemArrayList;

        layoutInflater = LayoutInflater.from(this.context);
    }

    public void setIsShowDelete(boolean isShowDelete){
        this.isShowDelete =isShowDelete;
        // A redraw is needed because the flag is applied to icons only inside getView.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItemArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View oneView = view;
        Viewhold oneItem;
        if (oneView == null ){
            oneView =layoutInflater.inflate(R.layout.listrecordweight_item,null );
            oneItem = new Viewhold();
            oneItem.dates_one = (TextView)oneView.findViewById(R.id.dates_one);
            oneItem.time_one = (TextView)oneView.findViewById(R.id.time_one);
            oneItem.weight_of_one= (TextView)oneView.findViewById(R.id.weight_of_one);
            oneItem.delete =(ImageView)oneView.findViewById(R.id.delete);
            oneView.setTag(oneItem);
        }else{
            oneItem =(Viewhold) oneView.getTag();
        }
        // Concatenation with "" turns each Object value into text. A missing key shows as the text
        // null.
        oneItem.dates_one.setText(""+ mItemArrayList.get(position).get("date"));
        oneItem.time_one.setText(""+mItemArrayList.get(position).get("time"));
        oneItem.weight_of_one.setText(""+mItemArrayList.get(position).get("weights"));

        // Visibility is set on every bind so that recycled rows follow the current flag, not the
        // one in force when they were built.
        oneItem.delete.setVisibility(isShowDelete ? View.VISIBLE : View.GONE);
        return oneView;
    }
    private class Viewhold{
        private TextView dates_one;
        private TextView time_one;
        private TextView weight_of_one;
        private ImageView delete;
    }
}
