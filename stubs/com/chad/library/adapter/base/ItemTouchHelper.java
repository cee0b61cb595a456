// Stand-in for BaseRecyclerViewAdapterHelper 2.x: its ItemTouchHelper, the androidx one under the library's name.
package com.chad.library.adapter.base;

public class ItemTouchHelper extends androidx.recyclerview.widget.ItemTouchHelper {
    public ItemTouchHelper(Callback callback) {
        super(callback);
    }
}
