package com.ralvavex.karplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Random;

/**
 * Implements a note which moves, rotates and scales on the canvas
 */

public class AnimatedNote
{
    private Bitmap m_bitmap = null;
    private Rect m_srcRect;
    private Rect m_dstRect;

    private int m_x, m_y;
    private int m_vx, m_vy;
    private boolean m_beingDestroyed;

    // The note image - this one will be used
    private int m_id;

    // Rotation parameters
    private int m_rotationAngle;
    private int m_rotationSpeed;

    private static final int MIN_ROTATION_SPEED = 1;
    private static final int MAX_ROTATION_SPEED = 25;
    private static final int MAX_ANGLE = 359;

    // Resize parameters
    private float m_scaleValue;     // In percents of the original size
    private float m_scaleSpeed;

    private static final int MIN_SCALE = 25;
    private static final float MIN_SCALE_SPEED = 0.5f;
    private static final float MAX_SCALE_SPEED = 5.0f;

    // Movement parameters
    private static final int MIN_SPEED = 5, MAX_SPEED = 30;
    private int m_screenWidth, m_screenHeight;

    // Random number generator
    Random m_randomGenerator;

    public AnimatedNote(int id) throws Exception
    {
        m_id = id;
        m_randomGenerator = new Random();
    }

    // Initializes the note's parameters
    private void init() {
        // Select the note
        int bitmapid = m_id;
        if (m_id > 3)
            bitmapid = m_randomGenerator.nextInt(4);

        // Pick the color of the note
        switch (bitmapid)
        {
            case 0: bitmapid = R.drawable.note_green; break;
            case 1: bitmapid = R.drawable.note_red; break;
            case 2: bitmapid = R.drawable.note_yellow; break;
            default: bitmapid = R.drawable.note_blue; break;
        }

        // Render the bitmap
        if (m_bitmap != null) m_bitmap.recycle();
        m_bitmap = BitmapFactory.decodeResource(KaraokeApplication.getApp().getResources(), bitmapid);

        if (m_bitmap != null) {
            m_srcRect = new Rect(0, 0, m_bitmap.getWidth(), m_bitmap.getHeight());
            m_dstRect = new Rect();

            m_x = m_randomGenerator.nextInt(m_screenWidth - m_bitmap.getWidth());
            m_y = m_randomGenerator.nextInt(m_screenHeight - m_bitmap.getHeight());

            int speed = m_randomGenerator.nextInt(MAX_SPEED-MIN_SPEED) + MIN_SPEED;
            int directionangle = m_randomGenerator.nextInt(90);
            m_vx = (int)(Math.sin(Math.toRadians(directionangle)) * speed);
            m_vy = (int)(Math.cos(Math.toRadians(directionangle)) * speed);

            // Randomize the direction quadrant
            switch (m_randomGenerator.nextInt(4)) {
                case 0: m_vy = -m_vy; break;
                case 1: m_vx = -m_vx; break;
                case 2: m_vx = -m_vx; m_vy = -m_vy; break;
                default: break;
            }

            m_rotationAngle = m_randomGenerator.nextInt(MAX_ANGLE);
            m_rotationSpeed = m_randomGenerator.nextInt(MAX_ROTATION_SPEED-MIN_ROTATION_SPEED) + MIN_ROTATION_SPEED;
            if (m_randomGenerator.nextBoolean()) m_rotationSpeed = -m_rotationSpeed;

            m_scaleValue = m_randomGenerator.nextInt(100-MIN_SCALE) + MIN_SCALE;
            m_scaleSpeed = m_randomGenerator.nextFloat() * (MAX_SCALE_SPEED-MIN_SCALE_SPEED) + MIN_SCALE_SPEED;
            if (m_randomGenerator.nextBoolean()) m_scaleSpeed = -m_scaleSpeed;

            m_beingDestroyed = false;
        }
    }

    private boolean update() {
        if (m_beingDestroyed == false) {
            m_rotationAngle += m_rotationSpeed;
        }
        if (m_rotationAngle < 0) m_rotationAngle += 360;
        if (m_rotationAngle >= 360) m_rotationAngle -= 360;

        if (m_scaleValue + m_scaleSpeed < MIN_SCALE || m_scaleValue + m_scaleSpeed > 100)
            m_scaleSpeed = -m_scaleSpeed;
        m_scaleValue += m_scaleSpeed;

        int notewidth = (int)(m_scaleValue * m_bitmap.getWidth()/100.0f);
        int noteheight = (int)(m_scaleValue * m_bitmap.getHeight()/100.0f);

        if (m_beingDestroyed) {
            if (m_x + m_vx + notewidth <= 0 || m_x + m_vx > m_screenWidth ||
                    m_y + m_vy + noteheight <= 0 || m_y + m_vy > m_screenHeight) {
                init();
                return false;
            }
        }
        else {
            // Must reverse the speed if hit the borders
            if (m_x + m_vx <= 0 || m_x + m_vx + notewidth > m_screenWidth)
                m_vx = -m_vx;
            if (m_y + m_vy <= 0 || m_y + m_vy + noteheight > m_screenHeight)
                m_vy = -m_vy;
        }

        // Move it
        m_x += m_vx;
        m_y += m_vy;

        // Update the destination rectangle
        m_dstRect.set(m_x, m_y, m_x + notewidth, m_y + noteheight);
        return true;
    }

    /**
     * Draws the note
     * @param c The canvas to draw on
     */
    public void draw(Canvas c) {
        m_screenWidth = c.getWidth();
        m_screenHeight = c.getHeight();

        if (m_bitmap == null) {
            init();
            if (m_bitmap == null)
                return;
        }

        if (update()) {
            // The note is still visible on the screen, rotate and draw it

            c.save();
            c.rotate(m_rotationAngle, m_dstRect.centerX(), m_dstRect.centerY());
            c.drawBitmap(m_bitmap, m_srcRect, m_dstRect, null);
            c.restore();
        }
    }

    /**
     * Checks if the note intersects the rectangle
     * @param rect The rectangle to check
     * @return True if the note intersects the rectangle
     */
    public boolean contains(Rect rect) {
        return m_dstRect != null && rect != null && m_dstRect.intersect(rect);
    }

    /**
     * Gives the information to the note, that it was hit by the finger press; begins to fly out
     * of the screen
     */
    public void setTouched() {
        m_beingDestroyed = true;

        // Start moving the note - must go out of the screen
        m_vx *= 3;
        m_vy *= 3;
    }
}
