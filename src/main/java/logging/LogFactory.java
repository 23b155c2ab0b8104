/*
 * Creates a Log2 implementation by class name through reflection, using overrideClassName when set
 * and JdkLogger otherwise, and initializes it with the named resource bundle and context name.
 * createLogger turns class-loading and instantiation failures into null, and getLogger converts
 * that null into a MissingResourceException.
 */
package logging;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LogFactory {

	private final static String className = "qb.c";

	private static String overrideClassName;

	private static String defaultClassName = JdkLogger.class.getName();

	public static Log2 getLogger(String identifier, String contextName) {
		// ResourceBundle.getBundle throws MissingResourceException itself when identifier names no
		// bundle, before any class is loaded; the prefix is passed as null.
		Log2 logger = createLogger( overrideClassName != null ? overrideClassName : defaultClassName,
				ResourceBundle.getBundle(identifier), contextName, null);
		if (logger == null) {
			//  the target logging class could not be created
			throw new MissingResourceException("Error locating the logging class", className, contextName);
		}
		return logger;
	}

	private static Log2 createLogger( String logClassName, ResourceBundle resources, String loggerName, String prefix) {
		Class logClass;
		try {
			logClass = Class.forName( logClassName);
		}
		catch( NoClassDefFoundError e1) {
			return null;
		}
		catch (ClassNotFoundException e1) {
			return null;
		}

		Log2 log = null;
		try {
			// newInstance needs an accessible no-argument constructor; otherwise one of the caught
			// errors makes this return null.
			log = (Log2)logClass.newInstance();
		}
		catch (IllegalAccessException e2) {
			return null;
		}
		catch (InstantiationException e2) {
			return null;
		}
		catch (ExceptionInInitializerError e2) {
			return null;
		}
		catch (SecurityException e2) {
			return null;
		}
		log.init( resources, loggerName, prefix);
		return log;
	}
}
