/*
 * Base unchecked server exception with pass-through constructors, static helpers that reuse an
 * existing ServerException instead of nesting a new one, and stack printing routed through
 * ExceptionUtils filtering.
 */
package ru.ip.server.exception;

import ru.ip.server.utils.ExceptionUtils;

public class ServerException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ServerException(String exceptionString) {
    super(exceptionString);

  }

  public ServerException(String exceptionString, Exception e) {
    super(exceptionString, e);
  }

  public ServerException(Exception e) {
    super(e);
  }

  public ServerException() {
    super();
  }

  public ServerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  public ServerException(String message, Throwable cause) {
    super(message, cause);
  }

  public ServerException(Throwable cause) {
    super(cause);
  }

  public static ServerException wrap2ServerException(Throwable e) {
	  // A NotFoundException or ServerException is returned as it is, a throwable whose direct
	  // cause is a ServerException is unwrapped recursively, and anything else becomes a new
	  // ServerException with it as cause.
	  return e instanceof NotFoundException ? (NotFoundException) e 
			  : e instanceof ServerException ? (ServerException) e
					  : e.getCause() instanceof ServerException ? wrap2ServerException(e.getCause())
							  : new ServerException(e);
  }
  
  public static ServerException wrap2ServerException(String message, Throwable e) {
    // The message is used only when a new exception is made; an existing ServerException, direct
    // or as the cause, is returned without it.
    return e instanceof ServerException || e.getCause() instanceof ServerException ? wrap2ServerException(e)
            : new ServerException(message, e);
  }
  
  @Override
  public void printStackTrace() {
    // The no-argument printStackTrace prints the trace filtered by ExceptionUtils.
    ExceptionUtils.printFilteredStackTrace(this);
  }

}
