/*
 * Static helpers that route every JSON conversion through one shared Gson instance.
 */
package http2client.myfish.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class JsonHelper
{
  private static final Gson _GSON = new Gson();

  public static String toJson(Object obj)
  {
    return _GSON.toJson(obj);
  }

  /**
   * Fails unless obj serializes to a JSON object rather than an array or primitive.
   */
  public static JsonObject toJsonObject(Object obj)
  {
    return _GSON.toJsonTree(obj).getAsJsonObject();
  }

  public static <T> T fromJson(String json, Class<T> clazz)
  {
    return _GSON.fromJson(json, clazz);
  }
}
