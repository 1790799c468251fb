/*
 * Wraps a servlet request so that its body can be read more than once. The first call to getBytes,
 * getString, getInputStream or getReader runs getStream. getStream copies the parameters into a
 * table and drains the body, either into memory or, when the shared FileWrapper's tempFile names a
 * directory, into a temp file created in that directory. Later calls replay the body from that
 * copy, and once it exists the parameter getters answer from the table instead of the wrapped
 * request. The FileWrapper is shared with the caller, so tempFile moves from the directory to the
 * created file, or to null after a failure.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class FakeHttpServletRequest extends HttpServletRequestWrapper {

  /**
   * Serves first as the 4 KB read buffer and then, in memory mode, as the whole body; the
   * accessors look at it only while tempFile is null.
   */
  byte[] buf=null;
  /**
   * Parameter snapshot filled by getStream; it is null until the body has been drained.
   */
  Hashtable<String,String[]> interHashtable;
  FileWrapper myFileWrapper;
  /**
   * Used by getString and getReader to decode the in-memory body; a null value becomes UTF-8.
   */
  String charset;

  public  FakeHttpServletRequest(HttpServletRequest req
    ,FileWrapper tempFileWrapper ) {
    // The request's own encoding may be null, in which case the other constructor falls back to
    // UTF-8.
    this(req, tempFileWrapper, req.getCharacterEncoding());
  }

  public  FakeHttpServletRequest(HttpServletRequest req
    ,FileWrapper tempFileWrapper ,String charset ) {
    super(req);
    buf=null;
    interHashtable = null;
    myFileWrapper = null;
    doStream=false;
    this.charset=charset;
    if(this.charset == null) this.charset="UTF-8";
    myFileWrapper=tempFileWrapper;
  }

  /**
   * Set once the body has been drained; it switches the parameter getters to interHashtable.
   */
  Boolean doStream=false;
  public Boolean isAccessStream(){ return doStream;}


  /**
   * Runs its work only once per wrapper, since the doStream check makes repeat calls return at
   * once.
   */
  private void getStream(){
    if(!doStream){
      doStream=true;
      interHashtable = new Hashtable<String,String[]>();
      // The parameters are copied before the body is read, because a container parses form
      // parameters from the body and could not do so once it is drained.
      interHashtable.putAll(super.getParameterMap());

      final int maxBufSize = 4*1024;
      final int endOfStream = -1;
      buf = new byte[maxBufSize];

      if(myFileWrapper.tempFile == null){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {

          ServletInputStream sis = super.getInputStream();
          int readData=0;
          while(endOfStream != (readData=sis.read(buf,0,maxBufSize))){
            baos.write(buf,0,readData);
          }
          sis.close();
          sis = null;
        }catch(Exception e){baos.reset();}

        // Leaves buf null when the body was empty or could not be read whole, which getBytes,
        // getString and the stream accessors treat as "no body".
        buf = null;
        if(0<baos.size()){
          buf = baos.toByteArray();
          try {
            baos.close();
          }catch(Exception e){}
        }

        baos = null;

      }else{
        FileOutputStream fos = null;
        try {
          // createTempFile uses the current tempFile as its directory, then replaces that field
          // with the new file; from here on tempFile names the body file.
          myFileWrapper.tempFile = File.createTempFile("sServletFilterScript", ".tmp",myFileWrapper.tempFile);
          fos = new FileOutputStream(myFileWrapper.tempFile);

          ServletInputStream sis = super.getInputStream();
          int readData=0;
          while(endOfStream != (readData=sis.read(buf,0,maxBufSize))){
            fos.write(buf,0,readData);
          }

          sis.close();
          sis = null;
          fos.flush();
          fos.close();
          fos = null;
        }catch(Exception e){
          try {
            if(fos != null) fos.close();
            // isFile is false while tempFile is still the directory, so only a created body file
            // is deleted.
            if(myFileWrapper.tempFile.isFile()) myFileWrapper.tempFile.delete();
          }catch(Exception ee){}
          // After a failure tempFile is null again. When the file could not be opened, nothing was
          // read yet and the body is buffered in memory instead; otherwise there is no body.
          myFileWrapper.tempFile = null;
          buf = null;
          // doStream is reset because otherwise the recursive call would return at once; the retry
          // takes the memory branch since tempFile is now null.
          if(fos == null){ doStream=false; getStream(); }
        }
      }
    }
  }

  /**
   * In memory mode returns the shared buffer itself, not a copy. In file mode it reads the file
   * into a new array sized to the file length. Returns null when there is no body or the file
   * cannot be read.
   */
  public byte[] getBytes(){
    getStream();
    if(myFileWrapper.tempFile == null){
      return buf;
    }else{
      try{
        FileInputStream fis = new FileInputStream( myFileWrapper.tempFile );
        byte[] byteData = new byte[(int)myFileWrapper.tempFile.length()];
        fis.read( byteData ,0 ,(int)myFileWrapper.tempFile.length() );
        fis.close();
        return byteData;
      }catch(Exception e){
        return null;
      }
    }
  }

  public String getString(){
    getStream();
    String ret="";
    try{
      // A null body makes the String constructor throw, so an empty or unreadable body yields "",
      // as does an unknown charset.
      ret=new String(getBytes(), charset);
    }catch(Exception e){
      ret="";
    }

    return ret;
  }

  /* 再定義 */

  public Map getParameterMap(){
    Map map=null;
    // Before the body has been drained the wrapped request answers, so parameter calls never
    // trigger a read on their own.
    if(doStream){
      map=interHashtable;
    }else{
      map=super.getParameterMap();
    }
    return map;
  }

  public Enumeration getParameterNames(){
    Enumeration en=null;
    if(doStream){
      en=interHashtable.keys();
    }else{
      en=super.getParameterNames();
    }
    return en;
  }


  /**
   * Returns the first value, or null when the name is absent.
   */
  public String getParameter(String name){
    String[] s=null;
    String ret=null;
    s=getParameterValues(name);
    if(s!=null) ret=s[0];

    return ret;
  }

  public String[] getParameterValues(String name){
    String[] ret=null;
    if(doStream){
      ret=interHashtable.get(name);
    }else{
      ret=super.getParameterValues(name);
    }
    return ret;
  }

  /**
   * Each call opens a fresh stream over the same copy, so the body can be read again from the
   * start. In memory mode with no body it throws IOException.
   */
  public ServletInputStream getInputStream() throws IOException {
    getStream();
    MemoryInputStream mis=null;
    if(myFileWrapper.tempFile == null){
      if(buf!=null){
        mis=new MemoryInputStream(buf);
      }else{
        throw new IOException();
      }
    }else{
        mis=new MemoryInputStream(myFileWrapper.tempFile);
    }
    return mis;
  }

  public BufferedReader getReader() throws IOException {
    getStream();
    BufferedReader br=null;
    if(myFileWrapper.tempFile == null){
      if(buf!=null){
        StringReader sr=new StringReader(getString());
        br=new BufferedReader(sr);
      }else{
        throw new IOException();
      }
    }else{
      // FileReader decodes with the platform default charset, whereas the memory branch decodes
      // with charset.
      FileReader fr=new FileReader(myFileWrapper.tempFile);
      br=new BufferedReader(fr);
    }

    return br;
  }

}
