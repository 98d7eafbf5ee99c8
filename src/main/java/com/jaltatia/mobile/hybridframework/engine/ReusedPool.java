/*
 * Keeps one shared pool with two oldest-first lists of weak references, one for pull-to-refresh
 * web views and one for windows. The take methods hand out the head entry and resume its view. The
 * clear and release methods destroy every view still alive and empty the lists. Weak references
 * let the garbage collector reclaim a pooled view, which leaves a null entry in the list. Every
 * public instance method locks on the pool itself.
 */
package com.jaltatia.mobile.hybridframework.engine;

import com.jaltatia.mobile.hybridframework.engine.core.RDCloudOriginalView;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Object: ReusedPool
 * this is a object pools ,it use to save some object of Popover ,window or something like that
 * it is used to reuse the popover and window
 * 
 */
public class ReusedPool {
	
	/**
	 * Upper bound per list. A balance pass removes at most one oldest entry, so 12 live entries
	 * drop to 11, not 10.
	 */
	private static int MAX_COUNT = 10;
	
	/**
	 * Head is the oldest entry; take and trim both work from the head.
	 */
	private LinkedList<WeakReference<PullToRefreshWebView>> mPopQueue;
	private LinkedList<WeakReference<RDCloudWindow>> mWindowQueue;
	
	private static ReusedPool mInstance;
	static {
		Runtime rt = Runtime.getRuntime();
		rt.maxMemory();
		rt.freeMemory();
	}
	
	private boolean isDisabled() {
		return true;
	}
	private ReusedPool() {
		mPopQueue = new LinkedList<WeakReference<PullToRefreshWebView>>();
		mWindowQueue = new LinkedList<WeakReference<RDCloudWindow>>();
	}
	
	/**
	 * The class-level lock stops two first callers from each building an instance.
	 */
	public static synchronized ReusedPool getInstance() {
		if (null == mInstance) {
			mInstance = new ReusedPool();
		}
		return mInstance;
	}
	
	// pooling is currently switched off, so nothing is added
	public synchronized void addPopoverToPool(PullToRefreshWebView wv) {
		// Returns early, before any lookup, when RDCloudOriginalView reports CrossWalk.
		if (RDCloudOriginalView.isCrossWalk()) {
			return;
		}
		if (exists(wv)) {
			return;
		}
	}
	
	// pooling is currently switched off, so nothing is added
	public synchronized void addWindowToPool(RDCloudWindow window) {
		if (RDCloudOriginalView.isCrossWalk()) {
			return;
		}
		if (exists(window)) {
			return;
		}
	}
	
	/**
	 * Matches by reference identity, not equals. A collected entry reads as null, so passing null
	 * matches any collected entry.
	 */
	private synchronized boolean exists(PullToRefreshWebView wv) {
		boolean bExists = false;
		Iterator<WeakReference<PullToRefreshWebView>> iter = mPopQueue.iterator();
		while (iter.hasNext()) {
			WeakReference<PullToRefreshWebView> one = iter.next();
			PullToRefreshWebView curPop = one.get();
			if (curPop == wv) {
				bExists = true;
				break;
			}
		}
		return bExists;
	}
	
	private synchronized boolean exists(RDCloudWindow window) {
		boolean bExists = false;
		Iterator<WeakReference<RDCloudWindow>> iter = mWindowQueue.iterator();
		while (iter.hasNext()) {
			WeakReference<RDCloudWindow> one = iter.next();
			RDCloudWindow curWin = one.get();
			if (curWin == window) {
				bExists = true;
				break;
			}
		}
		return bExists;
	}
	

	
	/**
	 * Looks only at the head. If that view has been collected, null is returned and the dead entry
	 * stays at the head until a balance or clear removes it.
	 */
	public synchronized PullToRefreshWebView takePopover() {
		PullToRefreshWebView ptrw = null;
		if (mPopQueue.isEmpty()) {
			return ptrw;
		}
		
		WeakReference<PullToRefreshWebView> ref = mPopQueue.getFirst();
		ptrw = ref.get();
		if (ptrw != null) {
			// The view is resumed before it leaves the pool, so the caller gets it active.
			ptrw.getRefreshableView().resume();
			mPopQueue.remove(ref);
		}
		return ptrw;
	}
	
	/**
	 * Same head-only rule as takePopover, resuming the window's main view.
	 */
	public synchronized RDCloudWindow takeWindow() {
		RDCloudWindow window = null;
		if (mWindowQueue.isEmpty()) {
			return window;
		}
		
		WeakReference<RDCloudWindow> ref = mWindowQueue.getFirst();
		window = ref.get();
		if (window != null) {
			window.getmMainView().resume();
			mWindowQueue.remove(ref);
		}
		return window;
	}
	
	/**
	 * Collected entries are dropped first, so the size check counts only live views.
	 */
	private synchronized void doBalancePopover() {
		/*
		 * 1.remove null
		 * 2.remove the oldest which exceed max count
		 */
		Iterator<WeakReference<PullToRefreshWebView>> iter = mPopQueue.iterator();
		while (iter.hasNext()) {
			WeakReference<PullToRefreshWebView> one = iter.next();
			if (one.get() == null) {
				iter.remove();
			}
		}
		if (mPopQueue.size() > MAX_COUNT) { // remove the oldest which exceed max count
			WeakReference<PullToRefreshWebView> ref = mPopQueue.getFirst();
			PullToRefreshWebView ptrw = ref.get();
			if (ptrw != null) {
				// An evicted view is destroyed as well as dropped, so it cannot be handed out
				// again.
				ptrw.getRefreshableView().destroy();
			} 
			mPopQueue.remove(ref);
		}
	}
	
	/**
	 * Has no lock of its own, so it must run while the caller holds the pool's monitor.
	 */
	private void doBalanceWindow() {
		Iterator<WeakReference<RDCloudWindow>> iter = mWindowQueue.iterator();
		while (iter.hasNext()) {
			WeakReference<RDCloudWindow> one = iter.next();
			if (one.get() == null) {
				iter.remove();
			}
		}
		if (mWindowQueue.size() > MAX_COUNT) { // remove the oldest which exceed max count
			WeakReference<RDCloudWindow> ref = mWindowQueue.getFirst();
			RDCloudWindow window = ref.get();
			if (window != null) {
				window.getmMainView().destroy();
			} 
			mWindowQueue.remove(ref);
		}
	}
	
	/**
	 * Destroys every live view in both lists, including the head. It then re-adds the former head
	 * reference, so each non-empty list ends with one entry whose view has had destroy called.
	 */
	public synchronized void clearAllButKeepOne() {
		if (!mPopQueue.isEmpty()) {
			// The head is saved before clear() so that it can be put back afterwards.
			WeakReference<PullToRefreshWebView> one = mPopQueue.getFirst();
			Iterator<WeakReference<PullToRefreshWebView>> iter = mPopQueue.iterator();
			while (iter.hasNext()) {
				WeakReference<PullToRefreshWebView> popover = iter.next();
				PullToRefreshWebView curPop = popover.get();
				if (curPop != null) {
					curPop.getRefreshableView().destroy();	
				}
			}
			mPopQueue.clear();
			mPopQueue.addLast(one);
		}
		
		if (!mWindowQueue.isEmpty()) {
			WeakReference<RDCloudWindow> one = mWindowQueue.getFirst();
			Iterator<WeakReference<RDCloudWindow>> iter = mWindowQueue.iterator();
			while (iter.hasNext()) {
				WeakReference<RDCloudWindow> ref = iter.next();
				RDCloudWindow window = ref.get();
				if (window != null) {
					window.getmMainView().destroy();	
				}
			}
			mWindowQueue.clear();
			mWindowQueue.addLast(one);
		}
	}
	
	/**
	 * Destroys all live pooled views and empties both lists. The singleton stays, so the pool can
	 * be used again afterwards.
	 */
	public synchronized void releaseSource() {
		if (!mPopQueue.isEmpty()) {
			Iterator<WeakReference<PullToRefreshWebView>> iter = mPopQueue.iterator();
			while (iter.hasNext()) {
				WeakReference<PullToRefreshWebView> popover = iter.next();
				PullToRefreshWebView curPop = popover.get();
				if (curPop != null) {
					curPop.getRefreshableView().destroy();
				}
			}
			mPopQueue.clear();
		}

		if (!mWindowQueue.isEmpty()) {
			Iterator<WeakReference<RDCloudWindow>> iter = mWindowQueue.iterator();
			while (iter.hasNext()) {
				WeakReference<RDCloudWindow> ref = iter.next();
				RDCloudWindow window = ref.get();
				if (window != null) {
					window.getmMainView().destroy();
				}
			}
			mWindowQueue.clear();
		}
	}
	
}
