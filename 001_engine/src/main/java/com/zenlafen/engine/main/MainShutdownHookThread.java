/*
 * Shuts the engine down in a fixed order when run: the bus thread first, then the analytic engine
 * singleton if one exists, then the activators in list order with the shared context. The latch is
 * private and never counted down in this class, so each await simply times out, giving a pause of
 * two seconds and then one second. An exception at any step is logged and skips all later steps.
 */
package com.zenlafen.engine.main;

import com.zenlafen.core.analytic.engine.Engine;
import com.zenlafen.core.common.interfaces.IActivator;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MainShutdownHookThread extends Thread
{
	private static final String   CLASS_NAME          = MainShutdownHookThread.class.getName();
	private MainBusThread	  m_busThread         = null;
    private List<IActivator>  m_activatorList     = null;
    private CountDownLatch    m_latch             = new CountDownLatch(1);
    private ZenlaFenContext  m_context           = null;

	public MainShutdownHookThread(MainBusThread busThread, List<IActivator> activatorList, ZenlaFenContext context)
	{
		// The fixed name makes this thread recognisable in thread dumps and logs.
		super("MAIN_SHUTDOWN_HOOK_THREAD");
        
        m_activatorList = activatorList;
		m_busThread     = busThread;
        m_context       = context;
	}
	
	public void run()
	{
		try
		{
			LOGGER.info(CLASS_NAME, "shutdown hook invoked");

            if (m_busThread != null)
            {
                m_busThread.shutdown();
            }
            
            if (Engine.instance() != null)
            {
                Engine.instance().stop();
            }

            m_latch.await(2, TimeUnit.SECONDS);

            if (m_activatorList != null && m_activatorList.size() > 0)
            {
                for (IActivator activator: m_activatorList)
                {
                    activator.stop(m_context);
                }
            }
            
            m_latch.await(1, TimeUnit.SECONDS);
        }
		catch(Exception e)
		{
			LOGGER.logStackTrace(e);
		}
	}
}
