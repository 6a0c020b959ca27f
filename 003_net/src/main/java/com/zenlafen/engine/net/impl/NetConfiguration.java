/*
 * Holds the net settings read from configuration JSON: the reactor server class name, serializer
 * configs, selectors and blob mime types. Jackson fills it through the setters, so the JSON fields
 * are "reactorServer", "serializers", "selectors" and "mimeTypes". NetService.start reads it
 * through the getters. Any field the JSON leaves out stays null.
 */
package com.zenlafen.engine.net.impl;

import com.zenlafen.core.common.serializer.SerializerConfig;
import com.zenlafen.core.nio.reactor.ReactorSelector;

import java.util.List;

/**
 * Target for Jackson binding of the JSON held in the property
 * com.zenlafen.engine.net.configuration; the setter names define the accepted JSON field names.
 */
public class NetConfiguration
{
    //
    // instance
    //
    private String                              m_reactorServer    = null;
    /**
     * When null, NetService skips SerializerFactory.initialize.
     */
    private List<SerializerConfig>              m_serializerList   = null;
    /**
     * NetService makes one reactor server per entry and changes each entry's host, and possibly
     * its port, before initializing it.
     */
    private List<ReactorSelector>               m_selectorList     = null;
    /**
     * When null, no blob mime types are set.
     */
    private List<String>                        m_mimeTypeList     = null;



    //
    //
    // CLASS definition (beginning)
    //
    //


    //
    // ctor(s)
    //
    public                  NetConfiguration()
    {
    }


    //
    // public interface
    //
    public String           getReactorServer()
    {
        // A fully qualified class name that is loaded by reflection, unless the server-type
        // startup property replaces it.
        return( m_reactorServer );
    }
    public List<SerializerConfig>
                            getSerializers()
    {
        return( m_serializerList );
    }
    public List<ReactorSelector>
                            getSelectors()
    {
        return( m_selectorList );
    }
    public List<String>     getMimeTypes()
    {
        return( m_mimeTypeList );
    }
    public void             setReactorServer( String reactorServer )
    {
        m_reactorServer = reactorServer;
        return;
    }
    public void             setSerializers( List<SerializerConfig> serializers )
    {
        m_serializerList = serializers;
        return;
    }
    public void             setSelectors( List<ReactorSelector> selectors )
    {
        m_selectorList = selectors;
        return;
    }
    public void             setMimeTypes( List<String> mimeTypes )
    {
        m_mimeTypeList = mimeTypes;
        return;
    }



    //
    //
    // CLASS definition (end)
    //
    //
}
