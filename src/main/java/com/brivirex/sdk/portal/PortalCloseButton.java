/*
 * Custom view for the portal's close control. It shows either a native cross and countdown text
 * or, when an HTML template is set, the same content drawn into a transparent WebView. The three
 * setters store a value and call updateView only when it changed. updateView rebuilds the whole
 * display from showCloseButton, showTimer, countdownSeconds and htmlTemplate. Touches are
 * intercepted so the children never get them, and clicks reach the listener only while the close
 * button is shown.
 */
package com.brivirex.sdk.portal;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.brivirex.sdk.R;
import com.brivirex.sdk.internal.util.ExtraRequirements;

import java.util.Locale;

/**
 * A simple view that shows a close button that should be used to close the portal.
 */
public class PortalCloseButton extends ConstraintLayout {

    /**
     * Initial state is cross hidden and timer shown at zero; initViews applies it right after
     * inflation.
     */
    public boolean showCloseButton = false;
    public boolean showTimer = true;
    public long countdownSeconds = 0L;

    public String htmlTemplate = null;

    public View closeButtonView;
    public WebView webView;
    public Group timerGroup;
    public TextView timerText;

    public PortalCloseButton(Context context) {
        super(context);
        this.initViews();
    }

    public PortalCloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }

    public PortalCloseButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews();
    }

    public final void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with attachToRoot true adds the layout's views as children of this
        // ConstraintLayout, so the lookups below find them inside this view.
        View rootView = inflater.inflate(R.layout.button_close_portal, this, true);

        this.closeButtonView = rootView.findViewById(R.id.btn_close);
        this.webView = rootView.findViewById(R.id.btn_close_web_view);
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.timerGroup = rootView.findViewById(R.id.closeButtonTimerVisibilityGroup);
        this.timerText = rootView.findViewById(R.id.closeButtonTimerText);

        this.updateView();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends every touch to this view's own handling instead of the children.
        // The WebView and the inner button therefore cannot consume taps, and the wrapped click
        // listener below decides.
        return true;
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // Because the listener is wrapped, a click during the countdown is swallowed. The caller's
        // listener runs only once showCloseButton is true.
        super.setOnClickListener((view) -> this.dispatchClick(l, view));
    }

    private void dispatchClick(@Nullable View.OnClickListener l, View view) {
        if (!this.showCloseButton) {
            return;
        }

        if (l != null) {
            l.onClick(view);
        }
    }

    public void setItemsVisibility(boolean showCloseButton, boolean showTimer) {
        if (this.showCloseButton == showCloseButton && this.showTimer == showTimer) {
            return;
        }

        this.showCloseButton = showCloseButton;
        this.showTimer = showTimer;
        this.updateView();
    }

    /**
     * Sets the countdown seconds shown by the timer.
     */
    public void setTimer(long countdownSeconds) {
        if (this.countdownSeconds == countdownSeconds) {
            return;
        }

        this.countdownSeconds = countdownSeconds;
        this.updateView();
    }

    public void setHtmlTemplate(@Nullable String htmlTemplate) {
        if (ExtraRequirements.areEqual(this.htmlTemplate, htmlTemplate)) {
            return;
        }

        this.htmlTemplate = htmlTemplate;
        this.updateView();
    }

    public final void updateView() {
        if (this.htmlTemplate != null) {
            webView.setVisibility(View.VISIBLE);
            closeButtonView.setVisibility(View.GONE);
            timerGroup.setVisibility(View.GONE);

            String html = "";
            // The timer takes precedence. When both flags are true, the template shows the
            // countdown with class "countdown". With only the cross, it gets empty text and class
            // "crossmark". With neither, html stays empty. For example, the template "<p
            // class='{{CLASS_NAME}}'>{{TEXT}}</p>" at 3 seconds becomes "<p
            // class='countdown'>3</p>".
            if (this.showTimer) {
                html = this.htmlTemplate
                    .replace("{{TEXT}}", Long.toString(this.countdownSeconds))
                    .replace("{{CLASS_NAME}}", "countdown");
            } else if (this.showCloseButton) {
                html = this.htmlTemplate
                    .replace("{{TEXT}}", "")
                    .replace("{{CLASS_NAME}}", "crossmark");
            }

            // The page is passed to loadData as base64 so that characters such as '#' or '%' in
            // the template cannot be read as URL syntax.
            String webData = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
            webView.loadData(webData, "text/html", "base64");
        } else {
            webView.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the hidden part's space, so the cross and the timer
            // do not shift when one of them toggles.
            closeButtonView.setVisibility(showCloseButton ? VISIBLE : INVISIBLE);
            timerGroup.setVisibility(showTimer ? VISIBLE : INVISIBLE);
            // ConstraintLayout 1.1.3 passes a Group's visibility to its views only on layout.
            requestLayout();

            // Locale.ROOT keeps the digits ASCII whatever the device locale is.
            String timeText = String.format(Locale.ROOT, "%d", this.countdownSeconds);
            timerText.setText(timeText);
        }
    }
}
