/*
 * Keeps the engine connected to the message bus and relays bus events to local listeners. run
 * loops over connecting, subscribing the client to a fixed set of platform events and announcing
 * the engine with an EngineStartedEvent. It then polls the connection every retry interval and
 * reconnects when the connection drops. Listeners added through subscribe are kept per event type
 * in a static map. call, invoked by the bus client, forwards known types to those listeners
 * through percolateEvent, and shutdown clears the stay-connected flag, announces the stop and
 * interrupts the thread to end the loop.
 */
package com.zenlafen.engine.main;

import com.zenlafen.bus.common.client.BusClient;
import com.zenlafen.bus.common.events.ApplicationStartedEvent;
import com.zenlafen.bus.common.events.ApplicationStoppedEvent;
import com.zenlafen.bus.common.events.DeployerStartedEvent;
import com.zenlafen.bus.common.events.DeployerStoppedEvent;
import com.zenlafen.bus.common.events.DirectorStartedEvent;
import com.zenlafen.bus.common.events.DirectorStoppedEvent;
import com.zenlafen.bus.common.events.EngineStartedEvent;
import com.zenlafen.bus.common.events.EngineStoppedEvent;
import com.zenlafen.bus.common.events.HandlerStoppedEvent;
import com.zenlafen.bus.common.events.ModuleProxyEvent;
import com.zenlafen.bus.common.interfaces.IBusClientCallback;
import com.zenlafen.bus.common.interfaces.IBusEvent;
import com.zenlafen.core.common.interfaces.IMainBus;
import com.zenlafen.core.common.interfaces.IMainBusCallback;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The instance itself is the callback passed to the bus client, so incoming events arrive in call
 * on the client's thread.
 */
public class MainBusThread extends Thread implements Literals, IBusClientCallback, IMainBus {
    private static final String CLASS_NAME = MainBusThread.class.getName();
    private String m_busHost = null;
    private String m_busPort = null;
    private boolean m_doStayConnected = true;
    /**
     * Retry interval in milliseconds; the constructor replaces this default.
     */
    private int m_retry = 10 * 1000;
    private ZenlaFenContext m_context = null;
    /**
     * Static, so the one client, like the event map below, is shared by every instance of this
     * class.
     */
    private static BusClient m_busClient = new BusClient();
    /**
     * Maps an event type to its listener list; entries are added only by subscribe and never
     * removed.
     */
    private static Map<Integer, List<IMainBusCallback>> m_eventMap = new ConcurrentHashMap<Integer, List<IMainBusCallback>>();

    public MainBusThread(final String busHost, final String busPort, final String retry, final ZenlaFenContext context) {
        m_busHost = busHost;
        m_busPort = busPort;
        // retry is in seconds, so 10 becomes 10000 ms; a non-numeric string throws
        // NumberFormatException out of the constructor, which Main's catch turns into an exit.
        m_retry = Integer.parseInt(retry) * 1000;
        m_context = context;
    }

    public void run() {
        // Reconnect loop. Exceptions are logged and retried after the retry interval; the interrupt
        // from shutdown ends the wait. The loop ends only after m_doStayConnected is cleared.
        while (m_doStayConnected) {
            try {
                LOGGER.info(CLASS_NAME, "connecting to bus host[" + m_busHost + "] port[" + m_busPort + "]");

                m_busClient.connect(m_busHost, m_busPort, this);

                // A failed connect waits one retry interval before the next attempt.
                if (m_busClient.isConnected() == false) {
                    sleep(m_retry);
                    LOGGER.info(CLASS_NAME, "retry bus host[" + m_busHost + "] port[" + m_busPort + "]");
                    continue;
                }

                // Runs after every successful connect, before the started event is published.
                this.subscribeAll();

                m_busClient.publish(new EngineStartedEvent(m_context.getMachineInfo().getPrivateHostName(), m_context.getMachineInfo().getDefaultPort(), m_context.getSupported()));

                // Polls each retry interval; once the connection drops, the outer loop reconnects,
                // resubscribes and announces again.
                while (m_busClient.isConnected() == true) {
                    sleep(m_retry);
                }
            }
            catch (Exception e) {
                // After shutdown clears the flag, the interrupt's exception lands here without
                // logging or waiting, so the loop exits.
                if (m_doStayConnected) {
                    LOGGER.logStackTrace(e);
                    try {
                        sleep(m_retry);
                    }
                    catch (InterruptedException ie) {}
                }
            }
        }
    }

    public boolean isBusConnected() {
        if (m_busClient == null) {
            return false;
        }

        return m_busClient.isConnected();
    }

    /**
     * Registers a listener for the type of the given event, which must be an IBusEvent, or the
     * cast failure is logged and dropped. Calls made while the bus is not connected are ignored. A
     * listener whose hashCode equals one already on the list is treated as a duplicate and
     * skipped. Synchronization keeps two subscribers for a new type from each creating a list.
     */
    public synchronized void subscribe(Object object, IMainBusCallback callback) {
        try {
            if ((m_busClient == null) || (m_busClient.isConnected() == false)) {
                return;
            }

            IBusEvent event = (IBusEvent)object;

            LOGGER.info(CLASS_NAME, "subscribe event type[" + event.getType() + "] key[" + event.getKey() + "]");

            if (m_eventMap.containsKey(event.getType())) {
                boolean alreadySubscribed = false;

                List<IMainBusCallback> callbackList = m_eventMap.get(event.getType());
                for (IMainBusCallback cb : callbackList) {
                    if (cb.hashCode() == callback.hashCode()) {
                        alreadySubscribed = true;
                        LOGGER.info(CLASS_NAME, "subscribe event type[" + event.getType() + "] key[" + event.getKey() + "] ... already subscribed");
                        break;
                    }
                }
                if (alreadySubscribed) {
                    return;
                }

                // The lists are copy-on-write, so percolateEvent may iterate them on the bus
                // callback thread meanwhile.
                callbackList.add(callback);
            }
            else {
                List<IMainBusCallback> callbackList = new CopyOnWriteArrayList<IMainBusCallback>();
                callbackList.add(callback);
                m_eventMap.put(event.getType(), callbackList);
            }
        }
        catch (Exception e) {
            LOGGER.logStackTrace(e);
        }
    }

    /**
     * Events are logged but dropped while the bus is disconnected; nothing is queued for later.
     */
    public void publish(Object object) {
        try {
            IBusEvent event = (IBusEvent)object;
            LOGGER.info(CLASS_NAME, "publish event type[" + event.getType() + "] key[" + event.getKey() + "]");

            if ((m_busClient != null) && (m_busClient.isConnected() == true)) {
                m_busClient.publish(event);
            }
        }
        catch (Exception e) {
            LOGGER.logStackTrace(e);
        }
    }

    /**
     * Clears the flag first so the run loop stops retrying, then publishes EngineStoppedEvent and
     * interrupts the thread to break its sleep. The 2-second sleep is the static Thread.sleep, so
     * it pauses the caller, such as the shutdown hook, not this thread.
     */
    public void shutdown() {
        try {
            m_doStayConnected = false;

            m_busClient.publish(new EngineStoppedEvent(m_context.getMachineInfo().getPrivateHostName(), m_context.getMachineInfo().getDefaultPort()));

            sleep(2000);

            this.interrupt();
        }
        catch (Exception e) {
            LOGGER.logStackTrace(e);
        }
    }

    /**
     * Handles only event kind 2; any other kind is logged as an error. For kind 2, the event type
     * picks a log label and, for the listed types, the event is forwarded to listeners. Type 3
     * also re-publishes this engine's EngineStartedEvent before forwarding. Types outside the
     * listed cases are only logged as unknown.
     */
    public void call(final IBusEvent event) {
        try {
            switch (event.getEventType()) {
                // subscription event delivered by the bus
                case 2 : {
                    String type = null;
                    switch (event.getType()) {
                        case 1:
                            type = "director.started";
                            this.percolateEvent(event);
                            break;
                        case 2:
                            type = "director.started";
                            this.percolateEvent(event);
                            break;
                        case 3:
                            type = "deployer.started";
                            m_busClient.publish(new EngineStartedEvent(m_context.getMachineInfo().getPrivateHostName(), m_context.getMachineInfo().getDefaultPort(), m_context.getSupported()));
                            this.percolateEvent(event);
                            break;
                        case 4:
                            type = "deployer.started";
                            this.percolateEvent(event);
                            break;
                        case 5:
                            type = "engine.started";
                            this.percolateEvent(event);
                            break;
                        case 6:
                            type = "deployer.started";
                            this.percolateEvent(event);
                            break;
                        case 7:
                            type = "application.started";
                            this.percolateEvent(event);
                            break;
                        case 8:
                            type = "application.stopped";
                            this.percolateEvent(event);
                            break;
                        case 9:
                            type = "handler.stopped";
                            this.percolateEvent(event);
                            break;
                        case 12:
                            type = "module.proxy";
                            this.percolateEvent(event);
                            break;
                        default:
                            type = "unknown[" + event.getType() + "]";
                            break;
                    }
                    LOGGER.info(CLASS_NAME, "event[subscribe] type[" + type + "]");
                    break;
                }
                default: {
                    LOGGER.error(CLASS_NAME, "should never get here[" + event.getEventType() + "]");
                    break;
                }
            }
        }
        catch (Exception e) {
            LOGGER.logStackTrace(e);
        }
    }

    /**
     * Delivers the event to each listener registered for its type, in registration order; a type
     * with no listeners is a no-op.
     */
    private void percolateEvent(IBusEvent event) {
        try {
            List<IMainBusCallback> callbackList = m_eventMap.get(event.getType());
            if ((callbackList != null) && (callbackList.size() > 0)) {
                for (IMainBusCallback callback : callbackList) {
                    // A failing callback is logged, and the rest of the list still gets the event.
                    try {
                        callback.call(event);
                    }
                    catch (Exception e) {
                        LOGGER.logStackTrace(e);
                    }
                }
            }
        }
        catch (Exception e) {
            LOGGER.logStackTrace(e);
        }
    }

    /**
     * Subscribes the client to ten event classes in turn; the first failure is logged and the
     * remaining subscriptions are skipped.
     */
    private void subscribeAll() {
        try {
            m_busClient.subscribe(new ApplicationStartedEvent());
            m_busClient.subscribe(new ApplicationStoppedEvent());
            m_busClient.subscribe(new EngineStartedEvent());
            m_busClient.subscribe(new EngineStoppedEvent());
            m_busClient.subscribe(new DirectorStartedEvent());
            m_busClient.subscribe(new DirectorStoppedEvent());
            m_busClient.subscribe(new DeployerStartedEvent());
            m_busClient.subscribe(new DeployerStoppedEvent());
            m_busClient.subscribe(new HandlerStoppedEvent());
            m_busClient.subscribe(new ModuleProxyEvent());
        }
        catch (Exception e) {
            LOGGER.logStackTrace(e);
        }
    }
}
