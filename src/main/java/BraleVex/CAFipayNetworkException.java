/*
 * Network-failure exception whose constructor fills the inherited code and description.
 */
package BraleVex;

public class CAFipayNetworkException extends CAFipayException
{
 public CAFipayNetworkException()
 {
 }

 public CAFipayNetworkException(int code,String desc)
 {
  errorCode = code;
  errorDesc = desc;
 }

}
