// Stand-in for the material-dialogs library (its served build needs support libraries that are not
// served): a small replacement built on the framework's AlertDialog. It shows the title, content,
// icon, buttons and item list that the builder is given, and runs their callbacks.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import java.util.Collection;

public class MaterialDialog {
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    private final AlertDialog dialog;

    private MaterialDialog(Builder builder) {
        AlertDialog.Builder b = new AlertDialog.Builder(builder.context);
        if (builder.title != null) b.setTitle(builder.title);
        if (builder.content != null) b.setMessage(builder.content);
        if (builder.iconRes != 0) b.setIcon(builder.iconRes);
        if (builder.items != null) {
            b.setItems(builder.items, (d, which) -> {
                // The row view reaches the callback as null, while the library passes the tapped
                // row's view.
                if (builder.listCallback != null) builder.listCallback.onSelection(this, null, which, builder.items[which]);
            });
        }
        if (builder.positiveText != null) b.setPositiveButton(builder.positiveText, (d, w) -> run(builder.onPositive, DialogAction.POSITIVE));
        if (builder.negativeText != null) b.setNegativeButton(builder.negativeText, (d, w) -> run(builder.onNegative, DialogAction.NEGATIVE));
        // The neutral button only closes the dialog; this stub has no onNeutral, unlike the
        // library.
        if (builder.neutralText != null) b.setNeutralButton(builder.neutralText, null);
        dialog = b.create();
    }

    private void run(SingleButtonCallback callback, DialogAction which) {
        if (callback != null) callback.onClick(this, which);
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private int iconRes;
        private CharSequence[] items;
        private ListCallback listCallback;
        private CharSequence positiveText, negativeText, neutralText;
        private SingleButtonCallback onPositive, onNegative;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) { this.title = title; return this; }
        public Builder content(CharSequence content) { this.content = content; return this; }
        public Builder iconRes(int iconRes) { this.iconRes = iconRes; return this; }
        /** The framework dialog already shows its icon at the default size. */
        public Builder limitIconToDefaultSize() { return this; }
        public Builder items(Collection<? extends CharSequence> items) { this.items = items.toArray(new CharSequence[0]); return this; }
        public Builder itemsCallback(ListCallback callback) { this.listCallback = callback; return this; }
        public Builder positiveText(CharSequence text) { this.positiveText = text; return this; }
        public Builder negativeText(CharSequence text) { this.negativeText = text; return this; }
        public Builder neutralText(CharSequence text) { this.neutralText = text; return this; }
        public Builder onPositive(SingleButtonCallback callback) { this.onPositive = callback; return this; }
        public Builder onNegative(SingleButtonCallback callback) { this.onNegative = callback; return this; }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
