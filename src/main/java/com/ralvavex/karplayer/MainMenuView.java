package com.ralvavex.karplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Draws main menu background
 */
public class MainMenuView extends SurfaceView implements SurfaceHolder.Callback {

	// Number of notes to show as a background for the main menu.
	static final int TOTAL_NOTES = 10;


	/**
	 * Thread class for rendering
	 */
	class RenderingThread extends ManagedThread {
		private final SurfaceHolder surfaceHolder;

		public RenderingThread(SurfaceHolder holder) {
			surfaceHolder = holder;
		}

		// Redraws the whole screen
		@Override
		public void run() {
			// FPS is read once per thread; at 25 FPS, SKIP_TICKS is 40 ms.
			int fps = KaraokeApplication.getPrefs().getRenderFPS();
			while (stillRunning()) {
				Canvas c = null;
			
				// Frequency of updates (render FPS)
				final int SKIP_TICKS = 1000 / fps;
				// Taken at frame start, so the sleep below subtracts drawing time; a frame that
				// overruns gets no sleep.
				long next_game_tick = System.currentTimeMillis();	

				try {
					// lockCanvas gives null while the surface is not ready, and then nothing is
					// drawn or posted.
					c = surfaceHolder.lockCanvas(null);
					synchronized (surfaceHolder) {
						if (c != null) {
							// fill with black
							c.drawColor(Color.BLACK);
							
							// With m_notes null the background is plain black.
							if (m_notes != null) for (AnimatedNote note : m_notes) {
								note.draw(c);
							}	
						}
					}
				} finally {
					if (c != null) {
						surfaceHolder.unlockCanvasAndPost(c);
					}
				}

				next_game_tick += SKIP_TICKS;
				int sleep_time = (int) (next_game_tick - System.currentTimeMillis());

				if (sleep_time > 0) {
					try {
						sleep(sleep_time);
					} catch (InterruptedException e) {}
				}
			}
			
			Util.DebugLog("Rendering thread finished");
		}
	}
	
	// Thread responsible for updating the view
	private RenderingThread m_thread = null;
	
	// Array of notes to display in the main menu as background
	private AnimatedNote[] m_notes = new AnimatedNote[TOTAL_NOTES];

	public MainMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// One failing note drops all notes rather than leaving null slots.
		try {
			for (int i = 0; i < m_notes.length; i++) m_notes[i] = new AnimatedNote(i);
		}
		catch (Exception e) {
			m_notes = null;
		}
		
		// register our interest in hearing about changes to our surface
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		setFocusable(true); // make sure we get key events
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// we can ignore this
	}

	/**
	 * Surface created/restored event, creating thread.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The thread is created once. Later surface recreations resume it, and stillRunning blocks
		// it while paused.
		if (m_thread == null) {
			m_thread = new RenderingThread(getHolder());
			m_thread.start();
		}
		else {
			m_thread.resumeThread();
		}
	}

	/**
	 * Since the surface has just been destroyed, the rendering thread has to be
	 * suspended
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (m_thread != null) m_thread.pauseThread();
	}

	public void onDestroy() {
		if (m_thread != null) m_thread.stopThread();
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent ev) {		
		// A touch counts within a 30x30 pixel box around the finger, and the event is always
		// consumed.
		Rect eventRect = new Rect((int)ev.getX() - 15, (int)ev.getY() - 15, (int)ev.getX() + 15, (int)ev.getY() + 15);
		
		if (m_notes != null) for (AnimatedNote note : m_notes) {
			if (note.contains(eventRect)) note.setTouched();
		}	

		return true;
	}
}
