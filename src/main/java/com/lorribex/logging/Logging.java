package com.lorribex.logging;

/* This service class handles logging functionality.
 */
public class Logging
{
    /**
     * Kinds of logs. Only the names are defined here.
     */
    public enum LoggingType
    {
        LoggingTypeGeneral,
        LoggingTypeConsole,
        LoggingTypeCrash
    }
}
