/*
 * Installs itself as the process-wide default uncaught-exception handler and keeps the previous
 * default so it can chain to it. Each uncaught throwable goes to the Listener when any stack
 * frame's text contains a filter string, and otherwise to the previous handler.
 */
package com.selnofen.core.Exceptions;

import com.selnofen.core.log.Logger;

import java.util.Iterator;
import java.util.Set;

public class SelectiveExceptionHandler
  implements Thread.UncaughtExceptionHandler
{
  static
  {
    new Logger();
  }
  
  public SelectiveExceptionHandler(Listener listener, Set<String> filters)
  {
    filterNames = filters;
    this.listener = listener;
    // The old default is captured before being replaced, so non-matching exceptions still reach
    // it; if there was none, they are dropped.
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
  }
  
  // Exceptions whose stack trace mentions one of the filter names go to the listener only;
  // all others are passed on to the previous default handler.
  @Override
  public void uncaughtException(Thread thread, Throwable throwable)
  {
    if ((filterNames != null) && (listener != null))
    {
      boolean matched = false;
      try
      {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        search:
        for (int i = 0; i < stackTrace.length; i++)
        {
          // Each frame's toString, which includes the class and method names, is checked against
          // every filter, and the labeled break stops at the first match.
          String frame = stackTrace[i].toString();
          Iterator<String> iterator = filterNames.iterator();
          while (iterator.hasNext())
          {
            String filter = iterator.next();
            if ((frame != null) && (frame.contains(filter)))
            {
              matched = true;
              break search;
            }
          }
        }
      }
      catch (Throwable ignored)
      {
        // If reading the trace fails, the exception is treated as unmatched and passed to the
        // previous handler.
        matched = false;
      }
      if (matched)
      {
        listener.traceUncaughtException(thread, throwable);
        return;
      }
      if (defaultHandler != null) {
        defaultHandler.uncaughtException(thread, throwable);
      }
      return;
    }
    if (defaultHandler != null) {
      defaultHandler.uncaughtException(thread, throwable);
    }
  }
  
  private Set<String> filterNames;
  private Listener listener;
  private Thread.UncaughtExceptionHandler defaultHandler;
  
  public static abstract interface Listener
  {
    public abstract void traceUncaughtException(Thread thread, Throwable throwable);
  }
}
