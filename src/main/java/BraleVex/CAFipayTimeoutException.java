package BraleVex;

/**
* esta classe representa um Timeout ( TIMED OUT ).
*/
public class CAFipayTimeoutException extends CAFipayException {
    /**
    * instancia a classe CAFipayTimeoutException
    */
    public CAFipayTimeoutException() {
        // Sets the inherited fields, so this exception always reports ACTION_CODE_TIMED_OUT.
        errorCode = ACTION_CODE_TIMED_OUT;
        errorDesc = "TIMED OUT";
    }
}
