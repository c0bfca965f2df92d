/*
 * A pager-style snap helper that tells a listener which page a fling will settle on. When the
 * parent onFling handles a fling, it computes the target through findTargetSnapPosition, and this
 * class stores that target. onFling then passes the stored position to the listener. Snaps reached
 * without a handled fling, such as a slow drag, are not reported here.
 */
package ru.pelraro.mrgservice.advertising;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class MRGSAdvertisingSnapHelper extends PagerSnapHelper {

    @NonNull
    private final OnSnapListener listener;
    private int snapPosition = RecyclerView.NO_POSITION;

    MRGSAdvertisingSnapHelper(@NonNull OnSnapListener listener) {
        this.listener = listener;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        snapPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
        return snapPosition;
    }

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        boolean fling = super.onFling(velocityX, velocityY);
        if (fling) {
            if (snapPosition != RecyclerView.NO_POSITION) {
                listener.onSnapToPosition(snapPosition);
            }
            return true;
        } else {
            return false;
        }
    }

    public interface OnSnapListener {
        void onSnapToPosition(int position);
    }
}
