/*
 * Throwables are handed to a single registered ICaughtExceptionHandler and run on a dedicated
 * HandlerThread instead of the caller's thread. setCaughtExceptionHandler starts that thread once.
 * When the thread's looper is ready, workerHandler is created and bound to workerCallback.
 * handleException wraps each throwable in a Message, and workerCallback unwraps it for the
 * handler. Until both the handler and workerHandler exist, throwables are not delivered.
 */
package com.selnofen.core.Exceptions;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class CaughtExceptionManager
{
  // Rebuilds an encoded string from keyBytes: each byte is the previous one plus a table delta.
  private static String decodeString(short length, short offset, short seed)
  {
    byte[] table = keyBytes;
    int value = seed * 3 + 67;
    int i = 0;
    // Output size and start index grow linearly: a length of 2 gives 75 bytes (last index 74), and
    // an offset of 2 starts reading at index 86.
    int size = length * 33 + 9;
    int index = offset * 41 + 4;
    byte[] result = new byte[size];
    int last = size - 1;
    for (;;)
    {
      result[i] = ((byte)value);
      if (i == last) {
        // This String constructor uses 0 as the high byte, so each byte becomes a char from 0 to
        // 255 without charset decoding.
        return new String(result, 0);
      }
      i++;
      value = value + table[index] - 15;
      index++;
    }
  }
  
  private static ICaughtExceptionHandler exceptionHandler;
  
  // Hands the throwable to the worker thread, once a handler is set and the worker is ready.
  public static synchronized void handleException(Throwable throwable)
  {
    if (exceptionHandler != null)
    {
      if (workerHandler != null)
      {
        // Send failures are swallowed, so reporting an exception never throws back into the
        // caller.
        try
        {
          Message message = Message.obtain();
          message.obj = throwable;
          workerHandler.sendMessage(message);
        }
        catch (Throwable ignored)
        {
        }
      }
    }
  }
  
  private static byte[] keyBytes = null;
  
  static
  {
    // keyBytes must be filled here, before setCaughtExceptionHandler reads it to name the thread.
    initKeyBytes();
  }
  
  private static void initKeyBytes()
  {
    keyBytes = new byte[] { 29, -107, -90, 75, 59, 18, 2, -54, 68, 46, 4, 18, 22, -68, 50, 45, 35, 1, 16, 27, -69, 52, 66, -6, 17, 26, 19, 4, 21, 14, -63, 55, 40, 28, 5, 23, 8, 28, -67, 67, 35, 25, 2, 11, 18, 59, 18, 2, -1, 46, 4, 18, 22 };
  }
  
  private static HandlerThread handlerThread;
  
  public static synchronized void setCaughtExceptionHandler(ICaughtExceptionHandler handler)
  {
    if (handlerThread == null)
    {
      byte b1 = keyBytes[17];
      byte b2 = (byte)(b1 - 1);
      handlerThread = new HandlerThread(decodeString(b1, b2, b2).intern())
      {
        @Override
        protected final void onLooperPrepared()
        {
          super.onLooperPrepared();
          CaughtExceptionManager.workerHandler = new Handler(CaughtExceptionManager.handlerThread.getLooper(), CaughtExceptionManager.workerCallback);
        }
      };
      handlerThread.start();
    }
    // Later calls reuse the running thread and only replace the handler that receives subsequent
    // messages.
    exceptionHandler = handler;
  }
  
  private static Handler workerHandler;
  
  private static Handler.Callback workerCallback = new Handler.Callback()
  {
    @Override
    public final boolean handleMessage(Message message)
    {
      if (message.obj != null)
      {
        Throwable throwable = (Throwable)message.obj;
        CaughtExceptionManager.exceptionHandler.handleException(throwable);
        return true;
      }
      // A message without obj returns false, so the Handler reports it as unhandled.
      return false;
    }
  };
}
