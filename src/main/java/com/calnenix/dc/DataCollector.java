package com.calnenix.dc;

import com.calnenix.dc.settings.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Singleton entry point of the data collector. It is thread safe, any thread 
 * can call getInstance().callSomeDataCollectorMethod().  Calls made before the collector is 
 * started are kept and replayed once it starts.
 */
public final class DataCollector
{

    private  static Object context;
    private static Configuration configuration;
    private static LogSink logger;
    private  static volatile boolean started;
    private static volatile Object lock = new Object();
    private static volatile Object notifyLock = new Object();
    private static String sessionId = null;
    private static String sessionStartValue = null;
    private static String lastEventValue = null;
    private static boolean sessionIdPending = false;
    private static boolean sessionInfoPending = false;
    private static List<QueuedEvent> pendingEvents = new LinkedList<QueuedEvent>();
    private static Map<String, String> globalSettings = Collections.synchronizedMap(new TreeMap<String, String>());
    private static Map<String, String> localSettings = Collections.synchronizedMap(new TreeMap<String, String>());
    private static Map<String, String> pendingParams = Collections.synchronizedMap(new TreeMap<String, String>());
    public static String firstVisitParam = "wt_vt_f_tlh";
    public static String visitorIdParam = "wt_vtid";
    public static String visitStartParam = "wt_vtvs";
    private static boolean executorDisabled = false;
    private static boolean disabled = false;
    protected EventQueue eventQueue;
    protected EventProcessor eventProcessor;
    protected Monitor monitor;
    protected volatile boolean lastEventTimeDirty;
    protected volatile boolean sessionStartDirty;
    protected volatile boolean visitorIdDirty;
    private List<Checker> checks;
    protected final Object visitorIdLock = new Object();
    protected String visitorId = "visitorID_empty";
    private volatile long lastEventTime = -99;
    private volatile long sessionStartTime = -99;
    private ExecutorService executor;

    private DataCollector() {
        // start() is overridden, so the hook runs shutdown() directly on the thread that starts it
        Runtime.getRuntime().addShutdownHook(new Thread(){public void start(){shutdown();};});
        // The single worker thread runs dispatched EventTasks one at a time, in the order they
        // were submitted.
        executor = Executors.newSingleThreadExecutor();
    }

    protected static void setLogger(Logger newLogger)
    {
        logger = newLogger;
    }
    
    protected static void setConfiguration(Configuration configuration)
    {
        DataCollector.configuration = configuration;
    }
    
    /**
     * Replays one event that was queued before start. A non-null session start means queueEvent
     * captured all three session values together; otherwise only a visitor id may have been
     * captured. Session state is applied before addSessionParams, so the params reflect the values
     * that were pending when the event was queued.
     */
    private void replayEvent(QueuedEvent event) {
        if(event.getSessionStart() != null) {
            setSessionInfo(event.getSessionId(), event.getSessionStart(), event.getLastEvent());
        } else if (event.getSessionId() != null) {
            setCustomVisitorId(event.getSessionId());
        }
        try {
            RequestBuilder.addSessionParams(this, event.getParams());
        }catch(TrackingException e) {
            e.printStackTrace();
        }
        dispatch(new EventTask(this, event.getEventType(), event.getParams(), event.getHeaders()));
    }
    
    /**
     * Events are dropped when the configuration is disabled or executorDisabled is set. If the
     * executor rejects the task, as it does after shutdownNow in shutdown(), the task runs on the
     * calling thread instead. Any other failure is swallowed.
     */
    private void dispatch(EventTask eventTask) {
        if (configuration.isEnabled() && !executorDisabled) {
        	try {
	        	try {
	        		executor.submit(eventTask);
	        	} catch (RejectedExecutionException e) {
	        		eventTask.run();
	        	}
        	} catch (Exception e) {
        		//ignore exceptions resulting from tryng to dispatch via executor
        	}
        }
    }
    
    
    protected static void setContext(Object context)
    {
        DataCollector.context = context;
    }
    
    /**
     * Sets a configuration property. Before the collector is started the value is kept
     * and applied once it starts.
     * @param setting This value collected via quoted string: setting(*) == value(*).
     * @param value This value collected via quoted string: setting(*) == value(*).
     * @param global If the setting is global.
     * @throws RuntimeException In the case the string values are not legal config values.
     */
    public static void setSetting(String setting, String value, boolean global)
    {
        // Holding lock keeps this consistent with setStarted. A setting goes either into the
        // pending maps before start or straight into the configuration after it, never in between.
        // Validation runs on both paths, so an invalid pair throws even before start.
        synchronized (lock) {
            if (!Configuration.isValidSetting(setting,value))
            {
                String message = String.format("Illegal Exampleco config setting value. %s = %s",setting,value);
                logger.error(message);
                throw new RuntimeException(message);
            }
            if (!started) {
                // If the same name is set twice before start, only the last value is kept.
                if (global) {
                    globalSettings.put(setting, value);
                } else {
                    localSettings.put(setting, value);
                }
            } else {
                configuration.setSetting(setting,value,global);
            }
        }
    }
    
    /**
     * Called with lock held. Pending session values are attached only to the first event queued
     * after they were set; clearing the flags keeps later events from applying them again.
     * sessionInfoPending also clears sessionIdPending, since the id travels with the session info.
     */
    private void queueEvent(Map<String, String> params, Map<String, String> headers, EventType eventType) {
        String sessionId = null;
        if (sessionIdPending) {
            sessionId = DataCollector.sessionId;
            sessionIdPending = false;
        }
        String sessionStartValue = null;
        String lastEventValue = null;
        if (sessionInfoPending) {
            sessionId = DataCollector.sessionId;
            sessionStartValue = DataCollector.sessionStartValue;
            lastEventValue = DataCollector.lastEventValue;
            sessionIdPending = false;
            sessionInfoPending = false;
        }
        QueuedEvent event = new QueuedEvent(eventType, params, headers, sessionId, sessionStartValue, lastEventValue);
        pendingEvents.add(event);
    }
    
    /**
     * Singleton getInstance, thread-safe.
     * @return Valid instance returned. Thread-safe instantiation.
     */
    public static DataCollector getInstance()
    {
        return InstanceHolder.INSTANCE;
    }
    
    
	/**
	 * Returns the context object.
	 * 
	 * @return Object : the context object, or null if it has not been set.
	 */
    protected static Object getContext()
    {
    	if (context == null) {
    		getLogger().debug("WTDC.getContext: returning null context object. CalnenixConfigurator.ConfigureDC may not have been called, reference http://product.exampleco.example/DC/Android/mobile_adding_tracking_to_android.html section (4).");
    	}
        return context;
    }
    
    protected static Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Returns a handle to the logger object associated with the singleton DataCollector instance.
     * 
     * @return the logger object
     */
    public static LogSink getLogger() {
        return logger;
    }
    
    /**
     * Runs inside setStarted with lock held and started already true. The setSetting,
     * setSessionInfo and setCustomVisitorId calls here therefore take their started branch and
     * apply directly instead of being queued again. The order is session and visitor id first,
     * then global and local settings, then params, then queued events in the order they were made.
     */
    private void applyConfiguration() {
        logger.setLevel(configuration.getLogLevel());
        logger.debug("Finalizing configuration thread");
        // Session info is applied only when all three values are present. Otherwise an id alone
        // becomes the custom visitor id.
        if (sessionId != null && sessionStartValue != null && lastEventValue != null) {
            setSessionInfo(sessionId, sessionStartValue, lastEventValue);
        } else if (sessionId != null) {
            setCustomVisitorId(sessionId);
        }
        for (String setting: globalSettings.keySet()) {
            setSetting(setting, globalSettings.get(setting), true);
        }
        for (String setting: localSettings.keySet()) {
            setSetting(setting, localSettings.get(setting), false);
        }
        for (String param: pendingParams.keySet()) {
            configuration.setParam(param, pendingParams.get(param));
        }
        for (QueuedEvent event: pendingEvents) {
            replayEvent(event);
        }
        // Replayed once: a later stop and start must not send them again.
        pendingEvents.clear();
        logger.debug("Configuration thread complete");
    }
    
    /**
     * The two times are written first, outside any try, so they are stored before the termination
     * event and the teardown steps run. Each later step has its own try, so one failure does not
     * skip the rest.
     */
    private void shutdown() {
        getEventQueue().putValue("lastEventTime", String.valueOf(getLastEventTime()));
        getEventQueue().putValue("currentSessionStartTime", String.valueOf(getSessionStartTime()));
        if(configuration.sendsTerminateEvent()) {
        	try{
        		// This is dispatched to the executor just before shutdownNow. It may be among the
        		// unstarted tasks that shutdownNow returns, which are only counted in the log
        		// here.
        		getInstance().trackTermination(configuration.getAppName(), null);
        	} catch (TrackingException ex) {
        		// ignored during shutdown
        	}
        }
        try{
	        List<Runnable> pendingEventTasks = executor.shutdownNow();
	        getLogger().debug("Number of Events unsaved before shutdown :"+pendingEventTasks.size());
        } catch (Exception ex) {
        	// ignored during shutdown
        }
        try{
        	eventProcessor.shutdown();
        }catch (Exception ex) {
        	// ignored during shutdown
        }
        try {
        	getEventQueue().close();
        }catch (Exception ex) {
        	// ignored during shutdown
        }
    }
    
    protected void setSessionStartTime (long time) {
        sessionStartTime = time;
        sessionStartDirty = true;
    }
    
    protected void setEventQueue (EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }
    
    protected void setEventProcessor (EventProcessor eventProcessor) {
        this.eventProcessor = eventProcessor;
    }
    
    protected void setMonitor(Monitor monitor) {
        this.monitor = monitor;
    }
    
    /**
     * Replaces the current visitor id with the given value and marks it for saving.
     *
     * @param id visitor id
     */
    protected void setVisitorId(String id) 
    {
    	synchronized(visitorIdLock) {
	        this.visitorId = id;
	        visitorIdDirty = true;
    	}
    }
    /**
     * Sets the session id, session start time and last event time. Before the collector
     * is started the values are kept and applied once it starts.
     *
     * @param id
     * @param sessionStart
     * @param lastEvent
     */
    public void setSessionInfo(String id, String sessionStart, String lastEvent)
    {
        // Before start, the values are kept and both pending flags are set, so the next queued
        // event carries all three. After start, both times must parse as long. A null or
        // non-numeric value throws NumberFormatException after the visitor id has already been
        // applied.
        synchronized(lock) {
            if (!started) {
                sessionId = id;
                sessionStartValue = sessionStart;
                lastEventValue = lastEvent;
                sessionIdPending = true;
                sessionInfoPending = true;
            } else {
                setCustomVisitorId(id);
                setSessionStartTime(Long.parseLong(sessionStart));
                setLastEventTime(Long.parseLong(lastEvent));
                getLogger().debug("setSessionInfo: id="+id+", ss="+sessionStart+", le="+lastEvent);
            }
        }
    }
	
	/**
	 * Used to track a screen view action.
	 */
	public void trackScreenView(String uri, String title, String sourceSystem, Map<String, String> httpHeaders, String orientation) throws TrackingException
	{
	    Map<String, String> params = Collections.synchronizedMap(new TreeMap<String, String>());
	    RequestBuilder.addEventParams(params, uri==null ? "/screen/view" : uri,title,title,"screen");
	    RequestBuilder.addScreenParams(params,sourceSystem,orientation);
	    RequestBuilder.putParam(params,Parameter.WT_DL,"0");
	    // Params are built outside the lock. Only the started check and the queue-or-dispatch step
	    // are locked, so an event cannot be queued after applyConfiguration has replayed the
	    // queue. Session params are added at dispatch time, or at replay for queued events.
	    synchronized(lock) {
		    if (!started) {
		        queueEvent(params,httpHeaders,EventType.APPLICATION_SCREEN_VIEW);
		    } else {
			    RequestBuilder.addSessionParams(this, params);
			    dispatch(new EventTask(this, EventType.APPLICATION_SCREEN_VIEW, params, httpHeaders));
		    }
	    }
	}
	
	/**
	 * Used to track a custom indicator event.
	 */
	public void trackCustomEvent(String uri, String title, Map<String, String> httpHeaders)
		throws TrackingException
	{
        Map<String, String> params = Collections.synchronizedMap(new TreeMap<String, String>());
        RequestBuilder.addEventParams(params,uri==null ? "/custom" : uri,title,title,"custom");
        RequestBuilder.putParam(params,Parameter.WT_DL,"0");
        synchronized(lock) {
            if (!started) {
                queueEvent(params,httpHeaders,EventType.APPLICATION_CUSTOM);
            } else {
                RequestBuilder.addSessionParams(this, params);
                dispatch(new EventTask(this, EventType.APPLICATION_CUSTOM, params, httpHeaders));
            }
        }
	}
	/**
	 * Used to track a termination action.
	 */
	public void trackTermination(String title, Map<String, String> httpHeaders)
		throws TrackingException
	{
        Map<String, String> params = Collections.synchronizedMap(new TreeMap<String, String>());
        RequestBuilder.addEventParams(params,"/application/terminate", title, title, "exit");
        RequestBuilder.putParam(params,Parameter.WT_DL,"61");
        synchronized(lock) {
            if (!started) {
                queueEvent(params,httpHeaders,EventType.APPLICATION_TERMINATE);
            } else {
                RequestBuilder.addSessionParams(this, params);
                dispatch(new EventTask(this, EventType.APPLICATION_TERMINATE, params, httpHeaders));
            }
        }
	}
	
	/**
	 * Used to track an error or exception.
	 */
	public void trackError(String title, Map<String, String> httpHeaders)
		throws TrackingException
	{
        Map<String, String> params = Collections.synchronizedMap(new TreeMap<String, String>());
        RequestBuilder.addEventParams(params, "/application/error", title, title, "error");
        RequestBuilder.putParam(params,Parameter.WT_DL,"61");
        synchronized(lock) {
            if (!started) {
                queueEvent(params,httpHeaders,EventType.APPLICATION_ERROR);
            } else {
                RequestBuilder.addSessionParams(this, params);
                dispatch(new EventTask(this, EventType.APPLICATION_ERROR, params, httpHeaders));
            }
        }
	}	
    
    /**
     * Cloning the singleton is not supported.
     * @return n/a
     * 
     * @throws java.lang.CloneNotSupportedException always
     */
    protected Object clone() throws CloneNotSupportedException 
    {
        throw new CloneNotSupportedException("Clone the DataCollector, You can not, hmm");
    }

    protected EventQueue getEventQueue() {
        return eventQueue;
    }
    
    protected void setChecks(List<Checker> checks) {
        this.checks = checks;
    }

    /**
     * Only the false-to-true transition replays pending state and wakes threads waiting on
     * notifyLock. started is set before applyConfiguration so the calls it makes act immediately.
     * Setting false just clears the flag; calls made after that queue again and are replayed on
     * the next start.
     */
    protected void setStarted(boolean started) {
        synchronized(lock) {
            if (!DataCollector.started && started) {
                DataCollector.started = started;
                applyConfiguration();
                synchronized(notifyLock) {
                    notifyLock.notifyAll();
                }
            }
            DataCollector.started = started;
        }
    }
    
    protected boolean isStarted() {
        return started;
    }
    
    protected boolean storeEvent(Map<String, String> params) {
    	// Locks on the executor object, so callers of this method add to the event queue one at a
    	// time. Null params, or any failure while adding, returns false.
    	synchronized(executor) {
	        if(params != null) {
	            try {
	                Packet packet = new Packet(params);
	                getEventQueue().add(packet);
	                return true;
	            }catch(Exception ex) {
	                getLogger().debug("Exception thrown adding Event to datastore:"+ex.getMessage(),ex);
	                return false;
	            }
	        }else {
	            return false;
	        }
    	}
    }

    protected void setLastEventTime(long ms) {
        lastEventTime = ms;
        lastEventTimeDirty = true;
    }
    
	/**
	 * Sets a custom visitor id. When the id differs from the current one, the
	 * last event time is reset.
	 * 
	 * @param id String : custom user ID
	 */
	public void setCustomVisitorId (String id) {
        // Nesting here is always lock, then visitorIdLock. getVisitorId and setVisitorId take only
        // visitorIdLock.
        synchronized(lock) {
            if (!started) {
                sessionId = id;
                sessionIdPending = true;
            } else {
                synchronized(visitorIdLock) {
	                // Null-safe comparison. getVisitorId may first load or generate an id, so even
	                // this comparison can store a new id. A change resets the last event time to 0
	                // and marks both values for saving.
	                if (id == null ? this.getVisitorId() != null : !id.equals(this.getVisitorId())) {
	                    this.setVisitorId(id);
	                    this.setLastEventTime(0);
	                    getLogger().debug("setCustomVisitorId: "+id);
	                }
                }
            }
        }
	}
    
	/**
	 * Returns the current visitor id, loading or generating one if none is set yet.
	 * @return String : the visitor id.
	 */
	protected String getVisitorId() {
    	synchronized(visitorIdLock) {
	        // "visitorID_empty" marks that no id has been loaded yet, and null that a custom id was
	        // cleared. The first call loads the stored id or generates one, and marks it dirty so
	        // saveState writes it.
	        if (visitorId == null || visitorId.equals("visitorID_empty")) {
	            setVisitorId(generateVisitorId());
	        }
	        return visitorId;
    	}
	}
	
    /**
     * Returns the session start time. Loads from the event queue if needed.
     * @return Returns the session start time time.
     */
    protected long getSessionStartTime() {
        // -99 means not yet loaded, and a missing stored value gives 0. If the queue is unset or
        // the value does not parse, it stays -99 and the next call tries again. Loading also sets
        // the dirty flag, so saveState writes the loaded value back.
        if (sessionStartTime == -99) {
            try {
                String sst = getEventQueue().getValue("currentSessionStartTime");
                setSessionStartTime(sst != null ? Long.parseLong(sst) : 0);
            } catch (Exception ignored) {
            }
        }

        return sessionStartTime;
    }

    /**
     * Returns the last event time. Loads from the event queue if needed.
     * @return Returns the last event time.
     */
    protected long getLastEventTime() {
        // Same loading rule as getSessionStartTime, using the "lastEventTime" key.
        if(lastEventTime == -99) {
            try {
                String lst = getEventQueue().getValue("lastEventTime");
                setLastEventTime(lst != null ? Long.parseLong(lst) : 0);
            } catch (Exception ignored) {
            }
        }

        return lastEventTime;
    }
    
    public boolean isDisabled()
    {
        return disabled;
    }
    
    protected boolean checksPass() {
        boolean passed = true;
        
        // A null or empty list counts as passing. &= does not short-circuit, so every checker runs
        // even after one has failed.
        if (this.checks != null && this.checks.size() > 0) {
            synchronized (this.checks) {
                for (Checker c : this.checks) {
                    passed &= c.isAvailable();
                }
            }
        }
        
        return passed;
    }

    /**
     * Returns the visitor id stored in the event queue. If none is stored, a new one
     * is generated and stored.
     *
     * @return Returns the stored or newly generated visitor id.
     */
    protected String generateVisitorId()
    {
	    synchronized(visitorIdLock) {
	    	String visitorId;
	        // A stored id always wins. A newly generated one is stored at once, so later calls
	        // return the same value.
	        visitorId = getEventQueue().getValue("visitorId");
	        if (visitorId == null) {
	            visitorId = monitor.generateId(IdKind.VISITOR);
	            getEventQueue().putValue("visitorId", visitorId );
	        }
	        return visitorId;
	    }
    }
    
    /**
     * Each value is written only when its flag is set, and the flag is cleared after the write.
     * The getters used here may load the value first.
     */
    protected void saveState() {
        if(lastEventTimeDirty) {
            getEventQueue().putValue("lastEventTime", String.valueOf(getLastEventTime()));
            lastEventTimeDirty = false;
        }
        if(sessionStartDirty) {
            getEventQueue().putValue("currentSessionStartTime", String.valueOf(getSessionStartTime()));
            sessionStartDirty = false;
            getLogger().debug("Saving new sessionStartTime to disk.");
        }
        if(visitorIdDirty) {
        	String vid = this.getVisitorId();
            getEventQueue().putValue("visitorId", vid);
            visitorIdDirty = false;
            getLogger().debug("Saving new visitorId to disk.");
        }
    }
    
    /**
     * Holder for the singleton instance, created on first access without synchronizing getInstance().
     */
    private static class InstanceHolder
    {  
        private static final DataCollector INSTANCE = new DataCollector();  
    }
}
