package com.sun.ba.events;

import com.sun.ba.common.QURL;

/**
 * QRestartEvent is a special QConfigEvent used to request a restart.
 */
public class QRestartEvent extends QConfigEvent
{
    /**
     * Constructs a QRestartEvent without a configuration URL.
     *
     *@param source         the Object that generated the event
     */
    public QRestartEvent(Object source) 
    {
	// No URL is carried, so performRestart later receives null.
	super(source, null);
    }
    
    /**
     * Constructs a QRestartEvent without a configuration URL whose
     * source is the given integer flag, wrapped in an Integer.
     * Such an event makes the restart open a named pipe for that flag.
     *
     *@param browserFlag the integer flag used as the event source
     */
    public QRestartEvent(int browserFlag)
    {
	// An Integer source with a null URL is the combination QRestartThread checks before opening
	// the named pipe for this flag.
	super(new Integer(browserFlag), null);
    }

    /**
     * Constructs a QRestartEvent with a URL to the new configuration
     * document.
     *
     * @param source         the Object that generated the event
     * @param newConfigURL   A URL to the new configuration document.
     */
    public QRestartEvent(Object source, QURL newConfigURL) 
    {
	super(source, newConfigURL);
    }
}
