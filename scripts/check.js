// Redirects a request whose parameter, cookie or multipart part looks like an attack.
if (jObj.CheckRegexValue("(?i)<script|union\\s+select", true, true, true)) {
  jObj.SetRetUrl("http://www.example.com/");
}
