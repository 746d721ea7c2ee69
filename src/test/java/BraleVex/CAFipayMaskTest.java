/*
 * Checks CAFipayMask.Mask against hand-built expected strings: an 87-field message inside "D(9:"
 * and ")", with and without a "Received: " prefix and trailing space, then a short message holding
 * a hex run, and text with no "D(" wrapper, which is expected back unchanged.
 */
package BraleVex;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class CAFipayMaskTest
{
 @Test
 public void MasksAjb100Fields()
 {
  // an AJB 101 message of 87 fields, ending in empty ones
  String[] Msg  = new String[87];
  String[] Want = new String[87];
  Arrays.fill(Msg, "");
  Arrays.fill(Want, "");
  Msg[0]  = "101";                      Want[0]  = "101";
  Msg[1]  = "4111111111111111";         Want[1]  = "4111111111111111";
  // Field 1 stays whole but field 12 keeps only its last four digits; in field 14 the four
  // characters after '=' are kept and the three after them starred.
  Msg[12] = "4111111111111111";         Want[12] = "************1111";
  Msg[14] = "4111111111111111=2512101"; Want[14] = "************1111=2512***";
  Msg[25] = "4111111111111111=25";      Want[25] = "************1111=25";
  // A short number before '=' is starred completely, and the 11-character length is kept.
  Msg[26] = "411=2512101";              Want[26] = "***********";
  Msg[30] = "123";                      Want[30] = "***";
  Msg[84] = "secret";                   Want[84] = "******";

  assertEquals("Received: D(9:" + String.join(",", Want) + ") ",
               CAFipayMask.Mask("Received: D(9:" + String.join(",", Msg) + ") "));
  assertEquals("D(9:" + String.join(",", Want) + ")",
               CAFipayMask.Mask("D(9:" + String.join(",", Msg) + ")"));
 }

 @Test
 public void MasksHexRunsInOtherMessages()
 {
  // The 13 characters between the two x's are starred, while the last field is expected unchanged.
  assertEquals("Received: D(9:200,x*************x,0123456789AB)",
               CAFipayMask.Mask("Received: D(9:200,x0123456789abCx,0123456789AB)"));
  assertEquals("Error : 4111111111111111", CAFipayMask.Mask("Error : 4111111111111111"));
 }
}
