// Small stand-in for a tap-target showcase library that no registry serves under these names:
// c_2 is the showcase shown over an activity, c_2.a_2 hears what the user does with it. Written from
// its only caller, PaythunderPromo.
package com.b.a;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A full-window, semi-transparent overlay over the activity's window: the target is highlighted where
 * it is and the title and description are written across the middle.
 */
public class c_2 extends FrameLayout {

    /** Hears what the user does with a showcase; every method does nothing unless overridden. */
    public static class a_2 {

        /** The target was tapped. */
        public void a(c_2 view) {
        }

        /** A cancelable showcase was tapped outside the target; true when on the title or description. */
        public void a(c_2 view, boolean onText) {
        }

        /** The back key was pressed on a cancelable showcase. */
        public void c(c_2 view) {
        }

        /** The target was long-pressed. */
        public void d(c_2 view) {
        }
    }

    private final b_2 description;
    private final a_2 listener;
    private final LinearLayout texts;
    private final int overlayColor;
    private final int targetColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect targetRect = new Rect();
    private final int[] location = new int[2];
    private boolean showing;

    private c_2(Activity activity, b_2 description, a_2 listener) {
        super(activity);
        this.description = description;
        this.listener = listener;
        setWillNotDraw(false);
        setFocusableInTouchMode(true);
        overlayColor = color(description.overlayColorRes, Color.BLACK) & 0x00FFFFFF | 0xDD000000;
        targetColor = color(description.targetColorRes, Color.WHITE);

        texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(24);
        texts.setPadding(padding, padding, padding, padding);
        texts.addView(text(description.title, description.titleColorRes, 22));
        texts.addView(text(description.description, description.descriptionColorRes, 16));
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));
    }

    /** Shows the described showcase over the whole window (its action bar and tabs too) and returns it. */
    public static c_2 a(Activity activity, b_2 description, a_2 listener) {
        c_2 view = new c_2(activity, description, listener);
        ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        window.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        view.showing = true;
        view.requestFocus();
        return view;
    }

    /** Whether the showcase is showing (false as soon as it is dismissed). */
    public boolean a() {
        return showing;
    }

    /** Dismisses the showcase, fading it out first when asked; does nothing once dismissed. */
    public void b(boolean fade) {
        if (!showing) {
            return;
        }
        showing = false;
        final ViewGroup parent = (ViewGroup) getParent();
        if (fade) {
            animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    parent.removeView(c_2.this);
                }
            });
        } else {
            parent.removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(overlayColor);
        Rect rect = targetRect();
        if (description.drawTarget) {
            canvas.save();
            canvas.translate(rect.left, rect.top);
            description.target.draw(canvas);
            canvas.restore();
        }
        if (description.tintTarget) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(targetColor & 0x00FFFFFF | 0x66000000);
            canvas.drawOval(new RectF(rect), paint);
        }
        if (description.outline) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setColor(targetColor);
            canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(),
                    Math.max(rect.width(), rect.height()) * 0.75f, paint);
        }
    }

    /** Takes every touch; a finished tap goes to the listener by where it landed. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!showing || event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (targetRect().contains(x, y)) {
            if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                listener.d(this);
            } else {
                listener.a(this);
            }
        } else if (description.cancelable) {
            listener.a(this, y >= texts.getTop() && y < texts.getBottom());
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (showing && description.cancelable && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                listener.c(this);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Where the target is, in this overlay's coordinates. */
    private Rect targetRect() {
        View target = description.target;
        target.getLocationInWindow(location);
        int left = location[0];
        int top = location[1];
        getLocationInWindow(location);
        left -= location[0];
        top -= location[1];
        targetRect.set(left, top, left + target.getWidth(), top + target.getHeight());
        return targetRect;
    }

    private TextView text(CharSequence value, int colorRes, int sizeSp) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(color(colorRes, Color.WHITE));
        view.setTextSize(sizeSp);
        return view;
    }

    private int color(int colorRes, int fallback) {
        return colorRes == 0 ? fallback : ContextCompat.getColor(getContext(), colorRes);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
