/*
 * Lays out a flat list of items as rows of a ListView, with each row holding a fixed number of
 * equal-width cells. getCount reports rows, not items. getView slices out the items for one row
 * and passes them to a MultiColumnListItemView, which calls back into the subclass's createView
 * and bindView for each cell. Cell clicks arrive as item indexes and go to the listeners set here.
 * Spacing and column width in pixels are derived from the screen width when the adapter is
 * constructed.
 */
package com.drarenex.photorecovery.widget.multicolumnlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.blankj.utilcode.util.ScreenUtils;

public abstract class MultiColumnListAdapter extends BaseAdapter {

    private  static String TAG = MultiColumnListAdapter.class.getSimpleName();
    protected int columnCount = 3;
    protected int spacingDp = 1;
    protected int spacing;
    /**
     * Placeholder only; calculateSizes overwrites it from the screen width.
     */
    protected int columnWidth = 1;
    /**
     * Used as the height of every row's layout params.
     */
    protected int rowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    private AdapterView.OnItemClickListener onItemClickListener;
    private MultiColumnListItemView.ItemLongClickListener onItemLongClickListener;

    private ListView listView;

    public MultiColumnListAdapter(ListView listView) {
        super();
        this.listView = listView;
        // Sizes are computed from columnCount and spacingDp as they stand here, so a subclass that
        // changes either after super() has to call calculateSizes again.
        calculateSizes();
    }

    private View createItemView(ViewGroup parent) {
        MultiColumnListItemView result = new MultiColumnListItemView(parent.getContext(),
                columnCount, columnWidth, spacing, new MultiColumnListItemView.ItemViewFactory() {
            @Override
            public void bindView(View view, int position, Object object) {
                MultiColumnListAdapter.this.bindView(view, position, object);
            }

            @Override
            public View createView() {
                return MultiColumnListAdapter.this.createView(listView.getContext());
            }
        });
        result.setOnItemClickListener(new MultiColumnListItemView.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if(null != onItemClickListener){
                    // The position passed on is the item index, not the row index, and the id is
                    // always 0.
                    onItemClickListener.onItemClick(listView, view, position, 0);
                }
            }
        });

        result.setOnItemLongClickListener(new MultiColumnListItemView.ItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
               if(null != onItemLongClickListener){
                   return onItemLongClickListener.onItemLongClick(view, position);
               }
               return false;
            }
        });
        // AbsListView.LayoutParams is the params type a ListView expects on its children.
        result.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        return result;
    }

    protected abstract int getItemCount();

    protected abstract View createView(Context ctx);

    protected abstract void bindView(View view, int position, Object itemData);

    private float dpToPx(Context context, float dp) {
        // The added 0.5 makes the later int cast round to nearest instead of truncating.
        return dp * context.getResources().getDisplayMetrics().density + 0.5f;
    }

    protected void calculateSizes() {
        spacing = (int) dpToPx(listView.getContext(), spacingDp);
        // Leaves one gap before each column plus one after the last, e.g. width 1080 px, density
        // 3: spacing (int)3.5 = 3, columnWidth (1080 - 4*3) / 3 = 356.
        columnWidth = (ScreenUtils.getScreenWidth() - ((columnCount + 1) * spacing)) / columnCount;
    }

    @Override
    public int getCount() {
        int itemCount = getItemCount();
        // Integer ceiling of items per row, e.g. 7 items and 3 columns give 2 + 1 = 3 rows.
        return (itemCount % columnCount != 0) ? (itemCount / columnCount + 1) : itemCount
                / columnCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the cells it was built with, so columnCount must stay fixed once
        // rows exist.
        if (convertView == null) {
            convertView = createItemView(parent);
        }
        int columnCount = MultiColumnListAdapter.this.columnCount;
        int startIndex = position * columnCount;
        Object[] data = new Object[columnCount];
        // the last row may be partly filled; its remaining cells stay null and are hidden
        int count = columnCount;
        if (position == getCount() - 1 && getItemCount() % columnCount != 0)
            count = getItemCount() % columnCount;
        for (int i = 0; i < count; i++) {
            // getItem is called with item indexes, so subclasses index it by item, not by row.
            data[i] = getItem(startIndex + i);
        }
        ((MultiColumnListItemView) convertView).bindData(startIndex, data);

        return convertView;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(MultiColumnListItemView.ItemLongClickListener listener){
        this.onItemLongClickListener = listener;
    }
}
