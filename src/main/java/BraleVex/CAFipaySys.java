package BraleVex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * CAFipaySys verifica se o trace AJB_CAFIPAY_TRACE está ativo
 * ( variável de ambiente ou arquivo com esse nome )
**/
public class CAFipaySys {
  /**
  * Nas versões 1.3 e 1.4 do Java não há System.getenv, então só o arquivo é verificado
  */
  boolean CheckEnv() {
    String env = "AJB_CAFIPAY_TRACE";
    String ver = System.getProperty("java.version");
          if(ver.startsWith("1.3") || ver.startsWith("1.4"))
             return( new File( env ).exists() );
          if(System.getenv( env ) != null)
             return( true );
          // Even when the variable is unset, a file named AJB_CAFIPAY_TRACE in the working
          // directory still turns the trace on.
          return( new File( env ).exists() );
  }
  
  /**
  * Verifica a variável de ambiente via cmd.exe; se não estiver definida o echo devolve o texto com '%'
  */
  boolean CheckEnvOld() {
    String line = null;
    Process process = null;
    boolean Rslt = false;
    String[] command = {"cmd.exe","/y","/c", "echo", "%AJB_CAFIPAY_TRACE%"};
       try {
        process = Runtime.getRuntime().exec(command);
        BufferedReader buff = new BufferedReader(new InputStreamReader(process.getInputStream()));
        while(null != (line = buff.readLine()) ){
          // Unexpanded echo output starts with '%', so any other first character means the
          // variable was set.
          if(line.charAt(0) != '%')
              Rslt = true;
       }
       buff.close();
       } catch (IOException e) {
             // If cmd.exe cannot be run, the result stays false.
             System.out.println("Error while executing the process : " + e);
       }
    return(Rslt);
  }
}
