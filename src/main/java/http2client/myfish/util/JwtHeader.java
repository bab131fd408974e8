/*
 * Carries the signing algorithm name, which defaults to HMAC-SHA1, and round-trips it as JSON such
 * as {"alg":"HmacSHA1"} for the Jwt header string.
 */
package http2client.myfish.util;

import org.apache.commons.codec.digest.HmacAlgorithms;

public class JwtHeader
{
  String alg;

  public JwtHeader()
  {
    this.alg = HmacAlgorithms.HMAC_SHA_1.getName();
  }

  public JwtHeader(String alg_name)
  {
    this.alg = alg_name;
  }

  public String getAlgorithm()
  {
    return alg;
  }

  /**
   * Returns null, after printing the input, when the text cannot be parsed.
   */
  public static JwtHeader fromJson(String json)
  {
    JwtHeader hdr = null;
    try
    {
      hdr = JsonHelper.fromJson(json, JwtHeader.class);
    }
    catch(Exception ex)
    {
      System.out.println("Bad json: "+json);
      System.out.println("Parse json exception: " + ex);
    }

    return hdr;
  }
  public String toJson()
  {
    return JsonHelper.toJson(this);
  }
}
