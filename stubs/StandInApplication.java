import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the web application the filter sits in front of (the user's own application). It
 * answers with every request parameter and with the body it reads again, so one can see what the
 * filter hands down the chain.
 */
@WebServlet("/app")
public class StandInApplication extends HttpServlet {
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    resp.setContentType("text/plain;charset=utf-8");
    PrintWriter out = resp.getWriter();
    for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
      out.println(e.getKey() + "=" + String.join(",", e.getValue()));
    }
    // The buffered request throws for an empty in-memory body, so the body is read only when the
    // request has one.
    if (0 < req.getContentLength()) {
      out.print(new String(req.getInputStream().readAllBytes(), "utf-8"));
    }
  }
}
