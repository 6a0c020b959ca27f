/*
 * Starts and stops the net service for the framework. On start it gets the logger from the
 * context's service registry, logs, then creates a NetService and hands it the context. Stop uses
 * the instance that start stored, so start has to run first. Activators are ordered by a fixed
 * start priority of 3, compared numerically.
 */
package com.zenlafen.engine.net.activator;

import com.zenlafen.core.common.interfaces.IActivator;
import com.zenlafen.core.common.interfaces.ILogger;
import com.zenlafen.core.common.interfaces.ILoggerService;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.engine.net.impl.NetService;

public  class Activator
    implements  IActivator
{
    //
    // static
    //
    private static final String     CLASS_NAME      = Activator.class.getName();
    /**
     * Shared by all instances. compareTo reads this static directly rather than calling its own
     * getStartPriority.
     */
    private static int              m_startPriority = 3;


    //
    // instance
    //
    private NetService              m_netService        = null;


    //
    //
    // CLASS definition (beginning)
    //
    //


    //
    // ctor(s)
    //
    public              Activator()
    {
    }


    //
    // IActivator interface
    //
    public void start( ZenlaFenContext zenlafenContext )
        throws ServiceException
    {
        // The logger service is found by its interface class name, and the cast assumes the
        // registered object implements ILoggerService.
        ILoggerService  loggerService = (ILoggerService)zenlafenContext.serviceContext().getService( ILoggerService.class.getName() );
        ILogger         logger = loggerService.getLogger();

        logger.info( CLASS_NAME, "activator started" );

        // A new NetService is made on each start and replaces any earlier reference.
        m_netService = new NetService();
        m_netService.start( zenlafenContext );

        return;
    }
    public void stop( ZenlaFenContext zenlafenContext )
        throws ServiceException
    {
        m_netService.stop( zenlafenContext );

        return;
    }
    @Override
    public int          getStartPriority()
    {
        return( m_startPriority );
    }


    //
    // Comparable interface
    //
    public int                  compareTo( Object object )
    {
        IActivator  activator = (IActivator)object;
        int         eval = 0;

        // Lower priorities compare as smaller. For example, 3 against 5 gives -1, 3 against 1
        // gives 1, and equal priorities give 0, so a sort by this comparison puts lower values
        // first.
        if( m_startPriority < activator.getStartPriority() )
        {
            eval = -1;
        }
        else
        {
            if( m_startPriority > activator.getStartPriority() )
            {
                eval = 1;
            }
        }

        return( eval );
    }



    //
    //
    // CLASS definition (end)
    //
    //
}
