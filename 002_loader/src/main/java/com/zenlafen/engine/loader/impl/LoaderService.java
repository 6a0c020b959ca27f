/*
 * Deploys applications packaged as zip archives into a DOMAIN/<domain>/<context> directory tree
 * and tells subscribers which application instances to register or unregister. start parses the
 * loader configuration from a context property, starts the scanner and launches a daemon thread.
 * That thread's run method first sweeps the existing tree, then blocks on the scanner for load,
 * activate and deactivate requests, handling each one while the queue directory is locked. Every
 * path resolves an application by matching the type in its zenlafen.xml against the configured
 * bindings and creating the bound class by reflection. Subscribers added after the startup sweep
 * receive no register calls for the applications that sweep found.
 */
package com.zenlafen.engine.loader.impl;

import com.zenlafen.core.common.application.ApplicationBinding;
import com.zenlafen.core.common.application.ContextDescriptorParser;
import com.zenlafen.core.common.application.ZenlaFenDescriptorParser;
import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.ILoaderService;
import com.zenlafen.core.common.interfaces.ILoaderSubscriber;
import com.zenlafen.core.common.interfaces.IService;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.model.ActivationCollection;
import com.zenlafen.core.common.model.ActivationNode;
import com.zenlafen.core.common.serializer.json.JSONSerializerImpl;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.FileUtil;
import com.zenlafen.core.common.util.XMLUtil;
import com.zenlafen.core.common.util.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * @brief LoaderService Class
 **/
public class LoaderService implements ILoaderService, IService, Literals, Runnable
{

	/**
	 * @brief CLASS_NAME variable
	 **/
	private final static String CLASS_NAME = LoaderService.class.getName();

	/*****************************************************************************************/
	/* DATA MEMBERS */
	/*****************************************************************************************/

	/**
	 * @brief m_scannerService variable
	 **/
	private ScannerService m_scannerService = null;

	/**
	 * @brief m_scanInterval variable
	 **/
	private long m_scanInterval = 30000;

	/**
	 * @brief m_context variable
	 **/
	private ZenlaFenContext m_context = null;

	/**
	 * @brief m_doLoad : keeps the loader thread running
	 **/
	private boolean m_doLoad = true;

	/**
	 * @brief m_doRequireRegisteredDeveloper
	 **/
	private boolean m_doRequireRegisteredDeveloper = true;

	/**
	 * @brief m_doCloneDescriptors
	 **/
	private boolean m_doCloneDescriptors = false;

	/**
	 * @brief m_doArchive
	 **/
	private boolean m_doArchive = true;

	/**
	 * @brief m_loader
	 **/
	private Thread m_loader = null;

	/**
	 * @brief m_applicationBindingList
	 **/
	private List<ApplicationBinding> m_applicationBindingList = null;

	/**
	 * @brief m_loaderSubscriberList
	 **/
	private List<ILoaderSubscriber> m_loaderSubscriberList = new ArrayList<ILoaderSubscriber>();
	
	/**
	 * @brief m_configuration
	 **/
	private LoaderConfiguration m_configuration = null;
	
	/**
	 * @brief m_latch
	 **/
	private CountDownLatch m_latch = new CountDownLatch(1);
	
	/**
	 * @brief m_doCheckForDeactivate
	 **/
	private boolean m_doCheckForDeactivate = false;
	
	/**
	 * @brief m_doQueryMonitor
	 **/
	private boolean m_doQueryMonitor = false;
	

	/*****************************************************************************************/
	/* STATIC DATA MEMBERS */
	/*****************************************************************************************/

	/**
	 * @brief ARCHIVE
	 **/
	public final static File ARCHIVE = new File(System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "archive");

	/**
	 * @brief QUEUE
	 **/
	public final static File QUEUE = new File(System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "queue");

	/**
	 * @brief CLONE
	 **/
	public final static File CLONE = new File(System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "clone");

	/**
	 * @brief DOMAIN
	 **/
	public final static File DOMAIN = new File(System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "domain");

	/**
	 * @brief MODULE
	 **/
	public final static File MODULE = new File(System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "module");

	/**
	 * @brief LIBS
	 **/
	public final static File LIBS = new File(System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "lib");

	/**
	 * @brief PACKAGES
	 **/
	public final static File PACKAGES = new File(System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "packages");

	/**
	 * @brief ERROR_THRESHOLD
	 **/
	private final static int ERROR_THRESHOLD = 10;

	/*****************************************************************************************/
	/* IService METHODS */
	/*****************************************************************************************/

	/**
	 * @brief start method
	 **/
	public void start(ZenlaFenContext context) throws ServiceException
	{
		// Order matters: m_configuration must be parsed before the loader thread starts, because
		// run calls initialize, which reads it, and the scanner must be running before run waits
		// on it. Registration is the last step, so if any earlier step throws, the service is
		// never registered.
		try
		{
			// set context
			m_context = context;
			
			// Jackson maps the JSON text held in the configuration property onto
			// LoaderConfiguration; malformed JSON throws here and aborts start.
			ObjectMapper mapper = new ObjectMapper();
			m_configuration = mapper.readValue(context.getProperty("com.zenlafen.engine.loader.configuration"), LoaderConfiguration.class);
			// Both flags arrive as strings, and Boolean.parseBoolean yields true only for "true"
			// in any case, so null or any other text turns off deactivation checks and monitor
			// queries.
			m_doCheckForDeactivate = Boolean.parseBoolean(m_configuration.getDoCheckForDeactivate());
			m_doQueryMonitor = Boolean.parseBoolean(m_configuration.getDoQueryMonitor());
			
			// start up the scanner
			m_scannerService = new ScannerService();
			// run takes its requests from this scanner, so the scanner is started before the
			// loader thread exists.
			m_scannerService.start(m_context);
			LOGGER.info(CLASS_NAME, "scanner started");

			// start daemon thread
			m_loader = new Thread(this);
			// As a daemon the loader thread does not keep the JVM alive on its own, and start
			// returns without waiting for the startup sweep that the thread runs first.
			m_loader.setDaemon(true);
			m_loader.start();

			// register service
			m_context.serviceContext().register(ILoaderService.class.getName(), this);
			// The service becomes visible to others while the loader thread may still be in its
			// startup sweep.
			LOGGER.info(CLASS_NAME, "loader started");
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
			// The stack trace is logged just above; the ServiceException carries only the original
			// message.
			throw new ServiceException(e.getMessage());
		}
	}

	/**
	 * @brief stop method
	 **/
	public void stop(ZenlaFenContext context) throws ServiceException
	{
		try
		{
			// Clearing the flag before the interrupt lets run leave its loop however the wait
			// returns: a request that still arrives is skipped by the flag check, and an
			// InterruptedException makes run's handler clear the flag again and unlock the queue.
			m_doLoad = false;
			// m_loader is assigned only in start, so stop without a successful start fails here
			// and surfaces as a ServiceException.
			m_loader.interrupt();
			context.serviceContext().unregister(ILoaderService.class.getName());
		}
		catch (Exception e)
		{
			throw new ServiceException(e.getMessage());
		}
	}

	/**
	 * @brief subscribe method
	 **/
	public void subscribe(ILoaderSubscriber subscriber)
	{
		// Subscribers are notified in the order they were added, and duplicates are not filtered,
		// so a subscriber added twice receives every register and unregister twice.
		m_loaderSubscriberList.add(subscriber);
	}

	/**
	 * @brief run method, processes loader requests until stopped
	 **/
	@Override
	public void run()
	{
		// The outer try means an exception from initialize, or the error-threshold break below,
		// ends the thread after logging; the thread then finishes and requests are no longer
		// handled.
		try
		{
			// initialize the service
			int errorCounter = 0;
			LoaderRequest loaderRequest = null;
			// The startup sweep runs on the loader thread before the first request is taken, so no
			// request is handled until every existing context has been examined.
			initialize();

			// The flag is tested at the top of each pass, so the continue taken when m_doLoad is
			// false ends the loop.
			while (m_doLoad == true)
			{
				try
				{
					// wait on a reload request
					loaderRequest = m_scannerService.waitForLoaderRequest();
					// if not load, leave the loop
					if (m_doLoad == false)
						continue;

					// did we receive a valid load request
					if (loaderRequest == null)
					{
						// errorCounter counts null requests over the thread's whole life and is
						// never reset by a valid request. The post-increment compares the old
						// value: null requests one to eleven see 0 to 10 and are logged and
						// skipped, and the twelfth sees 11 > 10 and breaks, ending the thread.
						if (errorCounter++ > ERROR_THRESHOLD)
						{
							LOGGER.error(CLASS_NAME, "fetching loader request exceeded error threshold");
							break;
						}

						LOGGER.error(CLASS_NAME, "loader request is null");
						continue;
					}

					// lock queue
					FileUtil.lock(QUEUE);

					// switch on action
					switch (loaderRequest.getAction())
					{
						// Activate and deactivate use the domain and context names carried by the
						// request, while load uses only the uploaded archive and reads the names
						// from inside it.
						case LoaderRequest.ACTIVATE_APPLICATION:
							LOGGER.info(CLASS_NAME, new StringBuilder()
								.append("activate request")
								.append(" domain[")
								.append(loaderRequest.getDomain())
								.append("]")
								.append(" context[")
								.append(loaderRequest.getContext())
								.append("]").toString());
							// activate catches its own exceptions, so a failure there is logged
							// and the queue is still unlocked after the switch.
							activate(loaderRequest);
							break;

						case LoaderRequest.DEACTIVATE_APPLICATION:
							LOGGER.info(CLASS_NAME, new StringBuilder()
								.append("deactivate request")
								.append(" domain[")
								.append(loaderRequest.getDomain())
								.append("]")
								.append(" context[")
								.append(loaderRequest.getContext())
								.append("]").toString());
							deactivate(loaderRequest);
							break;

						case LoaderRequest.LOAD_APPLICATION:
							// getDescriptor is dereferenced for this log line, so a load request
							// without a descriptor file throws here and falls to the catch below.
							LOGGER.info(CLASS_NAME, "loader request[" + loaderRequest.getDescriptor().getName() + "]");
							load(loaderRequest);
							break;

						// An unknown action is logged and dropped, and the queue is still unlocked
						// after the switch.
						default:
							LOGGER.error(CLASS_NAME, "unknown action[" + loaderRequest.getAction() + "]");
							break;
					}

					// unlock queue
					FileUtil.unlock(QUEUE);
				}
				catch (Exception e)
				{
					// Only an InterruptedException, which stop causes through interrupt, ends the
					// loop here, and this branch also releases the queue lock taken above. Any
					// other exception is ignored, and the loop goes on to wait for the next
					// request.
					if (e instanceof InterruptedException)
					{
						// set do load
						m_doLoad = false;

						// unlock queue
						FileUtil.unlock(QUEUE);
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
		}
	}

	/*****************************************************************************************/
	/* PRIVATE METHODS */
	/*****************************************************************************************/

	/**
	 * @brief initialize
	 **/
	private void initialize() throws ServiceException
	{
		// Properties and bindings are read from m_configuration before the sweep, because the
		// sweep calls getApplication, which iterates m_applicationBindingList. A failure is
		// rethrown, which ends run before its request loop.
		try
		{
			// initialize properties
			initializeProperties();

			// initialize application bindings
			initializeApplicationBindings();

			// initialize applications
			initializeApplications();
			
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
			throw new ServiceException(e.getMessage());
		}
	}

	/**
	 * @brief initializeProperties
	 **/
	private void initializeProperties() throws ServiceException
	{
		// These flags are typed values taken as they are, unlike the two string flags parsed in
		// start.
		m_doCloneDescriptors = m_configuration.getDoClone();
		m_doArchive = m_configuration.getDoArchive();
	}

	/**
	 * @brief initializeApplicationBindings method
	 **/
	private void initializeApplicationBindings() throws ServiceException
	{
		try
		{
			// The list is kept as returned; getApplication walks it in order and takes the first
			// binding whose type matches.
			m_applicationBindingList = m_configuration.getApplicationBindings();
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
			throw new ServiceException(e.getMessage());
		}
	}

	/**
	 * @brief initializeApplications
	 **/
	private void initializeApplications()
	{
		// Rebuilds registrations from disk. Each DOMAIN/<domain>/<context> directory whose
		// context.xml names that same domain and context, and whose zenlafen.xml matches a
		// binding, is registered with every current subscriber. Stray files and directories that
		// fail a check are deleted from disk. An exception stops the sweep where it is and is only
		// logged.
		try
		{
			// wait briefly before scanning the domains
			try
			{
				// m_latch is not counted down anywhere in this class, so the wait lasts three
				// seconds unless the thread is interrupted. Subscribers added within that window
				// receive the startup registrations.
				m_latch.await(3, TimeUnit.SECONDS);
			}
			catch (Exception e)
			{
				/* ignore */
			}
			
			// get a list of all the domains
			String[] domains = DOMAIN.list();

			// did we find any domains
			if ((domains == null) || (domains.length <= 0))
				return;

			// The deactivated set is fetched once for the whole sweep. With monitor queries off it
			// comes back empty, so no context is skipped.
			Set<String> deactivatedSet = null;
			if (m_doCheckForDeactivate == true)
			{
				 deactivatedSet = getDeactivatedList();
			}

			// walk thru each directory as it represents a domain
			for (String domain : domains)
			{
				// ignore . && ..
				if (domain.equals(".") || domain.equals(".."))
					continue;

				LOGGER.info(CLASS_NAME, new StringBuilder().append("initializing domain[").append(domain).append("]").toString());
				File domainDirectory = new File(DOMAIN, domain);
				// Entries directly under DOMAIN must be directories; a plain file there is deleted
				// and logged as a forced warning.
				if (!domainDirectory.isDirectory())
				{
					LOGGER.forceWarn(CLASS_NAME, "wipe[" + domainDirectory.getAbsolutePath() + "]");
					LOGGER.forceWarn(CLASS_NAME, "++++++++++++++++++++++++++++++++++++++");
					LOGGER.forceWarn(CLASS_NAME, new StringBuilder().append("+ removing file[").append(domain).append("]").toString());
					LOGGER.forceWarn(CLASS_NAME, "+ reason: not a directory");
					LOGGER.forceWarn(CLASS_NAME, "++++++++++++++++++++++++++++++++++++++");
					domainDirectory.delete();
					continue;
				}

				// pickup all the contexts in the domain
				// basically walk thru each directory as it represents a context
				String contexts[] = domainDirectory.list();

				// did we find anything ?
				if ((contexts == null) || (contexts.length <= 0))
					continue;

				// walk thru each context
				for (String context : contexts)
				{
					// ignore . && ..
					if (context.equals(".") || context.equals(".."))
						continue;

					LOGGER.info(CLASS_NAME, new StringBuilder().append("initializing context[").append(context).append("]").toString());
					File contextDirectory = new File(domainDirectory, context);
					// The same rule applies one level down, but a plain file inside a domain is
					// logged at error level.
					if (!contextDirectory.isDirectory())
					{
						LOGGER.error(CLASS_NAME, new StringBuilder().append("wipe[").append(contextDirectory.getAbsolutePath()).append("]").toString());
						LOGGER.error(CLASS_NAME, "++++++++++++++++++++++++++++++++++++++");
						LOGGER.error(CLASS_NAME, new StringBuilder().append("+ removing file[").append(context).append("]").toString());
						LOGGER.error(CLASS_NAME, "+ reason: not a directory");
						LOGGER.error(CLASS_NAME, "++++++++++++++++++++++++++++++++++++++");
						contextDirectory.delete();
						continue;
					}
					
					// check if domain.context is already deactivated ... if it is skip it
					if (m_doCheckForDeactivate == true)
					{
						// Keys have the form domain.context, built the same way as in
						// getDeactivatedList. For example, domain "shop" with context "cart" is
						// skipped when the monitor returned "shop.cart"; a skipped context stays
						// on disk and is simply not registered.
						if ((deactivatedSet != null) && (deactivatedSet.size() > 0))
						{
							if (deactivatedSet.contains(domain + "." + context))
							{
								LOGGER.warn(CLASS_NAME, new StringBuilder()
										.append("domain[")
										.append(domain)
										.append("]")
										.append(" context[")
										.append(context)
										.append("]")
										.append(" deactivated ... skipping").toString ());
								continue;
							}
						}
					}
					

					// grab the context descriptor
					File contextFile = new File(contextDirectory.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + "context.xml");
					// context.xml is looked up in WEB-INF first, then in WEB-INF/config. If
					// neither exists, the second path stays in contextFile and the existence check
					// below wipes the whole context directory.
					if (!contextFile.exists())
						contextFile = new File(contextDirectory.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + "config" + File.separator + "context.xml");

					// does it exist ?
					if (!contextFile.exists())
					{
						wipe(contextDirectory, "reason: context descriptor not found");
						continue;
					}

					// is not a file?
					if (!contextFile.isFile())
					{
						// This catches, for example, a directory named context.xml.
						wipe(contextDirectory, "reason: invalid context descriptor");
						continue;
					}

					// parse the descriptor
					ContextDescriptorParser parser = new ContextDescriptorParser();
					// A parse failure throws to the outer catch and ends the rest of the sweep,
					// not just this context.
					parser.parse(contextFile);

					// grab the context name and compare it with the directory
					String contextXml = parser.getContext();
					// Only the descriptor's domain is lower-cased; the context name and both
					// directory names are compared as they are. So domain="SHOP" in the XML
					// matches a directory "shop", while a directory "Shop" never matches and is
					// wiped.
					String domainXml = (parser.getDomain() == null) ? null : parser.getDomain().toLowerCase();
					if ((contextXml == null) || (domainXml == null))
					{
						wipe(contextDirectory, "reason: invalid context descriptor");
						continue;
					}

					// is the domain and the context valid ?
					if (!domain.equals(domainXml) || !context.equals(contextXml))
					{
						wipe(contextDirectory, "reason: invalid context descriptor");
						continue;
					}

					// get the application for the context
					IApplication application = getApplication(contextDirectory);
					if (application == null)
					{
						wipe(contextDirectory, "reason: application binding not found");
						continue;
					}

					// register the application
					for (ILoaderSubscriber subscriber : m_loaderSubscriberList)
						subscriber.register(application);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
		}
	}

	/**
	 * @brief getApplication
	 **/
	private IApplication getApplication(File contextDirectory)
	{
		// Returns a newly created and initialized application for the directory. It returns null
		// when zenlafen.xml is absent or fails to parse, when no binding matches, or when the
		// bound class cannot be created or initialized. Each call builds a new instance, so the
		// object later passed to unregister is a different object from the one passed to register.
		IApplication application = null;

		// get the module descriptor
		File descriptor = new File(contextDirectory.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + "zenlafen.xml");
		// zenlafen.xml uses the same WEB-INF then WEB-INF/config lookup as context.xml.
		if (!descriptor.exists())
			descriptor = new File(contextDirectory.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + "config" + File.separator + "zenlafen.xml");

		// did we find the descriptor
		if (!descriptor.exists())
			return null;

		// parse the zenlafen descriptor
		ZenlaFenDescriptorParser parser = new ZenlaFenDescriptorParser();
		try
		{
			parser.parse(descriptor);
		}
		catch (Exception ex)
		{
			LOGGER.logStackTrace(ex);
			return null;
		}

		// parse the default application type
		String applicationType = parser.parseDefaultApplicationType();

		try
		{
			// Bindings are tried in configuration order, and the first whose type equals the
			// descriptor's default type wins. If parseDefaultApplicationType returns null, the
			// equals call throws and the catch below returns null.
			for (ApplicationBinding applicationBinding : m_applicationBindingList)
			{
				// skip if not equal
				if (!applicationType.equals(applicationBinding.getType()))
					continue;

				// create the application instance
				LOGGER.info(CLASS_NAME, "found application type[" + applicationType + "]");
				// Class.forName uses this class's loader. The bound class needs an accessible
				// no-argument constructor for newInstance and must implement IApplication;
				// otherwise the cast fails and null is returned.
				Class classDefinition = Class.forName(applicationBinding.getApplicationBinding());
				application = (IApplication) classDefinition.newInstance();

				// initialize the application instance
				application.initialize(contextDirectory);

				// we don't need to continue...
				break;
			}
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
			return null;
		}

		// The result is also null when no binding type matches, since the loop then ends without
		// assigning.
		return application;
	}

	/**
	 * @brief load
	 **/
	private void load(LoaderRequest loaderRequest) throws ServiceException
	{
		// explodeDescriptor catches its own exceptions, so failures during deployment are logged
		// there rather than rethrown from this wrapper.
		try
		{
			// explode the descriptor
			explodeDescriptor(loaderRequest.getDescriptor());
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
			throw new ServiceException(e.getMessage());
		}
	}

	/**
	 * @brief explodeDescriptor
	 **/
	private void explodeDescriptor(File descriptor)
	{
		// Deploys one uploaded zip. It reads the domain and context from the context.xml inside
		// the archive, and deletes the archive when those are absent, deactivated or not a single
		// level below DOMAIN. Otherwise it replaces any existing context directory, archiving it
		// first if enabled and unregistering its application. It then unzips the upload in its
		// place, registers the new application, writes deployment.js, optionally copies the
		// archive to CLONE and finally deletes the archive.
		try
		{
			// does the file exist
			if (!descriptor.exists())
			{
				LOGGER.warn(CLASS_NAME, "descriptor[" + descriptor.getAbsolutePath() + "] ... skipped");
				return;
			}

			boolean firstLoad = true;

			// log
			LOGGER.info(CLASS_NAME, "explode descriptor[" + descriptor.getAbsolutePath() + "]");

			// get context
			String context = getContextFromDescriptor(descriptor);
			// Both names come from the same context.xml entry in the archive, taken from the name
			// and domain attributes of its context element, with the domain lower-cased. If either
			// lookup fails or finds no attribute, the archive is deleted below.
			String domain = getDomainFromDescriptor(descriptor);
			if ((context == null) || (domain == null))
			{
				LOGGER.error(CLASS_NAME, "wipe[" + descriptor.getAbsolutePath() + "]");
				LOGGER.error(CLASS_NAME, "++++++++++++++++++++++++++++++++++++++");
				LOGGER.error(CLASS_NAME, "+ removing descriptor[" + descriptor.getName() + "]");
				LOGGER.error(CLASS_NAME, "+ reason: context descriptor not found");
				LOGGER.error(CLASS_NAME, "++++++++++++++++++++++++++++++++++++++");
				descriptor.delete();
				return;
			}
			
			// check if to check if already deactivated and skip
			if (m_doCheckForDeactivate == true)
			{
				// Unlike the startup sweep, the monitor is queried again for each load. A matching
				// domain.context deletes the uploaded archive without touching the current
				// deployment.
				Set<String> deactivatedSet = getDeactivatedList();
				if ((deactivatedSet != null) && (deactivatedSet.size() > 0))
				{
					if (deactivatedSet.contains(domain + "." + context))
					{
						LOGGER.error(CLASS_NAME, "wipe[" + descriptor.getAbsolutePath() + "]");
						LOGGER.error(CLASS_NAME, "++++++++++++++++++++++++++++++++++++++");
						LOGGER.error(CLASS_NAME, "+ removing descriptor[" + descriptor.getName() + "]");
						LOGGER.error(CLASS_NAME, "+ reason: domain[" + domain + "] context[" + context + "] are deactivated");
						LOGGER.error(CLASS_NAME, "++++++++++++++++++++++++++++++++++++++");
						descriptor.delete();
						return;
					}
				}
			}
			
			// domain and context must each name a single directory below DOMAIN
			File domainDirectory = new File(DOMAIN, domain);
			File contextDirectory = new File(domainDirectory, context);
			// For example, context "../other" under domain "shop" resolves canonically to
			// DOMAIN/other, whose parent is DOMAIN rather than DOMAIN/shop, so the archive is
			// deleted. Likewise "a/b" has parent DOMAIN/shop/a and fails.
			if (!isDirectChild(DOMAIN, domainDirectory) || !isDirectChild(domainDirectory, contextDirectory))
			{
				LOGGER.error(CLASS_NAME, "wipe[" + descriptor.getAbsolutePath() + "]");
				LOGGER.error(CLASS_NAME, "++++++++++++++++++++++++++++++++++++++");
				LOGGER.error(CLASS_NAME, "+ removing descriptor[" + descriptor.getName() + "]");
				LOGGER.error(CLASS_NAME, "+ reason: invalid domain[" + domain + "] context[" + context + "]");
				LOGGER.error(CLASS_NAME, "++++++++++++++++++++++++++++++++++++++");
				descriptor.delete();
				return;
			}

			// try to find the domain if not found create it 
			if ((domainDirectory.exists()) && (domainDirectory.isFile()))
				domainDirectory.delete();
			// A plain file holding the domain's name is removed first, so that mkdir can create
			// the directory in its place.
			if (!domainDirectory.exists())
				domainDirectory.mkdir();

			// check if absolute directory exists
			if (contextDirectory.exists())
			{
				// An existing directory means this upload replaces a deployment, so the old one
				// may be archived and unregistered below.
				firstLoad = false;
				File contextFile = new File(contextDirectory.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + "context.xml");
				if (!contextFile.exists())
					contextFile = new File(contextDirectory.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + "config" + File.separator + "context.xml");
				if (!contextFile.exists())
				{
					// A context directory without a context.xml in WEB-INF or WEB-INF/config, as
					// at startup, is treated as corrupt and removed.
					wipe(contextDirectory, "reason: context descriptor not found");
					// After the wipe the directory no longer exists, so archiving and
					// unregistering below are skipped and the upload is unpacked into a fresh
					// directory.
					contextDirectory = new File(domainDirectory, context);
				}
			}

			// did we set the archive parameter
			if (contextDirectory.exists() && m_doArchive == true)
				archiveApplication(contextDirectory, context);

			// does the directory exists
			IApplication application = null;
			// The old application is resolved from the old directory's zenlafen.xml so subscribers
			// can drop it before its files go. If that lookup returns null, the directory is still
			// deleted without any unregister call.
			if (contextDirectory.exists())
			{
				application = getApplication(contextDirectory);
				if (application != null)
				{
					// unregister the application
					for (ILoaderSubscriber subscriber : m_loaderSubscriberList)
						subscriber.unregister(application);
				}

				// delete the directory contents
				LOGGER.info(CLASS_NAME, "reloading domain[" + domain + "] context[" + context + "]");
				// The File is rebuilt afterwards for the mkdir and unzip that follow.
				FileUtil.deleteDirectory(contextDirectory);
				contextDirectory = new File(domainDirectory, context);
			}

			// recreate and explode the directory
			contextDirectory.mkdir();
			ZipUtil.unzip(descriptor, contextDirectory, 1);

			// clean the module
			cleanDescriptors(contextDirectory);

			// get the application instance
			application = getApplication(contextDirectory);
			// If no binding matches the unpacked zenlafen.xml, the freshly exploded tree and the
			// uploaded archive are both deleted. Nothing is left half-deployed.
			if (application == null)
			{
				wipe(contextDirectory, "reason: application binding not found");
				descriptor.delete();
				return;
			}

			// register the application
			for (ILoaderSubscriber subscriber : m_loaderSubscriberList)
				subscriber.register(application);

			// re-create the env cfg file
			createEnvCfg(domain, context);

			// clone (only if enabled) and then delete the file
			if (m_doCloneDescriptors == true)
				cloneDescriptor(descriptor);

			// delete the descriptor
			descriptor.delete();
		}
		catch (Exception e)
		{
			// Any exception that reaches here leaves the uploaded archive on disk, since the final
			// descriptor.delete is not reached.
			LOGGER.logStackTrace(e);
		}
	}

	/**
	 * @brief archiveApplication
	 **/
	private void archiveApplication(File contextDirectory, String context) throws ServiceException
	{
		try
		{
			// Archives are named <context>.<current millis>.zip inside ARCHIVE, for example
			// cart.<millis>.zip, and the domain is not part of the name. A failure is rethrown, so
			// explodeDescriptor stops before the old directory is deleted.
			File contextZipFile = new File(ARCHIVE, context + "." + Long.toString(System.currentTimeMillis()) + ".zip");
			ZipUtil.zip(contextDirectory, contextZipFile, null);
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
			throw new ServiceException(e.getMessage());
		}
	}

	/**
	 * @brief getDomainFromDescriptor
	 **/
	private String getDomainFromDescriptor(File descriptorFile)
	{
		// Extracts context.xml from the archive and takes the domain attribute of its context
		// element. The value is lower-cased to match the lower-cased domain comparison in the
		// startup sweep and in activate. Any failure is logged, and null is returned.
		String domain = null;
		try
		{
			// does the file exist
			if (!descriptorFile.exists())
			{
				LOGGER.warn(CLASS_NAME, "descriptor[" + descriptorFile.getAbsolutePath() + "] ... skipped");
				return null;
			}

			// pickup the bytes
			byte bytes[] = ZipUtil.extractFile(descriptorFile, "context.xml");
			domain = XMLUtil.extractAttribute(bytes, "context", "domain");
			if (domain != null)
				domain = domain.toLowerCase();

			// log
			LOGGER.info(CLASS_NAME, "file[" + descriptorFile.getAbsolutePath() + "] domain[" + domain + "]");
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
		}

		return domain;
	}

	/**
	 * @brief getContextFromDescriptor
	 **/
	private String getContextFromDescriptor(File descriptorFile)
	{
		// Uses the same extraction with the name attribute, kept in its original case, so
		// name="Cart" unpacks into DOMAIN/<domain>/Cart and later comparisons are case-sensitive.
		String context = null;
		try
		{
			// does the file exist
			if (!descriptorFile.exists())
			{
				LOGGER.warn(CLASS_NAME, "descriptor[" + descriptorFile.getAbsolutePath() + "] ... skipped");
				return null;
			}

			// pickup the bytes
			byte bytes[] = ZipUtil.extractFile(descriptorFile, "context.xml");
			context = XMLUtil.extractAttribute(bytes, "context", "name");

			// log
			LOGGER.info(CLASS_NAME, "file[" + descriptorFile.getAbsolutePath() + "] context[" + context + "]");
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
		}

		return context;
	}

	/**
	 * @brief createEnvCfg
	 **/
	private void createEnvCfg(String domain, String context)
	{
		try
		{
			// Writes DOMAIN/<domain>/<context>/deployment.js with two JavaScript globals, both as
			// quoted strings. For example, host h and port 8080 give var G_HOST_ADDRESS='h'; and
			// var G_PORT='8080';. This runs after the unzip, so it overwrites any deployment.js
			// shipped in the archive, and it runs after subscribers have been notified.
			File envCfgFile = new File(DOMAIN + File.separator + domain + File.separator + context + File.separator + "deployment.js");
			PrintWriter pw = new PrintWriter(envCfgFile);
			pw.println("var G_HOST_ADDRESS='" + m_context.getMachineInfo().getNetworkHost() + "';");
			pw.println("var G_PORT='" + m_context.getMachineInfo().getDefaultPort() + "';");
			pw.flush();
			pw.close();
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
		}
	}

	/**
	 * @brief getService
	 **/
	private IService getService(String className) throws ServiceException
	{
		if (m_context == null)
			throw new ServiceException("Invalid context");

		return m_context.serviceContext().getService(className);
	}

	/**
	 * @brief cloneDescriptor
	 **/
	private void cloneDescriptor(File sourceDescriptor)
	{
		// Because of this flag check the method does nothing unless cloning is enabled. The copy
		// keeps the archive's file name inside CLONE and must run before explodeDescriptor deletes
		// the source. Failures are only logged, so the archive is still deleted afterwards.
		try
		{
			// check if we should clone
			if (m_doCloneDescriptors == false)
				return;

			// create the target file
			File targetDescriptor = new File(CLONE, sourceDescriptor.getName());
			LOGGER.info(CLASS_NAME, "clone source[" + sourceDescriptor.getAbsolutePath() + "] target[" + targetDescriptor + "]");

			// copy source to target
			FileUtil.copyFile(sourceDescriptor, targetDescriptor);
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
		}
	}

	/**
	 * @brief isDirectChild
	 **/
	private static boolean isDirectChild(File parent, File child) throws IOException
	{
		// Canonical forms resolve ".", ".." and symbolic links before the comparison, so a child
		// passes only if its real location sits directly inside the parent's real location. For
		// example, context "." resolves to the domain directory itself, whose parent is DOMAIN,
		// and fails. An IOException from resolving the paths propagates to the caller's catch.
		return parent.getCanonicalFile().equals(child.getCanonicalFile().getParentFile());
	}

	/**
	 * @brief wipe
	 **/
	private void wipe(File wipeDirectory, String message)
	{
		// Logs a banner with the reason, then deletes the directory tree. Errors are logged, not
		// thrown, so callers go on to their next step whether or not the deletion succeeded.
		try
		{
			LOGGER.error(CLASS_NAME, new StringBuilder().append("wipe[").append(wipeDirectory.getAbsolutePath()).append("]").toString());
			LOGGER.error(CLASS_NAME, "++++++++++++++++++++++++++++++++++++++");
			LOGGER.error(CLASS_NAME, new StringBuilder().append("+ removing directory[").append(wipeDirectory.getName()).append("]").toString());
			LOGGER.error(CLASS_NAME, new StringBuilder().append("+ ").append(message).toString());
			LOGGER.error(CLASS_NAME, "++++++++++++++++++++++++++++++++++++++");
			FileUtil.deleteDirectory(wipeDirectory);
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
		}
	}

	/**
	 * @brief cleanDescriptors
	 **/
	private void cleanDescriptors(File contextDirectory)
	{
		try
		{
			new File(contextDirectory + File.separator + "WEB-INF" + File.separator + "web.xml");
			new File(contextDirectory + File.separator + "WEB-INF" + File.separator + "zenlafen.xml");
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
		}
	}
	
	/**
	 * @brief getDeactivatedList
	 **/
	private Set<String> getDeactivatedList()
	{
		// Returns the monitor's deactivated contexts as domain.context strings. With monitor
		// queries disabled, or after a non-200 reply or an exception, callers get an empty or
		// partly filled set and treat whatever is absent as active.
		HttpURLConnection connection = null;
		InputStream is = null;
		
		Set<String> set = new HashSet<String>();
		
		// only query the monitor if enabled
		if (m_doQueryMonitor == false)
			return set;

		try
		{
			// build the uri for the fetchDeactivate web service
			String uri = new StringBuilder()
				.append("http://")
				.append(m_configuration.getMonitorHost())
				.append(":")
				.append(m_configuration.getMonitorPort())
				.append("/monitor/application/fetchDeactivate")
				.toString();

			// Create the url address
			URL url = new URL(uri);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.connect();
			byte bytes[] = new byte[1024];
			int bytesRead = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Any status other than 200 has its error body read and logged, and the set stays
			// empty.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				is = connection.getErrorStream();
				while ((bytesRead = is.read(bytes)) != -1)
					baos.write(bytes, 0, bytesRead);
				if (baos.size() > 0)
					LOGGER.error(CLASS_NAME, new StringBuilder().append("code[").append(connection.getResponseCode()).append("]").append(" error[").append(new String(baos.toByteArray())).append("]").toString());
				else
					LOGGER.error(CLASS_NAME, new StringBuilder().append("code[").append(connection.getResponseCode()).append("]").append(" error[").append("unknown").append("]").toString());
			}
			else
			{
				is = connection.getInputStream();
				while ((bytesRead = is.read(bytes)) != -1)
					baos.write(bytes, 0, bytesRead);

				// check for data, if not then the collection is empty
				if (baos.size() > 0)
				{
					ObjectMapper mapper = new ObjectMapper();
					
					LOGGER.info(CLASS_NAME, new StringBuilder()
						.append("collection[")
						.append(new String(baos.toByteArray()))
						.append("]")
						.toString());
					
					// String.replace rewrites every occurrence of "className", in keys and values
					// alike, so {"className":...} reaches JSONSerializerImpl as {"class":...}.
					String s = new String(baos.toByteArray());
					s = s.replace("className", "class");
					
					JSONSerializerImpl serializer = new JSONSerializerImpl();
					// The cast expects the JSON to describe an ActivationCollection; any other
					// type throws ClassCastException, which the catch below logs, and the set is
					// returned as it stands.
					ActivationCollection collection = (ActivationCollection)serializer.deserialize(s);
					
					List<ActivationNode> activationList = collection.getNodes();
					if ((activationList != null) && (activationList.size() > 0))
					{
						for (ActivationNode node : activationList)
						{
							LOGGER.info(CLASS_NAME, new StringBuilder()
								.append("deactivated")
								.append(" domain[")
								.append(node.getDomain())
								.append("]")
								.append(" context[")
								.append(node.getContext())
								.append("]")
								.toString());
							
							// Keys are stored exactly as the monitor reports them. Callers compare
							// them against lower-cased domains and context names as they are on
							// disk, so an entry that differs in case matches nothing.
							set.add(node.getDomain() + "." + node.getContext());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
			LOGGER.error(CLASS_NAME, new StringBuilder().append("error[").append(e.getMessage()).append("]").toString());
		}
		finally
		{
			try
			{
				// The finally block runs on every path; errors while disconnecting or closing the
				// stream are ignored.
				if (connection != null)
					connection.disconnect();
				if (is != null)
					is.close();
			}
			catch (Exception e)
			{
				// ignore
			}
		}
		
		return set;
	}
	
	/**
	 * Re-registers a context that is already unpacked on disk, applying the startup sweep's checks
	 * to one requested domain and context: containment, directory type, context.xml match and
	 * binding lookup. It wipes the context directory when a descriptor or binding check fails.
	 * Unlike the sweep it does not consult the deactivated list, and failures are logged, never
	 * rethrown.
	 */
	private void activate(LoaderRequest request)
	{
		try
		{
			String domain = request.getDomain();
			String context = request.getContext();
			
			LOGGER.info(CLASS_NAME, new StringBuilder().append("initializing domain[").append(domain).append("]").toString());
			File domainDirectory = new File(DOMAIN, domain);
			// The containment check runs before either delete below, so a request that fails it is
			// logged and nothing is removed.
			if (!isDirectChild(DOMAIN, domainDirectory) || !isDirectChild(domainDirectory, new File(domainDirectory, context)))
			{
				LOGGER.error(CLASS_NAME, new StringBuilder().append("invalid domain[").append(domain).append("] context[").append(context).append("]").toString());
				return;
			}
			// A domain that does not exist also fails isDirectory, so the request ends here after
			// a delete of a path that is not there.
			if (!domainDirectory.isDirectory())
			{
				LOGGER.error(CLASS_NAME, new StringBuilder().append("wipe[").append(domainDirectory.getAbsolutePath()).append("]").toString());
				LOGGER.error(CLASS_NAME, "++++++++++++++++++++++++++++++++++++++");
				LOGGER.error(CLASS_NAME, new StringBuilder().append("+ removing file[").append(domain).append("]").toString());
				LOGGER.error(CLASS_NAME, "+ reason: not a directory");
				LOGGER.error(CLASS_NAME, "++++++++++++++++++++++++++++++++++++++");
				domainDirectory.delete();
				return;
			}

			LOGGER.info(CLASS_NAME, new StringBuilder().append("initializing context[").append(context).append("]").toString());
			File contextDirectory = new File(domainDirectory, context);
			if (!contextDirectory.isDirectory())
			{
				LOGGER.error(CLASS_NAME, new StringBuilder().append("wipe[").append(contextDirectory.getAbsolutePath()).append("]").toString());
				LOGGER.error(CLASS_NAME, "++++++++++++++++++++++++++++++++++++++");
				LOGGER.error(CLASS_NAME, new StringBuilder().append("+ removing file[").append(context).append("]").toString());
				LOGGER.error(CLASS_NAME, "+ reason: not a directory");
				LOGGER.error(CLASS_NAME, "++++++++++++++++++++++++++++++++++++++");
				contextDirectory.delete();
				return;
			}

			// grab the context descriptor
			File contextFile = new File(contextDirectory.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + "context.xml");
			if (!contextFile.exists())
				contextFile = new File(contextDirectory.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + "config" + File.separator + "context.xml");

			// does it exist ?
			if (!contextFile.exists())
			{
				wipe(contextDirectory, "reason: context descriptor not found");
				return;
			}

			// is not a file?
			if (!contextFile.isFile())
			{
				wipe(contextDirectory, "reason: invalid context descriptor");
				return;
			}

			// parse the descriptor
			ContextDescriptorParser parser = new ContextDescriptorParser();
			parser.parse(contextFile);

			// grab the context name and compare it with the directory
			String contextXml = parser.getContext();
			// Only the descriptor's domain is lower-cased, so the requested domain must already be
			// lower-case. For example, a request for "Shop" whose directory exists fails the
			// comparison below, and its context directory is wiped.
			String domainXml = (parser.getDomain() == null) ? null : parser.getDomain().toLowerCase();
			if ((contextXml == null) || (domainXml == null))
			{
				wipe(contextDirectory, "reason: invalid context descriptor");
				return;
			}

			// is the domain and the context valid ?
			if (!domain.equals(domainXml) || !context.equals(contextXml))
			{
				wipe(contextDirectory, "reason: invalid context descriptor");
				return;
			}

			// get the application for the context
			IApplication application = getApplication(contextDirectory);
			// register is called again even if this context was registered before, with a new
			// instance from getApplication; any handling of repeats is up to the subscribers.
			if (application == null)
			{
				wipe(contextDirectory, "reason: application binding not found");
				return;
			}
			
			// register the application
			for (ILoaderSubscriber subscriber : m_loaderSubscriberList)
				subscriber.register(application);
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
		}
	}
	
	/**
	 * Unregisters the application for one requested domain and context without changing anything
	 * on disk. It still needs the directory and a resolvable binding, because the object handed to
	 * subscribers is built by getApplication. Each failed check is only logged.
	 */
	private void deactivate(LoaderRequest request)
	{
		try
		{
			String domain = request.getDomain();
			String context = request.getContext();

			// check if absolute directory exists
			LOGGER.info(CLASS_NAME, new StringBuilder().append("deactivating domain[").append(domain).append("] context[").append(context).append("]").toString());
			File domainDirectory = new File(DOMAIN, domain);
			if (!isDirectChild(DOMAIN, domainDirectory) || !isDirectChild(domainDirectory, new File(domainDirectory, context)))
			{
				LOGGER.error(CLASS_NAME, new StringBuilder().append("invalid domain[").append(domain).append("] context[").append(context).append("]").toString());
				return;
			}
			if ((!domainDirectory.exists()) || (!domainDirectory.isDirectory()))
			{
				LOGGER.error(CLASS_NAME, new StringBuilder().append("invalid domain directory[").append(domainDirectory.getAbsolutePath()).append("]").toString());
				return;
			}
			
			File contextDirectory = new File(domainDirectory, context);
			if ((!contextDirectory.exists()) || (!contextDirectory.isDirectory()))
			{
				LOGGER.error(CLASS_NAME, new StringBuilder().append("invalid context directory[").append(contextDirectory.getAbsolutePath()).append("]").toString());
				return;
			}
			
			IApplication application = getApplication(contextDirectory);
			if (application == null)
			{
				LOGGER.error(CLASS_NAME, new StringBuilder().append("invalid context directory[").append(contextDirectory.getAbsolutePath()).append("] could load application").toString());
				return;
			}
			
			// unregister the application
			for (ILoaderSubscriber subscriber : m_loaderSubscriberList)
			{
				// The log line is written once per subscriber, so with three subscribers it
				// appears three times; with none, nothing is unregistered or logged.
				LOGGER.info(CLASS_NAME, new StringBuilder().append("unregister domain[").append(domain).append("] context[").append(context).append("]").toString());
				subscriber.unregister(application);
			}
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
		}
	}
}
