package com.solvanor.kit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Helper classes to handle timeouts between the {@link KIT layer} and the applications using it.
 * All timeouts are based on {@link Timer} objects. 
 */
class Timeouts {

	private TimeoutCallback callback;

	private TimeoutHashMap timeouts = new TimeoutHashMap();

	private HashMap<Timer, Object> runningTimers = new HashMap<Timer, Object>();

	private HashMap<Timer, AbstractTimeout> runningTimeouts = new HashMap<Timer, AbstractTimeout>();

	/**
	 * Find a {@link Timer} by the object that started it.
	 * 
	 * @param user
	 *            the object that started the timer.
	 * @return The running timer or null, if not timer could be found.
	 */
	private Timer findTimerByUser(Object user) {

		Timer ret = null;

		Iterator<Timer> iter = this.runningTimers.keySet().iterator();
		while (iter.hasNext()) {

			Timer currentTimer = iter.next();
			try {
				Object currentObject = this.runningTimers.get(currentTimer);
				// If one object started several timers, the last match is returned. That match
				// depends on HashMap iteration order, which is unspecified.
				if (currentObject.equals(user)) {
					ret = currentTimer;
				}
			}
			catch (Exception e) {
				// Any exception during the scan makes the lookup report no timer, even after a
				// match was found.
				return null;
			}
		}
		return ret;
	}

	/**
	 * {@link Timeouts} must be registered with a {@link TimeoutCallback} to notify the application that a timeout has happened.
	 * @param callback
	 * 			registered callback.
	 */
	Timeouts(TimeoutCallback callback) {

		this.callback = callback;
	}

	/**
	 * Register a new timeout with the {@link Timeouts} infrastructure.
	 * @param _name
	 * 			The name of the timeout.
	 * @param _timeout
	 * 			The timeout to register.
	 * @param _milliseconds
	 * 			The timeout in milliseconds.
	 */
	void put(String _name, AbstractTimeout _timeout, int _milliseconds) {

		timeouts.put(_name, _timeout, _milliseconds);
	}

	/**
	 * Start the timeout for a specific {@link AbstractTimeout} and the corresponding user. Timeouts are uniquely defined by the
	 * operation to execute, and the object that started it.
	 * 
	 * @param timeout
	 *            the timeout to be started.
	 * @param user
	 *            object to identify the running operation.
	 */
	synchronized void startTimeout(AbstractTimeout timeout, Object user) {

		// Each Timer runs its own background thread. The duration comes from put. If timeout was
		// never registered, timeouts.get returns null, unboxing it for schedule throws
		// NullPointerException, and neither map gets an entry.
		Timer timer = new Timer("KIT-" + timeout.toString() + " for " + user.toString() + "=" + timeouts.get(timeout) + "ms");

		Debug.println(user.toString(), timeout.name() + " scheduled with " + timeouts.get(timeout) + " ms", 5);

		timer.schedule(new TimeoutTask(timer), timeouts.get(timeout));
		// Both maps are keyed by the same Timer, and every removal below drops it from both.
		runningTimers.put(timer, user);
		runningTimeouts.put(timer, timeout);
	}

	/**
	 * Stops the {@link AbstractTimeout} characterized by the object that started it. Used in case the operation has finished before the
	 * timer has expired.
	 * 
	 * @param user
	 *            the object that started the timer to stop it. Operation is uniquely characterized by the object.
	 */
	synchronized void cancelTimeout(Object user) {

		Timer timer = findTimerByUser(user);
		if (timer == null) {
			return;
		}
		timer.cancel();
		runningTimers.remove(timer);
		runningTimeouts.remove(timer);
		timer = null;
	}

	/**
	 * Cancel all running timers.
	 */
	synchronized void cancelAll() {

		Iterator<Timer> iter = this.runningTimers.keySet().iterator();
		while (iter.hasNext()) {
			Timer currentTimer = iter.next();
			currentTimer.cancel();
		}
		// Cleared after the loop, since removing keys while iterating the key set would throw
		// ConcurrentModificationException.
		this.runningTimers.clear();
		this.runningTimeouts.clear();
	}

	/**
	 * Checks whether a timer is running for the object that is passed. Used to decide, if a specific operation has received an answer,
	 * of if it has timed out.
	 * 
	 * @param user
	 *            the object that has started the operation.
	 * @return <ul>
	 *         <li>true when there is a time running started from the object passed.</li>
	 *         <li>false when there is no timer running for the object passed.</li>
	 *         </ul>
	 */
	@SuppressWarnings("unlikely-arg-type")
	synchronized boolean isTimeoutRunning(Object user) {

		Timer timer = findTimerByUser(user);
		if (timer != null) {

			if (runningTimers.containsKey(timer)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Callback interface through which {@link Timeouts} notifies the application of an expired timeout.
	 * The application is told the name of the {@link AbstractTimeout} that expired and the object that started it.
	 */

	interface TimeoutCallback {
		/**
		 * Callback for signaling timeouts.
		 * 
		 * @param _name
		 *            the name of the timeout that expired.
		 * @param _user
		 *            the object that was used to start the operation.
		 * @throws KITExceptionInvalidOperation
		 * @throws KITExceptionInvalidArgument
		 */
		public void timeout(String _name, Object _user) throws KITExceptionInvalidOperation, KITExceptionInvalidArgument;
	}

	/**
	 * run executes on the Timer's own thread, not on the thread that called startTimeout.
	 */
	private class TimeoutTask extends TimerTask {

		private Timer myTimer = null;

		TimeoutTask(Timer _timer) {

			this.myTimer = _timer;
		}

		public void run() {

			AbstractTimeout timeout;
			Object user;
			// The maps are read under the lock, but the callback runs outside it.
			synchronized (Timeouts.this) {
				timeout = runningTimeouts.get(myTimer);
				user = runningTimers.get(myTimer);
			}
			// A timeout cancelled just as it fired is no longer in the maps.
			if (timeout == null)
				return;
			try {
				// The callback receives the timeout's name() and the object passed to
				// startTimeout.
				callback.timeout(timeout.name(), user);
			}
			catch (KITExceptionInvalidOperation e) {
				e.printStackTrace();
			}
			catch (KITExceptionInvalidArgument e) {
				e.printStackTrace();
			}
			// Entries are removed only after the callback returns, so inside timeout()
			// isTimeoutRunning still reports the operation as running. The expired Timer is
			// cancelled so that its thread ends.
			synchronized (Timeouts.this) {
				runningTimeouts.remove(myTimer);
				runningTimers.remove(myTimer);
			}
			myTimer.cancel();
		}
	}
}
