// Stand-in for the tooltip library (not served): a small replacement built on the framework's
// PopupWindow. A tooltip shows its text under its anchor after the show delay, and closes on a
// touch or after its time, telling its callback.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Shows the text in a PopupWindow dropped below the anchor after the show delay, reports failure
 * if the anchor is missing or has no window, and closes on the policy's touches or after the
 * duration. Unlike the library, it ignores the gravity, arrow, overlay, floating animation and the
 * policies' consume flags, so the tooltip always sits under its anchor. A touch counts as inside
 * for any event but ACTION_OUTSIDE, and close calls onTooltipClose only once before hiding.
 */
public final class Tooltip {
    private Tooltip() {}

    public enum Gravity { LEFT, RIGHT, TOP, BOTTOM, CENTER }

    public interface Callback {
        void onTooltipClose(TooltipView view, boolean fromUser, boolean containsTouch);
        void onTooltipFailed(TooltipView view);
        void onTooltipShown(TooltipView view);
        void onTooltipHidden(TooltipView view);
    }

    public interface TooltipView {
        void show();
    }

    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();
    }

    public static final class ClosePolicy {
        private boolean inside, outside;

        public ClosePolicy insidePolicy(boolean close, boolean consume) { inside = close; return this; }
        public ClosePolicy outsidePolicy(boolean close, boolean consume) { outside = close; return this; }
    }

    public static final class Builder {
        private final int id;
        private View anchor;
        private CharSequence text;
        private ClosePolicy closePolicy = new ClosePolicy();
        private long duration;
        private long showDelay;
        private int maxWidth;
        private Callback callback;

        public Builder(int id) { this.id = id; }

        public Builder anchor(View view, Gravity gravity) { anchor = view; return this; }
        public Builder closePolicy(ClosePolicy policy, long durationMs) { closePolicy = policy; duration = durationMs; return this; }
        public Builder withCallback(Callback callback) { this.callback = callback; return this; }
        public Builder text(Resources res, int resId) { text = res.getString(resId); return this; }
        public Builder showDelay(long ms) { showDelay = ms; return this; }
        public Builder maxWidth(int px) { maxWidth = px; return this; }
        public Builder withArrow(boolean arrow) { return this; }
        public Builder withOverlay(boolean overlay) { return this; }
        public Builder floatingAnimation(AnimationBuilder animation) { return this; }
        public Builder build() { return this; }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new PopupTooltip(context, builder);
    }

    private static final class PopupTooltip implements TooltipView {
        private final Builder builder;
        private final PopupWindow popup;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean closed;

        PopupTooltip(Context context, Builder builder) {
            this.builder = builder;
            TextView text = new TextView(context);
            text.setText(builder.text);
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(0xE0263238);
            int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
            text.setPadding(pad, pad, pad, pad);
            if (builder.maxWidth > 0) text.setMaxWidth(builder.maxWidth);
            popup = new PopupWindow(text, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(builder.closePolicy.outside);
            popup.setTouchInterceptor((v, event) -> {
                boolean inside = event.getAction() != MotionEvent.ACTION_OUTSIDE;
                if (inside ? builder.closePolicy.inside : builder.closePolicy.outside) {
                    close(true, inside);
                }
                return false;
            });
            text.setOnClickListener(v -> {
                if (builder.closePolicy.inside) close(true, true);
            });
        }

        @Override
        public void show() {
            handler.postDelayed(() -> {
                if (closed) return;
                if (builder.anchor == null || builder.anchor.getWindowToken() == null) {
                    if (builder.callback != null) builder.callback.onTooltipFailed(this);
                    return;
                }
                popup.showAsDropDown(builder.anchor);
                if (builder.callback != null) builder.callback.onTooltipShown(this);
                if (builder.duration > 0) handler.postDelayed(() -> close(false, false), builder.duration);
            }, builder.showDelay);
        }

        private void close(boolean fromUser, boolean containsTouch) {
            if (closed) return;
            closed = true;
            if (builder.callback != null) builder.callback.onTooltipClose(this, fromUser, containsTouch);
            hide();
        }

        private void hide() {
            closed = true;
            if (popup.isShowing()) popup.dismiss();
            if (builder.callback != null) builder.callback.onTooltipHidden(this);
        }
    }
}
