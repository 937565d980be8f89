/*
 * Small wrappers around org.json that log errors instead of throwing. getTypedValue reads a member
 * and converts it to a requested type, turning JSON arrays, or strings holding JSON array text,
 * into ArrayList collections.
 */
package net.cyvolor.iam.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper
{
  private static final String TAG = JsonHelper.class.getName();

  public void putValue(final JSONObject pJsonObject, final String pMemberName, final Object pValue)
  {
    try
    {
      pJsonObject.put(pMemberName, pValue);
    }
    catch (JSONException e)
    {
      Log.e(TAG, "Could not set JSON value.", e);
    }
  }

  public <T> T getValue(final JSONObject pJsonObject, final String pMemberName, final T pType)
  {
    if (pType == null)
    {
      return (T) pJsonObject.opt(pMemberName);
    }
    return pType;
  }

  public <T> T getTypedValue(final JSONObject pJsonObject, final String pMemberName, final T pDefault, final Class<T> pType)
  {
    T wReturn = pDefault;
    try
    {
      // A non-null default is returned as is, without looking at the JSON.
      if (wReturn == null)
      {
        Object wValue = pJsonObject.opt(pMemberName);
        if (!pType.isAssignableFrom(wValue.getClass()))
        {
          // Example: the member "[1,2]", stored as a string and requested as List.class, parses
          // into an ArrayList holding 1 and 2.
          if (wValue instanceof String)
          {
            wValue = parseStringAs((String) wValue, pType);
          }
          else if (wValue instanceof JSONArray)
          {
            wValue = toCollection((JSONArray) wValue, pType);
          }
          else
          {
            // Falls back to pDefault, which is null on this path.
            wValue = pDefault;
          }
        }
        wReturn = (T) wValue;
      }
    }
    catch (Exception ex)
    {
      // Any failure, such as an array requested as a non-collection type, is logged, and the
      // default is returned.
      Log.e(TAG, "Could not get JSON value.", ex);
    }
    return wReturn;
  }

  private <T> T parseStringAs(final String pJsonString, final Class<T> pType) throws JSONException
  {
    return toCollection(new JSONArray(pJsonString), pType);
  }

  private <T> T toCollection(final JSONArray pJSONArray, final Class<T> pCollectionClass)
  {
    if (!Collection.class.isAssignableFrom(pCollectionClass))
    {
      // Only collection types can receive array contents; any other type throws here, and
      // getTypedValue logs the exception.
      throw new ClassCastException("Could not convert JSON [" + pJSONArray.toString() + "] to type [" + pCollectionClass.getName() + "]");
    }
    final Collection<Object> wCollection = new ArrayList<Object>(pJSONArray.length() << 1);
    for (int wIndex = 0; wIndex < pJSONArray.length(); wIndex++)
    {
      wCollection.add(pJSONArray.opt(wIndex));
    }
    return (T) wCollection;
  }
}
