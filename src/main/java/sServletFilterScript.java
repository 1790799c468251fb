/*
 * A servlet filter that, when configured with a readable script file or directory, runs the
 * scripts on each request with a request object bound as "jObj", then either redirects or passes
 * the request down the chain. init reads the filter parameters once into fields that every request
 * shares: debug flag, log path, temp directory, engine name, charset, headers to log, script path,
 * excluded extensions and server signature flag. manager is created only when the script path
 * exists and can be read, so a null manager turns doFilter into a plain pass-through. For each
 * request, doFilter logs the chosen headers, runs ExecuteScript (which recurses into directories),
 * redirects or calls the chain, and finally deletes the temp file.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 This program can read a Java Script file, apply/replace a servlet parameter(post data), and do redirect etc.
 It is to execute java Script on that server.
*/


public class sServletFilterScript implements Filter{

 /**
  * Used as the log name and, when IsServerSig is set, as the value of the X-ServletFilter response
  * header.
  */
 String packName = "sServletFilterScript13";
 String scriptCode = "jObj.SetRetUrl('http://www.example.com/');";
 /**
  * Non-null only after init finds a readable script path; doFilter tests it before doing any
  * script work.
  */
 ScriptEngineManager manager = null;
 Reader reader = null;
 File scriptFile = null;
 String engineName = "js";
 String charset = "utf-8";
 String DefaultCharset = "utf-8";
 /**
  * Header names from the LogHeaderName parameter; null when that parameter is empty, so no header
  * line is logged.
  */
 String[] logHeaderNameHako = null;
 /**
  * Set only when the script path is a directory; each file path in it is checked against these
  * suffixes.
  */
 String[] ScriptExcludedExtentionHako = null;
 boolean debugmode = true;
 /**
  * Null means init logs to System.out, as its own message states.
  */
 String logFileStrBase = null;
 /**
  * Null when unset or not an existing directory; copied into each request's FileWrapper.tempFile.
  */
 File TempDirectory = null;
 boolean IsServerSig = false;


 public void init(FilterConfig config) throws ServletException {
  {
   String strConf;
   // Only "false" in any letter case turns debugging off; any other value, including a
   // misspelling, leaves it on.
   strConf = getConf( config, "IsDebug","true" );
   if (strConf.toLowerCase().equals("false"))
   {
    debugmode = false;
   }

   String strTempLog;
   logFileStrBase = getConf( config, "LogFilePath","");
   if (0 == logFileStrBase.length())
   {
    logFileStrBase = null;
    strTempLog = "Log to System.out";
   }
   else
   {
    strTempLog = "Log to " + logFileStrBase;
   }
   // This logger lives only for init and is closed at the end of it.
   common log = new common(logFileStrBase, packName, "", debugmode);
   log.LogWrite("init:", strTempLog, true);
   if (true == debugmode)
   {
    log.LogWrite("init:", "DebugMode is true", true);
   }
   else
   {
    log.LogWrite("init:", "DebugMode is false", true);
   }
   String strTempDirectory;
   strTempDirectory = getConf( config, "TempDirectory","");
   if (0 < strTempDirectory.length()){
    TempDirectory = new File(strTempDirectory);
    // An invalid path is logged and dropped, so the filter falls back to no temp directory.
    if(!TempDirectory.exists() || !TempDirectory.isDirectory())
    {
     log.LogWrite("init:", "Error,TempDir(" + TempDirectory.getAbsolutePath() + ") is not found or is not directory", true);
     TempDirectory = null;
    }
   }
   if (TempDirectory == null)
   {
    log.LogWrite("init:", "TempDir(None{memory})" , true);
   }
   else
   {
    log.LogWrite("init:", "TempDir(" + TempDirectory.getAbsolutePath() + ")" , true);
   }

   engineName = getConf( config, "ScriptEngine", engineName);
   log.LogWrite("init:", "ScriptEngine is " + engineName, true);
   charset = getConf( config, "MIMECharset", DefaultCharset );
   charset = log.getCharset(charset,DefaultCharset);
   log.LogWrite("init:", "MIMECharset is " + charset, true);
   strConf = getConf( config, "LogHeaderName","");
   if (0 < strConf.length())
   {
    // The split does no trimming, so "Host, Accept" gives the names "Host" and " Accept", and the
    // second never matches a header.
    logHeaderNameHako = strConf.split(",");
   }
   log.LogWrite("init:", "LogHeaderName is " + strConf, true);
   // The assignment inside the test reuses strConf for the script path.
   if (0 < (strConf = getConf( config, "ScriptFilePath","")).length())
   {
    scriptFile = new File(strConf);
    if(scriptFile.exists())
    {
     if(scriptFile.canRead())
     {
      // The engine manager is created before the file/directory check, so a readable path that is
      // neither still enables filtering; ExecuteScript then skips it.
      manager = new ScriptEngineManager();
      if ( scriptFile.isFile() )
      {
       log.LogWrite("init:", "ScriptFile Path is " + scriptFile.getAbsolutePath(), true);
      }
      else
      {
       if( scriptFile.isDirectory() )
       {
        log.LogWrite("init:", "ScriptDirectory Path is " + scriptFile.getAbsolutePath(), true);
        // Excluded extensions are read only in the directory case, because a single file is always
        // run.
        strConf = getConf( config, "ScriptExcludedExtentions","");
        if (0 < strConf.length())
        {
         ScriptExcludedExtentionHako = strConf.split(",");
        }
        log.LogWrite("init:", "Script Excluded Extentions is " + strConf, true);
       }
       else
        log.LogWrite("init:Error:", "ScriptFile/DirectoryPath not File/Directory", true);
      }
     }
     else
     {
      log.LogWrite("init:Error:", "ScriptFile/Directory can not read " + scriptFile.getAbsolutePath(), true);
     }
    }
    else
    {
      log.LogWrite("init:Error:", "ScriptFile/Directory not find " + scriptFile.getAbsolutePath(), true);
    }
   }
   strConf = getConf( config, "IsServerSig","false");
   // Only "true" in any letter case enables the signature header.
   if (strConf.toLowerCase().equals("true"))
   {
    IsServerSig = true;
   }
   if (true == IsServerSig)
   {
    log.LogWrite("init:", "ServerSig is true", true);
   }
   else
   {
    log.LogWrite("init:", "ServerSig is false", true);
   }

   log.LogWrite("init:", "end", false);
   log.close();
 }
}
  /**
   * Returns the init parameter, or defaultVal when it is missing or when reading it throws.
   */
  private String getConf( FilterConfig f, String key, String defaultVal )
  {
    String ret = null;

    try
    {
      ret = f.getInitParameter( key );
    }
    catch( Exception ex )
    {
      ret = null;
    }
    if( ret == null ) ret = defaultVal;

    return(ret);
  }


    /**
     * ReadFile Where FilerPath(ScriptFilePath)
     * -get a HttpRequest Parameter from User.
     * -and add to Bindings.
     * -execute Script file on Bindings.
     * -if script is redirect, do only redirect.
     * -or do chain by saved parameter.(postdata)
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

	// No script was configured, so the request goes on untouched.
	if (null == manager){
	    chain.doFilter(request, response);
	    return;
	}


	HttpServletRequest hsr = (HttpServletRequest)request;
        // Each log line for this request is prefixed with the time, the remote address and port,
        // and the CSV-escaped request URL.
        String eLogHeader = common.getTime(0,"/") + ","
        + hsr.getRemoteAddr() + ":" + String.valueOf(hsr.getRemotePort())
        + "," + common.csvEscape(new String(hsr.getRequestURL()));
        common log = new common(logFileStrBase, packName, eLogHeader, debugmode);

	if(null != logHeaderNameHako)
	{
	  String strHeaderValue;
          String logStr = "";
	  // Each header adds ",Name=value", and a missing one adds ",Name="; with Host "a" and X
	  // absent, the line is "Host=a,X=" once the leading comma is cut at 218.
	  for ( String strHeaderName : logHeaderNameHako )
	  {
	    if (null == (strHeaderValue = hsr.getHeader(strHeaderName)))
            {
              strHeaderValue = strHeaderName + "=";
            }
            else
            {
              strHeaderValue = strHeaderName +"=" + strHeaderValue;
            }
            logStr = logStr + "," + common.csvEscape(strHeaderValue);
	  }
          if (0 < logStr.length()) logStr = logStr.substring(1);
          log.LogWrite("Infomation:", logStr, true);
	}

	boolean docontinue = true;
	// The engine is looked up for each request, and jObj is put into its ENGINE_SCOPE bindings for
	// this request.
	ScriptEngine se = manager.getEngineByName(engineName);
	Bindings binds = se.getBindings(ScriptContext.ENGINE_SCOPE);

        /** for HTTP Header **/
        FakeHttpServletRequestWrapper fhsrw = null;

        /** for Multi Part **/
        FileWrapper fweb = null;

        // Both wrappers exist before retclass is built, so the script can fill them; the chain
        // later uses fhsrw.fhsr if it was set.
        fhsrw = new FakeHttpServletRequestWrapper();
        fweb = new FileWrapper();
        fweb.tempFile = TempDirectory;

	retclass retObj = null;
	try{
	retObj = new retclass(hsr, charset, debugmode, fhsrw, fweb, log);
        binds.put("jObj", retObj);

        if (null != scriptFile)
        {
          ExecuteScript( log, scriptFile, retObj, se, binds);

	  // A non-null returl left by the script means the response is a redirect and the chain is
	  // skipped.
	  if (null != retObj.returl)
          {
            docontinue = false;
  	    ((HttpServletResponse)response).sendRedirect(retObj.returl);
          }
        }
        }
	catch (Exception e)
	{
          // docontinue is cleared only just before sendRedirect, so an exception earlier still
          // lets the request continue down the chain.
          if (debugmode)
          {
            log.LogWrite("Error:", "maybe sServletFilterScript$retclass.class in not Found. - " + e.toString(), true);
          }
          else
          {
            log.LogWrite("Error:", "maybe sServletFilterScript$retclass.class in not Found", true);
          }
	}

        // The header is added whether the response was redirected or not.
        if (true == IsServerSig) ((HttpServletResponse)response).addHeader("X-ServletFilter", packName);
	try
	{
	if (true == docontinue)
        {
          // The replacement request is used only when it exists and reports isAccessStream();
          // otherwise the original request is forwarded.
          if ((null != fhsrw.fhsr) && (fhsrw.fhsr.isAccessStream()))
	  {
            log.LogWrite("Status:", "FakeHttpServletRequest created", false);
	    chain.doFilter(fhsrw.fhsr, response);
	  }
	  else
	  {
            log.LogWrite("Status:", "no FakeHttpServletRequest", false);
            chain.doFilter(request, response);
	  }
        }
	}
	finally
	{
        // This runs after the chain, also when it throws, so downstream code can still read the
        // temp file. fweb.tempFile starts as TempDirectory, and a directory is never deleted
        // because only regular files are removed.
        deleteTempFile( fweb.tempFile, log);
        log.close();
	}
    }

  /**
   * Tests whether the path ends with any listed suffix: for "/s/a.bak" and ".bak", lastIndexOf
   * gives 4, which equals 8 minus 4, so the file is excluded.
   */
  private boolean IsExcludeExtentions(String strPath, String[] extString)
  {
  	boolean IsExclude = false;
	if (null == extString || null == strPath) return IsExclude;

  	int i,count =  extString.length;
  	int strLength = strPath.length();
  	for (i = 0; i < count; i++){
  		if (strPath.lastIndexOf(extString[i]) == (strLength - extString[i].length())){
  			IsExclude = true;
  			break;
  		}
  	}

  	return IsExclude;
  }

  /**
   * Only a regular file is removed; a null value or a directory is left as it is.
   */
  private void deleteTempFile( File t, common log){
    if (null != t)
    {
      log.LogWrite("Status:", "Delete tempFile "+ t.getAbsolutePath(), false);
      if(t.exists() && t.isFile())
      {
          t.delete();
          /* If an error occurs deleting the file, we do nothing. */
      }
    }
  }

  private void ExecuteScript(common log, File f, retclass retObj, ScriptEngine se, Bindings binds){
    // Once a script sets dobreak, every file still pending is skipped; a file that is missing or
    // unreadable is skipped without logging.
    if (retObj.dobreak || !(f.exists() && f.canRead()))
    {
    }
    else
    {
      if ( f.isFile() )
      {
        if ( IsExcludeExtentions(f.getAbsolutePath(), ScriptExcludedExtentionHako) )
        {
          log.LogWrite("Script ExcludeFilePath:", f.getAbsolutePath(), false);
        }
        else
        {
          FileReader fr = null;
          try
          {
            fr = new FileReader(f);
            log.LogWrite("Status:", "ReadFile:" + f.getAbsolutePath(), false);
            log.LogWrite("Status:", "eval execute(" + common.getTime(0,"/") + ")", false);
            // Every file shares the same engine and bindings, so variables defined by one script
            // are visible to later scripts in the same request.
            se.eval(fr,binds);
          }
          catch (ScriptException e)
          {
            log.LogWrite("Script Error:", ":\n" + e.toString(), true);
          }
          catch (FileNotFoundException e1)
          {
            log.LogWrite("Script Error:", "File Not Found(" +  f.getAbsolutePath() + ")" + e1.toString(), false);
            log.LogWrite("Script Error:", "File Not Found" + e1.toString(), true);
          }
          finally
          {
            // Errors on close are ignored; the end time and returl are logged even after a script
            // error.
            try { if (null != fr) fr.close(); } catch (IOException e2) {}
            log.LogWrite("Status:", "eval executeed(" + common.getTime(0,"/") + ")", false);
            log.LogWrite("result:", "returl=" + retObj.returl, false);
          }
        }
      }
      else
      {
        if ( f.isDirectory() )
        {
          // listFiles gives no set order, so scripts run in whatever order the file system
          // returns, and subdirectories are handled depth-first.
          File[] fs = f.listFiles();
          for (File cf : fs) {
             ExecuteScript(log, cf, retObj, se, binds);
             // Stops the directory loop as soon as a child script sets dobreak.
             if (retObj.dobreak) break;
          }
        }
      }
    }
  }

  /**
   * Nothing to release here: the loggers are opened and closed within init and each doFilter call.
   */
  public void destroy() {
  }

}
