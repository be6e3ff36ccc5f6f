// Stands in for the support library's LinearLayoutManager: answers with the positions of the ListView-based RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

    // Set by RecyclerView.setLayoutManager.
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        // Before setLayoutManager this stub throws; the library returns -1.
        int top = recyclerView.getPaddingTop();
        int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return recyclerView.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    public void scrollToPosition(int position) {
        recyclerView.setSelection(position);
    }
}
