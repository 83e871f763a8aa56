/*
 * A frame layout that, whichever constructor builds it, fills itself with the loading indicator
 * layout resource and attaches the inflated views as its own children.
 */
package com.brivirex.sdk.internal.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.brivirex.sdk.R;

public class LoadingIndicatorView extends FrameLayout {
  public LoadingIndicatorView(Context context) {
    super(context);
    inflateLayout();
  }

  /**
   * Final, so a subclass cannot override this call, which every constructor makes before the
   * subclass's own fields are set.
   */
  public final void inflateLayout() {
    LayoutInflater.from(getContext()).inflate(R.layout.view_loading_indicator, this, true);
  }

  public LoadingIndicatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflateLayout();
  }

  public LoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflateLayout();
  }

  public LoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    inflateLayout();
  }
}
