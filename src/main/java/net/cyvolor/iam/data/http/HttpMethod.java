/*
 * Maps a method name to its constant regardless of case, so "get" gives GET, and null or an
 * unknown name gives null.
 */
package net.cyvolor.iam.data.http;

public enum HttpMethod
{
  OPTIONS,
  GET,
  HEAD,
  POST,
  PUT,
  DELETE,
  TRACE;

  public static HttpMethod fromString(final String pMethodName)
  {
    HttpMethod wHttpMethod = null;
    if (pMethodName != null)
    {
      for (final HttpMethod wCandidate : HttpMethod.values())
      {
        if (wCandidate.toString().equalsIgnoreCase(pMethodName))
        {
          wHttpMethod = wCandidate;
          break;
        }
      }
    }
    return wHttpMethod;
  }
}
