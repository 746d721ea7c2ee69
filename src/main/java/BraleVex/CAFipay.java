/*
 * Sends request strings to a TCP host and reads back the response, either over one connection kept
 * in the instance fields or through the static AJB_MSGAPI, which opens, uses and closes its own
 * socket for each call. Instance use runs SEND_MSGAPI, which connects lazily and writes an
 * STX-request-ETX frame, then RECV_MSGAPI, which reads characters into ReceivedBuffer and uses
 * GetRespBuf to cut out the first complete frame. Changing the host or port, or a read or write
 * failure, goes through Disconnect, so the next send opens a fresh socket. Progress and errors are
 * logged through LogMsg, which masks the text before writing it to a log file and the console.
 */
package BraleVex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CAFipay
{
 /**
  * The open connection and its two streams are set together in SEND_MSGAPI and cleared together in
  * Disconnect; a non-null socket is what counts as connected.
  */
 Socket      m_MyConn      = null;
 PrintStream m_dataout     = null;
 BufferedReader m_datain   = null;
 String      m_IPaddress;
 int         m_PortNumber;
 /**
  * Characters read by RECV_MSGAPI that have not yet formed a complete frame; GetRespBuf consumes
  * from its front and Disconnect empties it.
  */
 String      ReceivedBuffer;

 public CAFipay()
 {
  // Defaults to the local host on port 24900; no connection is opened until the first send.
  m_IPaddress    = new String("127.0.0.1");
  m_PortNumber   = 24900;
  ReceivedBuffer = new String("");
 }

 public CAFipay(String IPAddress, int PortNumber)
 {
  m_IPaddress = new String(IPAddress);
  m_PortNumber = PortNumber;
  ReceivedBuffer = new String("");
 }

private boolean IsConnected()
{
  // Only checks that a socket object exists, not that the peer is still reachable; a dropped link
  // is noticed when a write or read fails, which then calls Disconnect.
  if( m_MyConn != null )
  {
   return true;
  }
  else
  {
   return false;
  }
}

private void Disconnect()
{
  // Pending partial data belongs to the old connection, so it is dropped before the streams are
  // closed.
  ReceivedBuffer = "";
  try
  {
   if( m_dataout !=null )
   {
    m_dataout.close();
    m_dataout = null;
   }
   if( m_datain !=null )
   {
    m_datain.close();
    m_datain = null;
   }
   if( m_MyConn != null )
   {
    LogMsg( "Closing old connection to host: IP = " + m_IPaddress + " and Port = " + m_PortNumber );
    m_MyConn.close();
    m_MyConn = null;
   }
  }
  catch( IOException exc )
  {
   LogMsg( "Couldn't close I/O on socket for : IP = " + m_IPaddress + " and Port = " + m_PortNumber );
  }
}

public void SetIPAddress(String IPAddress)
{
  // Closing first makes the next SEND_MSGAPI reconnect to the new address instead of reusing the
  // socket to the old one.
  Disconnect();
  m_IPaddress = new String(IPAddress);
  LogMsg( "Set new IP Address: IP = " + m_IPaddress + " and Port = " + m_PortNumber );
}

public void SetPortNumber(int PortNumber)
{
  // Same reason as in SetIPAddress: the next send must reconnect on the new port.
  Disconnect();
  m_PortNumber = PortNumber;
  LogMsg( "Set new Port: IP = " + m_IPaddress + " and Port = " + m_PortNumber );
}

public String GetRespBuf()
{
  char cstx  = (char)2;
  char cetx  = (char)3;
  String RespBuf = new String();
  int startp,endp;

  RespBuf = "";
  // Takes the text between the first STX (char 2) and the next ETX (char 3) after it, e.g. a
  // buffer of STX A B C ETX X gives "ABC" and leaves ETX X. Anything before the STX is discarded
  // with the frame, and the leftover ETX is never taken as a frame end because the next ETX search
  // starts at the next STX. With no complete frame the buffer is untouched and an empty string is
  // returned.
  startp = ReceivedBuffer.indexOf(cstx);
  if( startp >= 0 )
  {
   endp = ReceivedBuffer.indexOf(cetx,startp);
   if( endp >= 0 )
   {
    RespBuf = ReceivedBuffer.substring(startp+1,endp);
    ReceivedBuffer = ReceivedBuffer.substring(endp);
   }
  }

  return RespBuf;
}

public boolean SEND_MSGAPI(String RequestBuffer)
                          throws CAFipayNetworkException,CAFipayTimeoutException
{
  char cstx  = (char)2;
  char cetx  = (char)3;

  // The socket is created only when none exists, so consecutive calls reuse one connection; a
  // failure here closes what was opened and maps the cause to an action code.
  if( !IsConnected() )
  {
   try
   {
    ReceivedBuffer = "";
    m_MyConn = new Socket( m_IPaddress , m_PortNumber);
    // A one-second read timeout makes each read in RECV_MSGAPI give up after a second without
    // data, which is how that method stops waiting.
    m_MyConn.setSoTimeout(1*1000);
    m_dataout= new PrintStream(m_MyConn.getOutputStream(), true);
    m_datain = new BufferedReader( new InputStreamReader(
                                        m_MyConn.getInputStream() ) );
   }
   catch( UnknownHostException e)
   {
    LogMsg( "Don't know about host: IP = " + m_IPaddress + " and Port = " + m_PortNumber );
    LogMsg( "Error : " + e );
    Disconnect();
    throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_BAD_HOST,
                                      "UNKNOWN HOST ERROR");
   }
   catch( SocketException e)
   {
    LogMsg( "Error with underlying TCP protocol");
    LogMsg( "Error : " + e );
    Disconnect();
    throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_TCP_ERROR,
                                      "INTERNAL TCP ERROR");
   }
   catch( IOException e)
   {
    LogMsg( "Couldn't get I/O for the connection to: IP = " + m_IPaddress + " and Port = " + m_PortNumber );
    LogMsg( "Error : " + e );
    Disconnect();
    throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_IO_ERROR,
                                      "ERROR CREATING OR USING SOCKET");
   }
  }

  // The logged count is the request length plus the two framing characters; LogMsg masks the
  // request text inside D( ... ).
  LogMsg( "Writing: <STX> D(" +
          (RequestBuffer.length()+2) +
          ":" + RequestBuffer + ") <ETX>" );

  m_dataout.print(cstx + RequestBuffer + cetx);

  m_dataout.flush();

  // PrintStream does not throw on write failure, so checkError is the only way to learn that the
  // write or flush failed.
  if( m_dataout.checkError() )
  {
   LogMsg( "I/O Error writing on connection to: IP = " + m_IPaddress + " and Port = " + m_PortNumber );
   Disconnect();
   throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_IO_ERROR,
                                     "ERROR WRITING SOCKET");
  }

  // Returns true on every path that does not throw.
  return true;
}

public String RECV_MSGAPI()
                          throws CAFipayNetworkException
{
  String RespBuf = new String();
  int readchar  = 0;

  RespBuf = "";

  // Without a connection nothing is read and an empty string is returned.
  if( IsConnected() )
  {
   while(true)
   {
    try
    {
     // Reads one character at a time so that a frame is returned as soon as its ETX arrives, with
     // nothing read beyond it.
     readchar = m_datain.read();

     // -1 means the host closed the stream; the connection is torn down before throwing so the
     // next send reconnects.
     if( readchar == -1 )
     {
      LogMsg( "Unable to read from the connection to: IP = " + m_IPaddress + " and Port = " + m_PortNumber );
      RespBuf = "Failed: Unable to read from connection";
      Disconnect();
      throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_TCP_ERROR,
                                        "INTERNAL TCP ERROR");
     }
    }
    catch( InterruptedIOException iioe )
    {
     // Read timed out -- take whatever complete response has arrived
     RespBuf = GetRespBuf();
     break;
    }

    catch( IOException e )
    {
     LogMsg( "Unable to read from the connection to: IP = " + m_IPaddress + " and Port = " + m_PortNumber );
     LogMsg( "Error : " + e );
     RespBuf = "Failed: Unable to read from connection";
     Disconnect();
     throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_TCP_ERROR,
                                       "INTERNAL TCP ERROR");
    }

    // Each character is appended and the buffer rescanned, so the loop ends on the first complete
    // frame.
    ReceivedBuffer = ReceivedBuffer + ((char)readchar);
    RespBuf = GetRespBuf();

    // An empty frame (STX directly followed by ETX) also yields length 0, so reading continues
    // until a non-empty frame arrives or the read times out.
    if( RespBuf.length() > 0 )
    {
     break;
    }
   }

   LogMsg( "Received: D(" +
           RespBuf.length() +
           ":" + RespBuf + ")" );
  }
  else
  {
   LogMsg( "Not connected, returning empty string.");
  }

  return RespBuf;
}

public static void Sleep(int millis)
{
  try
  {
   // Any interruption is ignored, so the call may return before millis have passed.
   Thread.sleep(millis,0);
  }
  catch( Exception ex )
  {
  }
}

public static String AJB_MSGAPI(int Timeout,
                                String IPaddress,
                                int PortNumber,
                                String RequestBuffer)
             throws CAFipayNetworkException,CAFipayTimeoutException
{
  // An empty Mode selects STX/ETX framing.
  return AJB_MSGAPI(Timeout,IPaddress,PortNumber,RequestBuffer,"");
}

/**
 * Performs one complete exchange on a new connection and returns the response text without
 * framing; the socket is closed on each path. Timeout is in seconds and serves both as the socket
 * read timeout and as the overall limit checked when a read fails.
 */
public static String AJB_MSGAPI(int Timeout,
                                String IPaddress,
                                int PortNumber,
                                String RequestBuffer,
                                String Mode)
                          throws CAFipayNetworkException,CAFipayTimeoutException
{
  Socket      MyConn     = null;
  PrintStream dataout    = null;
  BufferedReader datain  = null;
  int         readchar   = 0;
  char        cstx       = (char)2;
  char        cetx       = (char)3;
  String      RespBuf    = new String();
  boolean     b4IntMode  = false;

  try
  {
   MyConn = new Socket( IPaddress , PortNumber);
   MyConn.setSoTimeout(Timeout*1000);
   dataout= new PrintStream(MyConn.getOutputStream(), true);
   // ISO-8859-1 maps each byte to the char of the same value, so readchar below equals the raw
   // byte, which the *4INT length header relies on.
   datain = new BufferedReader( new InputStreamReader(
                                       MyConn.getInputStream(), "ISO-8859-1" ) );
  }
  catch( UnknownHostException e)
  {
   LogMsg( "Don't know about host: IP = " + IPaddress + " and Port = " + PortNumber );
   LogMsg( "Error : " + e );
   throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_BAD_HOST,
                                     "UNKNOWN HOST ERROR");
  }
  catch( SocketException e)
  {
   LogMsg( "Error with underlying TCP protocol");
   LogMsg( "Error : " + e );
   throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_TCP_ERROR,
                                     "INTERNAL TCP ERROR");
  }
  catch( IOException e)
  {
   LogMsg( "Couldn't get I/O for the connection to: IP = " + IPaddress + " and Port = " + PortNumber );
   LogMsg( "Error : " + e );
   throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_IO_ERROR,
                                     "ERROR CREATING OR USING SOCKET");
  }

  // The comparison ignores case; any other value, including empty, uses STX/ETX framing.
  if(Mode.equalsIgnoreCase("*4INT"))
  {
   b4IntMode = true;
   LogMsg("Using *4INT Mode");
  }

  if(b4IntMode)
  {
   LogMsg( "Writing: 0x" +
           Integer.toHexString(0) +
           " 0x" + Integer.toHexString(0) +
           " 0x" + Integer.toHexString(RequestBuffer.length()/256) +
           " 0x" + Integer.toHexString(RequestBuffer.length()%256) +
           " D(" +
           RequestBuffer.length() +
           ":" + RequestBuffer + ")" );

   // The header is four bytes holding the length big-endian: two zero bytes, then length/256 and
   // length%256, e.g. a 300-character request sends 00 00 01 2C before the text.
   dataout.write(0);
   dataout.write(0);
   dataout.write(RequestBuffer.length()/256);
   dataout.write(RequestBuffer.length()%256);
   dataout.print(RequestBuffer);
  }
  else
  {
   LogMsg( "Writing: <STX> D(" +
           (RequestBuffer.length()+2) +
           ":" + RequestBuffer + ") <ETX>" );

   dataout.print(cstx + RequestBuffer + cetx);
  }

  LogMsg( "Request Written." );

  dataout.flush();

  if( dataout.checkError() )
  {
   LogMsg( "I/O Error writing on connection to: IP = " + IPaddress + " and Port = " + PortNumber );
   try
   {
    dataout.close();
    datain.close();
    MyConn.close();
   }
   catch( IOException exc )
   {
    LogMsg( "Couldn't close I/O on failed read for : IP = " + IPaddress + " and Port = " + PortNumber );
   }
   throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_IO_ERROR,
                                     "ERROR WRITING SOCKET");
  }

  // Sleep for 50ms before reading data
  Sleep(50);

  RespBuf = "";
  int iRespLen      = 0;
  int iRespLenBytes = 0;
  Date dateStart = new Date();
  // The clock starts after the write and the 50 ms pause, so Timeout covers only the wait for the
  // response.
  long start = dateStart.getTime();
  boolean bStillGettingResponse = true;

  while(bStillGettingResponse)
  {
   try
   {
    readchar = datain.read();

    if( readchar == -1 )
    {
     LogMsg( "Unable to read from the connection to: IP = " + IPaddress + " and Port = " + PortNumber );
     RespBuf = "Failed: Unable to read from connection";
     try
     {
      dataout.close();
      datain.close();
      MyConn.close();
     }
     catch( IOException exc )
     {
      LogMsg( "Couldn't close I/O on failed read for : IP = " + IPaddress + " and Port = " + PortNumber );
     }
     throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_TCP_ERROR,
                                       "INTERNAL TCP ERROR");
    }
   }
   catch( IOException e )
   {
    // Did we time out
    Date dateEnd = new Date();
    long end = dateEnd.getTime();
    // Elapsed time is truncated to whole seconds, e.g. 29.9 s gives 29, which with Timeout 30
    // falls through to a network error instead of a timeout exception.
    long timeDiff = (end - start)/1000;
    // A read timeout arrives as an IOException subtype, so elapsed time is what separates a
    // timeout from other read errors here.
    if( timeDiff >= Timeout )
    {
     LogMsg( "Timed out on waiting for read for IP = " + IPaddress + " and Port = " + PortNumber );
     RespBuf = "Failed: Timed out waiting for response";
     try
     {
      dataout.close();
      datain.close();
      MyConn.close();
     }
     catch( IOException exc )
     {
      LogMsg( "Couldn't close I/O on failed read for : IP = " + IPaddress + " and Port = " + PortNumber );
     }
     throw new CAFipayTimeoutException();
    }

    LogMsg( "Unable to read from the connection to: IP = " + IPaddress + " and Port = " + PortNumber );
    LogMsg( "Error : " + e );
    RespBuf = "Failed: Unable to read from connection";
    try
    {
     dataout.close();
     datain.close();
     MyConn.close();
    }
    catch( IOException exc )
    {
     LogMsg( "Couldn't close I/O on failed read for : IP = " + IPaddress + " and Port = " + PortNumber );
    }
    throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_TCP_ERROR,
                                      "INTERNAL TCP ERROR");
   }

   // Look for a 4 byte length header, followed by
   // response data of the indicated length
   if( b4IntMode )
   {
    // Once all four header bytes are in, each further byte goes into RespBuf until its length
    // reaches the announced length.
    if( iRespLenBytes == 4 )
    {
     RespBuf = RespBuf + ((char)readchar);
     if( RespBuf.length() == iRespLen )
     {
      bStillGettingResponse = false;
     }
     else
     {
      bStillGettingResponse = true;
     }
    }
    else
    {
     // Builds the length one byte at a time, so 00 00 01 2C gives 0, 0, 1 and then 300.
     iRespLen = iRespLen*256 + readchar;
     iRespLenBytes++;
     LogMsg( "Got byte " + iRespLenBytes + " of Response Length: 0x" + Integer.toHexString(readchar) + " RespLen now " + iRespLen );
     bStillGettingResponse = true;
    }
   }
   else
   {
    // STX and ETX are dropped from the result; all other characters, including any before the STX,
    // are kept.
    if( (readchar != cstx) && (readchar != cetx) )
    {
     RespBuf = RespBuf + ((char)readchar);
    }
    // If we get an ETX, that is our cue to stop, otherwise keep looking
    bStillGettingResponse = ( readchar != cetx );
   }
  }

  LogMsg( "Received: D(" +
          RespBuf.length() +
          ":" + RespBuf + ")" );

  // A close failure after a full response replaces the result with an exception, so the received
  // text then appears only in the log.
  try
  {
   dataout.close();
   datain.close();
   MyConn.close();
  }
  catch ( IOException e )
  {
   LogMsg( "Couldn't close I/O: IP = " + IPaddress + " and Port = " + PortNumber + " Response Received = " + RespBuf );
   LogMsg( "Error : " + e );
   RespBuf = "Failed: Unable to close connection";
   throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_IO_ERROR,
                                     "ERROR CLOSING SOCKET");
  }

  return RespBuf;
}

/**
 * Writes a time-stamped, masked line both appended to logs/CAFipay.log and printed to standard
 * output, but only when CheckEnv returns true; otherwise the message is dropped.
 */
static void LogMsg(String Msg)
{
 SimpleDateFormat myFormat;
 String dattim;

 // hh with a gives a 12-hour clock with an AM/PM marker.
 myFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
 Date now = new Date();

 dattim = myFormat.format(now);

 // check if you can write to the filesystem
 CAFipaySys ajbsys = new CAFipaySys();

 if( ajbsys.CheckEnv() )
 {
  try
  {
   //Writing the data into Log File
   File subDir = new File(System.getProperty("user.dir")
                          +
                          System.getProperty("file.separator") +
                          "logs");
   // mkdir does nothing if the directory exists; the relative path below resolves against
   // user.dir, the same directory mkdir used.
   subDir.mkdir();
   String target = new String("logs" +
                              System.getProperty("file.separator") +
                              "CAFipay.log");
   // Opened in append mode and closed after each message, so every call reopens the file.
   FileWriter WR = new FileWriter(target,true);
   BufferedWriter OUT = new BufferedWriter(WR);

   // Masking happens before both outputs, so the console shows only masked text as well.
   Msg = CAFipayMask.Mask(Msg);

   OUT.write(dattim + " CAFIPAY " + Msg + "\n");
   OUT.close();

   System.out.println(dattim + " CAFIPAY " + Msg );
  }
  catch (IOException e)
  {
   // A write failure is printed and not rethrown, so logging never interrupts a send or receive.
   System.out.println( "Error -- " + e.toString() );
  }
 }
}


}
