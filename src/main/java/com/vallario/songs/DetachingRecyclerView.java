/*
 * A RecyclerView whose only added behaviour is to clear its adapter once it has been detached from
 * its window.
 */
package com.vallario.songs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

  public DetachingRecyclerView(Context context) {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Passing true recycles the current item views while the adapter is replaced with null.
    swapAdapter(null, true);
  }

}
