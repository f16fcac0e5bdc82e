// Stand-in for the material-dialogs library (its served build needs support libraries that are not
// served): which button was pressed.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEUTRAL, NEGATIVE
}
