// Stand-in for material-dialogs' com.afollestad.materialdialogs.Theme.
package com.afollestad.materialdialogs;

public enum Theme {
    LIGHT,
    DARK
}
