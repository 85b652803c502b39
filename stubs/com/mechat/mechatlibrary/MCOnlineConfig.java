/* Stand-in for the hosted help-desk chat SDK (no registry serves it): the conversation's settings, none used. */
package com.mechat.mechatlibrary;

/**
 * Holds no fields and has only the default constructor.
 */
public class MCOnlineConfig {
}
