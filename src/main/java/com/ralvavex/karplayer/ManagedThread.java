package com.ralvavex.karplayer;

/**
 * Base thread with cooperative stop and pause. A subclass's run loop calls stillRunning, which
 * blocks while paused and returns false once stopped.
 */
public class ManagedThread extends Thread {
	protected boolean isActive = true;
	protected boolean isPaused = false;
	protected final Object syncObject = this;

	public void stopThread(){
		synchronized(syncObject){
			isActive = false;
			isPaused = false;
			syncObject.notify();
		}

		try {
			join();
		} catch (InterruptedException e) {}
	}

	public void pauseThread() {
		synchronized(syncObject){
			isPaused = true;
			syncObject.notify();
		}
	}

	public void resumeThread() {
		synchronized(syncObject){
			isPaused = false;
			syncObject.notify();
		}
	}

	public boolean stillRunning(){
		synchronized(syncObject) {
			if (!isActive) return false;

			while(isPaused){
				try {
					syncObject.wait();
				}
				catch (InterruptedException ex) {}
			}

			// Checked again after waking, because stopThread clears the pause and the active flag
			// together.
			return isActive;
		}
	}
}
