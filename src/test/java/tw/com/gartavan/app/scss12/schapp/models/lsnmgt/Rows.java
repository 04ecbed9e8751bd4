/*
 * Gives tests the view for any RecyclerView position without the screen having been laid out at a
 * real size. find walks the view tree depth first for the list whose adapter has a given class,
 * which picks one list out of several. view prefers a real holder from the list, forcing a tall
 * layout when needed. It falls back to a detached holder that the adapter creates and binds.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/** A row of a RecyclerView as its adapter builds and binds it (the list need not be laid out). */
public final class Rows {
    private Rows() {
    }

    /** The RecyclerView under ROOT whose adapter is an ADAPTER (a screen's list beside a tab strip's). */
    public static RecyclerView find(View root, Class<?> adapter) {
        // isInstance is false for a null adapter, so a list without an adapter yet is skipped.
        if (root instanceof RecyclerView && adapter.isInstance(((RecyclerView) root).getAdapter())) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) root).getChildAt(i), adapter);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The row at POSITION: the list's own laid-out child (so that its holder knows its position),
     * laid out tall enough to hold every row; a list without a layout manager gets a detached row.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static View view(RecyclerView list, int position) {
        // Runs pending main-looper work first, so adapter updates the screen has posted apply
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null && list.getLayoutManager() != null) {
            // An unmeasured list would give rows no width, so it is measured at 1080 pixels
            // instead.
            int width = list.getWidth() > 0 ? list.getWidth() : 1080;
            list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, width, 40000);
            // After the forced layout the holder is looked up again; it can still be null when the
            // list has no layout manager.
            holder = list.findViewHolderForAdapterPosition(position);
        }
        if (holder == null) {
            RecyclerView.Adapter adapter = list.getAdapter();
            // The detached holder is built and bound by the adapter for this position's view type.
            holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
        }
        return holder.itemView;
    }
}
