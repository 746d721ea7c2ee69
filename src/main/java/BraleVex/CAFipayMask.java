package BraleVex;

/**
 * Masks logged request and response data so long card-like values are replaced with '*'.
 */
public class CAFipayMask
{


 /**
  * Only text of the form "D(len:data)" is masked. Strings without "D(" are returned unchanged. If
  * "D(" is present but no ':' or later ')' follows, the whole string goes through MaskNonAJB. Data
  * starting with "100," or "101," is masked by field; all other data by hex runs.
  */
 static String Mask(String src)
 {
  String dest       = "";
  String sPrefix    = "";
  String sSuffix    = "";
  String sMessage   = "";
  String sMaskedMsg = "";
  boolean bIsAJB    = false;
  boolean bIsReqResp = false;

  // We're looking for something in the format
  //   D( message-length: <message-data> )
  int iMsgPos1 = src.indexOf("D(");
  sMessage = src;
  if( iMsgPos1 >= 0 )
  {
   bIsReqResp = true;
   int iMsgPos2 = src.indexOf(':',iMsgPos1);
   if( iMsgPos2 > 0 )
   {
    int iMsgEndPos = src.indexOf(')',iMsgPos2);
    if( iMsgEndPos > 0 )
    {
     sPrefix  = src.substring(0,iMsgPos2+1);
     sMessage = src.substring(iMsgPos2+1,iMsgEndPos);
     sSuffix  = src.substring(iMsgEndPos);

     // Look for an AJB 100 or 101 message
     if( sMessage.indexOf(',') == 3)
     {
      try
      {
       int iMsgType = Integer.valueOf(sMessage.substring(0,3));
       if( (iMsgType == 100) ||
           (iMsgType == 101))
       {
        bIsAJB = true;
       }
      }
      catch( NumberFormatException e )
      {
       // not a numeric message type, so not an AJB message
      }
     }
    }
   }
  }

  if( bIsReqResp )
  {
   if(bIsAJB)
   {
    sMaskedMsg = MaskAJB100(sMessage);
   }
   else
   {
    sMaskedMsg = MaskNonAJB(sMessage);
   }
   dest = sPrefix + sMaskedMsg + sSuffix;
  }
  else
  {
   dest = src;
  }

  return dest;
 }

 // Handle Masking for AJB 100 and 101 messages
 static String MaskAJB100(String src)
 {
  String dest       = "";
  String sCurField  = "";
  String sMaskedField = "";
  int iCurPos = 0;
  int iEndPos = 0;
  int iCurField = 0;

  while(iEndPos >= 0)
  {
   iEndPos = src.indexOf(',',iCurPos);
   iCurField++;

   if( iEndPos >= 0 )
   {
    sCurField = src.substring(iCurPos,iEndPos);
   }
   else
   {
    sCurField = src.substring(iCurPos);
   }

   if( iCurField > 1 )
   {
    dest = dest + ',';
   }

   if( sCurField.length() > 0 )
   {
    sMaskedField = "";
    switch(iCurField)
    {
     // Field 13 keeps its last 4 characters clear. "4111111111111111" becomes twelve '*' then
     // "1111". A field of 4 or fewer characters is starred completely.
     case 13:
       // Leave the last 4 characters clear
       int iStarLen = sCurField.length();
       if( iStarLen > 4)
       {
        iStarLen -= 4;
       }
       int iClearLen = sCurField.length()-iStarLen;
       for( int i=0;i<iStarLen;i++)
       {
        sMaskedField = sMaskedField + '*';
       }
       if( iClearLen > 0)
       {
        sMaskedField = sMaskedField + sCurField.substring(iStarLen);
       }
       break;

     // For these fields, keep 4 clear characters before and AFTER the '='
     case 15:
     case 26:
     case 27:
       int iEqualsPos = sCurField.indexOf('=');
       // Applies only when '=' sits at index 5 or later. "1234567890=2512101" becomes
       // "******7890=2512***". If fewer than 4 characters follow the '=', the remainder stays
       // clear. Without a qualifying '=', control falls through to the full blot below.
       if( iEqualsPos > 4 )
       {
        // mask all but the last 4 characters before the '='
        iStarLen = iEqualsPos;
        if( iStarLen > 4)
        {
         iStarLen -= 4;
        }
        iClearLen = iEqualsPos-iStarLen;

        for( int i=0;i<iStarLen;i++)
        {
         sMaskedField = sMaskedField + '*';
        }
        int iClearEnd = iEqualsPos+5;
        if( iClearEnd > sCurField.length() )
        {
         // fewer than four characters after the '=', so leave what is left clear
         sMaskedField = sMaskedField + sCurField.substring(iStarLen);
         break;
        }

        sMaskedField = sMaskedField + sCurField.substring(iStarLen,iClearEnd);
        iStarLen = sCurField.length() - iClearEnd;
        for( int i=0;i<iStarLen;i++)
        {
         sMaskedField = sMaskedField + '*';
        }
        break;
       }
       // if we got here then it is the same as the processing below
     case 31:
     case 85:
        // blot out the entire thing
       for( int i=0;i<sCurField.length();i++)
       {
        sMaskedField = sMaskedField + '*';
       }
       break;

     default:
      sMaskedField = sCurField;
      break;
    }
    dest = dest + sMaskedField;
   }

   iCurPos = iEndPos+1;
  }
  return dest;
 }

 static boolean isInMaskSet(char testchar)
 {
  if( (testchar >= '0' && testchar <= '9')
      ||
      (testchar >= 'A' && testchar <= 'F')
      ||
      (testchar >= 'a' && testchar <= 'f')
    )
  {
    return true;
  }
  return false;
 }

 /**
  * Stars a run only when it has 13 or more characters. A start of -1 only comes with a count of 0,
  * so nothing is written then.
  */
 static void TryMaskbuf(char[] maskbuf, int iStartPosition, int iTotalCount)
 {
  if( iTotalCount >= 13 )
  {
   for(int i=0;i < iTotalCount;i++)
   {
    maskbuf[iStartPosition+i] = '*';
   }
  }
 }

 /**
  * Replaces every run of 13 or more hex digits (0-9, A-F, a-f) with the same number of '*', so the
  * length is unchanged. The final call covers a run that reaches the end of the string.
  */
 static String MaskNonAJB(String src)
 {
  int iTotalCount= 0;
  int iStartPosition = -1;
  char ch;
  String dest = "";

  int len = src.length();

  char[] maskbuf = src.toCharArray();

  for( int i=0;i<len;i++)
  {
   ch = src.charAt(i);

   if( isInMaskSet(ch) )
   {
    if( iStartPosition == -1)
    {
     iStartPosition = i;
    }
    iTotalCount++;
   }
   else
   {
    // Attempt the mask -- not in mask set
    TryMaskbuf(maskbuf,iStartPosition,iTotalCount);

    // reset totalcount and start counting over
    iTotalCount = 0;

    // Reset the starting position
    iStartPosition = -1;
   }
  }

  TryMaskbuf(maskbuf,iStartPosition,iTotalCount);
  return String.valueOf(maskbuf);
 }
}
