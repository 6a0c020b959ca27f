/*
 * Holds one immutable request: an action code plus either a descriptor file or a domain and
 * context name. The scanner builds load requests with the file form and activate or deactivate
 * requests with the domain and context form.
 */
package com.zenlafen.engine.loader.impl;

import java.io.File;

/**
 * A request for the loader to load, activate or deactivate an application.
 */
public class LoaderRequest
{
  // -------------------------------------------------------------------
  // members
  // -------------------------------------------------------------------
  private File m_descriptor = null;
  /**
   * The -1 matches none of the action constants, but both constructors overwrite it.
   */
  private int m_action = -1;
  private String m_domain = null;
  private String m_context = null;

  /**
   * Nothing ties an action to a constructor, so a request can carry any code with either form.
   */
  public static final int ACTIVATE_APPLICATION = 0;
  public static final int DEACTIVATE_APPLICATION = 1;
  public static final int LOAD_APPLICATION = 2;
  
  // -------------------------------------------------------------------
  // constructor(s)
  // -------------------------------------------------------------------

  /**
   * Constructor that sets action and descriptor.
   */
  public LoaderRequest(int action, File descriptor)
  {
    // Domain and context stay null for file-based requests.
    m_descriptor = descriptor;
    m_action = action;
  }

  /**
   * Constructor that sets domain and context.
   */
  public LoaderRequest(int action, String domain, String context)
  {
    // The descriptor stays null here, so callers should check the action before calling
    // getDescriptor.
    m_action = action;
    m_domain = domain;
    m_context = context;
  }

  // -------------------------------------------------------------------
  // accessor(s)
  // -------------------------------------------------------------------
  public File getDescriptor()
  {
    return m_descriptor;
  }

  public int getAction()
  {
    return m_action;
  }

  public String getDomain()
  {
    return m_domain;
  }

  public String getContext()
  {
    return m_context;
  }
}
