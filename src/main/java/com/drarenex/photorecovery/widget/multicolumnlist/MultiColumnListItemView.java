/*
 * Holds one row as a horizontal LinearLayout whose cells are created once by an ItemViewFactory
 * and then rebound to new items as the list recycles the row. Each cell keeps its column index in
 * a keyed tag. Click and long-click handlers add that index to the row's current startIndex, so
 * they report the item index of whatever was last bound. Listeners are read at click time and may
 * be set after construction.
 */
package com.drarenex.photorecovery.widget.multicolumnlist;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class MultiColumnListItemView extends LinearLayout {
    private ItemClickListener itemClickListener;
    /**
     * First item index of the row, set by bindData and read on every click.
     */
    private int startIndex = 0;

    public interface ItemClickListener{
         void onItemClick(View view, int position);
     }

     public interface ItemLongClickListener{
         boolean onItemLongClick(View view, int position);
     }

     private ItemLongClickListener itemLongClickListener;

      private ItemViewFactory viewFactory;
      /**
       * createView runs once per column at construction; bindView runs on every bindData call for
       * each non-null cell.
       */
      public interface ItemViewFactory{
          View createView();
          void bindView(View view, int position, Object object);
      }

      public MultiColumnListItemView(Context ctx, int columnCount, int columnWidth, int spacing,
                                     ItemViewFactory viewFactory){
          super(ctx);
          this.viewFactory = viewFactory;
          addColumns(columnCount, columnWidth, spacing);
      }

      /**
       * Each cell gets a left margin of spacing and the last also a right one, so a row has
       * columnCount + 1 horizontal gaps, matching the adapter's width formula.
       */
      private void addColumns(int columnCount, int columnWidth, int spacing){
          this.setOrientation(HORIZONTAL);
          for (int i = 0; i < columnCount; i++) {
              LayoutParams params = new LayoutParams(columnWidth, LayoutParams.MATCH_PARENT);
              // Weight 1 shares any width left over after the fixed column widths equally among
              // the cells.
              params.weight = 1;
              if(i != columnCount - 1 ){
                  params.setMargins(spacing, 0, 0, 0);
              }else{
                  params.setMargins(spacing, 0, spacing, 0);
              }
              // Spacing above each row also separates consecutive rows vertically.
              params.topMargin = spacing;
              try {

                  View view = viewFactory.createView();
                  // the column index inside the row is kept in the view's tag
                  view.setTag(-10001, i);
                   addView(view, i, params);

                  view.setOnClickListener(new OnClickListener() {
                      @Override
                      public void onClick(View view) {
                          if(null != itemClickListener){
                              // With startIndex 6, the cell tagged 2 reports item 8.
                              itemClickListener.onItemClick(view, startIndex + (int)view.getTag(-10001));
                          }
                      }
                  });
                  view.setOnLongClickListener(new OnLongClickListener() {
                      @Override
                      public boolean onLongClick(View view) {
                          if(null !=  itemLongClickListener){
                              return  itemLongClickListener.onItemLongClick(view, startIndex + (int)view.getTag(-10001));
                          }
                          return false;
                      }
                  });
              }catch (Exception e){
              }
          }
      }

      public void bindData(int startIndex, Object[] data){
          this.startIndex = startIndex;
          // If data has more entries than there are cells, getChildAt returns null and the extra
          // entries are skipped.
          for (int i = 0; i < data.length; i++) {
              View cell = getChildAt(i);
              if (cell != null) {
                  if (data[i] != null) {
                      Object itemData = data[i];
                      cell.setVisibility(View.VISIBLE);
                      // The position given to bindView is the item index, not the column.
                      viewFactory.bindView(cell, startIndex + i, itemData);
                  } else {
                      // INVISIBLE rather than GONE keeps the empty cell's space, so the cells in a
                      // short last row stay aligned with the columns above.
                      cell.setVisibility(View.INVISIBLE);
                  }
              }

          }

      }

      public void setOnItemClickListener(ItemClickListener listener){
          this.itemClickListener = listener;
      }

      public void setOnItemLongClickListener(ItemLongClickListener listener){
          this .itemLongClickListener = listener;
      }
}
