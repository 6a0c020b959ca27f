/*
 * Reads the net configuration JSON from a context property, sets up serializers and blob mime
 * types, then builds one reactor server per configured selector. Each server's class comes from
 * the configuration or from a startup override, and its host and port can be replaced by startup
 * properties. Only after every server initializes is the service registered under INetService. If
 * any step fails, the servers built so far are shut down. stop unregisters the service and shuts
 * the servers down, and subscribers collect in one list that every server is given.
 */
package com.zenlafen.engine.net.impl;

import com.zenlafen.core.common.interfaces.INetService;
import com.zenlafen.core.common.interfaces.INetSubscriber;
import com.zenlafen.core.common.interfaces.IService;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.serializer.SerializerConfig;
import com.zenlafen.core.common.serializer.SerializerFactory;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.nio.common.MimeTypes;
import com.zenlafen.core.nio.common.interfaces.IReactorServer;
import com.zenlafen.core.nio.reactor.ReactorSelector;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class NetService
    implements INetService, IService, Literals
{
    //
    // static
    //
    private static final String                         CLASS_NAME = NetService.class.getName();


    //
    // instances
    //
    private List<IReactorServer>                        m_reactorServerList = new ArrayList<IReactorServer>();
    /**
     * The same list object goes to every reactor server's initialize, so subscribe calls made
     * after start add to the list those servers already hold.
     */
    private List<INetSubscriber>                        m_subscriberList    = new ArrayList<INetSubscriber>();
    /**
     * Set in start from the parsed JSON and kept afterwards.
     */
    private NetConfiguration                            m_configuration     = null;


    //
    //
    // CLASS definition (beginning)
    //
    //


    //
    // ctor
    //
    public                  NetService()
    {
    }

    //
    // service lifecycle
    //
    public void             start( ZenlaFenContext zenlafenContext )
        throws ServiceException
    {
        try
        {
            LOGGER.info( CLASS_NAME, "service started" );

            //------------------------------------------------------------------------------------------------------------
            // get configuration
            //------------------------------------------------------------------------------------------------------------
            ObjectMapper    objectMapper        = new ObjectMapper();

            // The property holds JSON text. Malformed JSON makes readValue throw, which lands in
            // the catch below.
            m_configuration = objectMapper.readValue( zenlafenContext.getProperty( "com.zenlafen.engine.net.configuration" ), NetConfiguration.class );


            //------------------------------------------------------------------------------------------------------------
            // serializers
            //------------------------------------------------------------------------------------------------------------
            List<SerializerConfig>                      serializerConfigList = m_configuration.getSerializers();

            // Without a serializers entry, SerializerFactory is left as it was.
            if( serializerConfigList != null )
            {
                SerializerFactory.initialize( serializerConfigList );
            }


            //------------------------------------------------------------------------------------------------------------
            // set blob mimetypes
            //------------------------------------------------------------------------------------------------------------
            setBlobMimeTypes( m_configuration.getMimeTypes() );


            //------------------------------------------------------------------------------------------------------------
            // create a reactor server for each reactor selector
            //------------------------------------------------------------------------------------------------------------
            IReactorServer                              reactorServer;
            List<ReactorSelector>                       selectorList = m_configuration.getSelectors();
            String                                      className = m_configuration.getReactorServer();


            // Each selector first gets the machine's network host. getReactorServer runs
            // afterwards, so a non-empty host property wins over it.
            for( ReactorSelector selector : selectorList )
            {
                selector.setHost( zenlafenContext.getMachineInfo().getNetworkHost() );
                reactorServer = getReactorServer( className, m_subscriberList, selector, zenlafenContext );
                m_reactorServerList.add( reactorServer );
            }

            // Registration is the last step, so a failure on any selector skips it and the service
            // is never registered.
            zenlafenContext.serviceContext().register( INetService.class.getName(), this );
        }
        catch( Exception e )
        {
            LOGGER.logStackTrace( e );
            // servers already initialized for earlier selectors are shut down
            shutdownReactorServers();
            // Callers get only the message. The stack trace exists only in the log written above.
            throw new ServiceException( e.getMessage() );
        }

        return;
    }

    /**
     * Unregisters and shuts down the reactor servers created in start, so a later start can bind
     * the same ports.
     */
    public void             stop( ZenlaFenContext zenlafenContext )
        throws ServiceException
    {
        try
        {
            // If unregister throws, the servers are not shut down and the failure is rethrown as a
            // ServiceException.
            zenlafenContext.serviceContext().unregister( INetService.class.getName() );
            shutdownReactorServers();
            LOGGER.info( CLASS_NAME, "service stopped" );
        }
        catch( Exception e )
        {
            throw new ServiceException( e.getMessage() );
        }

        return;
    }


    //
    //  subscribers
    //
    public void                 subscribe( INetSubscriber subscriber )
    {
        // There is no duplicate check, so a subscriber added twice is listed twice.
        m_subscriberList.add( subscriber );
        return;

    }


    //
    // private helpers
    //
    private void                setBlobMimeTypes( List<String> mimeTypeStringList )
    {
        // A missing list and an empty one both leave the blob mime types untouched.
        if( mimeTypeStringList == null )
        {
            return;
        }

        for( String mimeTypeString : mimeTypeStringList )
        {
            LOGGER.info( CLASS_NAME, "set mimetype[" + mimeTypeString + "]" );
            MimeTypes.setBlobMimeType( mimeTypeString );
        }

        return;
    }


    private void                shutdownReactorServers()
    {
        for( IReactorServer reactorServer : m_reactorServerList )
        {
            reactorServer.shutdown();
        }
        // Clearing the list means a second call does nothing, and a later start begins with an
        // empty list.
        m_reactorServerList.clear();

        return;
    }


    /**
     * Settles the server class name, creates an instance through its no-argument constructor,
     * applies port and host startup properties to the selector, then initializes the server with
     * the subscribers and the selector. A failure in creation or initialization is logged and
     * rethrown as a ServiceException that carries the cause.
     */
    private IReactorServer          getReactorServer( String type, List<INetSubscriber> subscriberList, ReactorSelector selector, ZenlaFenContext zenlafenContext )
        throws ServiceException
    {
        IReactorServer      server = null;


        //--------------------------------------------------------------------------
        // if an override is specified, use this
        //--------------------------------------------------------------------------
        String                  override    = zenlafenContext.getProperty( "com.zenlafen.engine.reactor.include.server.type" );

        // The override property wins over the configured class name. "synchronous" and
        // "asynchronous" map to the two known classes, while any other non-empty value is logged
        // and the configured name is kept. A missing or empty property changes nothing.
        if( override != null )
        {
            if( override.length() > 0 )
            {
                if( override.equals( "synchronous" ) )
                {
                    type = "com.zenlafen.core.nio.synchronous.ReactorServer";
                }
                else
                if( override.equals( "asynchronous" ) )
                {
                    type = "com.zenlafen.core.nio.reactor.ReactorServer";
                }
                else
                {
                    LOGGER.error( CLASS_NAME, "invalid reactor server type[" + override + "] defaulting to[" + type + "]" );
                }
            }
        }

        // Turns the final class name back into a short label for the log line. For any other class
        // name, the log shows the raw property value, or null if the property is missing.
        if( type.equals( "com.zenlafen.core.nio.synchronous.ReactorServer" ) )
        {
            override = "synchronous";
        }
        else
        if( type.equals( "com.zenlafen.core.nio.reactor.ReactorServer" ) )
        {
            override = "asynchronous";
        }
        LOGGER.info( CLASS_NAME, "configuring for server type[" + override + "]" );

        try
        {
            // Catching Throwable covers a missing class, a failed construction and a class that
            // does not implement IReactorServer.
            Class       serverClass = Class.forName( type );

            server = (IReactorServer)serverClass.newInstance();
        }
        catch( Throwable t )
        {
            String      message = "Failed to create instance of class " + type + " : " + t.getMessage();

            LOGGER.error( CLASS_NAME, message );
            throw new ServiceException( message, t );
        }


        //--------------------------------------------------------------------------
        // see if we override the configuration with startup properties
        //--------------------------------------------------------------------------
        String          port = null;
        String          host = null;

        // Only the exact encrypt value "ssl" selects the ssl properties. Any other value uses the
        // plain ones.
        if( selector.getEncrypt().equals( "ssl" ) )
        {
            port = zenlafenContext.getProperty( "com.zenlafen.engine.net.include.ssl.port" );
            host = zenlafenContext.getProperty( "com.zenlafen.engine.net.include.ssl.host" );
        }
        else
        {
            port = zenlafenContext.getProperty( "com.zenlafen.engine.net.include.plain.port" );
            host = zenlafenContext.getProperty( "com.zenlafen.engine.net.include.plain.host" );
        }
        // An empty-string property counts as absent, so the port from the JSON and the host set
        // earlier stay in place.
        if( port != null )
        {
            if( port.length() > 0 )
            {
                selector.setPort( port );
            }
        }
        if( host != null )
        {
            if( host.length() > 0 )
            {
                selector.setHost( host );
            }
        }


        //--------------------------------------------------------------------------
        // initialize
        //--------------------------------------------------------------------------
        try
        {
            // The selector passed here already holds its final host and port.
            server.initialize( subscriberList, selector );
        }
        catch( Throwable t )
        {
            String      message = "Failed to initialize server : " + t.getMessage();

            LOGGER.error( CLASS_NAME, message );
            throw new ServiceException( message, t );
        }


        return( server );
    }


    //
    //
    // CLASS definition (end)
    //
    //
}
