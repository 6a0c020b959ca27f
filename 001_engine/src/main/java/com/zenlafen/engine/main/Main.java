/*
 * Boots the engine process from its constructor. It loads properties into a ZenlaFenContext and
 * parses the main configuration JSON from them, then installs the security manager and sets the
 * log level. Next it fills in registration and machine info, builds the pub/sub and remote logging
 * services by reflection, starts the bus thread and analytics, and starts the activators named in
 * lib jar manifests. Later steps read what earlier ones stored in the context, so the order
 * matters: the pub/sub process name needs the machine info set just before it. Once the
 * registration, shutdown-hook and deadlock-watch threads are running, the constructor blocks for
 * the life of the process, and any Throwable along the way is logged and exits with status -1.
 */
package com.zenlafen.engine.main;

import com.zenlafen.core.analytic.common.EngineConfiguration;
import com.zenlafen.core.analytic.engine.Engine;
import com.zenlafen.core.common.interfaces.IActivator;
import com.zenlafen.core.common.interfaces.IPubSub;
import com.zenlafen.core.common.interfaces.IRemoteLoggingService;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.ConfigUtil;
import com.zenlafen.core.common.util.FileUtil;
import com.zenlafen.core.common.util.PropertiesUtil;
import com.zenlafen.core.common.util.ZipUtil;
import com.zenlafen.engine.security.EngineSecurityManager;
import com.zenlafen.platform.common.interfaces.IContext;
import com.zenlafen.platform.common.interfaces.IMetadataManager;
import com.zenlafen.platform.common.literals.Types;
import com.zenlafen.platform.common.models.Metadata;
import com.zenlafen.platform.core.context.Context;
import com.zenlafen.platform.core.metadata.MetadataManager;
import com.zenlafen.pubsub.PubSubConfig;
import com.zenlafen.remote.logging.RemoteLoggingConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;

import sun.net.InetAddressCachePolicy;

/**
 * Holds the state the constructor builds and hands to the background threads; main creates the one
 * instance.
 */
public class Main implements Literals {
    private static final String CLASS_NAME = Main.class.getName();
    /**
     * Activator instances in start order after sorting; the same list is handed to the shutdown
     * hook so it can reach every started activator.
     */
    private List<IActivator> m_activatorList = new ArrayList<IActivator>();
    private ZenlaFenContext m_context = null;
    private MainConfiguration m_configuration = null;
    /**
     * One-count latch that is only awaited, with a timeout, further down the constructor.
     */
    private CountDownLatch m_latch = new CountDownLatch(1);
    /**
     * Stays null when the configuration does not ask for a bus connection; the shutdown hook
     * receives it either way.
     */
    private MainBusThread m_busThread = null;
    private static final String MACADDRESS_NOT_FOUND = "macaddress.not.found";
    private static final String LOCALHOST = "localhost";
    private static Main m_main = null;

    public Main() {
        try {
            // Caps how long the JVM caches successful DNS lookups at 30 seconds; it is set first
            // because the JVM reads this security property when its address cache policy is first
            // initialized.
            Security.setProperty("networkaddress.cache.ttl" , "30");

            // Every later step reads its settings from this context, so a failure here skips all
            // of them and ends in the catch below.
            m_context = this.getZenlaFenContext();

            // Get all necessary values from the configuration
            ObjectMapper mapper = new ObjectMapper();

            // Configuration
            m_configuration = mapper.readValue(m_context.getProperty("com.zenlafen.engine.main.configuration"), MainConfiguration.class);
            // The supported value stored here is what the bus thread later sends in each
            // EngineStartedEvent.
            m_context.setSupported(m_configuration.getSupported());

            LOGGER.forceInfo(CLASS_NAME, "Fabric Domain is " + ConfigUtil.getFabricDomain());

            // Security
            String installSecurityManager = m_context.getProperty("com.zenlafen.engine.include.security");
            // Stays empty when no safeApps property is set; otherwise the property's JSON is read
            // as a set of names.
            HashSet<String> safeApps = new HashSet<String>();
            if ((m_context.getProperty("com.zenlafen.engine.security.safeApps") != null)) {
                safeApps = (HashSet<String>)mapper.readValue(m_context.getProperty("com.zenlafen.engine.security.safeApps"), HashSet.class);
            }
            String tempFileDir = System.getProperty("java.io.tmpdir");
            // A non-empty include.security property decides, and only the exact string false skips
            // the manager. When it is absent or empty, the security.installSecurityManager
            // property decides the same way, and with neither set the manager is installed.
            if ((installSecurityManager != null) && (installSecurityManager.length() > 0)) {
                if (installSecurityManager.equals("false")) {
                    System.err.println("************");
                    System.err.println("*** NOT installing security manager");
                    System.err.println("************");
                }
                else {
                    // The first argument is true only when the configured machine type is exactly
                    // local; the JVM temp directory is passed along with the safe-app names.
                    EngineSecurityManager securityManager = new EngineSecurityManager(m_configuration.getType().equals("local"), safeApps, tempFileDir);
                    System.setSecurityManager(securityManager);
                }
            }
            else {
                if ("false".equals(m_context.getProperty("com.zenlafen.engine.security.installSecurityManager"))) {
                    System.err.println("************");
                    System.err.println("***    NOT installing security manager");
                    System.err.println("************");
                }
                else {
                    EngineSecurityManager securityManager = new EngineSecurityManager(m_configuration.getType().equals("local"), safeApps, tempFileDir);
                    System.setSecurityManager(securityManager);
                }
            }

            // Log level
            String logLevel = m_context.getProperty("com.zenlafen.engine.include.log.level");
            // A property of TRACE, WARN, ERROR or INFO wins after trimming. Any other non-empty
            // value falls back to the configured level, then to INFO. With no property, the
            // configured level is used if set; otherwise LOGGER keeps whatever level it already
            // had.
            if ((logLevel != null) && (logLevel.length() > 0)) {
                logLevel = logLevel.trim();
                if (logLevel.equals("TRACE")) {
                    LOGGER.setLogLevel(LOGGER.LogLevel.TRACE);
                }
                else if (logLevel.equals("WARN")) {
                    LOGGER.setLogLevel(LOGGER.LogLevel.WARN);
                }
                else if (logLevel.equals("ERROR")) {
                    LOGGER.setLogLevel(LOGGER.LogLevel.ERROR);
                }
                else if (logLevel.equals("INFO")) {
                    LOGGER.setLogLevel(LOGGER.LogLevel.INFO);
                }
				else if (m_configuration.getLogLevel() != null) {
					LOGGER.setLogLevel(m_configuration.getLogLevel());
				}
                else {
                    LOGGER.setLogLevel(LOGGER.LogLevel.INFO);
                }
            }
			else if (m_configuration.getLogLevel() != null) {
				LOGGER.setLogLevel(m_configuration.getLogLevel());
			}

            // Set up the registration info
            this.setRegistrationInfo();

            // Set up machine info
            this.setMachineInfo();

            // Set up pubsub implementation
            final String processName = "Engine:" + m_context.getMachineInfo().getPrivateHostName() + ":" + m_context.getProperty("com.zenlafen.engine.net.include.plain.port");
            // Each of the three pub/sub configs is optional. A present one has its class loaded by
            // name, built with the no-argument constructor and initialized. A missing process name
            // defaults to Engine:<private host>:<plain port>, e.g. Engine:host-a:8080 for host
            // host-a and port 8080, which is why setMachineInfo must already have run.
            if (m_configuration.getFabricPubSubConfig() != null) {
                PubSubConfig config = m_configuration.getFabricPubSubConfig();
                if (config.getProcessName() == null) {
                    config.setProcessName(processName);
                }
                IPubSub fabricPubSub = ((IPubSub)Class.forName(config.getClassName()).newInstance()).initialize(config);
                m_context.setFabricPubSub(fabricPubSub);
            }
            if (m_configuration.getAppPubSubConfig() != null) {
                PubSubConfig config = m_configuration.getAppPubSubConfig();
                if (config.getProcessName() == null) {
                    config.setProcessName(processName);
                }
                IPubSub appPubSub = ((IPubSub)Class.forName(config.getClassName()).newInstance()).initialize(config);
                m_context.setAppPubSub(appPubSub);
            }
            if (m_configuration.getAppRealTimeConfig() != null) {
                PubSubConfig config = m_configuration.getAppRealTimeConfig();
                if (config.getProcessName() == null) {
                    config.setProcessName(processName);
                }
                IPubSub appRealTimeService = ((IPubSub)Class.forName(config.getClassName()).newInstance()).initialize(config);
                m_context.setAppRealTime(appRealTimeService);
            }

            // Set up remote logging service
            if (m_configuration.getRemoteLoggingConfig() != null) {
				// Same reflective pattern as pub/sub: the named class is built with its
				// no-argument constructor, initialized with its config and stored in the context.
				RemoteLoggingConfig config = m_configuration.getRemoteLoggingConfig();
				IRemoteLoggingService remoteLoggingService = ((IRemoteLoggingService)Class.forName(config.getClassName()).newInstance()).initialize(config);
                m_context.setRemoteLoggingService(remoteLoggingService);
            }

            // Connect to bus if necessary
            if (m_configuration.getDoConnectToBus()) {
                // The retry value is passed as a string and parsed in MainBusThread. The thread is
                // a daemon, so it does not by itself keep the JVM alive. It is stored as the
                // context's bus before the activators start, so they can subscribe and publish
                // through it.
                m_busThread = new MainBusThread(m_configuration.getBusHost(), m_configuration.getBusPort(), m_configuration.getBusRetry(), m_context);
                m_busThread.setDaemon(true);
                m_busThread.start();
                m_context.setBus(m_busThread);
            }

            // Start the analytics engine
            if (m_configuration.getDoCollectAnalytics()) {
                // The analytics engine reads its own JSON configuration property and works under
                // the analytic folder of the deploy directory.
                EngineConfiguration configuration = mapper.readValue(m_context.getProperty("com.zenlafen.analytic.engine.configuration"), EngineConfiguration.class);
                Engine.start(System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "analytic", configuration);
            }

            // Start services
            this.startActivators();

            // Daemonize the process
			if (!System.getProperty("com.zenlafen.system.start.mode").equals("cl")) {
				// Any start mode other than cl closes standard output and error. The start.mode
				// system property must be set, since a missing one throws here and ends the
				// process through the catch.
				this.daemonize();
			}

            // Nothing counts m_latch down, so this pauses for three seconds before the
            // registration thread starts.
            m_latch.await(3, TimeUnit.SECONDS);

            // Logs the effective DNS cache TTL, which should reflect the 30-second property set at
            // the top.
            LOGGER.forceInfo(CLASS_NAME, "DNS TTL: " + InetAddressCachePolicy.get());

            // Start the registration thread
            MainRegistrationThread registrationThread = new MainRegistrationThread(m_context);
            // A daemon, like the other background threads, so only the main thread's wait below
            // keeps the process running.
            registrationThread.setDaemon(true);
            registrationThread.start();

            // Set up shutdown hook thread
            Runtime.getRuntime().addShutdownHook(new MainShutdownHookThread(m_busThread, m_activatorList, m_context));

            // Start deadlock watch thread
            this.startDeadlockWatchThread();

            // Wait for thread to terminate (forever)
            CountDownLatch latch = new CountDownLatch(1);
            // A fresh latch that nothing counts down, so the main thread parks here for the life
            // of the process while the daemon threads work, and the shutdown hook runs on exit.
            latch.await();
        }
        catch (Throwable e) {
            // Any start-up failure, including an interrupt of the wait above, is logged and exits
            // with -1, which also runs the shutdown hook if it was already registered.
            LOGGER.logStackTrace(e);
            System.exit(-1);
        }
    }

    /**
     * Builds the context from conf/config.properties. In plain mode the file is read relative to
     * the working directory; in encrypted mode the .c file under the deploy directory is decrypted
     * instead. Keys from an optional conf/config_include.properties then overwrite same-named
     * keys, so include values win over the main file. Failures are logged and rethrown as
     * ServiceException carrying the original message.
     */
    private ZenlaFenContext getZenlaFenContext()
            throws ServiceException {
        ZenlaFenContext context = new ZenlaFenContext();

        try {
            boolean isEncrypted = PropertiesUtil.getBoolean(false, System.getProperty("com.zenlafen.system.deploy.encrypted"));
            if (!isEncrypted) {
                FileInputStream fis = new FileInputStream("conf/config.properties");
                context.load(fis);
                fis.close();
            }
            else {
                File configFile = new File(System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "conf/config.properties" + ".c");
                // The decrypted bytes are handed to the context through an in-memory byte stream.
                ByteArrayOutputStream baos = FileUtil.decryptFile(configFile, "CONFIG_DECRYPTION_KEY");
                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                context.load(bais);
            }

            File include = new File("conf/config_include.properties");
            if (include.exists()) {
                FileInputStream fis = new FileInputStream(include);
                Properties properties = new Properties();
                properties.load(fis);
                fis.close();
                Enumeration enumeration = properties.propertyNames();
                while (enumeration.hasMoreElements()) {
                    String key = (String)enumeration.nextElement();
                    String value = properties.getProperty(key);

                    // Replaces any value loaded from the main file under the same key.
                    context.setProperty(key, value);
                }
            }
            return context;
        }
        catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Loads each class named by getActivators and instantiates it with its no-argument
     * constructor, then sorts the instances and starts each one with the shared context. A
     * ServiceException passes through unchanged, while any other failure, such as a missing class
     * or a failed cast, is wrapped. Instances created before a failure remain in m_activatorList.
     */
    private void startActivators()
            throws ServiceException {
        List<String> activatorList = this.getActivators();
        if ((activatorList != null) && (activatorList.size() > 0)) {
            try {
                for (String activator : activatorList) {
                    Class classDefinition = Class.forName(activator);
                    IActivator activatorInstance = (IActivator)classDefinition.newInstance();
                    m_activatorList.add(activatorInstance);
                }

                // Compiles only because IActivator is Comparable; the sorted order is the start
                // order, independent of the order the jars were listed in.
                Collections.sort(m_activatorList);

                for (IActivator activator : m_activatorList) {
                    activator.start(m_context);
                }
            }
            catch (final ServiceException e) {
                throw e;
            }
            catch (final Throwable e) {
                throw new ServiceException(e);
            }
        }
        else {
            // Also reached when no jar in lib names an activator or when every named activator is
            // excluded.
            throw new ServiceException("Invalid activator list");
        }
    }

    /**
     * Scans the deploy lib directory for .jar files, skipping names that start with ._, and
     * extracts each jar's MANIFEST.MF. From each manifest it collects the trimmed Activator value
     * unless that value is in the configured excludes. File.list gives no guaranteed order, which
     * startActivators makes irrelevant by sorting.
     */
    private List<String> getActivators()
            throws ServiceException {
        List<String> activatorList = new ArrayList<String>();

        Set<String> exclusionSet = this.getExclusions();

        try {
            File libDirectory = new File(System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "lib");
            if (!libDirectory.exists()) {
                // Thrown inside the try, so the catch below wraps it again as a ServiceException
                // with the same message.
                throw new ServiceException("Invalid lib directory");
            }

            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return (name.endsWith(".jar") && !name.startsWith("._"));
                }
            };
            String[] libs = libDirectory.list(filter);
            if ((libs != null) && (libs.length > 0)) {
                for (String lib : libs) {
                    File libFile = new File(libDirectory.getAbsolutePath() + File.separator + lib);
                    // Jars whose extraction yields null or no bytes are skipped.
                    byte[] bytes = ZipUtil.extractFile(libFile, "MANIFEST.MF");
                    if ((bytes != null) && (bytes.length > 0)) {
                        // Decoded with the platform default charset.
                        String manifest = new String(bytes);
                        String activator = this.getActivator(manifest);
                        if ((activator != null) && (activator.length() > 0)) {
                            activator = activator.trim();
                            if (!exclusionSet.contains(activator)) {
                                activatorList.add(activator);
                            }
                        }
                    }
                }
            }

            return activatorList;
        }
        catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Returns the value from the first line whose trimmed text starts with Activator, taking the
     * text after the first colon up to any further colon. For example, the line "Activator:
     * com.x.Start" gives com.x.Start. Lines are split on \n only, so the trim also drops a
     * trailing \r. Any header beginning with Activator, such as Activator-Name, matches as well.
     * Returns null when no line matches.
     */
    private String getActivator(String manifest) {
        String activator = null;
        String[] nameValues = manifest.split("\n");
        if ((nameValues != null) && nameValues.length >= 1) {
            for (String nameValue : nameValues) {
                String nv = nameValue.trim();
                if (nv.startsWith("Activator")) {
                    String[] parts = nv.split(":");
                    if ((parts != null) && (parts.length >= 2)) {
                        activator = parts[1].trim();
                        break;
                    }
                }
            }
        }

        return activator;
    }

    /**
     * Copies the configured excludes into a set for constant-time lookups; the set is empty when
     * none are configured, and it needs m_configuration to be loaded first.
     */
    private Set<String> getExclusions() {
        Set<String> exclusionSet = new HashSet<String>();

        List<String> exclusionList = m_configuration.getExcludes();
        if (exclusionList != null) {
            for (String exclusion : exclusionList) {
                exclusionSet.add(exclusion);
            }
        }

        return exclusionSet;
    }

    private void daemonize() {
        // After this, writes to System.out and System.err are silently dropped by the closed
        // streams.
        System.out.close();

        System.err.close();
    }

    /**
     * Fetches metadata for the configured machine type through the platform metadata manager and
     * copies its host, address and MAC fields into a new MachineInfo. Only the default port comes
     * from the configuration instead. Any failure exits with -1, since the pub/sub process name
     * and the bus events read this info.
     */
    private void setMachineInfo() {
        try {
            ZenlaFenContext.MachineInfo machineInfo = new ZenlaFenContext.MachineInfo();

            // Get INSTANCE metadata for this machine
            Types.MetadataType metadataType = MetadataManager.toMetadataType(m_configuration.getType());
            IContext context = Context.newInstance();
            IMetadataManager manager = context.getMetadataManager(metadataType);
            Metadata metadata = manager.getMetadata(m_configuration.getType());

            machineInfo.setMachineType(metadata.getMachineType());
            machineInfo.setNetworkHost(metadata.getNetworkHost());
            machineInfo.setDefaultPort(m_configuration.getDefaultPort());
            machineInfo.setMacAddress(metadata.getMacAddress());
            machineInfo.setPrivateHostName(metadata.getPrivateHostName());
            machineInfo.setPrivateIpAddress(metadata.getPrivateIpAddress());
            machineInfo.setPublicIpAddress(metadata.getPublicIpAddress());
            machineInfo.setPublicHostName(metadata.getPublicHostName());

            m_context.setMachineInfo(machineInfo);
        }
        catch (Exception e) {
            LOGGER.logStackTrace(e);
            System.exit(-1);
        }
    }

    /**
     * Copies the directory-registration and bus-connection flags into the context; this runs
     * before the bus thread and registration thread start.
     */
    private void setRegistrationInfo() {
        m_context.doRegisterWithDirectory(m_configuration.getDoRegisterWithDirectory());
        m_context.doConnectToBus(m_configuration.getDoConnectToBus());
    }

    /**
     * Every 10 seconds asks the JVM for deadlocked threads and, for each one, logs its stack taken
     * from Thread.getAllStackTraces, matched by thread id. The loop never ends: any error,
     * including an interrupted sleep, is logged and the loop continues.
     */
    private void startDeadlockWatchThread() {
        Thread deadlockWatchThread = new Thread(new Runnable() {
                public void run() {
                    ThreadMXBean bean = ManagementFactory.getThreadMXBean();
                    while (true) {
                        try {
                            Thread.sleep(10 * 1000);

                            long[] threadIds = bean.findDeadlockedThreads();
                            if (threadIds != null) {
                                LOGGER.error(CLASS_NAME, "Found deadlocked threads");

                                ThreadInfo[] deadlockedThreadInfoArray = bean.getThreadInfo(threadIds);
                                // This snapshot is taken separately from the ThreadInfo array, so
                                // a deadlocked thread that has ended in between finds no match and
                                // is not logged.
                                Set<Map.Entry<Thread, StackTraceElement[]>> allThreads = Thread.getAllStackTraces().entrySet();
                                for (ThreadInfo deadlockedThreadInfo : deadlockedThreadInfoArray) {
                                    for (Map.Entry<Thread, StackTraceElement[]> threadEntry : allThreads) {
                                        Thread thread = threadEntry.getKey();

                                        if (deadlockedThreadInfo.getThreadId() == thread.getId()) {
                                            StackTraceElement[] stack = threadEntry.getValue();
                                            StringBuilder sb = new StringBuilder();

                                            for (StackTraceElement stackTraceElement : stack) {
                                                sb.append(stackTraceElement.toString()).append('\n');
                                            }

                                            LOGGER.error(CLASS_NAME, "Stack trace of deadlocked thread " + thread.toString() + " : \n" + sb.toString());
                                        }
                                    }
                                }
                            }
                        }
                        catch (Throwable t) {
                            LOGGER.logStackTrace(t);
                        }
                    }
                }
            });

        deadlockWatchThread.setDaemon(true);
        deadlockWatchThread.start();
    }


    /**
     * Builds the single Main; the constructor blocks for the life of the process and handles its
     * own failures by exiting.
     */
    public static void main(final String[] argv)
            throws Exception {
        try {
            m_main = new Main();
        }
        catch (final Exception e) {
            LOGGER.logStackTrace(e);
            System.exit(-1);
        }
    }
}
