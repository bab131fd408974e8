/*
 * Holds a token made of a JSON header string, a payload and a Base64 HMAC signature over
 * "header.payload". A sender builds it with a payload, calls buildSignature, then toJson. A
 * receiver calls fromJson, which restores the parsed header, then isValidJwt with the shared key.
 */
package http2client.myfish.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public class Jwt
{
  String header;

  /**
   * Transient, so Gson skips it when writing; fromJson rebuilds it from the header string.
   */
  transient JwtHeader _hdr;
  String payload;
  String sig;

  private static final int _SECRET_KEY_MIN_LEN = 9;

  public Jwt(String pl)
  {
    this(HmacAlgorithms.HMAC_SHA_1.getName(), pl);
  }

  public Jwt(String algorithm, String pl)
  {
    _hdr = new JwtHeader(algorithm);
    header = _hdr.toJson();

    payload = pl;
  }

  public String getPayload()
  {
    return payload;
  }

  public boolean isValidJwt(byte[] secret_key)
  {
    if(_hdr == null || sig == null
       || !HmacAlgorithms.HMAC_SHA_1.getName().equals(_hdr.getAlgorithm())) return false;
    // The signature covers "header.payload" and must be HMAC-SHA1; a header naming another
    // algorithm is refused
    String recal_sig = Base64.encodeBase64String(
      new HmacUtils(HmacAlgorithms.HMAC_SHA_1, secret_key).hmac(header+"."+payload));
    if(MessageDigest.isEqual(recal_sig.getBytes(StandardCharsets.UTF_8),
                             sig.getBytes(StandardCharsets.UTF_8))) return true;

    return false;
  }
  public void buildSignature(String secret_key)
  {
    // A key under nine characters, such as "abc", is refused and any earlier signature is kept.
    if(secret_key == null || secret_key.length() < _SECRET_KEY_MIN_LEN)
    {
      System.out.println("Jwt - buildSignature - Invalid secret key !");
      return;
    }

    if(_hdr == null)
    {
      _hdr = new JwtHeader();
      header = _hdr.toJson();
    }

    sig = Base64.encodeBase64String(
      new HmacUtils(_hdr.getAlgorithm(), secret_key).hmac(header+"."+payload));
  }

  public String toJson()
  {
    // With no signature, for example after buildSignature refused its key, an empty string is
    // returned.
    if(sig == null || sig.length() == 0)
    {
      System.out.println("Jwt - toJson - Invalid signature !");
      return "";
    }
    return JsonHelper.toJson(this);
  }

  public static Jwt fromJson(String json)
  {
    Jwt jwt = null;
    try
    {
      jwt = JsonHelper.fromJson(json, Jwt.class);
      // If the outer parse throws, jwt stays null; a header that fails to parse leaves _hdr null,
      // which isValidJwt rejects.
      jwt._hdr = JwtHeader.fromJson(jwt.header);
    }
    catch(Exception ex)
    {
      System.out.println("Bad json: "+json);
      System.out.println("Parse json exception: " + ex);
    }

    return jwt;
  }
}
