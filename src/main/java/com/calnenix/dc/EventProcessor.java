/*
 * Drains the event queue on a background thread and sends each packet. The response status decides
 * whether a packet is dropped, requeued or followed by a wait, and the same loop fetches remote
 * configuration from time to time. The constructor starts a StartupThread, which polls every 200
 * ms until the DataCollector reports started and then runs processQueue on that thread.
 * processQueue holds the queue's monitor only while taking a packet or waiting for one, and sends
 * outside it. The shared attempt counter paces backoff across packets, and stop() sets a flag that
 * the loop reads only at the top of each pass.
 */
package com.calnenix.dc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

	/**
	 * Sends queued events on a background thread and performs remote configuration checks.
	 */
	public final class EventProcessor {
    
		private volatile boolean stopRequested = false;
		/**
		 * Counts backoffWait calls made with backoff on since the last sleep; any sleep through
		 * backoffWait sets it back to 1.
		 */
		private long attempt = 1;
		private EventQueue eventQueue;
		private Configuration configuration;
		private EventProcessor.StartupThread worker;
        
		protected EventProcessor(EventQueue eventQueue) {
			this.eventQueue = eventQueue;
			// Read once here, so the configuration has to be set on DataCollector before this
			// processor is built.
			this.configuration = DataCollector.getConfiguration();
			this.worker = new EventProcessor.StartupThread();
			this.worker.start();
		}
		private static long randomDelay(int delayMultiplier) {
			// nextLong() % 500 lies in -499..499, so the result spans -499*m+1 to 499*m+1. With
			// m=2, a remainder of 250 gives 501 ms, while -100 gives -199 and sleep skips the
			// wait.
			long delay = delayMultiplier * (new Random().nextLong() % 500) + 1;
			return delay;
		}
		private boolean pause(long time) {
			return this.backoffWait(time, false);
		}
		private boolean backoffWait(long time, boolean backoff) {
			// With backoff on, the post-increment compares the old count. With networkRetries 3,
			// calls with attempt 1 and 2 return false at once and the third sleeps and resets, so
			// only every third such call waits. With backoff off it always sleeps.
			if(!backoff || this.attempt++ >= this.configuration.getNetworkRetries()) {
				this.sleep(time);
				this.attempt = 1L;
				return true;
			} else
				return false;
		}
		private void sleep(long time) {
			// Zero or negative delays, such as a negative randomDelay result, return at once
			// without sleeping.
			if(time < 1L)
				return;
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				;
			}
		}
		private void handleConfigResponse(Packet packet) {
			int responseCode = packet.getStatus();
			DataCollector.getLogger().debug("RCS Response: " + responseCode + " " + (packet.getResponseBody() == null?"":packet.getResponseBody()));
			// Only a 200 carries a config body; 204 is just logged and any other code changes
			// nothing.
			if(responseCode == 200) {
				String json = packet.getResponseBody();
            
				try {
					JSONObject response = new JSONObject(json);
					String configVersion = response.getString("version");
					JSONObject config = response.getJSONObject("config");
					Iterator jsonKeysIterator_param = config.keys();
					HashMap configRCS = new HashMap();
                
					while(jsonKeysIterator_param.hasNext()) {
						String keyValue = jsonKeysIterator_param.next().toString();
						// Each value is read as a string; a malformed body is logged at debug
						// level and applyRemoteConfig is skipped.
						configRCS.put(keyValue, config.getString(keyValue));
					}
                
					this.configuration.applyRemoteConfig(configVersion, configRCS);
				} catch (JSONException e) {
					DataCollector.getLogger().debug("JSONException while parsing config response", e);
				} catch (Exception e) {
					DataCollector.getLogger().debug("Exception while parsing config response", e);
				}
			} else if(responseCode == 204) {
				DataCollector.getLogger().debug("No config for this id");
			}
		}
		private boolean isStopRequested() {
			return this.stopRequested;
		}
		private boolean checkRemoteConfig() {
			long currentTs = System.currentTimeMillis();
			long lastConfigTs = this.configuration.getLastConfigCheck();
			// A check runs only when an interval is set and strictly more than that interval has
			// passed: with interval 60000 and last check at 1000, a call at 61000 skips and one at
			// 61001 runs.
			if(this.configuration.getConfigCheckInterval() > 0L && currentTs - lastConfigTs > this.configuration.getConfigCheckInterval()) {
				DataCollector.getLogger().debug("Performing remote configuration check");
				StringBuilder url = (new StringBuilder(this.configuration.getConfigUrl().replace("{configId}", this.configuration.getConfigId()).replace("{configVersion}", this.configuration.getConfigVersion()))).append("?");
				String configParams = this.buildConfigParams();
				url.append(configParams);
				// The hash of the sorted parameter string tells the server whether the parameters
				// changed; the new hash is stored at once, so only the first check after a change
				// sends metaChanged=1.
				int newHash = configParams.hashCode();
				if(newHash != this.configuration.getMetaHash()) {
					url.append("&rcs.metaChanged=1");
					this.configuration.setMetaHash(newHash);
				} else
					url.append("&rcs.metaChanged=0");
				Packet packet = new Packet();
				TransmitTask transmit = new TransmitTask(packet, url.toString(), DataCollector.getLogger(), this.configuration);
				// Sent synchronously on the worker thread, so event sending waits until it
				// returns.
				transmit.send();
				this.handleConfigResponse(packet);
				// The check time is recorded whatever the response, so a failed check waits a full
				// interval before the next one.
				this.configuration.setLastConfigCheck(Long.valueOf(currentTs));
				return true;
			} else {
				DataCollector.getLogger().debug("No remote configuration check necessary");
				return false;
			}
		}
		private String buildConfigParams() {
			StringBuilder sb = new StringBuilder();
			Map params = RequestBuilder.buildParams(DataCollector.getInstance(), (String)null, (Map)null, this.configuration);
			Map overrides = this.configuration.getOverrideParams();
			Iterator keys = overrides.keySet().iterator();
            
			while(keys.hasNext()) {
				String overrideKey = (String)keys.next();
				// Override parameters replace built ones with the same key.
				if(params.containsKey(overrideKey)) {
					params.remove(overrideKey);
				}
				params.put(overrideKey, overrides.get(overrideKey));
			}
            
			// Sorting keys makes the string, and so its hash, independent of map order: {b=2, a=1}
			// gives a=1&b=2.
			TreeSet sortedParams = new TreeSet(params.keySet());
			Iterator it = sortedParams.iterator();
            
			while(it.hasNext()) {
				String key = (String)it.next();
				sb.append(key);
				sb.append('=');
				sb.append((String)params.get(key));
				sb.append('&');
			}
            
			// Drops the trailing '&'; with no parameters the result is empty.
			if(sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
            
			return sb.toString();
		}
		public void stop() {
			this.stopRequested = true;
		}
		public void transmitEvent(Packet packet) {
			if(packet != null) {
				TransmitTask tt = new TransmitTask(packet, this.configuration.getEventUrl(), this.configuration.getSendMode(), this.configuration.getConfigId(), DataCollector.getLogger(), this.configuration);
				try {
					tt.sendPost();
					tt.getRequest();
					DataCollector.getLogger().debug("PQH:results of sending the packet, reponseTime=" + packet.getResponseTime() + ", reponseCode=" + packet.getStatus() + ", retryCount=" + packet.getRetryCount());
				} catch (Exception e) {
					// An exception with no status set yet is marked 11223344, so processQueue
					// takes its unknown-response branch rather than the 4xx-or-0 branch.
					if(packet.getStatus() == 0)
						packet.setStatus(11223344);
					DataCollector.getLogger().error("PQH:transmitEvent", e);
				}
			}
		}
		public void processQueue() {
			DataCollector.getLogger().debug("PQH:event processor started, tid=" + Thread.currentThread());
		nextEvent:
			while(!this.isStopRequested()) {
				Packet lastPostedPacket = null;
				// Every pass, including the one after a requeue, first sleeps the send interval.
				this.sleep(this.configuration.getSendInterval());
				DataCollector.getLogger().debug("PQH:aquiring read lock on the events queue");
				EventQueue queue = this.eventQueue;
				boolean monitorFailed;
				boolean eventQueueWasBlocking;
				synchronized(queue) {
					while(true) {
						int queueSize = this.eventQueue.size();
						monitorFailed = false;
						if(queueSize == 0) {
							int sizeAfterWait;
							try {
								// wake up in time for the next remote configuration check
								if(this.configuration.getConfigCheckInterval() > 0L) {
									// Waits until the next config check is due; an overdue check
									// gets 1 ms because wait(0) would block until notified.
									long timeout = this.configuration.getLastConfigCheck() + this.configuration.getConfigCheckInterval() - System.currentTimeMillis();
									if(timeout <= 0L)
										timeout = 1L;
									this.eventQueue.wait(timeout);
								} else {
									this.eventQueue.wait();
								}
								sizeAfterWait = this.eventQueue.size();
							} catch (Exception e) {
								DataCollector.getLogger().error("PQH:unknown error waiting on the read_event_lock", e);
								return;
							}
							// Woken with events present: loop to take one. Still empty: leave with
							// no packet, so only the config check runs.
							if(sizeAfterWait != 0)
								continue;
							eventQueueWasBlocking = true;
						} else {
							eventQueueWasBlocking = false;
						}
						if(!eventQueueWasBlocking) {
							lastPostedPacket = this.eventQueue.next();
							DataCollector.getLogger().debug("PQH:processing next event");
							// A null from next() restarts the outer loop, which sleeps the send
							// interval again.
							if(lastPostedPacket == null)
								continue nextEvent;
						}
						break;
					}
				}
				while(DataCollector.getInstance().isDisabled()) {
					this.sleep(500L);
				}
				// True when every checker reports available, or when there are no checkers.
				boolean sessionCancelled = DataCollector.getInstance().checksPass();
				while(!sessionCancelled) {
					// The packet is requeued on the first failed check only; later rounds just
					// pause retryDelay until the checks pass, then the pass restarts and takes a
					// packet again.
					if(!monitorFailed && lastPostedPacket != null) {
						this.eventQueue.requeue(lastPostedPacket);
						DataCollector.getLogger().debug("PQH:Storing event due to monitor failure");
					}
					this.pause(this.configuration.getRetryDelay());
					sessionCancelled = DataCollector.getInstance().checksPass();
					monitorFailed = true;
				}
				if(monitorFailed)
					continue;
				this.checkRemoteConfig();
				if(eventQueueWasBlocking)
					continue;
				this.transmitEvent(lastPostedPacket);
				int status = lastPostedPacket.getStatus();
				// 200 and 202 count as delivered and the packet is not requeued.
				if(status != 200 && status != 202) {
					if(status == 16544561) {
						// This status is requeued without counting a retry, so it is retried with
						// no limit, paced by backoffWait.
						this.eventQueue.requeue(lastPostedPacket);
						DataCollector.getLogger().debug("PQH:no network connect or the host is unreachable, attempt=" + this.attempt + ", retries=" + this.configuration.getNetworkRetries() + ", sleep=" + this.configuration.getRetryDelay() + "ms");
						this.backoffWait(this.configuration.getRetryDelay(), true);
						continue;
					}
					long delay;
					if(status == 11223344) {
						lastPostedPacket.incrementRetryCount();
						if(lastPostedPacket.getRetryCount() <= this.configuration.getMaxRetryCount())
							this.eventQueue.requeue(lastPostedPacket);
						DataCollector.getLogger().debug("PQH:unknown response code");
						// A packet past maxRetryCount is dropped, yet the random pause still
						// applies.
						delay = randomDelay(lastPostedPacket.getRetryCount());
					} else {
						if(status < 500 || status > 599) {
							// 4xx, status 0 and other codes outside 5xx are requeued with no pause
							// until retryCount passes maxRetryCount, then dropped.
							if(status >= 400 && status <= 499 || status == 0) {
								lastPostedPacket.incrementRetryCount();
								DataCollector.getLogger().debug("PQH:response code 400, retryCount=" + lastPostedPacket.getRetryCount());
								if(lastPostedPacket.getRetryCount() > this.configuration.getMaxRetryCount())
									continue;
							} else {
								DataCollector.getLogger().debug("PQH:unhandled response code, sleeping queue processing");
								lastPostedPacket.incrementRetryCount();
								if(lastPostedPacket.getRetryCount() > this.configuration.getMaxRetryCount())
									continue;
							}
							this.eventQueue.requeue(lastPostedPacket);
							continue;
						}
						// 5xx: with serverErrorDelay 1000 and random backoff on, the second retry
						// waits 1000 plus randomDelay(2), between 3 and 1999 ms.
						lastPostedPacket.incrementRetryCount();
						DataCollector.getLogger().debug("PQH:response code 500, retryCount=" + lastPostedPacket.getRetryCount());
						if(lastPostedPacket.getRetryCount() <= this.configuration.getMaxRetryCount())
							this.eventQueue.requeue(lastPostedPacket);
						if(this.configuration.isRandomBackoff()) {
							delay = randomDelay(lastPostedPacket.getRetryCount()) + this.configuration.getServerErrorDelay();
						} else {
							delay = this.configuration.getServerErrorDelay();
						}
					}
					// pause always sleeps and resets attempt to 1.
					this.pause(delay);
				}
			}
		}
		public void shutdown() {
			// Only sets the flag; a worker in an untimed wait or a sleep goes on until that
			// returns.
			this.stop();
		}
		private class StartupThread extends Thread
		{
			public void run() {
				// Polls every 200 ms; processQueue begins only once the collector is started.
				while(!DataCollector.getInstance().isStarted()) {
					try {
						this.sleep(200L);
					} catch (InterruptedException e) {
						;
					}
				}
				EventProcessor.this.processQueue();
			}
		}
	}
