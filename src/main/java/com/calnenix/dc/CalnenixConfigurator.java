/*
 * Sets up the DataCollector once per process. The first call installs a logger, configuration,
 * event queue, monitor, the connectivity and battery checks and an event processor over that
 * queue, wraps the default crash handler, and only then marks the collector started. Every call,
 * first or later, hands the application context to the collector before anything else. The method
 * is synchronized, so two threads calling at once can't both pass the configured check.
 */
package com.calnenix.dc;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calnenix.dc.settings.LogTag;
import com.calnenix.dc.settings.Logger;
import com.talmetec.mobile.dc.device.BatteryCheck;
import com.talmetec.mobile.dc.device.ConnectivityCheck;

import java.util.ArrayList;
import java.util.List;

/**
 * Configures and starts the DataCollector. Calling it again only hands on the newer context.
 */
public final class CalnenixConfigurator {
    private static boolean configured;

    private CalnenixConfigurator() {
    }

    public static synchronized void ConfigureDC(Context context) {
        // The application context is taken so the collector doesn't hold on to an Activity.
        Context app = context.getApplicationContext();
        DataCollector.setContext(app);
        if (configured) return;
        configured = true;

        DataCollector.setLogger(new Logger(new LogTag()));
        DataCollector.setConfiguration(new Configuration());
        DataCollector collector = DataCollector.getInstance();
        collector.setEventQueue(new EventQueue());
        collector.setMonitor(new Monitor());

        BatteryCheck battery = new BatteryCheck(app, 10);
        app.registerReceiver(battery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        List<Checker> checks = new ArrayList<Checker>();
        checks.add(new ConnectivityCheck(app));
        checks.add(battery);
        collector.setChecks(checks);
        // The processor is given the queue set just above, so it has to come after setEventQueue.
        collector.setEventProcessor(new EventProcessor(collector.getEventQueue()));

        // Crashes are reported, then handed on, so the app still ends as before.
        final CrashReporter reporter = new CrashReporter();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                reporter.uncaughtException(thread, ex);
                if (previous != null) previous.uncaughtException(thread, ex);
            }
        });

        // Started is set last, once the queue, checks, processor and crash handler are all in
        // place.
        collector.setStarted(true);
    }
}
