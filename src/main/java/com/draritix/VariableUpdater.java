package com.draritix;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The Class VariableUpdater provides functionality for variables that
 * change over time.
 *
 */
public class VariableUpdater {
	
	/** The listener that receives events from the updater. */
	public VariableUpdaterListener listener;
	
	/** 
	 * The various FINISHTYPE values are sent to the VariableUpdaterListener
	 * to indicate why the updater finished.
	 */
	
	/** The updater finished because it reached the duration. */
	public static final int FINISHTYPE_PERCENT = 1;
	
	/** The updater finished because it reached the max value. */
	public static final int FINISHTYPE_MAX = 2;
	
	/** The updater finished because it reached the min value. */
	public static final int FINISHTYPE_MIN = 3;
	
	/** The variable related to finishType indicates why the updater finished. */
	public int finishType;
	
	/** 
	 * These next variables are sent to the variable listener to 
	 * indicate what event occurred.
	 */
	
	/** 
	 * The EVENT_START event is sent when the updater starts running.
	 */
	public static final int EVENT_START = 1;
	
	/** 
	 * The EVENT_PAUSE event is sent when the updater has been paused.
	 */
	public static final int EVENT_PAUSE = 2;
	
	/** 
	 * The EVENT_STOP event is sent when the updater has been stopped.
	 */
	public static final int EVENT_STOP = 3;
	
	/** 
	 * The EVENT_REVERSE event is sent when the updater has been reversed.
	 */
	public static final int EVENT_REVERSE = 4;
	
	/** 
	 * The EVENT_SETTIME event is sent when the time is set with setTime.
	 */
	public static final int EVENT_SETTIME = 5;
	
	/** 
	 * The EVENT_UPDATE event is sent when the updater has been updated.
	 */
	public static final int EVENT_UPDATE = 6;
	
	/**
	 * The EVENT_FINISH event is sent when the updater has been finished.
	 */
	public static final int EVENT_FINISH = 7;
	
	
	/** The started status. */
	private boolean started = false;
	
	/** The paused status. */
	private boolean paused = false;
	
	/** The stopped status. */
	private boolean stopped = true;
	
	/** The minimum number of milliseconds between updates. */
	public long interval = 30L;
	
	/** The last span calculated by the updater thread for this updater. */
	public long lastSpan;
	
	/** 
	 * The absolute time, set when the updater starts up or just after the previous update. 
	 */
	private long absoluteTime;
	
	/** 
	 * A multiplier to control the speed of updates. A value of -1.0 will cause the updater
	 * to go backwards in time.
	 */
	public double multiplier = 1.0;
	
	/** Determines how updates of value are calculated from time. */
	public int calcMode = 1;
	
	/** The updater is linear between keyTimes. */
	public static final int CALCMODE_LINEAR = 1;
	
	/** Paced calculation mode. */
	public static final int CALCMODE_PACED = 2;
	
	/** Spline calculation mode. */
	public static final int CALCMODE_SPLINE = 3;
	
	/** The updater is discrete. */
	public static final int CALCMODE_DISCRETE = 4;
	
	/** 
	 * List of times corresponding to the interpolation values, from 0.0 percent
	 * time to 1.0 percent time. Ignored if null.
	 */
	public double[] keyTimes;
	
	/** The key splines corresponding to keyTimes. */
	public double[] keySplines;
	
	/** 
	 * The values to interpolate between. If this is not null, it is used instead
	 * of from, by and to for the key values.
	 */
	public double[] values;
	
	/** The status values for the current animation run. */
	private double[] statusValues;
	
	/** The status keyTimes for the current animation run. */
	private double[] statusKeyTimes;
	
	/** The status calc mode for the current animation run. */
	private int statusCalcMode;
	
	/** The start value. */
	public Double from;
	
	/** The change in value. */
	public Double by;
	
	/** The end value. */
	public Double to;
	
	/** 
	 * The current value. This is calculated during every update, and
	 * is not set by the user. 
	 */
	private double value;
	
	/** 
	 * The current time. It is set by update, but can also be
	 * set by the user. 
	 */
	private long time = 0;
	
	/** The duration of the updater in milliseconds. Set to Long.MAX_VALUE
	 * for an indefinite duration.
	 */
	public long duration = Long.MAX_VALUE;
	
	/** The status duration for the current animation run. */
	private long statusDuration;
	
	/** The status finishBehavior for the current animation run. */
	private int statusFinish;
	
	/** The amount of time to begin at in milliseconds. */
	public long begin;
	
	/** 
	 * The amount of time to delay the updater in milliseconds.
	 */
	public long delay;
	
	/** The end time in milliseconds. */
	public long end;

	/** 
	 * The number of times the updater should repeat.
	 */
	public int repeatCount;
	
	/** 
	 * The max value of the updater. When value reaches or exceeds max, the updater
	 * finishes.
	 */
	public Double max;
	
	/**
	 * The min value of the updater. When value is less than or equal to
	 * min, the updater finishes.
	 */
	public Double min;
	
	/** 
	 * <p>
	 * Specifies the behavior when the updater finishes, which happens when
	 * the time reaches the duration or the value reaches max or min.
	 * </p><p>
	 * Freeze pauses the updater on its current value.
	 * This is the default behavior. 
	 * </p><p>
	 * Reset will set the value back to from and stop the updater.
	 * </p><p>
	 * Reverse will negate the updater's multiplier so time will go backwards.
	 * </p><p>
	 * Repeat will set the value back to from and the time back to begin.
	 * </p>
	 */
	public int finish = FINISH_FREEZE;
	
	/** Freeze the updater when finished. */
	public static final int FINISH_FREEZE = 2;
	
	/** Stop and reset the updater when finished. */
	public static final int FINISH_RESET = 1;
	
	/** Reverse the updater when finished. */
	public static final int FINISH_REVERSE = 3;
	
	/** Repeat the updater when finished. */
	public static final int FINISH_REPEAT = 4;
	
	/**  The list of currently running updaters. */
	private static ArrayList<VariableUpdater> updaters = new ArrayList<VariableUpdater>();
	
	/**  The list of updaters to be removed from updaters. */
	private static ConcurrentLinkedQueue<VariableUpdater> removeQueue = new ConcurrentLinkedQueue<VariableUpdater>();
	
	/**  The current updater thread. */
	private static UpdaterThread currentUpdaterThread;

	/**
	 * Receives the events of a VariableUpdater.
	 */
	public interface VariableUpdaterListener {
		
		/**
		 * On variable update.
		 * 
		 * @param event The variable updater event that has just occurred.
		 * @param updater The object that has been updated.
		 */
		public void onVariableUpdate(int event, VariableUpdater updater);
	}
	
	/**
	 * UpdaterThread is the thread that updates each updater in the updaters list.
	 * It is started when an updater is added and no updater thread is alive,
	 * and it exits when the updaters list becomes empty.
	 */
	private static class UpdaterThread extends Thread {

		/** The thread keeps running while this is 1. */
		public int RUN = 1;
		
		@Override
		public void run() {
		    setName("Variable Updater");
			long time;
			VariableUpdater removeItem;
			
			// The loop only ends by returning when the list is empty, since RUN is never changed
			// in this class.
			while (RUN == 1) {
				
				synchronized (updaters) {
					
					time = System.currentTimeMillis();
					// Removals queued by pause or stop since the last pass are applied before
					// iterating, so a paused updater is not advanced again.
					while ((removeItem = removeQueue.poll()) != null) {
						updaters.remove(removeItem);
					}
					for (VariableUpdater updater : updaters) {

						// Locking each updater keeps update from racing with start, pause, setTime
						// or reset on other threads.
						synchronized (updater) {

							long span = time - updater.absoluteTime;
							
							// An updater is skipped until at least interval milliseconds have
							// passed, so a 30 ms interval with a 30 ms wait advances roughly every
							// other pass or every pass, depending on timing.
							if (span >= updater.interval) {
								
								updater.absoluteTime = time;
								updater.lastSpan = span;
								
								// Elapsed wall time is scaled by multiplier, so with span 40 and
								// multiplier -1.0 the time moves back by 40.
								updater.update(updater.time + (long) (span*updater.multiplier));
								
							}
						}
					}
					// update can call pause or stop, which queue removals; applying them here
					// avoids changing the list while the for loop iterates it.
					while ((removeItem = removeQueue.poll()) != null) {
						updaters.remove(removeItem);
					}
					
					// The thread lets go of currentUpdaterThread while holding the updaters lock, so
					// an addUpdater after this starts a new one even while this one is still alive.
					if (updaters.size() == 0) {
						currentUpdaterThread = null;
						return;
					}

				}
				synchronized (this) {
					try {
						// The wait releases only this thread's monitor, never the updaters lock,
						// so start and addUpdater are not blocked during the sleep.
						this.wait(30L);
					} catch (InterruptedException e) {}
				}
			}
		}
	}
	
	/**
	 * Adds the updater to the update list.
	 * 
	 * @param updater the updater to be added to the update list.
	 */
	private static void addUpdater(VariableUpdater updater) {
		
		synchronized (updaters) {

			// absoluteTime is reset so the first span counts from now and not from when the
			// updater was paused.
			updater.absoluteTime = System.currentTimeMillis();
			updaters.add(updater);
			// A new thread is created only when none is running the list, because the old one
			// clears currentUpdaterThread and exits as soon as the list empties.
			if (currentUpdaterThread == null || !currentUpdaterThread.isAlive()) {
				currentUpdaterThread = new UpdaterThread();
				currentUpdaterThread.start();
			}
		}
	}

	/**
	 * Queues the updater for removal from the update list.
	 * 
	 * @param updater the updater to be removed from the update thread.
	 */
	private static void removeUpdater(VariableUpdater updater) {
		
		removeQueue.add(updater);
		
	}
	
	/**
	 * Start the updater if it is not already started.
	 *
	 * @return the updater
	 */
	public VariableUpdater start() {
		
		// The updaters lock is taken before this one, in the same order as the updater thread,
		// so a start on another thread cannot deadlock with it.
		synchronized (updaters) {
			synchronized (this) {
				
				// Calling start twice does nothing, so the updater is never added to the list twice
				// by this method.
				if (started == false) {
					VariableUpdater.addUpdater(this);
					
					started = true;
					paused = false;
					stopped = false;
					// listener must be set before start, pause, stop, reverse, setTime or any
					// update, since it is called without a null check.
					listener.onVariableUpdate(EVENT_START, this);
				}
			}
		}
		
		return this;
	}
	
	/**
	 * Pause the updater, it's current position will remain,
	 * but it will not update.
	 *
	 * @return the updater
	 */
	public VariableUpdater pause() {
		
		synchronized (this) {
			
			if (paused == false) {
				// Removal is only queued; the updater thread drops it on its next pass.
				VariableUpdater.removeUpdater(this);

				started = false;
				paused = true;
				stopped = false;
				listener.onVariableUpdate(EVENT_PAUSE, this);
			}
		}
		
		return this;
	}

	/**
	 * Stop the updater and reset it.
	 * 
	 * @return the updater
	 */
	public VariableUpdater stop() {
		
		synchronized (this) {
			
			if (stopped == false) {
				VariableUpdater.removeUpdater(this);

				started = false;
				paused = false;
				stopped = true;
				listener.onVariableUpdate(EVENT_STOP, this);
				// reset runs after the listener has seen EVENT_STOP, so the listener still sees
				// the final time and value.
				reset();
			}

		}
		
		return this;
	}
	
	/**
	 * Reverse the updater.
	 * 
	 * @return the updater
	 */
	public VariableUpdater reverse() {
		
		synchronized (this) {
			
			// Negating the multiplier makes the thread subtract elapsed time, so time runs back
			// toward begin.
			multiplier = -multiplier;
			
			listener.onVariableUpdate(EVENT_REVERSE, this);
			
		}
		
		return this;	
 	}
	
	/**
	 * Set the current time.
	 * 
	 * @param time the time in milliseconds.
	 * 
	 * @return the updater
	 */
	public VariableUpdater setTime(long time) {
		
		synchronized (this) {
			
			this.time = time;
			
			listener.onVariableUpdate(EVENT_SETTIME, this);
			
		}
		
		return this;
	}
	
	/**
	 * Gets the current time.
	 * 
	 * @return the time
	 */
	public long getTime() {
		return time;
	}
	
	/**
	 * Gets the current value.
	 * 
	 * @return the value
	 */
	public double getValue() {
		return value;
	}

	/**
	 * Reset the updater.
	 * 
	 * @return the updater
	 */
	public VariableUpdater reset() {
		
		synchronized (this) {
			
			// The status fields are cleared first so that an early null return leaves no
			// half-built state from a previous run.
			statusValues = null;
			statusCalcMode = -1;
			statusDuration = Long.MAX_VALUE;
			statusFinish = FINISH_FREEZE;
			statusKeyTimes = null;
			time = begin;
			// With values set, from may be null; the run then starts at the first of the values.
			value = from != null ? from : values != null ? values[0] : value;
			
			if (values != null) {
				int valuesSize = values.length;
				statusValues = new double[valuesSize];
				// values is copied so later edits to the public array do not change a run already
				// in progress.
				System.arraycopy(values, 0, statusValues, 0, valuesSize);
			} else if (by != null || to != null) {
				if (from == null) {
					return null;
				} else {
					statusValues = new double[2];
					statusValues[0] = from;
					if (to != null) {
						statusValues[1] = to;
					} else {
						// With from 10 and by 5 and no to, the two key values are 10 and 15.
						statusValues[1] = from + by;
					}
				}
			} else {
				return null;
			}
			
			// Key times are only built for a finite duration that is not paced; otherwise
			// statusKeyTimes stays null.
			if (duration != Long.MAX_VALUE && calcMode != CALCMODE_PACED) {
				
				if (delay > duration) {
					return null;
				}
					
				if (keyTimes != null) {
					
					int keyTimesSize = keyTimes.length;
					
					statusKeyTimes = new double[keyTimesSize];
					for (int i = 0; i < keyTimesSize; i++) {
						
						double v = keyTimes[i];
						
						// Key times must lie in 0 to 1 and rise strictly, so repeated times are
						// rejected.
						if (v < 0 || v > 1 || (i > 0 && v <= keyTimes[i-1])) {
							return null;
						}
						statusKeyTimes[i] = v;
					}
					if (statusKeyTimes[0] != 0) {
						return null;
					}
					// Linear and spline modes also need the last key time to be exactly 1.
					if ((calcMode == CALCMODE_LINEAR || calcMode == CALCMODE_SPLINE)
							&& statusKeyTimes[statusKeyTimes.length-1] != 1) {
						return null;
					}
				} else {
					int statusValuesLength = statusValues.length;
					statusKeyTimes = new double[statusValuesLength];
					for (int i = 0; i < statusValues.length; i++) {
						if (statusValuesLength == 1) {
							statusKeyTimes[0] = 0;
						} else {
							// Without keyTimes the values are spread evenly; with 3 values the key
							// times are 0, 0.5 and 1.
							statusKeyTimes[i] = ((double)i) / ((double)(statusValues.length - 1));
						}
					}
				}
				
			}

			// These are copied only after every check passed, so update uses settings that were
			// validated together.
			statusCalcMode = calcMode;
			statusDuration = duration;
			statusFinish = finish;
		}
		
		return this;
	}
	
	/**
	 * Update the updater to the passed time.
	 * 
	 * @param time the millis
	 */
	public void update(long time) {
		
		synchronized (this) {
			
			// the current time of the updater.
			this.time = time;
			
			double percent;
			
			// once the delay has passed, or while reversed, so that a run moving back past the
			// start still reaches the finish check below.
			if (time >= delay || multiplier < 0) {
				
				if (statusDuration == Long.MAX_VALUE && from != null && by != null) {
					
					// With no finite duration the value grows by one "by" step per interval; with
					// delay 0, interval 30 and by 2, time 90 gives from plus 6. Without from or by
					// (values alone, say) there is no step, and the run holds its start value below.
					value = from + (((double) time - delay) / ((double) interval)) * by;
					
					// progress should reach one when it's value reaches
					// to; without to there is no progress, which the finish check skips.
					percent = to != null ? (value - from) / (to - from) : Double.MIN_VALUE;
					
				} else {
					// linear progress
					// the amount of time that has elapsed since start,
					// as a percent of the duration - delay.
					percent = ((double) time - delay) / ((double) statusDuration - delay);

					// Paced mode has no key times, so no interval is matched and value stays.
					int statusKeyTimesLength = statusKeyTimes != null ? statusKeyTimes.length : 0;
					// Find the current key time interval based on progress and
					// calculate the linear progress within that key time
					// interval between 0 and 1.
					for (int i = 0; i < statusKeyTimesLength; i++) {
						
						double k0 = statusKeyTimes[i];
						double v0 = statusValues[i];
						
						if (i + 1 < statusKeyTimesLength) {
							
							double k1 = statusKeyTimes[i + 1];
							double v1 = statusValues[i + 1];
						
							// The interval is half open, so a percent exactly on a key time
							// belongs to the interval that starts there.
							if (k0 <= percent && k1 > percent) {
								
								// the percent from keyTime 0 to keyTime 1.
								// ktp = key time percent.
								double ktp = (percent - k0) / (k1 - k0);
								
								switch (statusCalcMode) {
								case CALCMODE_PACED:
									break;
									
								case CALCMODE_LINEAR:
									// value at keyTime 0 + difference between
									// keyValue 0 and keyValue 1 * ktp
									value = v0 + (v1-v0)*ktp;
									break;
									
								case CALCMODE_SPLINE:
									break;
									
								case CALCMODE_DISCRETE:
									// ktp stays below 1 inside this branch, so discrete mode holds
									// v0 until the next key time.
									value = ktp >= 1 ? v1 : v0;
								}
								
								break;
							}
						} else {
							// The last key time only matches once percent has reached it, holding
							// the final value.
							if (k0 <= percent) {
								value = v0;
								break;
							}
						}
					}
				}

				// Listeners see the new value before any finish handling changes it again.
				listener.onVariableUpdate(EVENT_UPDATE, this);
				
				// finish conditions
				boolean finished = false;

				// Below zero counts as finished too, which is how a reversed run ends at the
				// start.
				if (percent != Double.MIN_VALUE && (percent >= 1 || percent < 0)) {
					finishType = FINISHTYPE_PERCENT;
					finished = true;
				} else if (max != null && value >= max) {
					finishType = FINISHTYPE_MAX;
					finished = true;
				} else if (min != null && value <= min) {
					finishType = FINISHTYPE_MIN;
					finished = true;
				}

				if (finished) {
					
					listener.onVariableUpdate(EVENT_FINISH, this);
					
					// statusFinish is used rather than finish, so changing finish mid-run takes
					// effect only after the next reset.
					switch (statusFinish) {
					case FINISH_RESET:
						value = from != null ? from : statusValues[0];
						stop();
						break;
							
					case FINISH_FREEZE:
						// pause runs on the updater thread while it iterates the list, which is
						// why pause only queues the removal.
						pause();
						break;
						
					case FINISH_REVERSE:
						reverse();
						break;

					case FINISH_REPEAT:
						// Repeat rewinds time and wall clock in place and keeps the updater in the
						// list.
						value = from != null ? from : statusValues[0];
						this.time = begin;
						absoluteTime = System.currentTimeMillis();
					}
				}
			}
		}
	}
	
	/**
	 * Checks if the updater is started.
	 *
	 * @return the started status 
	 */
	public boolean isStarted() {
		synchronized (this) {
			return started;
		}
	}
	
	/**
	 * Checks if the updater is paused.
	 *
	 * @return the paused status
	 */
	public boolean isPaused() {
		synchronized (this) {
			return paused;
		}
	}
	
	/**
	 * Checks if the updater is stopped.
	 *
	 * @return the stopped status
	 */
	public boolean isStopped() {
		synchronized (this) {
			return stopped;
		}
	}
}
