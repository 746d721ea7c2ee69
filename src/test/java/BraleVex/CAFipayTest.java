/*
 * Runs CAFipay against TestServer, a thread that serves one loopback connection and records the
 * request bytes. The tests cover STX/ETX framing, the four-byte length framing chosen by "*4int",
 * a kept-open connection moved to a second port, and failures surfacing as CAFipayException
 * subclasses with codes. They also check that a trace log is written only while an
 * AJB_CAFIPAY_TRACE file exists in the working directory, and that the card number in it is
 * masked.
 */
package BraleVex;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class CAFipayTest
{
 static final String HOST = "127.0.0.1";

 // The test's own server on loopback: reads ReqBytes bytes of request, then closes
 // when Answer is null, or writes Answer and stays until the client closes
 static class TestServer extends Thread
 {
  ServerSocket m_Listen;
  int          m_ReqBytes;
  byte[]       m_Answer;
  byte[]       m_Got;

  TestServer(int ReqBytes, byte[] Answer) throws IOException
  {
   // Port 0 takes a free port, and binding happens before start(), so Port() is usable as soon as
   // the constructor returns.
   m_Listen   = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
   m_ReqBytes = ReqBytes;
   m_Answer   = Answer;
   start();
  }

  int Port()
  {
   return m_Listen.getLocalPort();
  }

  public void run()
  {
   // Both sockets close when the block ends, so each TestServer accepts exactly one connection.
   try( ServerSocket Listen = m_Listen; Socket Conn = Listen.accept() )
   {
    DataInputStream In = new DataInputStream(Conn.getInputStream());
    byte[] Got = new byte[m_ReqBytes];
    // Blocks until exactly ReqBytes bytes arrive; an earlier close throws and leaves m_Got null.
    In.readFully(Got);
    m_Got = Got;
    if( m_Answer != null )
    {
     Conn.getOutputStream().write(m_Answer);
     // Holds the connection open until the client closes it.
     while( In.read() >= 0 )
     {
     }
    }
   }
   catch( IOException e )
   {
   }
  }

  byte[] Got() throws InterruptedException
  {
   // Waits at most five seconds, so m_Got may still be null if the server never finished reading.
   join(5000);
   return m_Got;
  }
 }

 static byte[] Bytes(String s)
 {
  return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
 }

 static String Stx(String s)
 {
  return (char)2 + s + (char)3;
 }

 @Test
 public void OneShotStxEtx() throws Exception
 {
  // The 7 bytes are STX, the five characters of "100,a", and ETX.
  TestServer Server = new TestServer(7, Bytes(Stx("101,ok")));
  assertEquals("101,ok", CAFipay.AJB_MSGAPI(5, HOST, Server.Port(), "100,a"));
  assertArrayEquals(Bytes(Stx("100,a")), Server.Got());
 }

 @Test
 public void OneShot4Int() throws Exception
 {
  char[] Reply = new char[200];
  Arrays.fill(Reply, 'x');
  String Request = "100,a";
  // The prefix is 200 as a big-endian length, matching Reply; the request is 4 length bytes plus 5
  // characters.
  TestServer Server = new TestServer(9, Bytes("\0\0\0\u00c8" + new String(Reply)));
  assertEquals(new String(Reply), CAFipay.AJB_MSGAPI(5, HOST, Server.Port(), Request, "*4int"));
  assertArrayEquals(Bytes("\0\0\0\5" + Request), Server.Got());
 }

 @Test
 public void KeptOpenConnection() throws Exception
 {
  // Two complete frames follow an STX and "A" with no ETX; the 8 request bytes are the two 4-byte
  // frames R1 and R2.
  TestServer First = new TestServer(8, Bytes(Stx("A1") + Stx("A2") + (char)2 + "A"));
  TestServer Second = new TestServer(4, Bytes(Stx("A3")));
  CAFipay Client = new CAFipay(HOST, First.Port());

  assertEquals("", Client.RECV_MSGAPI());
  assertTrue(Client.SEND_MSGAPI("R1"));
  Client.SEND_MSGAPI("R2");
  assertEquals("A1", Client.RECV_MSGAPI());
  assertEquals("A2", Client.RECV_MSGAPI());
  // The unterminated trailing frame is expected to read as an empty string.
  assertEquals("", Client.RECV_MSGAPI());

  Client.SetPortNumber(Second.Port());
  Client.SEND_MSGAPI("R3");
  assertEquals("A3", Client.RECV_MSGAPI());
  Client.SetIPAddress(HOST);
  assertArrayEquals(Bytes(Stx("R1") + Stx("R2")), First.Got());
  assertArrayEquals(Bytes(Stx("R3")), Second.Got());
 }

 static CAFipayException Failure(String Host, int Port, int Timeout)
 {
  try
  {
   CAFipay.AJB_MSGAPI(Timeout, Host, Port, "100,a");
  }
  catch( CAFipayException e )
  {
   return e;
  }
  fail("no exception");
  return null;
 }

 @Test
 public void FailuresAsExceptions() throws Exception
 {
  // Names under .invalid never resolve.
  CAFipayException e = Failure("nohost.invalid", 24900, 5);
  assertTrue(e instanceof CAFipayNetworkException);
  assertEquals(15, e.getErrorCode());
  assertEquals("UNKNOWN HOST ERROR", e.getErrorDescription());

  // Closing the socket straight away leaves a port with no listener.
  ServerSocket Closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
  Closed.close();
  e = Failure(HOST, Closed.getLocalPort(), 5);
  assertTrue(e instanceof CAFipayNetworkException);
  assertEquals(17, e.getErrorCode());

  // This server reads the request and closes without answering.
  e = Failure(HOST, new TestServer(7, null).Port(), 5);
  assertTrue(e instanceof CAFipayNetworkException);
  assertEquals(17, e.getErrorCode());
  assertEquals("INTERNAL TCP ERROR", e.getErrorDescription());

  // This server answers nothing but keeps the connection open, so the 1-second timeout expires.
  e = Failure(HOST, new TestServer(7, new byte[0]).Port(), 1);
  assertTrue(e instanceof CAFipayTimeoutException);
  assertEquals(10, e.getErrorCode());
  assertEquals("TIMED OUT", e.getErrorDescription());
 }

 @Test
 public void TraceLogMasksCard() throws Exception
 {
  File Switch = new File("AJB_CAFIPAY_TRACE");
  File Log = new File("logs", "CAFipay.log");
  String Request = "100,1,2,3,4,5,6,7,8,9,10,11,4111111111111111,14";

  Log.delete();
  Switch.createNewFile();
  try
  {
   // The extra 2 bytes are STX and ETX.
   TestServer Server = new TestServer(Request.length() + 2, Bytes(Stx(Request)));
   CAFipay.AJB_MSGAPI(5, HOST, Server.Port(), Request);
  }
  finally
  {
   // Deleting the switch in finally keeps tracing off for later tests even if the call throws.
   Switch.delete();
  }
  String Trace = new String(Files.readAllBytes(Log.toPath()), "ISO-8859-1");
  assertTrue(Trace.contains("Writing: <STX> D("));
  assertTrue(Trace.contains(",11,************1111,14)"));
  assertFalse(Trace.contains("4111111111111111"));

  Log.delete();
  TestServer Server = new TestServer(Request.length() + 2, Bytes(Stx(Request)));
  CAFipay.AJB_MSGAPI(5, HOST, Server.Port(), Request);
  // With the switch file gone, the same call must not create the log.
  assertFalse(Log.exists());
 }

 @Test
 public void ExceptionDemo()
 {
  PrintStream Out = System.out;
  ByteArrayOutputStream Printed = new ByteArrayOutputStream();
  System.setOut(new PrintStream(Printed, true));
  try
  {
   CAFipayException.main(new String[0]);
  }
  finally
  {
   System.setOut(Out);
  }
  // Carriage returns are removed so the expected text holds whatever line separator println uses.
  assertEquals("Error code is 0\nError desc is APPROVED\n", Printed.toString().replace("\r", ""));
 }
}
