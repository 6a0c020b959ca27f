/*
 * Stand-in for the analytics engine's configuration, another product's.
 */
package com.zenlafen.core.analytic.common;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The analytics settings; the stand-in reads none of them.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class EngineConfiguration
{
}
