// Small stand-in for a tap-target showcase library that no registry serves under these names:
// b_2 describes one showcase (its target view, title, description, colours and flags). Written from
// its only caller, PaythunderPromo.
package com.b.a;

import android.view.View;

/**
 * What a showcase shows: the target view with a title and a description, the colour resources it
 * is drawn with and its flags. The setters return this so they can be chained.
 */
public class b_2 {

    final View target;
    final CharSequence title;
    final CharSequence description;

    /** Colour resources (0 leaves the default): overlay, target outline and tint, description, title. */
    int overlayColorRes;
    int targetColorRes;
    int descriptionColorRes;
    int titleColorRes;

    /** Flags: a tap outside / back closes it; outline around the target; copy of the target; tint. */
    boolean cancelable;
    boolean outline;
    boolean drawTarget;
    boolean tintTarget;

    private b_2(View target, CharSequence title, CharSequence description) {
        this.target = target;
        this.title = title;
        this.description = description;
    }

    /** Describes a showcase over the given view. */
    public static b_2 a(View target, CharSequence title, CharSequence description) {
        return new b_2(target, title, description);
    }

    /** Colour resource of the overlay, drawn semi-transparent over the activity. */
    public b_2 a(int colorRes) {
        overlayColorRes = colorRes;
        return this;
    }

    /** Colour resource of the target outline and tint. */
    public b_2 b(int colorRes) {
        targetColorRes = colorRes;
        return this;
    }

    /** Colour resource of the description text. */
    public b_2 c(int colorRes) {
        descriptionColorRes = colorRes;
        return this;
    }

    /** Colour resource of the title text. */
    public b_2 d(int colorRes) {
        titleColorRes = colorRes;
        return this;
    }

    /** Whether a tap outside the target and the back key close the showcase. */
    public b_2 a(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /** Whether an outline is drawn around the target. */
    public b_2 b(boolean outline) {
        this.outline = outline;
        return this;
    }

    /** Whether a copy of the target is drawn through the overlay. */
    public b_2 c(boolean drawTarget) {
        this.drawTarget = drawTarget;
        return this;
    }

    /** Whether the target area is tinted with the target colour. */
    public b_2 d(boolean tintTarget) {
        this.tintTarget = tintTarget;
        return this;
    }
}
