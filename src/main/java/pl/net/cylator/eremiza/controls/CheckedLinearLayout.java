/*
 * A LinearLayout that acts as Checkable by passing isChecked, setChecked and toggle through to one
 * of its own children, chosen once inflation finishes. Until onFinishInflate has run, or when no
 * direct child is Checkable, isChecked returns false and the other two calls do nothing.
 */
package pl.net.cylator.eremiza.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckedLinearLayout extends LinearLayout implements Checkable {

     /**
      * Assigned only in onFinishInflate, so children added after inflation are never picked up.
      */
     private Checkable checkedView;

     public CheckedLinearLayout(Context context, AttributeSet attrs) {
          super(context, attrs);
     }

     public boolean isChecked() {
          return checkedView != null && checkedView.isChecked();
     }

     public void setChecked(boolean checked) {
          if (checkedView != null) {
               checkedView.setChecked(checked);
          }
     }

     public void toggle() {
          if (checkedView != null) {
               checkedView.toggle();
          }
     }

     @Override
     protected void onFinishInflate() {
          super.onFinishInflate();

          // Uses the last direct child that implements Checkable
          for (int i = getChildCount() - 1; i >= 0; i--) {
               View v = getChildAt(i);
               if (v instanceof Checkable) {
                    checkedView = (Checkable) v;
                    break;
               }
          }
     }
}
