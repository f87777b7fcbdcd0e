/*
 * Draws a button label character by character with a one-pixel black outline, and sweeps a
 * sung-color highlight through it like karaoke lyrics. The text set in XML is captured into m_text
 * and the button's own text is cleared, so only onDraw paints the label. A Handler runs run every
 * m_speed milliseconds, and each tick advances m_highlighted and redraws.
 */
package com.ralvavex.karplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.Random;

public class SlidingTextButton extends Button implements Runnable {

    private Rect m_bounds = new Rect();
    /**
     * Field initializers run after the super constructor, so this captures the text from the XML
     * attributes before the constructor clears it.
     */
    private String m_text = getText().toString();
    private int m_highlighted;
    private int m_speed;
    private int m_colorPast, m_colorFuture;
    private Handler m_handler;


    public SlidingTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setText("");
        // The delay is one of 150, 400, 650 or 900 ms, so buttons on one screen can sweep at
        // different paces.
        m_speed = 150 + new Random().nextInt(4)*250;
        m_colorPast = KaraokeApplication.getPrefs().getLyricSangColor();
        m_colorFuture = KaraokeApplication.getPrefs().getLyricToSingColor();

        m_handler = new Handler();
        m_handler.postDelayed(this, m_speed);
    }

    private void drawOutlinedChar(Canvas c, int x, int y, int color, String ch, Paint paint) {
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        // Four black copies offset one pixel diagonally sit under the colored glyph to form the
        // outline.
        c.drawText(ch, x-1, y-1, paint);
        c.drawText(ch, x+1, y-1, paint);
        c.drawText(ch, x-1, y+1, paint);
        c.drawText(ch, x+1, y+1, paint);
        paint.setColor(color);
        c.drawText(ch, x, y, paint);
    }


    private int getTextHeight() {
        Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
        return metrics.bottom - metrics.top;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        Paint painter = getPaint();
        canvas.getClipBounds(m_bounds);
        int fontHeight = getTextHeight();
        int width = (int) painter.measureText(m_text);
        // The string is centered horizontally. y is a baseline three quarters of a font height
        // below the centered text top, so a height of 80 and a font height of 40 give 20 + 20 + 10
        // = 50.
        int x = (m_bounds.width() - width)/2, y = (m_bounds.height()-fontHeight)/2 + fontHeight/2 + fontHeight/4;

        for (int i=0; i<m_text.length(); i++) {
            String ch = Character.valueOf(m_text.charAt(i)).toString();
            // Characters before m_highlighted take the sung color, and the rest take the to-sing
            // color.
            drawOutlinedChar(canvas, x, y, (i>=m_highlighted)?m_colorFuture:m_colorPast, ch, painter);
            x += painter.measureText(ch);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from measuring a fixed reference string rather than the label, so these
        // buttons share one width. Height is twice the text height.
        int width = Math.max(getSuggestedMinimumWidth(), (int)getPaint().measureText(getResources().getString(R.string.main_menu_buttonlength)));
        int height = Math.max(getTextHeight()*2, getSuggestedMinimumHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The button leaves its window when its screen closes, and its timer ends with it.
        m_handler.removeCallbacks(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void run() {
        m_highlighted++;
        // Wrapping to 0 restarts the sweep with no character highlighted.
        if (m_highlighted == m_text.length())
            m_highlighted = 0;
        invalidate();
        m_handler.postDelayed(this, m_speed);
    }
}
