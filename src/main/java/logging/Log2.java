/*
 * Declares the logging calls that LogFactory instantiates by class name: init binds a resource
 * bundle, logger name and prefix, and the other methods log by source class and method, with
 * numbered priorities checked through isLoggable.
 */
package logging;

import java.util.ResourceBundle;

public interface Log2 {
	
	public void init( ResourceBundle resources, String loggerName, String prefix);
	
	public void setPrefix( String prefix);
	
	public boolean isLoggable( int priorityNr);
	
	public void trace( String sourceClass, String sourceMethod, String message);

	public void debugThrown(String sourceClass, String sourceMethod, String message, Object[] params, Throwable thrownException);

	public void debugFormatted(String sourceClass, String sourceMethod, String message, Object[] params);

	public void debug( String sourceClass, String sourceMethod, String message);

	public void severe(String sourceClass, String sourceMethod, String message, Object[] arguments);
	
	public void warning(String sourceClass, String sourceMethod, String message, Object[] arguments, Throwable thrownException);
}
