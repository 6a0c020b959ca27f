package com.zenlafen.engine.loader.impl;

import com.zenlafen.core.common.application.ApplicationBinding;
import com.zenlafen.core.common.util.PropertiesUtil;

import java.util.List;

/**
 * Loader service configuration.
 */
public class LoaderConfiguration
{
  // -------------------------------------------------------------------
  // members
  // -------------------------------------------------------------------
  private String m_doClone = null;
  private String m_doArchive = null;
  private List<ApplicationBinding> m_applicationBindingList = null;

  private String m_doCheckForDeactivate = null;
  private String m_doQueryMonitor = null;
  private String m_monitorHost = null;
  private String m_monitorPort = null;

  // -------------------------------------------------------------------
  // accessor(s)
  // -------------------------------------------------------------------
  /**
   * Returns whether an application is cloned from
   * a production instance to a qa instance by default.
   * 
   * @return a flag indicating whether to clone
   */
  public boolean getDoClone()
  {
    // Unset (null) or unparsable values fall back to false, so cloning is off unless configured.
    return PropertiesUtil.getBoolean(false, m_doClone);
  }
  
  /**
   * Returns whether an application is archived after
   * it has been cloned by default.
   * 
   * @return a flag indicating whether to archive
   */
  public boolean getDoArchive()
  {
    // As with cloning, a missing value yields false.
    return PropertiesUtil.getBoolean(false, m_doArchive);
  }

  /**
   * Returns the application bindings.
   * 
   * @return the bindings being returned.
   */
  public List<ApplicationBinding> getApplicationBindings()
  {
    return m_applicationBindingList;
  }

  /**
   * Returns whether to check for deactivate requests.
   * 
   * @return the flag being returned.
   */
  public String getDoCheckForDeactivate()
  {
    // Returned as the raw configured string; callers parse it themselves.
    return m_doCheckForDeactivate;
  }

  /**
   * Returns whether to query the monitor.
   * 
   * @return the flag being returned.
   */
  public String getDoQueryMonitor()
  {
    return m_doQueryMonitor;
  }

  /**
   * Returns the host to use when sending command
   * and query requests.
   * 
   * @return the host being returned.
   */
  public String getMonitorHost()
  {
    return m_monitorHost;
  }

  /**
   * Returns the port to use when sending command
   * and query requests.
   * 
   * @return the port being returned.
   */
  public String getMonitorPort()
  {
    // Kept as a string; conversion to a number is left to the caller.
    return m_monitorPort;
  }
  
  // -------------------------------------------------------------------
  // method(s)
  // -------------------------------------------------------------------

  /**
   * Sets whether an application is cloned from
   * a production instance to a qa instance by default.
   * 
   * @param param the flag being set
   */
  public void setDoClone(String param)
  {
    m_doClone = param;
  }
  
  /**
   * Sets whether an application is archived after
   * it has been cloned by default.
   * 
   * @param param the flag being set
   */
  public void setDoArchive(String param)
  {
    m_doArchive = param;
  }

  /**
   * Stores the given list itself, so later changes to it are seen here.
   */
  public void setApplicationBindings(List<ApplicationBinding> param)
  {
    m_applicationBindingList = param;
  }

  public void setDoCheckForDeactivate(String param)
  {
    m_doCheckForDeactivate = param;
  }

  public void setDoQueryMonitor(String param)
  {
    m_doQueryMonitor = param;
  }

  public void setMonitorHost(String param)
  {
    m_monitorHost = param;
  }

  public void setMonitorPort(String param)
  {
    m_monitorPort = param;
  }
}
