/*
 * Logging and string helpers shared with retclass. The constructor opens an append-mode log file
 * named from a prefix and the current date, and falls back to standard output when there is no
 * prefix or the file cannot be opened. LogWrite adds packName and urlStr to each line and writes
 * only in debug mode or when forced. close shuts only a file stream. The static helpers format
 * dates, pad numbers and escape CSV fields.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Calendar;

public class common{
  PrintStream logStream = null;
  File logFile = null;
  String packName;
  String urlStr;
  Boolean debugmode;

  public common( String logFilePrefix,String packName,String urlStr,Boolean debugmode ){
    this.debugmode=debugmode;
    this.packName=packName;
    this.urlStr=urlStr;
    if(logFilePrefix == null){
      logStream = System.out;
    }else{
      try{
        // For example, prefix "app" with mode 1 gives a name of the form "app.YYYY-MM-DD.log", so
        // each day gets its own file.
        String logFileName = logFilePrefix + "." + getTime( 1 ,"-") + ".log";
        logFile = new File(logFileName);
        logFile.createNewFile();
        // Opened in append mode with autoflush on, so each println reaches the file at once.
        logStream = new PrintStream(new FileOutputStream(logFile,true),true);
      }catch(Exception e){
        logFile = null;
        logStream = System.out;
      }
    }
  }

  public String getPackName(){ return packName;}

  /**
   * Returns str only if Charset.forName accepts it; a null, illegal or unsupported name throws
   * there, and the default is returned instead.
   */
  public String getCharset(String str ,String defaultCharset){
    String ret=defaultCharset;
    try {
      Charset.forName(str);
      ret=str;
    }catch(Exception e){}
    return ret;
  }

  public static String csvEscape(String str){
    // indexOf gives -1 for each absent character, so the sum is -5 only when none of the five
    // appear. "a,b" gives 1-4 = -3, which is greater than -5, so the field is quoted.
    if(str!=null && 0 < str.length() && -5 < str.indexOf(",") + str.indexOf("\"") + str.indexOf("\r") + str.indexOf("\n") + str.indexOf("\\") ){
      // Backslashes are doubled first so that the \r and \n escapes added afterwards are not
      // doubled again. Quotes are doubled: a"b becomes "a""b".
      str = "\"" + str.replaceAll("\\\\","\\\\\\\\").replaceAll("\"","\"\"").replaceAll("\r", "\\\\r").replaceAll("\n","\\\\n") + "\"";
    }
    return str;
  }

  public void LogWrite(String mode,String msg,Boolean forceLog){
    String str =  "";

    if(debugmode == true || forceLog == true){
      // The line reads packName:url,mode+msg; the url part and its comma are left out when urlStr
      // is null or empty.
      if( urlStr!= null && 0 < urlStr.length()) str = urlStr + ",";
      logStream.println( packName + ":" + str + mode + msg );
    }
  }

  /**
   * Calendar months start at zero, hence the +1. Mode 0 appends " HH:MM:SS"; any other mode gives
   * only the date, for example YYYY-MM-DD with div "-".
   */
  public static String getTime(int mode ,String div){
    String ret="";
    String T="";
    Calendar cal=Calendar.getInstance();
    try{

      T = T + Integer.toString(cal.get(Calendar.YEAR)) + div;
      T = T + AddZero( Integer.toString( cal.get(Calendar.MONTH) + 1) ) + div;
      T = T + AddZero( Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
      if (mode == 0){
        T = T + " " + AddZero( Integer.toString(cal.get(Calendar.HOUR_OF_DAY))) + ":";
        T = T + AddZero( Integer.toString(cal.get(Calendar.MINUTE))) + ":";
        T = T + AddZero( Integer.toString(cal.get(Calendar.SECOND)));
      }
      ret=T;
    }catch(Exception e){
      ret="";
    }
    return ret;
  }

  /**
   * Keeps the last two characters after prepending two zeros: "7" gives "07" and "12" stays "12".
   */
  public static String AddZero(String st){
    st = "00" + st;
    return st.substring( st.length() - 2 );
  }

  public void close(){
    // System.out is left open; only a stream this object opened is closed.
    if(logFile != null){
      logStream.flush();
      logStream.close();
      logStream=null;
      logFile=null;
    }
  }
}
