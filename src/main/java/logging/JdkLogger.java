/*
 * Implements Log2 on top of java.util.logging. init binds a named JDK logger and a resource
 * bundle, and each logging call maps its numeric priority to a JDK Level, checks isLoggable, and
 * then localizes and formats the message before sending a LogRecord. init must run before any
 * other call, because the logger and bundle fields start out null. The trace and debug calls go
 * through logCached and the severe and warning calls go through logAt; after init, both read the
 * same bundle.
 */
package logging;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class JdkLogger implements Log2 {
	
	private Logger logger = null;
	private ResourceBundle resourceBundle = null;
	private ResourceBundle messages = null;
	private String version = null;
	private String prefix = null;
	private String loggerName = null;
	
	@Override
	public void init( ResourceBundle resources, String loggerName, String prefix) {
		messages = resourceBundle;
		this.prefix = prefix;
		this.loggerName = loggerName;
		logger = Logger.getLogger( loggerName);
		resourceBundle = resources;
		messages = resources;
		// ResourceBundle.getString throws MissingResourceException when the key is absent, so init
		// needs the bundle to contain the key "0".
		version = resources.getString("0");
	}
	
	@Override
	public void setPrefix( String prefix) {
		this.prefix = prefix;
	}
		
	@Override
	public boolean isLoggable(int priority ) {
		return logger.isLoggable( toLevel( priority));
	}
	
	/**
	 * Treats the message as a bundle key and falls back to the message text itself when no such
	 * key exists.
	 */
	private String localize(ResourceBundle resources, String message) {
        try {
          message = resources.getString(message);
        }
        catch (MissingResourceException e) {}
        return message;
	}
	
	private void log(Level level, String sourceClass, String sourceMethod, String version,
			         ResourceBundle resources, String message, Object[] params, Throwable thrownException) {
	
		//  messages containing "=====" are logged as they are
		if (!(message.contains( "====="))) {
			// Example: with no bundle key "Loaded {0}" and params ["cfg"], the text becomes
			// "Loaded cfg"; a null params array leaves the pattern without substitutions.
			message = MessageFormat.format(localize(resources, message), params);
		}
		
		// Every record carries the prefix and a colon before the message text.
		LogRecord record = new LogRecord(level, prefix + ": " + message);
		
		record.setSourceClassName(sourceClass);
		record.setSourceMethodName(sourceMethod);
		record.setLoggerName( this.loggerName);
		if (thrownException != null) {
			record.setThrown(thrownException);
		}
		logger.log(record);
	}
	
	/**
	 * Priorities 1 to 7 map from SEVERE down to FINEST; any other number yields null.
	 */
	private java.util.logging.Level toLevel( int priority) {
		Level jdkLevel = null;
		switch( priority) {
		  case 1: jdkLevel = Level.SEVERE; break;
		  case 2: jdkLevel = Level.WARNING; break;
		  case 3: jdkLevel = Level.INFO; break;
		  case 4: jdkLevel = Level.CONFIG; break;
		  case 5: jdkLevel = Level.FINE; break;
		  case 6: jdkLevel = Level.FINER; break;
		  case 7: jdkLevel = Level.FINEST; break;
		}
		return jdkLevel;
	}

	@Override
	public void trace( String sourceClass, String sourceMethod, String message) {
		logCached( 6, sourceClass, sourceMethod, message, null, null);
	}

	@Override
	public void debugThrown(String sourceClass, String sourceMethod, String message, Object[] params, Throwable thrownException) {
		logCached( 5, sourceClass, sourceMethod, message, params, thrownException);
	}

	@Override
	public void debugFormatted(String sourceClass, String sourceMethod, String message, Object[] params) {
		logCached( 5, sourceClass, sourceMethod, message, params, null);
	}

	@Override
	public void debug( String sourceClass, String sourceMethod, String message) {
		logCached( 5, sourceClass, sourceMethod, message, null, null);
	}
	
	@Override
	public void severe(String sourceClass, String sourceMethod, String message, Object[] params) {
		logAt(1, sourceClass, sourceMethod, message, params, null);
	}
	
	@Override
	public void warning(String sourceClass, String sourceMethod, String message, Object[] params, Throwable thrownException) {
		logAt(2, sourceClass, sourceMethod, message, params, thrownException);
	}
	
	/**
	 * Checks the level before formatting, so filtered messages skip the bundle lookup and
	 * MessageFormat.
	 */
	public void logAt(int priority, String sourceClass, String sourceMethod, String message,
			           Object[] arguments, Throwable thrownException) {
		java.util.logging.Level level = toLevel( priority);
		if (logger.isLoggable( level)) {
			log(level, sourceClass, sourceMethod, version, resourceBundle, message, arguments, thrownException);
		}
	}
	
	public void logCached(int priority, String sourceClass, String sourceMethod, String message,
            Object[] arguments, Throwable thrownException) {
		java.util.logging.Level level = toLevel( priority);
		if (logger.isLoggable( level)) {
			log(level, sourceClass, sourceMethod, version, messages, message, arguments, thrownException);
		}	
	}
}
