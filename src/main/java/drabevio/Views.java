/*
 * Shorthand for making a view visible.
 */
package drabevio;

import android.view.View;

public class Views {

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }
}
