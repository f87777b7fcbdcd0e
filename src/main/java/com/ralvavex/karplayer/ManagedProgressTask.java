package com.ralvavex.karplayer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Wrapper class to do a task in background and show progress dialog.
 * Use startTask() for starting background task.
 */
public abstract class ManagedProgressTask implements DialogInterface.OnCancelListener {
	public interface Status {
		void managedTaskFinished(boolean result, String resultString);
	}
	
	protected Context m_context;
	protected Status m_callback;

	private String m_finishedString = null;
	private boolean m_finishedSuccess = false;
	
	private ProgressDialog m_dialog = null;
	private ManagedThread m_thread = null;
	
	/**
	 * The handler binds to the looper of the thread constructing the task, so construct it on the
	 * UI thread for dialog and callback work to run there.
	 */
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle res = (Bundle)msg.obj;
			
			// Both normal completion and cancel arrive here. The thread is joined before the
			// dialog closes, and the callback gets the stored status, once: a "finished" that
			// arrives after the task was stopped is dropped.
			if (res.containsKey("finished") && m_thread != null) {
				m_thread.stopThread();
				m_thread = null;

				if (m_dialog != null) {
					m_dialog.dismiss();
					m_dialog = null;
				}
				
				m_callback.managedTaskFinished(m_finishedSuccess, m_finishedString);
			}
			else if (res.containsKey("newdesc")) {
				if (m_dialog != null) {
					String text = res.getString("newdesc");
					m_dialog.setMessage(text);
				}
			}
		}
	};
	
	/**
	 * A private copy of the pause and stop logic that also posts "finished" when doInBackground
	 * returns.
	 */
	private class ManagedThread extends Thread {
		protected boolean isActive = true;
		protected boolean isPaused = false;
		protected final Object syncObject = new Object();
		
		protected Handler m_handler;
		
		public ManagedThread(Handler handler) {
			m_handler = handler;
		}
		
		/**
		 * join waits for doInBackground to return, so the background work must poll isStillRunning
		 * to stop promptly.
		 */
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
				
				// Blocks the worker while paused; stopping clears the pause and wakes it.
				while(isPaused){
					try {
						syncObject.wait();
					}
					catch (InterruptedException ex) {}
				}
			
				if (!isActive) return false;
			}
			
			return true;
		}
		
		@Override
		public void run() {
			Util.DebugLog("Background task started");
			doInBackground();

			Util.DebugLog("Background task finished");
			
			Message myMessage = new Message();
			Bundle resBundle = new Bundle();
			resBundle.putBoolean("finished", true);
			myMessage.obj = resBundle;
			m_handler.sendMessage(myMessage);
		}
	}
	
	
	/**
	 * This function runs all the actions for the task. Do not call
	 * directly, call startTask() instead, which will call this function.
	 * <p/>
	 * In this function, calls can be made to: isStillRunning(),
	 * setFinishedStatus(), updateProgressDescr().
	 */
	protected abstract void doInBackground();

	/**
	 * When task is successfully finished, the success parameter should
	 * be set to true.
	 *
	 * @param success : true/false depending if the task is successfully finished.
	 * @param text    : finished message
	 */
	protected void setFinishedStatus(boolean success, String text) {
		m_finishedString = text;
		m_finishedSuccess = success;
	}
	
	/**
	 * This should be called by the doInBackground() function in order to
	 * check if the task is still running or it was cancelled by the user
	 */
	protected boolean isStillRunning() {
		// Once the task is stopped or finished, m_thread is null and this reports false.
		if (m_thread == null) return false;
		return m_thread.stillRunning();
	}
	
	protected void updateProgressDescr(String newdesc) {
		Message myMessage = new Message();
		Bundle resBundle = new Bundle();
		resBundle.putString("newdesc", newdesc);
		myMessage.obj = resBundle;
		m_handler.sendMessage(myMessage);
	}

	protected void updateProgressPercentage(int percentage) {
		m_dialog.setProgress(percentage);
	}
	
	/**
	 * Called when user presses cancel while the task is running
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// The status is set before posting so the callback reports "Canceled".
		setFinishedStatus(false, "Canceled");

		Message myMessage = new Message();
		Bundle resBundle = new Bundle();
		resBundle.putBoolean("finished", true);
		myMessage.obj = resBundle;
		m_handler.sendMessage(myMessage);
	}

	public void startTask(Context context, String title, String descr, Status callback) {
		m_context = context;
		m_callback = callback;

		// An indeterminate, cancelable dialog with this object as the cancel listener; a max of
		// 100 suits percentages.
		m_dialog = ProgressDialog.show(m_context, title, descr, true, true, this);
		m_dialog.setMax(100);

		m_thread = new ManagedThread(m_handler);
		m_thread.start();
	}
	
	public void stop() {
		if (m_dialog != null) {
			m_dialog.dismiss();
			m_dialog = null;
		}
		if (m_thread != null) {
			m_thread.stopThread();
			m_thread = null;
		}
	}
	
	public void pause() {
		if (m_thread != null) m_thread.pauseThread();

	}
	public void resume() {
		if (m_thread != null) m_thread.resumeThread();					
	}
}
