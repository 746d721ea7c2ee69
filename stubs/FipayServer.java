/**
 * FipayServer stands in for the FIPay payment server, which can't be had here.
 * It authorises nothing: it sends each request back, in the framing the client used
 * ( STX text ETX, or the *4INT 4 byte big-endian length and that many bytes ).
 * Run it with no build: java stubs/FipayServer.java [port]   ( port 24900 by default )
**/

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class FipayServer extends Thread
{
 Socket m_MyConn;

 FipayServer(Socket MyConn)
 {
  m_MyConn = MyConn;
 }

 public static void main(String[] args) throws IOException
 {
  int PortNumber = 24900;
  if( args.length > 0 )
  {
   PortNumber = Integer.parseInt(args[0]);
  }
  ServerSocket Listen = new ServerSocket(PortNumber, 50, InetAddress.getByName("127.0.0.1"));
  System.out.println("FipayServer stand-in listening on 127.0.0.1:" + PortNumber);
  while(true)
  {
   new FipayServer(Listen.accept()).start();
  }
 }

 public void run()
 {
  try( Socket MyConn = m_MyConn )
  {
   DataInputStream datain = new DataInputStream(MyConn.getInputStream());
   OutputStream dataout = MyConn.getOutputStream();
   int readchar;

   while( (readchar = datain.read()) != -1 )
   {
    if( readchar == 2 )
    {
     // STX: the text up to ETX, sent back between STX and ETX
     ByteArrayOutputStream RespBuf = new ByteArrayOutputStream();
     RespBuf.write(2);
     while( (readchar = datain.read()) != 3 )
     {
      if( readchar == -1 )
      {
       return;
      }
      RespBuf.write(readchar);
     }
     RespBuf.write(3);
     dataout.write(RespBuf.toByteArray());
     System.out.println("STX request answered, length " + (RespBuf.size()-2));
    }
    else if( readchar == 0 )
    {
     // *4INT: the first byte of the 4 byte length, then that many bytes
     byte[] Header = new byte[4];
     datain.readFully(Header, 1, 3);
     int iRespLen = ((Header[1] & 0xff) << 16) | ((Header[2] & 0xff) << 8) | (Header[3] & 0xff);
     byte[] RespBuf = new byte[iRespLen];
     datain.readFully(RespBuf);
     dataout.write(Header);
     dataout.write(RespBuf);
     System.out.println("*4INT request answered, length " + iRespLen);
    }
    dataout.flush();
   }
  }
  catch( IOException e )
  {
   System.out.println("Connection ended: " + e);
  }
 }
}
