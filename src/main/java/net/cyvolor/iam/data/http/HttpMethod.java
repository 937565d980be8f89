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
      for (final HttpMethod wHttpMethod2 : HttpMethod.values())
      {
        if (wHttpMethod2.toString().equalsIgnoreCase(pMethodName))
        {
          wHttpMethod = wHttpMethod2;
          break;
        }
      }
    }
    return wHttpMethod;
  }
}
