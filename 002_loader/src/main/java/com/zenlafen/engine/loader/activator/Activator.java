package com.zenlafen.engine.loader.activator;

import com.zenlafen.core.common.interfaces.IActivator;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.engine.loader.impl.LoaderService;

/**
 * The loader activator starts/stops the loader service.
 */
public class Activator 
  implements IActivator
{
  // -------------------------------------------------------------------
  // members
  // -------------------------------------------------------------------
  private static final String CLASS_NAME = Activator.class.getName();
  /**
   * Lower values sort first under compareTo.
   */
  private static final int m_startPriority = 3;
  private LoaderService m_loaderService = null;

  // -------------------------------------------------------------------
  // method(s)
  // -------------------------------------------------------------------

  /**
   * Start point for the loader service activator.
   * 
   * @param context the context to use
   */
  public void start(ZenlaFenContext context)
      throws ServiceException
  {
    m_loaderService = new LoaderService();
    m_loaderService.start(context);
    LOGGER.info(CLASS_NAME, "activator started");
  }
	  
  /**
   * Stop point for the loader service activator.
   * 
   * @param context the context to use
   */
  public void stop(ZenlaFenContext context)
      throws ServiceException
  {
    // Requires start() to have run first; otherwise m_loaderService is still null.
    m_loaderService.stop(context);
    LOGGER.forceInfo(CLASS_NAME, "activator stopped");
  }

  /**
   * Returns the activator priority.
   */
  @Override
  public int getStartPriority()
  {
    return m_startPriority;
  }

  /**
   * Compares the activator priority with another. If
   * equal returns 0, less than returns -1, greater
   * than returns 1.
   * 
   * @param obj the activator being compared.
   */
  public int compareTo(Object obj)
  {
    int priority = 0;
    // Throws ClassCastException if obj is not an IActivator; only start priorities are compared.
    IActivator activator = (IActivator)obj;
    if (m_startPriority < activator.getStartPriority())
    {
    	priority = -1;
    }
    else if (m_startPriority > activator.getStartPriority())
    {
    	priority = 1;
    }
    return priority;
  }
}
