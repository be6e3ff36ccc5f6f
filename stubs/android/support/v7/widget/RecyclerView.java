// Stands in for the support library's RecyclerView, built on the framework's ListView.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Extends ListView, unlike the support library's RecyclerView, which extends ViewGroup; rows come
 * from Adapter.getView below.
 */
public class RecyclerView extends ListView {

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // A ListView measures its rows itself; the hint has nothing to change here.
    }

    /**
     * Only stores the link, whereas the support library's RecyclerView lays out its rows through
     * the manager.
     */
    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public void setAdapter(Adapter<?> adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public Adapter<?> getAdapter() {
        return (Adapter<?>) super.getAdapter();
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            VH holder;
            if (convertView == null) {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                holder.itemView.setTag(holder);
            } else {
                holder = (VH) convertView.getTag();
            }
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
