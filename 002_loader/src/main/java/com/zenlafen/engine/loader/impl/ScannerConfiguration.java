package com.zenlafen.engine.loader.impl;

import java.util.List;

/**
 * Scanner service configuration.
 */
public class ScannerConfiguration
{
  // -------------------------------------------------------------------
  // members
  // -------------------------------------------------------------------
  private String m_interval = null;
  private List<String> m_descriptorList = null;
  private String m_doCheckForDeactivate = null;

  // -------------------------------------------------------------------
  // accessor(s)
  // -------------------------------------------------------------------
  /**
   * Returns the scan interval in seconds.
   * 
   * @return the interval being returned
   */
  public String getInterval()
  {
    // Kept as a string; ScannerService parses it with Integer.parseInt and multiplies by 1000, so
    // a non-numeric value fails start().
    return m_interval;
  }
  
  /**
   * Returns a list of application descriptors (.war files)
   * that are to be scanned for.
   * 
   * @return the descriptor list being returned.
   */
  public List<String> getDescriptors()
  {
    // ScannerService iterates this list, so a null value makes each scan's loader pass log an
    // exception and queue nothing.
    return m_descriptorList;
  }

  /**
   * Indicates whether to check for activate and deactivate requests.
   * 
   * @return the flag value being returned.
   */
  public String getDoCheckForDeactivate()
  {
    // Parsed with Boolean.parseBoolean, so anything other than "true", ignoring case, disables the
    // activate and deactivate pass.
    return m_doCheckForDeactivate;
  }
  
  // -------------------------------------------------------------------
  // method(s)
  // -------------------------------------------------------------------

  /**
   * Sets the scan interval in seconds.
   * 
   * @param param the interval being set
   */
  public void setInterval(String param)
  {
    m_interval = param;
  }

  /**
   * Sets the descriptor list.
   * 
   * @param param the list being set
   */
  public void setDescriptors(List<String> param)
  {
    m_descriptorList = param;
  }

  /**
   * Sets whether to check for activate and deactivate requests.
   * 
   * @param param the flag being set
   */
  public void setDoCheckForDeactivate(String param)
  {
    m_doCheckForDeactivate = param;
  }
}
