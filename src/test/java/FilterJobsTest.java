/*
 * Runs sServletFilterScript end to end in an embedded Jetty server on the loopback address, placed
 * in front of StandInApplication, which echoes every parameter line and then the body it reads.
 * start builds a fresh server each time it is called and stops the previous one first, so one test
 * can restart the filter with new settings; the @After stop shuts down the last server. Each test
 * writes scripts with script, sends requests through send, and checks the echoed response and the
 * lines that log() reads from the day's log file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job: the filter runs in an embedded Jetty in front of the stand-in application, and
 * real requests go to localhost.
 */
public class FilterJobsTest {
  /**
   * Holds the log file, scripts and temp folders, and is emptied after each test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  final HttpClient client = HttpClient.newHttpClient();
  Server server;
  String app;

  /** Starts the filter with LogFilePath in the temp folder and the given name, value pairs. */
  void start(String... params) throws Exception {
    stop();
    // Port 0 lets the system choose a free port, which the last line of start reads back into app.
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    ServletContextHandler context = new ServletContextHandler();
    FilterHolder filter = context.addFilter(sServletFilterScript.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    filter.setInitParameter("LogFilePath", new File(tmp.getRoot(), "log").getPath());
    // Parameters are read as name, value pairs, so params must hold an even number of strings.
    for (int i = 0; i < params.length; i += 2) filter.setInitParameter(params[i], params[i + 1]);
    context.addServlet(StandInApplication.class, "/app");
    server.setHandler(context);
    server.start();
    app = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/app";
  }

  @After public void stop() throws Exception {
    if (server != null) server.stop();
  }

  /**
   * Creates parent folders first, so nested paths such as "all/sub/b.js" work; the returned path
   * is passed as ScriptFilePath.
   */
  String script(String path, String code) throws Exception {
    File f = new File(tmp.getRoot(), path);
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), code);
    return f.getPath();
  }

  HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  HttpRequest.Builder get(String query) {
    return HttpRequest.newBuilder(URI.create(app + "?" + query));
  }

  HttpRequest.Builder post(String query, String contentType, String body) {
    return get(query).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
  }

  /**
   * Builds a single-part body with boundary xyz, CRLF line ends and the closing "--xyz--"
   * delimiter.
   */
  HttpRequest.Builder multipart(String query, String name, String value) {
    return post(query, "multipart/form-data; boundary=xyz", "--xyz\r\nContent-Disposition: form-data; name=\"" + name
        + "\"\r\n\r\n" + value + "\r\n--xyz--\r\n");
  }

  /**
   * The filter writes to LogFilePath with today's ISO date inserted, as "log.<date>.log".
   */
  String log() throws Exception {
    return Files.readString(new File(tmp.getRoot(), "log." + LocalDate.now() + ".log").toPath());
  }

  /**
   * A missing script path still lets the request through, and the defaults ScriptEngine js and
   * MIMECharset utf-8 are logged; with no script, no Status line appears.
   */
  @Test public void startReadsSettingsAndFallsBackWhenPathsAreMissing() throws Exception {
    start("ScriptFilePath", new File(tmp.getRoot(), "missing").getPath());
    assertEquals("a=1\nthe body", send(post("a=1", "text/plain", "the body")).body());
    String log = log();
    assertTrue(log.contains("init:ScriptEngine is js\n") && log.contains("init:MIMECharset is utf-8\n"));
    assertTrue(log.contains("init:Error:ScriptFile/Directory not find "));
    assertFalse(log.contains("Status:"));

    // A TempDirectory that is a file is logged as an error and left as it is, while the request is
    // still buffered.
    File notDirectory = tmp.newFile("notDirectory");
    start("ScriptFilePath", script("read.js", "jObj.getHttpServletRequest().getString();"),
        "TempDirectory", notDirectory.getPath());
    assertEquals("a=1\nthe body", send(post("a=1", "text/plain", "the body")).body());
    assertTrue(log().contains("init:Error,TempDir(" + notDirectory.getAbsolutePath() + ") is not found or is not directory"));
    assertTrue(log().contains("Status:FakeHttpServletRequest created") && notDirectory.isFile());
  }

  /**
   * An empty body shows that the application never ran after the script's redirect.
   */
  @Test public void scriptRedirectEndsTheRequest() throws Exception {
    start("ScriptFilePath", script("redirect.js", "jObj.SetRetUrl('http://localhost/blocked');"));
    HttpResponse<String> response = send(get("a=1"));
    assertEquals(302, response.statusCode());
    assertEquals("http://localhost/blocked", response.headers().firstValue("Location").get());
    assertEquals("", response.body());
  }

  /**
   * Each check matches a pattern against names or values, and the three flags select query
   * parameters, cookies or multipart parts. '<' misses at first because the container decodes
   * d=%253C only once, to %3C; after SetDecodeCount(1), that value decodes to '<' and matches.
   * 'up' misses U=UP until the pattern is made case-insensitive, and the call with no pattern then
   * matches using 'up'.
   */
  @Test public void attackChecksHitParametersCookiesAndParts() throws Exception {
    start("ScriptFilePath", script("check.js", "var r = ["
        + "jObj.CheckRegexValue('pv', true, false, false), jObj.CheckRegexName('pn', true, false, false),"
        + "jObj.CheckRegexValue('cv', false, true, false), jObj.CheckRegexName('cn', false, true, false),"
        + "jObj.CheckRegexValue('mv', false, false, true), jObj.CheckRegexName('mn', false, false, true),"
        + "jObj.CheckRegexValue('<', true, false, false)];"
        + "jObj.SetDecodeCount(1); r.push(jObj.CheckRegexValue('<', true, false, false));"
        + "r.push(jObj.CheckRegexValue('up', true, false, false));"
        + "jObj.SetPatternCaseInsensitive(); r.push(jObj.CheckRegexValue(true, false, false));"
        + "jObj.LogWrite('checks=' + r.join(','));"));
    send(multipart("pn=pv&d=%253C&u=UP", "mn", "mv").header("Cookie", "cn=cv"));
    // The second request matches nothing, so all ten checks are false.
    send(multipart("a=b", "x", "y").header("Cookie", "c=d"));
    String log = log();
    assertTrue(log.contains("(FromScript)checks=true,true,true,true,true,true,false,true,false,true\n"));
    assertTrue(log.contains("(FromScript)checks=false,false,false,false,false,false,false,false,false,false\n"));
  }

  @Test public void applicationReadsTheBodyAgainAfterTheScript() throws Exception {
    String read = script("read.js", "var r = jObj.getHttpServletRequest(); jObj.LogWrite('read=' + r.getString());"
        + "r.getParameterMap().put('added', Java.to(['x'], 'java.lang.String[]'));");
    File temp = tmp.newFolder("temp");
    // An empty TempDirectory keeps the body in memory, while the temp folder spools it to a file
    // named sServletFilterScript. In both runs, the parameter added by the script and the body
    // read by the script reach the application.
    for (String tempDirectory : new String[] {"", temp.getPath()}) {
      start("ScriptFilePath", read, "TempDirectory", tempDirectory);
      String body = send(post("a=1", "text/plain", "the body")).body();
      assertTrue(body, body.contains("a=1\n") && body.contains("added=x\n") && body.endsWith("\nthe body"));
    }
    assertTrue(log().contains("(FromScript)read=the body\n"));
    assertTrue(log().contains("Status:Delete tempFile " + new File(temp, "sServletFilterScript").getAbsolutePath()));
    // The spooled file is deleted once the request ends.
    assertEquals(0, temp.list().length);
    // A temp folder that is gone after start leaves the body in memory.
    assertTrue(temp.delete() && send(post("a=1", "text/plain", "the body")).body().endsWith("\nthe body"));
  }

  /**
   * Scripts in subfolders run too, and files whose extension is listed in ScriptExcludedExtentions
   * are skipped. A script that does not parse is logged as a Script Error without stopping the
   * request.
   */
  @Test public void everyScriptInTheFolderRunsUntilOneBreaks() throws Exception {
    script("all/a.js", "jObj.LogWrite('ran a');");
    script("all/sub/b.js", "jObj.LogWrite('ran b');");
    script("all/c.bak", "jObj.LogWrite('ran c');");
    script("all/d.js", "this is not ( script");
    start("ScriptFilePath", new File(tmp.getRoot(), "all").getPath(), "ScriptExcludedExtentions", ".txt,.bak");
    assertEquals("a=1\n", send(get("a=1")).body());
    String log = log();
    assertTrue(log.contains("(FromScript)ran a") && log.contains("(FromScript)ran b") && log.contains("Script Error:"));
    assertFalse(log.contains("ran c"));

    for (String name : new String[] {"x", "y", "z"}) script("break/" + name + ".js", "jObj.LogWrite('broke'); jObj.dobreak = true;");
    start("ScriptFilePath", new File(tmp.getRoot(), "break").getPath());
    send(get("a=1"));
    // Two pieces mean exactly one "broke", so setting dobreak in the first script stops the other
    // two.
    assertEquals(2, log().split("\\(FromScript\\)broke").length);
  }

  /**
   * LogHeaderName headers are logged as CSV, so "1,2" is quoted and the absent X-B is empty.
   * IsDebug "FALSE" turns debug off, which hides Status lines and LogWrite calls passed false.
   * IsServerSig adds the X-ServletFilter response header.
   */
  @Test public void logsNamedHeadersAndAddsSignature() throws Exception {
    start("ScriptFilePath", script("quiet.js", "jObj.LogWrite('quiet', false);"),
        "LogHeaderName", "X-A,X-B", "IsDebug", "FALSE", "IsServerSig", "true");
    HttpResponse<String> response = send(get("a=1").header("X-A", "1,2"));
    assertEquals("sServletFilterScript13", response.headers().firstValue("X-ServletFilter").get());
    String log = log();
    assertTrue(log.contains(",Infomation:\"X-A=1,2\",X-B=\n") && log.contains("init:DebugMode is false\n"));
    assertFalse(log.contains("Status:") || log.contains("(FromScript)quiet"));
  }
}
