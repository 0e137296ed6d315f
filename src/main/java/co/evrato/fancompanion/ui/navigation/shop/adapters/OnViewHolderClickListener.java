/*
 * Callback a list row uses to report a tap together with the row's position.
 */
package co.evrato.fancompanion.ui.navigation.shop.adapters;

import android.view.View;

/**
 * A tap on a row of a list, with the row's position.
 */
public interface OnViewHolderClickListener {
    void onClick(View view, int position);
}
