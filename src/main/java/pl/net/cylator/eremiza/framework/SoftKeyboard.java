/*
 * Watches layout passes of a view tree to report when the on-screen keyboard appears or
 * disappears. Each pass compares the visible window frame with the root view height. The callback
 * fires only when the computed state flips, not on every pass. Listening starts in the constructor
 * and stops only when unRegisterSoftKeyboardCallback is called.
 */
package pl.net.cylator.eremiza.framework;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Wykrywa pokazanie i ukrycie klawiatury ekranowej na podstawie zmiany widocznej części okna
 */
public class SoftKeyboard implements ViewTreeObserver.OnGlobalLayoutListener {
    private final ViewGroup layout;
    private final Rect visibleFrame = new Rect();
    private SoftKeyboardChanged callback;
    /**
     * Starts false, so a keyboard that is already open at the first layout pass triggers
     * onSoftKeyboardShow.
     */
    private boolean shown;

    public SoftKeyboard(ViewGroup layout) {
        this.layout = layout;
        layout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        layout.getWindowVisibleDisplayFrame(visibleFrame);
        // Example: with a 2000 px root and a visible frame bottom at 1200, 800 px are hidden,
        // which is more than 500, so the keyboard counts as shown. With the bottom at 1900 only
        // 100 px are hidden, so it counts as hidden.
        View root = layout.getRootView();
        // Klawiatura zasłania więcej niż 1/4 wysokości okna
        boolean visible = root.getHeight() - visibleFrame.bottom > root.getHeight() / 4;
        if (visible != shown) {
            shown = visible;
            if (callback != null) {
                if (visible)
                    callback.onSoftKeyboardShow();
                else
                    callback.onSoftKeyboardHide();
            }
        }
    }

    public void setSoftKeyboardCallback(SoftKeyboardChanged callback) {
        this.callback = callback;
    }

    public void unRegisterSoftKeyboardCallback() {
        callback = null;
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    public interface SoftKeyboardChanged {
        void onSoftKeyboardShow();
        void onSoftKeyboardHide();
    }
}
