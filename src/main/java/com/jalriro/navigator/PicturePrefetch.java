/*
 * Downloads pictures in the background, one at a time, on a minimum-priority thread started by the
 * constructor. jsPrefetch turns each JSON entry into a Picture and queues it, and the worker takes
 * entries in order, skips invalid ones and blocks on each download. PictureQueue reports its size
 * as a "picture-download" trigger after every put and take, so the count drops when a picture is
 * taken, not when its download ends.
 */
package com.jalriro.navigator;

import android.content.Context;
import android.util.Log;

import com.jalriro.jsenv.EventLoop;
import com.jalriro.model.picture.Picture;
import com.jalriro.page.internal.Trigger;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class PicturePrefetch {

	final PictureQueue queue;
	final Context context;
	final Thread worker;

	public PicturePrefetch(Context context, Trigger trigger) {
		this.context = context;
		queue = new PictureQueue(trigger);
		worker = new Thread(workerTask);
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}

	private static final String TAG = "PicturePrefetch";

	/**
	 * Loops until the thread is interrupted, which is only logged.
	 */
	final Runnable workerTask = new Runnable() {
		@Override
		public void run() {
			try {
				while(true) {
					Picture pic = queue.take();
					if(!pic.isValid())
						continue;

					// Retries every 5 s while the network is disabled. A download that fails
					// with the network on is dropped, so it does not hold up the rest of the
					// queue.
					while(!blockingDownload(pic)) {
						if(EventLoop.getNetworkAccessManager().isEnabled())
							break;
						Thread.sleep(5000 /* 5s */);
					}
				}
			} catch(InterruptedException e) {
				Log.e(TAG, "Threads got interrupted while downloading", e);
			}
		}

		// Returns false without trying while the network is disabled; otherwise true only when the
		// blocking download yields a non-null result.
		boolean blockingDownload(Picture pic) throws InterruptedException {
			if(!EventLoop.getNetworkAccessManager().isEnabled())
				return false;
			return pic.download(context).block() != null;
		}
	};

	public void jsPrefetch(JSONArray pictures) {
		final int length = pictures.length();
		// Locking the queue keeps one batch contiguous against concurrent jsPrefetch calls; an
		// interrupt stops the batch partway, with earlier pictures already queued.
		synchronized (queue) {
			try {
				for (int i=0; i<length; i++) {
					JSONObject picJson = pictures.optJSONObject(i);
					Picture pic = new Picture(picJson);
					queue.put(pic);
				}
			} catch(InterruptedException e) { }
		}
	}


	/**
	 * Every put and take reports the size after the change; queuing 3 pictures into an empty queue
	 * reports 1, 2, then 3.
	 */
	static class PictureQueue extends LinkedBlockingQueue<Picture> {
		final Trigger trigger;

		PictureQueue(Trigger trigger) {
			this.trigger = trigger;
		}


		@Override
		public void put(Picture picture) throws InterruptedException {
			super.put(picture);
			update();
		}

		@Override
		public Picture take() throws InterruptedException {
			Picture pic = super.take();
			update();
			return pic;
		}

		void update() {
			trigger.trigger("picture-download", size());
		}

	}

}
