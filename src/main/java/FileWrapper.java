/*
 * Mutable File holder shared with FakeHttpServletRequest: a temp directory before the body is
 * read, then the body file or null.
 */
import java.io.File;

public class FileWrapper {
  public File tempFile = null;
}
