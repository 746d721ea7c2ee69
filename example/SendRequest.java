/**
 * The library's example: sends each REQUEST to a FIPay server and prints each answer.
 * After the build: java -cp target/classes example/SendRequest.java HOST PORT MODE REQUEST...
 * MODE is STX or *4INT ( one connection a request ), or KEEP ( one kept-open connection ).
**/

import BraleVex.CAFipay;
import BraleVex.CAFipayException;

public class SendRequest
{
 public static void main(String[] args)
 {
  String IPaddress = args[0];
  int PortNumber   = Integer.parseInt(args[1]);
  String Mode      = args[2];
  // Only KEEP uses this kept-open client; the other modes open a connection for each request.
  CAFipay Client   = new CAFipay(IPaddress, PortNumber);

  try
  {
   for( int i=3;i<args.length;i++ )
   {
    // Mode is matched ignoring case; any value other than KEEP or *4INT sends STX framed requests.
    if( Mode.equalsIgnoreCase("KEEP") )
    {
     Client.SEND_MSGAPI(args[i]);
     System.out.println(Client.RECV_MSGAPI());
    }
    else if( Mode.equalsIgnoreCase("*4INT") )
    {
     System.out.println(CAFipay.AJB_MSGAPI(5, IPaddress, PortNumber, args[i], "*4INT"));
    }
    else
    {
     System.out.println(CAFipay.AJB_MSGAPI(5, IPaddress, PortNumber, args[i]));
    }
   }
  }
  catch( CAFipayException e )
  {
   System.out.println("Error code is " + e.getErrorCode());
   System.out.println("Error desc is " + e.getErrorDescription());
   // The first failure ends the run, so the remaining requests are never sent.
   System.exit(1);
  }
 }
}
