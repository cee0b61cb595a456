// Stand-in for BaseRecyclerViewAdapterHelper 2.x: an adapter whose rows use the layout registered for their item type.
package com.chad.library.adapter.base;

import android.util.SparseIntArray;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import java.util.List;

public abstract class BaseMultiItemQuickAdapter<T extends MultiItemEntity, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    private final SparseIntArray layouts = new SparseIntArray();

    public BaseMultiItemQuickAdapter(List<T> data) {
        super(0, data);
    }

    protected void addItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getItemType();
    }

    @Override
    protected int getLayoutId(int viewType) {
        int id = layouts.get(viewType, 0);
        // This stub throws here; the library returns -404 for an unregistered type, which then
        // fails when it is inflated.
        if (id == 0) throw new IllegalStateException("No layout added for item type " + viewType);
        return id;
    }
}
