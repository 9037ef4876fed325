package com.sun.ba.common;

/**
 * Constants shared by the agent's classes.
 */
public interface QConstants {

    /** The message catalog: every message text goes through cat.gets. */
    QCatalog cat = new QCatalog();
}
