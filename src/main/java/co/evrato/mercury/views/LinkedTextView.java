/*
 * Finds the ClickableSpan under each touch through the text layout, and handles the touch only
 * when there is one.
 */
package co.evrato.mercury.views;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView that opens its link spans when they are tapped and lets every other tap through to
 * its parent, so that a cell with links stays tappable as a whole.
 */
public class LinkedTextView extends TextView {

    public LinkedTextView(Context context) {
        super(context);
    }

    public LinkedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for a touch that misses every link lets the parent handle it.
        ClickableSpan link = linkAt(event);
        if (link == null)
            return false;
        if (event.getAction() == MotionEvent.ACTION_UP)
            link.onClick(this);
        // Returning true on ACTION_DOWN over a link claims the gesture, so the ACTION_UP comes
        // here; the click fires only if the up is also over a link.
        return true;
    }

    private ClickableSpan linkAt(MotionEvent event) {
        // Unstyled text, or a view not yet laid out, has no links to find.
        if (!(getText() instanceof Spanned) || getLayout() == null)
            return null;
        // Touch coordinates are moved into the layout's space by taking away the padding and
        // adding the scroll.
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int line = getLayout().getLineForVertical(y);
        int offset = getLayout().getOffsetForHorizontal(line, x);
        // Giving the same start and end returns the spans that cover that character offset; when
        // several do, the first one returned wins.
        ClickableSpan[] links = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
        return links.length > 0 ? links[0] : null;
    }
}
