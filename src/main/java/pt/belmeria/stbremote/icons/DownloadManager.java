/*
 * Downloads a batch of images in parallel and saves each one as a PNG in the app's private files,
 * returning a map from each caller key to its saved file name. download() copies the job map and
 * starts five worker threads. Each worker repeatedly takes one job from the shared map under a
 * one-permit semaphore, fetches it over HTTP and writes it out. download() then polls once a
 * second until the queue is empty and no worker is active, and succeeds only if more than 80% of
 * the jobs produced a file. An error or cancel() stops the workers, and a background thread then
 * deletes the files already written.
 */
package pt.belmeria.stbremote.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

public class DownloadManager {

	
	final static int maxthreads=5;
	final static int maxretries=3;
	
	final static boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	
	/**
	 * Pending work, keyed by destination key with the source URL as value; read and modified only
	 * while holding the semaphore.
	 */
	HashMap<String,String> jobs;
	
	Context context;
	Semaphore semaphore=new Semaphore(1, true);
	
	/**
	 * Destination key to saved file name, for successful downloads only; skipped 404s never appear
	 * here.
	 */
	HashMap<String,String> jobsdone=new HashMap<String,String>();
	
	volatile boolean stop=false;
	
	ArrayList<Thread> threads=new ArrayList<Thread>();
	
	/**
	 * Changed only through the synchronized addActive; the main loop treats zero with an empty
	 * queue as completion.
	 */
	volatile int currentactivethreads=0;
	
	volatile boolean error=false;
	
	double total=0;
	/**
	 * done counts jobs finished either way, saved or skipped, while the completion check in
	 * download uses jobsdone.size(), so progress can reach 100 while that check still fails.
	 */
	volatile double done=0;
	
	HashMap<String,Integer> retries=new HashMap<String,Integer>();
	
	private synchronized void addActive(int d)
	{
		currentactivethreads+=d;
	}
	
	private synchronized void addDone()
	{
		done++;
	}
	
	boolean errorreported=false;
	double success=0;
	
	
	public static interface ProgressListener
	{
		public void onProgress(int progress);
	}
	
	ProgressListener listener;
	
		
	
	public DownloadManager(Context context,ProgressListener listener)
	{
		this.context=context;
		this.listener=listener;
	}
	
	public HashMap<String,String> download(HashMap<String,String> jobsoriginal) throws HandledException
	{
		// Works on a copy, so the caller's map stays intact as workers remove entries.
		jobs=(HashMap<String, String>) jobsoriginal.clone();
		
		total=jobsoriginal.size();
		//create threads
		for(int i=0;i<maxthreads;i++)
		{
			Thread t=new Thread(downloadthread);
			threads.add(t);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			t.start();
		}
		
		boolean held=false;
		while(true&&!stop&&!error)
		{
			
			try {
				semaphore.acquire();
				
				held=true;
				Set<String> set = jobs.keySet();
				boolean isempty=set.isEmpty();	
				// Example: 10 jobs with 9 saved gives 0.9 and returns; 8 saved gives exactly 0.8,
				// which fails the strict check. With no jobs, total is 0 and 0/0.0 is NaN, so an
				// empty request throws.
				double percent=jobsdone.size()/total;
				semaphore.release();
				held=false;
				if(isempty&&currentactivethreads==0)
				{
				
					
					if(percent>0.8)
						return jobsdone;
					else
						throw new HandledException("minimum criteria not met");
				}
				Thread.sleep(1000);
				
				if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,Thread.currentThread().getId()+" "+"dlman sleeping");
			} catch (Exception e) {
				e.printStackTrace();
				// held records whether this thread owns the permit when the exception hits, so the
				// permit is released exactly once.
				if(held) semaphore.release();
				throw new HandledException(e);
			}
		}
		
		cancel();
		
		throw new HandledException("canceled or error");
	}
	
	public void cancel()
	{
		
		stop=true;
		// Interruption makes a worker blocked in semaphore.acquire throw, which ends it through
		// its generic catch; other workers notice stop at the top of their loop.
		for(Thread t: threads)
		{
			t.interrupt();
		}
		
		//clean stage thread
		Runnable r=new Runnable() {
			
			@Override
			public void run() {
				try {
					// Waits for the active count to reach zero before deleting, so files written
					// by workers that are still finishing are included.
					while(currentactivethreads>0)
					{
						if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,Thread.currentThread().getId()+" "+"dlman sleeping clean up");
						Thread.sleep(500);
					}
					
					semaphore.acquire();
					Set<String> done=jobsdone.keySet();
					for(String j: done)
					{
						String path=jobsdone.get(j);
						try
						{
							boolean b=context.deleteFile(path);
							if(b)
							{
								if(DEBUG)
								{
									Log.e(STBRemoteCurrentConfiguration.TAG,Thread.currentThread().getId()+" "+"file deleted "+path);
									continue;
								}
								if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,Thread.currentThread().getId()+" "+"file NOT deleted "+path);
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				semaphore.release();
				
			}
		};
		
		new Thread(r).start();
	}
	
	Runnable downloadthread=new Runnable() {
		
		@Override
		public void run() {
			boolean held=false;
			try
			{
				addActive(1);
				
				// Each pass removes one arbitrary job from the shared map under the semaphore,
				// then downloads it with the permit released so other workers can proceed.
				while(!stop)
				{
					semaphore.acquire();
					held=true;
					boolean isempty=jobs.isEmpty();
					semaphore.release();
					held=false;
					if(isempty)
					{
						addActive(-1);
						return;
					}
					
					semaphore.acquire();
					held=true;
					Set<String> set=jobs.keySet();
					String sourceurl=null;
					String destinationkey=null;
					for (Iterator<String> it =set.iterator(); it.hasNext();) {
						destinationkey = it.next();
						sourceurl=jobs.get(destinationkey);
						break;
					}
					jobs.remove(destinationkey);
					semaphore.release();
					held=false;
					//download object
					Bitmap bm=null;
					boolean is404=false;
					try
					{
						bm=RetrieveImageFromURL(sourceurl);
					}
					catch(HandledException e)
					{
						// Any failure whose message contains 404 is treated as a missing image:
						// the job counts as done, but no file is recorded.
						if(e.getMessage().contains("404"))
						{
							if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,Thread.currentThread().getId()+" "+"404 for "+sourceurl);
							is404=true;
						}
						else
						{
							
							if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,Thread.currentThread().getId()+" "+"failed "+sourceurl+" "+e.getMessage());
							
							// Non-404 failures are retried only after at least one job has
							// completed; before that, a failure sets error and aborts the whole
							// run. A key is re-queued after its 1st, 2nd and 3rd failure; the 4th
							// gives n=4 > maxretries, so it is skipped like a 404.
							if(done>0)
							{
								if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,Thread.currentThread().getId()+" "+"retrying "+sourceurl);
								semaphore.acquire();
								held=true;
								Integer n=retries.get(destinationkey);
								n=(n==null)?1:n+1;
								retries.put(destinationkey, n);
								if(n<=maxretries)
									jobs.put(destinationkey, sourceurl);
								semaphore.release();
								held=false;
								if(n<=maxretries)
									continue;
								is404=true;
							}
							else
							{
								error=true;
								throw new HandledException("error");
							}
							
							
						}
					}
					
					if(!is404)
					{
					String filename=WriteFile(context, bm);
					if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,Thread.currentThread().getId()+" "+"filename "+filename+" for "+sourceurl);
					//add to the results hashmap
					synchronized (jobsdone) {
					if(DEBUG&&jobsdone.containsKey(destinationkey))
						Log.e(STBRemoteCurrentConfiguration.TAG,Thread.currentThread().getId()+" "+"contains key");
					jobsdone.put(destinationkey, filename);	
					
					}
					}
					addDone();
					
					if(listener!=null)
					{
						// The listener is called on a new thread each time, so calls may arrive
						// out of order and off the UI thread. Example: done=3, total=10 reports
						// 30.
						Runnable r=new Runnable() {
							@Override
							public void run() {
								try
								{																	
									double progress=done/total*100;
									listener.onProgress((int)progress);
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
								
							}
						};
						
						new Thread(r).start();
					}
					
				}
			}
			catch(HandledException e)
			{
				error=true;
			}
			catch(Exception e)
			{
				error=true;
				e.printStackTrace();
			}
			// Releases the permit if an exception struck while holding it, then lowers the active
			// count; the empty-queue return above does its own decrement and skips this.
			if(held) semaphore.release();
			addActive(-1);
			
		}
	};
	
	volatile int counter=0;
	/**
	 * Concatenates the current time in milliseconds, the incrementing counter and a time-seeded
	 * random number with its sign flipped when negative. Example: time 1000, counter 7 and random
	 * 42 give 1000742.
	 */
	String FileNameGenerator()
	{
		Random r= new Random(Calendar.getInstance().getTimeInMillis());
		int nextint=r.nextInt();
		if(nextint<0)
		{
			nextint=nextint*-1;
		}
		
		String s=Long.toString(Calendar.getInstance().getTimeInMillis())+counter+++nextint;
		
		return s;
	}
	
	/**
	 * Saves the bitmap in app-private storage as PNG, where the quality value has no effect, and
	 * returns the generated name. On failure it deletes the partial file and rethrows the
	 * exception wrapped.
	 */
	String WriteFile(Context context,Bitmap bm) throws HandledException
	{
		String filename=FileNameGenerator();
		FileOutputStream fos=null;
		try
		{
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			
			bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
			
			fos.close();
			
			return filename;
		}
		catch(Exception e)
		{
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS){e.printStackTrace();}
			if(fos!=null)
			{
				try { fos.close(); } catch(Exception ex) {}
				context.deleteFile(filename);
			}
			throw new HandledException(e);
		}
	}
	
	/**
	 * Makes up to two attempts, each with a fresh client and 10-second connect and read timeouts.
	 * HTTP errors and bad bitmaps throw at once without a retry; only other exceptions, such as
	 * I/O failures, get a second try. A 200 response that does not decode falls through to the
	 * next attempt and, after both attempts, ends in no bitmap.
	 */
	Bitmap RetrieveImageFromURL(String link) throws HandledException
	{
		
		if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,Thread.currentThread().getId()+" "+"retrieving "+link);
		
		int maxretries=2;
		
		for(int i=0;i<maxretries;i++)
		{
			HttpClient client=null;
			try
			{

				client = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
				HttpConnectionParams.setSoTimeout(client.getParams(), 10000); 
				HttpGet request = new HttpGet();
				request.setURI(new URI(link));
				
				HttpResponse response = client.execute(request);
				if(response.getStatusLine().getStatusCode()==200)
				{
					Bitmap bm =BitmapFactory.decodeStream(response.getEntity().getContent());
					if(bm!=null)
					{
						if(bm.getWidth()>0&&bm.getHeight()>0)
						{
							return bm;
						}
						else
						{
							if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,Thread.currentThread().getId()+" "+"invalid bitmap!");
							throw new HandledException("invalid bitmap!");
						}
					}
				}
				else
				{
					
					if(response.getStatusLine().getStatusCode()==404)
					{
						throw new HandledException("404");
					}
					else
					{
						throw new HandledException(response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
					}
				}
				
				
				
			}
			catch(HandledException e)
			{
				throw e;
			}
			catch(Exception e)
			{
				if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,Thread.currentThread().getId()+" "+"failed="+link);
				if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
				if(i==maxretries-1)
				{
					throw new HandledException(e);
				}
			}
			finally
			{
				if(client!=null)
					client.getConnectionManager().shutdown();
			}
		}
		
		throw new HandledException("no bitmap");
	}
}
