/**
 * Holds the FakeHttpServletRequest that retclass creates lazily, so the holder's owner can reach
 * it.
 */
public class FakeHttpServletRequestWrapper {
  public FakeHttpServletRequest fhsr=null;
}
