package com.zenlafen.engine.loader.impl;

import com.zenlafen.core.common.interfaces.IScannerService;
import com.zenlafen.core.common.interfaces.IService;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The folder scanning service.
 */
public class ScannerService
  extends ArrayBlockingQueue<LoaderRequest>
  implements IScannerService, IService, Literals, Runnable
{
  // -------------------------------------------------------------------
  // members
  // -------------------------------------------------------------------
  private static final String CLASS_NAME = ScannerService.class.getName();
  /**
   * Daemon thread created in start(); it does not keep the JVM alive.
   */
  private Thread m_scanner = null;
  /**
   * Milliseconds; replaced in start() by a value in seconds times 1000, for example 30 becomes
   * 30000.
   */
  private long m_scanInterval = 30000;
  private boolean m_doScan = true;
  private ZenlaFenContext m_context = null;
  private List<String> m_descriptorList = new ArrayList<String>();
  private ScannerConfiguration m_configuration = null;
  /**
   * Never counted down here, so await in run() always waits the full interval.
   */
  private CountDownLatch m_latch = new CountDownLatch(1);
  private Set<String> m_deactivatedSet = new HashSet<String>();
  private boolean m_doCheckForDeactivate = false;

  // -------------------------------------------------------------------
  // static member(s)
  // -------------------------------------------------------------------

  private static final File QUEUE = 
    new File(
      System.getProperty("com.zenlafen.system.deploy.directory") +
      File.separator + 
      "queue");
    
  // -------------------------------------------------------------------
  // constructor(s)
  // -------------------------------------------------------------------
  
  /**
   * Default constructor.
   */
  public ScannerService()
  {
    // The queue holds at most 100 requests; put() blocks the scanner thread when it is full.
    super(100);
  }
  
  // -------------------------------------------------------------------
  // method(s)
  // -------------------------------------------------------------------

  /**
   * Starts the scanner service. This method starts
   * the thread that scans the queue folder for requests.
   * 
   * @param context the application context to use.
   */
  public void start(ZenlaFenContext context)
      throws ServiceException
  {
    try
    {
      m_context = context;

      ObjectMapper mapper = new ObjectMapper();
      m_configuration = 
          mapper.readValue(
            context.getProperty(
              "com.zenlafen.engine.scanner.configuration"), 
            ScannerConfiguration.class);

      // get the scan interval.
      String includeInterval = 
        m_context.getProperty("com.zenlafen.engine.scanner.include.interval");

      if ((includeInterval != null) && (includeInterval.length() > 0))
      {
        // The include property overrides the configured interval when it is set and non-empty.
        m_scanInterval = Integer.parseInt(includeInterval) * 1000;
      }
      else
      {
        m_scanInterval = Integer.parseInt(m_configuration.getInterval()) * 1000;
      }

      // indicates whether to check for deactivate
      // requests.
      m_doCheckForDeactivate = 
        Boolean.parseBoolean(m_configuration.getDoCheckForDeactivate());

      LOGGER.info(CLASS_NAME, "scan interval[" + m_scanInterval + "]");

      // get the descriptors.
      m_descriptorList = m_configuration.getDescriptors();

      // register with the service context.
      m_context
        .serviceContext()
        .register(IScannerService.class.getName(), this);

      // unlock the queue folder.
      if (FileUtil.isLocked(QUEUE))
      {
        // Clears a lock that may be left over, so the first scan is not skipped.
        FileUtil.unlock(QUEUE);
      }

      m_scanner = new Thread(this);
      m_scanner.setDaemon(true);
      m_scanner.start();
    }
    catch (Exception e)
    {
      LOGGER.logStackTrace(e);
      throw new ServiceException(e.getMessage());
    }
  }
  
  /**
   * Stops the scanner service.
   * 
   * @param context the application context to use.
   */
  public void stop(ZenlaFenContext context)
      throws ServiceException
  {
    try
    {
      // set flag to false.
      m_doScan = false;

      // unregister.
      context
        .serviceContext()
        .unregister(IScannerService.class.getName());

      // stop scanner thread.
      m_scanner.interrupt();
    }
    catch (Exception e)
    {
      // Throws NullPointerException, wrapped here, if start() never created the thread.
      throw new ServiceException(e.getMessage());
    }
  }

  @Override
  public void run()
  {
    // interrupt() ends the current wait, and the loop then rechecks m_doScan.
    while (m_doScan)
    {
      try
      {
        if (!FileUtil.isLocked(QUEUE))
        {
          LOGGER.info(CLASS_NAME, "queue[unlocked]");
          
          // check for load and activation requests.
          scanQueue();
        }
        else
        {
          LOGGER.info(CLASS_NAME, "queue[locked]");
        }

        // wait for the signal or the interval
        // to elapse before going through the 
        // queue folder again.
        m_latch.await(
          m_scanInterval / 1000, 
          TimeUnit.SECONDS);
      }
      catch (InterruptedException ie)
      {
        // stop() has been called, do nothing.
      }
      catch (Exception e)
      {
        LOGGER.logStackTrace(e);
      }
    }
  }

  /**
   * Waits for the next queued loader request. It is a blocking
   * call.
   * 
   * @return the loader request, null if the wait was interrupted.
   * 
   * @throws ServiceException thrown to indicate an error occurred.
   */
  public LoaderRequest waitForLoaderRequest()
      throws ServiceException
  {
    try
    {
      // Blocks until the scanner thread puts a request.
      return take();
    }
    catch (Exception e)
    {
      if (e instanceof InterruptedException)
      {
        return null;
      }
      LOGGER.logStackTrace(e);
      throw new ServiceException(e.getMessage());
    }
  }

  private void scanQueue()
    throws ServiceException
  {
    boolean locked = false;
    try
    {
      if (FileUtil.isLocked(QUEUE))
      {
        LOGGER.info(CLASS_NAME, "queue[locked]");
        return;
      }
      
      // Locks the folder for the whole scan; the finally block always releases it, even on
      // failure.
      FileUtil.lock(QUEUE);
      locked = true;
      
      queueLoaderRequests();
      
      if (m_doCheckForDeactivate)
      {
        queueActivationRequests();
      }
    }
    catch (Exception e)
    {
      LOGGER.logStackTrace(e);
      throw new ServiceException(e.getMessage());
    }
    finally
    {
      // scanning complete, unlock the queue folder if this scan locked it.
      if (locked && FileUtil.isLocked(QUEUE))
      {
        FileUtil.unlock(QUEUE);
      }
    }
  }
  
  private void queueLoaderRequests()
  {
    try
    {
      // process the descriptors.
      for (String descriptor : m_descriptorList)
      {
        // get back the list of matching requests.
        FilenameFilter filter = new FilenameFilter()
        {
          @Override
          public boolean accept(File dir, String name)
          {
            return name.endsWith(descriptor);
          }
        };
        // Lists the files in the queue folder that end with this descriptor.
        String[] queuedRequests = QUEUE.list(filter);

        // queue a load request for each application archive.
        if ((queuedRequests != null) && (queuedRequests.length > 0))
        {
          for (String queuedRequest : queuedRequests)
          {
            LOGGER.info(CLASS_NAME, "queuing[" + queuedRequest + "]");
            // The .war file is not removed, so it is queued again on every scan while it stays in
            // the folder.
            put(
              new LoaderRequest(
                LoaderRequest.LOAD_APPLICATION,
                new File(QUEUE, queuedRequest)));
          }
        }
      }
    }
    catch (Exception e)
    {
      // do nothing.
      LOGGER.logStackTrace(e);
    }
  }

  private void queueActivationRequests()
  {
    try
    {
      // get back the list of matching requests.
      FilenameFilter filter = new FilenameFilter()
      {
        @Override
        public boolean accept(File dir, String name)
        {
          return 
            name.endsWith(".deactivate") ||
            name.endsWith(".activate");
        }
      };
      String[] queuedRequests = QUEUE.list(filter);

      // queue each request and remove its file.
      if ((queuedRequests != null) && (queuedRequests.length > 0))
      {
        for (String queuedRequest : queuedRequests)
        {
          // split into domain and context parts.
          String[] parts = queuedRequest.split("\\.");
          // A name such as "dom.ctx.activate" gives domain "dom" and context "ctx"; a name
          // without both is removed and not queued.
          if (parts.length < 3)
          {
            new File(QUEUE, queuedRequest).delete();
            continue;
          }
          LOGGER.info(
            CLASS_NAME, 
            "queuing[" + queuedRequest + 
            "] domain[" + parts[0] + 
            "] context[" + parts [1] + "]");
          if (queuedRequest.endsWith(".activate"))
          {
            put(
              new LoaderRequest(
                LoaderRequest.ACTIVATE_APPLICATION, 
                parts[0], 
                parts[1]));
          }
          else
          {
            put(
              new LoaderRequest(
                LoaderRequest.DEACTIVATE_APPLICATION, 
                parts[0], 
                parts[1]));
          }
          File queueFile = new File(QUEUE, queuedRequest);
          // Deleting the file after queuing keeps one request from being queued twice.
          queueFile.delete();
        }
      }
    }
    catch (Exception e)
    {
      // do nothing.
      LOGGER.logStackTrace(e);
    }
  }
  
  private List<String> buildDescriptorList(String s)
  {
    List<String> descriptorList = new ArrayList<String>();

    // String.split never returns an empty array for a non-empty input, so the ".war" default
    // applies only in unusual cases.
    String[] descriptors = s.split("\\,");

    // validate.
    if ((descriptors == null) || (descriptors.length <= 0))
    {
      descriptorList.add(".war");
    }

    // add each comma separated descriptor.
    for (String descriptor : descriptors)
    {
      descriptorList.add(descriptor);
    }

    return descriptorList;
  }
}
