/*
 * Reports taps on RecyclerView rows. Each intercepted event over a child is fed to a
 * GestureDetector. When the detector reports a single tap, the listener receives that child and
 * its adapter position.
 */
package esa.sentinel.adapters;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{

  public interface OnItemClickListener {
    void onItemClick(View view, int position);
  }

  private OnItemClickListener listener;
  GestureDetector gestureDetector ;

  public RecyclerTouchListener(Context context, OnItemClickListener listener) {
    this.listener = listener;
    // Only onSingleTapUp returns true, so the detector marks just the up event of a tap as
    // handled. Other gestures return false.
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        return true;
      }
    });
  }

  @Override
  public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

    View child = rv.findChildViewUnder(e.getX(), e.getY());
    // Because of short-circuit evaluation, the detector sees events only while they are over a
    // child and a listener is set. Returning true takes the event stream from the child. The
    // position passed on may be NO_POSITION when the child has no adapter position.
    if (child != null && listener!=null && gestureDetector.onTouchEvent(e)) {
      listener.onItemClick(child, rv.getChildAdapterPosition(child));
      return true;
    }

    return false;
  }

  @Override
  public void onTouchEvent(RecyclerView rv, MotionEvent e) {

  }

  @Override
  public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

  }
}
