package com.quabelia.bts;

import java.util.logging.Logger;

/**
 * The logger every class logs through.
 */
public class QUARTUS {
    /**
     * One logger, named by this class's full name, so logging configuration can target it.
     */
    public static final Logger myLogger = Logger.getLogger(QUARTUS.class.getName());
}
