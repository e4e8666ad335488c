/*
 * Runs a Runnable on its own thread and builds the result intents that the Runnable reports back
 * through. settaskparameters stores the id, context, categories and action, settask stores the
 * Runnable, and start launches it on a thread named after the action, so both must come before
 * start. Outputs and errors are wrapped in intents carrying the action, the output or error
 * category and EXTRA_TASKID, then passed to the single registered listener. When no listener is
 * registered they are dropped. stop only raises a flag the Runnable has to poll.
 */
package pt.belmeria.stbconnection.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;

public class ThreadedTask {
	
	public interface SendIntent{
		
		void IntentToSend(Intent intent);
	}
	
	public interface OutputReturn{
		
		void OutputReturned(int taskid, String action,Intent intent, boolean removetask);
	}
	
	public interface ErrorReturn{
		
		void ErrorReturned(int taskid, Intent intent, boolean removetask);
	}
	
	/**
	 * MainTask
	 */
	private Runnable task;

	public void settask(Runnable _task){
		
		task= _task;
	}
	
	public void settaskparameters(int _taskid, Context context, String category, String errorcategory, String action){
		
		taskid= _taskid;
		
		this.action= action;
		
		this.errorcategory= errorcategory; 
		this.category= category;
		this.context= context;
		
	}	
	
	protected int taskid;
	
	public String action;
	
	String category;
	String errorcategory;
	
	public Context context;
	
	/**
	 * Set by stop and never read here; the running task must check it to end early.
	 */
	public Boolean stop= false;

	Thread thread;

	OutputReturn outputreturnlistener;
	ErrorReturn errorreturnlistener;
	SendIntent sendintentlistener;
	
	public void stop(){
		
		stop= true;
	}
	
	/**
	 * Needs start to have run first, since thread is assigned only there.
	 */
	public void interrupt(){
		
		thread.interrupt();
	}

	public void start(){
		
		// A null group puts the thread in the caller's group; the action string becomes the thread
		// name.
		thread= new Thread(null, task, action);
		thread.start();
	}
	
	protected void SendIntent(Intent intent){

		if (sendintentlistener!= null) sendintentlistener.IntentToSend(intent);
	}
	
	protected void SendIntentError(String errormsg, Bundle extras, boolean remove){
		
		Intent intent = new Intent();
		
		intent.setAction(action);
		intent.addCategory(errorcategory);

		// The caller's extras go in first, so the task id and error message put afterwards win
		// over same-named keys.
		intent.putExtras(extras);

		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		
		// The error text is stored under the action string itself as the extra key.
		intent.putExtra(action, errormsg);
		
		if (errorreturnlistener!= null) errorreturnlistener.ErrorReturned(taskid, intent, remove);
	}
	
	protected void SendIntentError(String errormsg){
		
		Intent intent = new Intent();
		
		intent.setAction(action);
		intent.addCategory(errorcategory);

		intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
		
		intent.putExtra(action, errormsg);	
		
		// This overload always asks the listener to remove the task.
		if (errorreturnlistener!= null) errorreturnlistener.ErrorReturned(taskid, intent, true);
	}
	
	protected void SendIntent(Bundle extras, boolean last){
		
		try{
				
			if (outputreturnlistener!= null){
				
				Intent intent = new Intent();
				
				intent.setAction(action);
				intent.addCategory(category);

				// replaceExtras drops any earlier extras; the task id is added after it so it is
				// always present.
				if (extras!= null) intent.replaceExtras(extras);
				
				intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
				
				outputreturnlistener.OutputReturned(taskid, action, intent, last);
			}
		}catch(Exception e){
			
			if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
		}
		
		// The final output of a task can trigger an explicit garbage collection when USE_GC is on.
		if (last){
			
			if (STBConnectionCurrentConfiguration.USE_GC) System.gc();
		}
	}
	
	protected void SendIntent(boolean last){
		
		try{
				
			if (outputreturnlistener!= null){
				
				Intent intent = new Intent();
				
				intent.setAction(action);
				
				intent.addCategory(category);
				
				intent.putExtra(STBConnectionService.EXTRA_TASKID, taskid);
				
				outputreturnlistener.OutputReturned(taskid, action, intent, last);
			}
		}catch(Exception e){
			
			if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
		}
		
		if (last){

			if (STBConnectionCurrentConfiguration.USE_GC) System.gc();
		}
	}
	
	/**
	 * Each Add method replaces the previous listener, so only one listener of each kind is ever
	 * held.
	 */
	public void AddOutputReturnListener(OutputReturn listener){
		
		this.outputreturnlistener= listener;
	}
	
	public void AddErrorReturnListener(ErrorReturn listener){
		
		this.errorreturnlistener= listener;
	}
	
	public void AddSendIntentListener(SendIntent listener){
		
		this.sendintentlistener= listener;
	}
	
}
