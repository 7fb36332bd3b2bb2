// Stand-in for the support library's LinearLayoutManager: scrolls the stand-in RecyclerView's
// rows and finds the first one in full view.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Drops it if unattached or out of range; the library keeps it pending till next layout.
        if (recyclerView != null && position >= 0 && position < recyclerView.rows.getChildCount()) {
            recyclerView.scrollTo(0, recyclerView.rows.getChildAt(position).getTop());
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int position = 0; position < recyclerView.rows.getChildCount(); position++) {
                View row = recyclerView.rows.getChildAt(position);
                if (row.getTop() >= top && row.getBottom() <= bottom) {
                    return position;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
