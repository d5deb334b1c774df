/*
 * Working replacement of the android-spinnerwheel library (not served by any registry), written
 * from the app's calls. The wheel shows its adapter's current item; a swipe up or a tap on the
 * lower half turns to the next item, a swipe down or a tap on the upper half to the previous one,
 * wrapping around only when cyclic. Each change is told to the changing listeners.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheel extends FrameLayout {
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<>();
    private AbstractWheelTextAdapter mAdapter;
    private Interpolator mInterpolator;
    private boolean mCyclic;
    private int mCurrentItem;
    private float mDownY;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        mAdapter = adapter;
        mCurrentItem = 0;
        showCurrentItem(0);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dy = event.getY() - mDownY;
            boolean next = Math.abs(dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    ? dy < 0 : event.getY() > getHeight() / 2f;
            turn(next ? 1 : -1);
        }
        return true;
    }

    private void turn(int step) {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        int count = mAdapter.getItemsCount();
        int item = mCurrentItem + step;
        if (mCyclic) {
            item = (item + count) % count;
        } else if (item < 0 || item >= count) {
            return;
        }
        int old = mCurrentItem;
        mCurrentItem = item;
        showCurrentItem(step);
        for (OnWheelChangedListener listener : mChangingListeners) {
            listener.onChanged(this, old, item);
        }
    }

    private void showCurrentItem(int step) {
        removeAllViews();
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        View item = mAdapter.getItem(mCurrentItem, null, this);
        addView(item);
        if (step != 0) {
            item.setTranslationY(step * getHeight() / 2f);
            item.animate().translationY(0).setInterpolator(mInterpolator).start();
        }
    }
}
