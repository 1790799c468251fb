/*
 * Checking helpers that a script calls on a request. They hold one compiled pattern and test it
 * against parameter, cookie or multipart-part names or values. Each value is URL-decoded up to
 * DecodeCount times, so encoded forms are matched too. Reading a multipart body goes through a
 * FakeHttpServletRequest created once and stored in the shared FakeHttpServletRequestWrapper. req
 * is then switched to that wrapper, so later parameter calls answer from its snapshot rather than
 * the drained original.
 */
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class retclass {
  HttpServletRequest req = null;
  FakeHttpServletRequestWrapper fhsrw = null;
  FileWrapper myFileWrapper = null;
  public String returl=null;
  public boolean dobreak=false;
  Pattern pattern=null;
  String MIMEcharset;
  String MIMEboundary="";
  common myCommon = null;
  boolean debugmode=true;

  /**
   * These defaults are what init restores DecodeCount and DecodeCharset to.
   */
  int DecodeCountDefault=0;
  int DecodeCount=0;
  String DecodeCharsetDefault="utf-8";
  String DecodeCharset="utf-8";

  public retclass(HttpServletRequest req,String MIMEcharset
  ,boolean debugmode,FakeHttpServletRequestWrapper fhsrw,FileWrapper myFileWrapper
  ,common myCommon){
    this.myCommon=myCommon;
    this.req=req;
    this.fhsrw=fhsrw;
    this.MIMEcharset=MIMEcharset;
    this.debugmode=debugmode;
    this.myFileWrapper = myFileWrapper;
    init();
  }

  /**
   * Resets only the decode settings; the pattern and MIME boundary are kept.
   */
  public void init(){
    DecodeCount=DecodeCountDefault;
    DecodeCharset=DecodeCharsetDefault;
  }

  /**
   * The one-argument form always forces the line out, even outside debug mode.
   */
  public void LogWrite(String msg){ LogWrite(msg,true);}
  public void LogWrite(String msg,Boolean forceLog){ myCommon.LogWrite("(FromScript)",msg,forceLog);}

  public String csvEscape(String str){ return myCommon.csvEscape(str);}

  public HttpServletRequest getHttpServletRequest(){ return createFakeHttpServletRequest();}




  /**
   * The wrapper is built only once per holder. req is replaced with it so that parameter reads
   * after the body is drained go through the snapshot.
   */
  private HttpServletRequest createFakeHttpServletRequest(){
    if(fhsrw.fhsr == null){
      fhsrw.fhsr =new FakeHttpServletRequest(req, myFileWrapper,MIMEcharset);
      req = fhsrw.fhsr;
    }
    return fhsrw.fhsr;
  }

  /**
   * When no boundary keyword or value is found, MIMEboundary keeps its previous value.
   */
  public void SetMIMEboundary(String str){
    if(0<str.length()){
      // "multipart/form-data; boundary=abc" splits to "=abc", then to "abc", which gives "--abc".
      // The keyword match ignores case, and a quoted boundary loses its quotes.
      String[] s = str.split("[bB][oO][uU][nN][dD][aA][rR][yY]",2);
      if( 1 < s.length ){
        s=s[1].split("=",2);
        if( 1 < s.length ){
          str=s[1].trim().replaceAll("^\"(.*)\"$","$1");
          if(0 < str.length()) MIMEboundary="--" + str;
        }
      }
    }
  }

  public boolean isMime(){
    String ctype=null;
    boolean ret=false;
    try{
      ctype=getHeader("content-type");
    }catch(Exception e){
      ctype=null;
    }

    // The content type is matched case-insensitively as a substring, and a match also records the
    // boundary.
    if(ctype!=null && -1 < ctype.toLowerCase().indexOf("multipart/form-data")){
        SetMIMEboundary(ctype);
        ret=true;
    }
    return ret;
  }

  /**
   * Returns the container's value, which is null when the header is absent; "" is returned only
   * when the call throws.
   */
  public String getHeader(String str){
    String ret="";
    try{
      ret=req.getHeader(str);
    }catch(Exception e){
      ret="";
    }
    return ret;
  }


  /**
   * Matches the original string and then up to DecodeCount decoded forms. It stops at a hit, when
   * no '%' remains, or when decoding changes nothing or fails. With DecodeCount 1, "%2527" is
   * tested and then "%27"; the loop ends before the third form is tested. A null pattern gives
   * false.
   */
  public boolean isAttack(String str){
    boolean ishit=false;
    String answer = null;
    String checkStr=str;
    if(pattern != null){
      int decodeCount=0;
      while (true) {
        ishit=pattern.matcher(checkStr).find();
        if (-1 == checkStr.indexOf("%")){
          decodeCount=DecodeCount;
        }else{
          try {
            answer = URLDecoder.decode(checkStr,DecodeCharset);
            if(!answer.equals(checkStr)){
              checkStr=answer;
            }else{
              decodeCount=DecodeCount;
            }
          }catch(Exception e){
            decodeCount=DecodeCount;
          }
        }
        decodeCount ++;
        if(ishit || decodeCount > DecodeCount )  break;
      }
    }
    return ishit;
  }

  public void SetDecodeCharset(String str){
    DecodeCharset=myCommon.getCharset(str,DecodeCharsetDefault);
  }

  public void SetDecodeCount(int i){
    // Negative counts are ignored and the previous count stays.
    if(0<=i){ DecodeCount=i; }
  }

  public int GetDecodeCount(){ return DecodeCount;}


  /**
   * Matches names only, the same as CheckRegexName.
   */
  public boolean CheckRegex(String regex,boolean para,boolean cookie,boolean mime){
    return CheckRegexName(regex,para,cookie,mime);
  }
  public boolean CheckRegexName(String regex,boolean para,boolean cookie,boolean mime){
    return CheckRegexMain(regex,para,cookie,mime, true);
  }
  public boolean CheckRegexValue(String regex,boolean para,boolean cookie,boolean mime){
    return CheckRegexMain(regex,para,cookie,mime, false);
  }

  public boolean CheckRegexName(boolean para,boolean cookie,boolean mime){
    return CheckRegexMain(para,cookie,mime, true);
  }
  public boolean CheckRegexValue(boolean para,boolean cookie,boolean mime){
    return CheckRegexMain(para,cookie,mime, false);
  }

  private boolean CheckRegexMain(String regex,boolean para,boolean cookie,boolean mime,boolean IsName){
    // Compiling replaces the stored pattern, and it stays in place for later calls that omit a
    // regex.
    SetPattern(regex);
    return CheckRegexMain(para,cookie,mime,IsName);
  }

  /**
   * Checks parameters, then cookies, then multipart parts, and stops at the first hit. Each hit is
   * logged with its name, and clean entries are logged only in debug mode.
   */
  private boolean CheckRegexMain(boolean para,boolean cookie,boolean mime,boolean IsName){
    Boolean ret=false;

    if(pattern!=null){
      Enumeration<String> enu;
      String name="";
      String[] values;
      String value="";
      String[] s;
      String msg2="";
      if(para){
        enu = req.getParameterNames();
        LogWrite("Parameter is",false);
        if (enu != null) {
          while (enu.hasMoreElements()){
            name="";
            value="";
            try {
              name =  enu.nextElement();
            }catch(Exception e){
              name = "";
            }
            if( 0 < name.length()){
              if(IsName){
                value=name;
              }else{
                values = req.getParameterValues(name);
                if (values != null){
                  // Values are joined with commas and the leading comma is removed: ["a","b"]
                  // gives "a,b".
                  for (String ss : values){ value = value + "," +ss ;}
                  value = value.substring(1);
                }
              }

              if(0 < value.length()){
                if(isAttack(value)){
                  LogWrite("Hit =" + name);
                  ret=true;
                  break;
                }else{
                  msg2="safe=" + name;
                }
              }else{
                msg2="safe(nullData)=" + name;
              }
            }else{
              // An empty name is logged as an error and skipped without a safe line.
              LogWrite("Error:name is not String",true);
              continue;
            }
            LogWrite(msg2,false);
          }
        }
      }

      if(!ret && cookie){
        Cookie[] cookies =req.getCookies();
        if( cookies != null ){
          int length=cookies.length;
          LogWrite("Cookies is",false);
          for (int i = 0; i < length ; i++) {
            name=cookies[i].getName();
            if(IsName){
              value=name;
            }else{
              value=cookies[i].getValue();
            }
            if(0 < value.length()){
              if(isAttack(value)){
                LogWrite("Hit =" + name);
                ret=true;
                break;
              }else{
                msg2="safe=" + name;
              }
            }else{
              msg2="safe(nullData)=" + name;
            }
            LogWrite(msg2,false);
          }
        }
      }

      if(!ret && mime){
        s = getMIMEBodyHako();
        if( s != null && 0 < s.length){
          LogWrite("MIME is",false);
          for (String target : s){
            name="";
            value="";
            values=null;

            // Each part is split at its first blank line. The header block is used as the name,
            // and the rest as the value.
            values=target.split("\n\n",2);
            name=values[0];
            if(IsName){
              value=name;
            }else{
              if(1 < values.length){
                value=values[1];
              }
            }

            if(0 < value.length()){
              // Line breaks, spaces and tabs are removed before matching, so a pattern sees the
              // content as one unbroken string.
              value=value.replaceAll("\r","");
              value=value.replaceAll("\n","");
              value=value.replaceAll(" ","");
              value=value.replaceAll("\t","");
              if(isAttack(value)){
                LogWrite("Hit =" + name);
                ret=true;
                break;
              }else{
                msg2="safe=" + name;
              }
            }else{
              msg2="safe(nullData)=" + name;
            }
            LogWrite(msg2,false);
           }
        }
      }
    }

    return ret;
  }


  /**
   * Splits the body on the literal boundary and keeps each piece that is not empty or "--" once
   * whitespace is stripped. A first pass counts the pieces and a second fills the array. Example:
   * "--b\nh\n\nv\n--b--" becomes "--bh\n\nv\n--b--" and splits to ["", "h\n\nv\n", "--"], keeping
   * only "h\n\nv\n". Returns null when the body or the boundary is empty.
   */
  public String[] getMIMEBodyHako(){
    String ret[]=null;
    String str=getMIMEBody().replaceAll("\r","");
    String s[]=null;
    int t=0;

    if( 0 < str.length() && 0 < MIMEboundary.length()){
      // The newline after each boundary is dropped so that each piece begins directly with its
      // headers.
      str = str.replace( MIMEboundary + "\n" , MIMEboundary );
      s=str.split( Pattern.quote(MIMEboundary) );

      for(String ss : s){
        ss = ss.replaceAll("\r","");
        ss = ss.replaceAll("\n","");
        ss = ss.replaceAll("\t","");
        ss = ss.trim();
        if(0 < ss.length() && !(ss.equals("--"))){
          t++;
        }
      }
      ret = new String[t];

      t=0;
      for(int i = 0; i < s.length; i++){
        String ss = s[i];
        ss = ss.replaceAll("\r","");
        ss = ss.replaceAll("\n","");
        ss = ss.replaceAll("\t","");
        ss = ss.trim();
        if(0 < ss.length() && !(ss.equals("--"))){
          if(t<ret.length){
            ret[t]=s[i];
            t++;
          }else{
            break;
          }
        }
      }
    }
    return ret;
  }

  public String getMIMEBody(){
    String ret="";
    try{
      // isMime also sets the boundary, and a body that is not multipart returns "" without being
      // drained.
      if(isMime()){
        req=createFakeHttpServletRequest();
        ret=fhsrw.fhsr.getString();
      }
    }catch(Exception e){
      System.out.println(myCommon.getPackName() + ":" +e.toString());
    }
    return ret;
  }

  public String GetPattern(){
    String ret=null;
    if( pattern != null ){
      ret=pattern.pattern();
    }
    return ret;
  }
  public void SetPatternObj(Pattern p){ pattern=p;}
  /**
   * An invalid expression throws PatternSyntaxException and leaves the previous pattern in place.
   */
  public void SetPattern(String c){ pattern=Pattern.compile(c);}
  /**
   * Recompiles with this flag added to the pattern's own flags. A pattern must already be
   * set.
   */
  public void SetPatternUnicodeCase(){ pattern=Pattern.compile(pattern.pattern() ,pattern.flags() | Pattern.UNICODE_CASE);}
  /**
   * Adds case-insensitive matching to the current flags in the same way; a pattern must already be
   * set.
   */
  public void SetPatternCaseInsensitive(){ pattern=Pattern.compile(pattern.pattern() ,pattern.flags() | Pattern.CASE_INSENSITIVE);}

  public void SetRetUrl(String url){returl=url;}
}
