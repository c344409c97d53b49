/*
 * Puts a tappable mark at the right end of an EditText and passes a finger lifted over that mark
 * to one registered listener. The constructor keeps a right drawable set in the layout, or makes a
 * dot, and then reinstalls the drawables. onTouchEvent uses the mark's intrinsic width to find the
 * touch zone. A tap on the mark does nothing until a listener is set through onItemClick.
 */
package com.pelledor.lib.ticketpos;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * A password field with a show-password mark at its right end. Touching the mark calls the
 * listener given to onItemClick, which switches the transformation method.
 */
public class PasswordEditText extends EditText {

    public interface PasswordEditTextChange {
        void onItemClick(PasswordEditText passwordEditText);
    }

    private PasswordEditTextChange change;
    /**
     * Kept so onTouchEvent can measure the touch zone by the mark's intrinsic width; it is never
     * null after construction.
     */
    private final Drawable mark;

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable[] drawables = getCompoundDrawables();
        // Index 2 is the right slot of the left, top, right, bottom array that
        // getCompoundDrawables returns.
        if (drawables[2] != null) {
            mark = drawables[2];
        } else {
            // A plain grey dot as the mark, as high as the text.
            ShapeDrawable dot = new ShapeDrawable(new OvalShape());
            dot.getPaint().setColor(0xFF757575);
            int size = (int) getTextSize();
            dot.setIntrinsicWidth(size);
            dot.setIntrinsicHeight(size);
            mark = dot;
        }
        // Reinstalls all four slots, so the others set in the layout stay in place while the mark
        // takes the right one, sized by its intrinsic bounds.
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], mark, drawables[3]);
    }

    /**
     * Holds one listener; a later call replaces it, and null turns the mark off.
     */
    public void onItemClick(PasswordEditTextChange change) {
        this.change = change;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lifting of the finger is taken, and only inside a right strip as wide as the
        // right padding plus the mark. For a 400 px field with 10 px padding and a 24 px mark, x
        // must be at least 366. Every other event, including the press that began the tap, goes to
        // EditText.
        if (event.getAction() == MotionEvent.ACTION_UP && change != null
                && event.getX() >= getWidth() - getPaddingRight() - mark.getIntrinsicWidth()) {
            change.onItemClick(this);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
