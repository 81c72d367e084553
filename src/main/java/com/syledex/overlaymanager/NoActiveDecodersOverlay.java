/*
 * Full-size banner view that dims its whole area with translucent black and draws one line of
 * centered white text, by default a warning that no barcode types are active; setText replaces the
 * text and requests a redraw.
 */
package com.syledex.overlaymanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class NoActiveDecodersOverlay extends View {
    private Paint textPaint;
    private Paint backgroundPaint;
    private String text = "⚠️ No active barcode types. ⚠️";

    public NoActiveDecodersOverlay(Context context) {
        super(context);
        init();
    }

    /**
     * Shared by every constructor, so both paints exist before any draw.
     */
    private void init() {
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(50f);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(0x4D000000);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float x = getWidth() / 2f;
        // Shifts the baseline by half of ascent plus descent so the text is centered vertically:
        // with ascent -40 and descent 10 the baseline lands 15 px below the middle.
        float y = getHeight() / 2f - ((textPaint.descent() + textPaint.ascent()) / 2f);

        // Draw background
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        // Draw text
        canvas.drawText(text, x, y, textPaint);
    }

    public void setText(String newText) {
        this.text = newText;
        invalidate();
    }

    public NoActiveDecodersOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoActiveDecodersOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public NoActiveDecodersOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

}
