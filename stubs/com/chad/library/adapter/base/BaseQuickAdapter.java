// Stand-in for BaseRecyclerViewAdapterHelper 2.x: a RecyclerView adapter over a list, binding rows through convert().
package com.chad.library.adapter.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * There is no header, footer, empty view, load-more or item animation, all of which the library's
 * adapter supports.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    protected int mLayoutResId;
    protected List<T> mData;

    public BaseQuickAdapter(int layoutResId) {
        this(layoutResId, null);
    }

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        mLayoutResId = layoutResId;
        mData = asMutable(data);
    }

    /** Keeps a caller's ArrayList (so both see changes); copies other lists, which may be read-only. */
    private List<T> asMutable(List<T> data) {
        if (data == null) return new ArrayList<>();
        // The library keeps any given list as it is, so copying a non-ArrayList happens only in
        // this stub.
        return data instanceof ArrayList ? data : new ArrayList<>(data);
    }

    protected abstract void convert(K helper, T item);

    public void setNewData(List<T> data) {
        mData = asMutable(data);
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return mData;
    }

    public T getItem(int position) {
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    public void addData(T data) {
        mData.add(data);
        notifyItemInserted(mData.size() - 1);
    }

    public void addData(int position, T data) {
        mData.add(position, data);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, mData.size() - position);
    }

    public void addData(int position, Collection<? extends T> newData) {
        mData.addAll(position, newData);
        notifyItemRangeInserted(position, newData.size());
        notifyItemRangeChanged(position, mData.size() - position);
    }

    public void remove(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mData.size() - position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    protected int getLayoutId(int viewType) {
        return mLayoutResId;
    }

    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
        return createViewHolder(view);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        convert(holder, getItem(position));
    }

    /** Creates K from the subclass's type argument when it is a BaseViewHolder subclass, else a BaseViewHolder. */
    @SuppressWarnings("unchecked")
    protected K createViewHolder(View view) {
        Class<?> holderClass = BaseViewHolder.class;
        for (Class<?> z = getClass(); z != null && holderClass == BaseViewHolder.class; z = z.getSuperclass()) {
            Type type = z.getGenericSuperclass();
            if (!(type instanceof ParameterizedType)) continue;
            for (Type arg : ((ParameterizedType) type).getActualTypeArguments()) {
                if (arg instanceof Class && BaseViewHolder.class.isAssignableFrom((Class<?>) arg)) {
                    holderClass = (Class<?>) arg;
                    break;
                }
            }
        }
        if (holderClass == BaseViewHolder.class) return (K) new BaseViewHolder(view);
        try {
            Constructor<?> c = holderClass.getDeclaredConstructor(View.class);
            c.setAccessible(true);
            return (K) c.newInstance(view);
        } catch (ReflectiveOperationException e) {
            // The library falls back to a plain BaseViewHolder when it cannot build K; this stub
            // throws instead.
            throw new IllegalStateException("Cannot create " + holderClass.getName() + "(View)", e);
        }
    }
}
