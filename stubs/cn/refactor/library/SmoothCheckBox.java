package cn.refactor.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the SmoothCheckBox library's view: a checkbox drawn as a green square when
 * checked and a grey circle when not. A click toggles it unless the caller sets its own
 * OnClickListener; a disabled box takes no clicks.
 */
public class SmoothCheckBox extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;
    private OnCheckedChangeListener listener;

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!checked);
            }
        });
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        if (this.checked == checked) return;
        this.checked = checked;
        invalidate();
        if (listener != null) listener.onCheckedChanged(this, checked);
    }

    /**
     * The animate flag is ignored here; the library's SmoothCheckBox animates the change when it
     * is true.
     */
    public void setChecked(boolean checked, boolean animate) {
        setChecked(checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        return isEnabled() && super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // Plain shapes take the place of the library's drawing, a filled circle with a tick.
        if (checked) {
            paint.setColor(isEnabled() ? Color.rgb(0x2E, 0x7D, 0x32) : Color.rgb(0xA5, 0xD6, 0xA7));
            canvas.drawRect(w * 0.1f, h * 0.1f, w * 0.9f, h * 0.9f, paint);
        } else {
            paint.setColor(isEnabled() ? Color.GRAY : Color.LTGRAY);
            canvas.drawCircle(w / 2, h / 2, Math.min(w, h) * 0.4f, paint);
        }
    }
}
