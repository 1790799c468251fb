/*
 * Tests the helpers on their own, without a server: CSV escaping, charset lookup, line reading,
 * attack matching with repeated URL decoding, multipart splitting and an empty body. request
 * builds an HttpServletRequest from a dynamic proxy, and retclass wraps it with utf-8, fresh
 * wrappers and the shared log.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The rules the jobs rest on.
 */
public class RulesTest {
  final common log = new common(null, "RulesTest", "", false);

  /** A request with no parameters that answers every header with contentType. */
  static HttpServletRequest request(String contentType, String body) {
    // Every header name answers contentType, so a Content-Type lookup sees it. Each call returns a
    // new empty parameter map or a new stream over the body bytes, and every other method answers
    // null.
    return (HttpServletRequest) Proxy.newProxyInstance(RulesTest.class.getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getHeader": return contentType;
            case "getParameterMap": return new HashMap<String, String[]>();
            case "getInputStream": return new MemoryInputStream(body.getBytes(StandardCharsets.UTF_8));
            default: return null;
          }
        });
  }

  retclass retclass(HttpServletRequest request) {
    return new retclass(request, "utf-8", false, new FakeHttpServletRequestWrapper(), new FileWrapper(), log);
  }

  @Test public void csvEscapeQuotesOnlyWhenNeeded() {
    assertEquals("plain", common.csvEscape("plain"));
    assertEquals("\",\"", common.csvEscape(","));
    assertEquals("\"say \"\"hi\"\"\"", common.csvEscape("say \"hi\""));
    // A backslash, CR and LF are written as the escapes \\, \r and \n, and the whole value is then
    // quoted.
    assertEquals("\"a\\\\\\r\\nb\"", common.csvEscape("a\\\r\nb"));
  }

  @Test public void getCharsetGivesDefaultForUnknownOrNull() {
    // A known charset name is returned as given, while an unknown name or null gives the default.
    assertEquals("ISO-8859-1", log.getCharset("ISO-8859-1", "utf-8"));
    assertEquals("utf-8", log.getCharset("no-such-charset", "utf-8"));
    assertEquals("utf-8", log.getCharset(null, "utf-8"));
  }

  /**
   * The first read stops after "\n" (3 bytes), the second at maxLine 1 ("c"), and the third at the
   * end of the stream ("d"); after that, -1 is returned.
   */
  @Test public void readLineStopsAfterNewlineOrMaxLine() throws IOException {
    MemoryInputStream in = new MemoryInputStream("ab\ncd".getBytes(StandardCharsets.UTF_8));
    byte[] b = new byte[8];
    assertEquals(3, in.readLine(b, 0, 8));
    assertEquals("ab\n", new String(b, 0, 3, StandardCharsets.UTF_8));
    assertEquals(1, in.readLine(b, 0, 1));
    assertEquals(1, in.readLine(b, 0, 8));
    assertEquals(-1, in.readLine(b, 0, 8));
  }

  @Test public void isAttackDecodesAtMostDecodeCountTimes() {
    retclass r = retclass(null);
    r.SetPattern("<");
    r.SetDecodeCount(2);
    // "%25253C" decodes to "%253C", then "%3C", then "<", so only three rounds reach the pattern.
    assertFalse(r.isAttack("%25253C"));
    r.SetDecodeCount(3);
    assertTrue(r.isAttack("%25253C"));
    // A string without '%' is not decoded, so its '+' never becomes a space.
    r.SetPattern(" ");
    assertFalse(r.isAttack("a+b"));
    assertTrue(r.isAttack("a+b%21"));
  }

  @Test public void mimePartsLeaveOutBlankPreambleAndClosingDashes() {
    // The boundary parameter is found in any case, the blank preamble and closing "--" are
    // dropped, and CRLF becomes "\n". Without a boundary the result is null, and a quoted boundary
    // is unquoted.
    retclass r = retclass(request("multipart/form-data; BOUNDARY=xyz", "\r\n--xyz\r\nname=\"a\"\r\n\r\none\r\n"
        + "--xyz\r\nname=\"b\"\r\n\r\ntwo\r\n--xyz--\r\n"));
    assertArrayEquals(new String[] {"name=\"a\"\n\none\n", "name=\"b\"\n\ntwo\n"}, r.getMIMEBodyHako());
    assertNull(retclass(request("multipart/form-data", "--xyz\r\n\r\none\r\n--xyz--\r\n")).getMIMEBodyHako());
    assertArrayEquals(new String[] {"name=\"a\"\n\none\n"}, retclass(request("multipart/form-data; boundary=\"=x=\"",
        "--=x=\r\nname=\"a\"\r\n\r\none\r\n--=x=--\r\n")).getMIMEBodyHako());
  }

  @Test public void emptyBodyGivesEmptyStringAndNoStream() {
    // An empty body gives "" but no stream, which is why StandInApplication reads the body only
    // when the content length is above zero.
    FakeHttpServletRequest request = new FakeHttpServletRequest(request("text/plain", ""), new FileWrapper(), "utf-8");
    assertEquals("", request.getString());
    assertThrows(IOException.class, request::getInputStream);
  }
}
