/*
 * Checked exception carrying a numeric action code and a text description, with the available
 * codes kept as static fields.
 */
package BraleVex;

public class CAFipayException extends Exception
{
 /**
  * Codes are static but not final; CAFipay uses 15, 16 and 17 for host, I/O and TCP failures.
  */
 static int ACTION_CODE_AUTHORIZED   = 0;
 static int ACTION_CODE_DECLINED     = 1;
 static int ACTION_CODE_BANK_DOWN    = 2;
 static int ACTION_CODE_LINE_ISSUE   = 5;
 static int ACTION_CODE_REPORT_ERROR = 6;
 static int ACTION_CODE_TRY_LATER    = 8;
 static int ACTION_CODE_TIMED_OUT    = 10;
 static int ACTION_CODE_NOT_SUPPORTED = 14;
 static int ACTION_CODE_BAD_HOST      = 15;
 static int ACTION_CODE_IO_ERROR      = 16;
 static int ACTION_CODE_TCP_ERROR     = 17;

 public int getErrorCode()
 {
  return errorCode;
 }
 public void setErrorCode( int code )
 {
  errorCode = code;
 }

 public String getErrorDescription()
 {
  // Returns a copy; errorDesc is also public, so it can be set directly.
  return new String(errorDesc);
 }
 public void setErrorDescription(String str)
 {
  errorDesc = new String(str);
 }

 /**
  * A new exception reports code 0 and an empty description until set.
  */
 public int errorCode     = CAFipayException.ACTION_CODE_AUTHORIZED;
 public String errorDesc  = "";

 /**
  * Small demo that sets and prints a code and description.
  */
 public static void main(String[] arg)
 {
  CAFipayException exc = new CAFipayException();

  exc.setErrorCode(ACTION_CODE_AUTHORIZED);
  exc.setErrorDescription("APPROVED");
  System.out.println("Error code is " + exc.getErrorCode());
  System.out.println("Error desc is " + exc.getErrorDescription());
 }
}
