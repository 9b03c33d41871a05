/*
 * Builds an encrypted account-deletion request body and supplies the AES-CTR, Base64, XOR and date
 * helpers it uses. The payload method formats the request timestamp as a GMT date string and XORs
 * the caller's key with that string to get the AES key. It then serializes the request fields to
 * JSON, encrypts them under a fresh random IV, and returns a plaintext JSON wrapper that holds the
 * game id, the Base64 IV and the Base64 ciphertext. The static debugLog flag is shared by every
 * instance.
 */
package com.calranor.privacycore;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptionHelper
{
  private static final String CipherAlgorithm = "AES";
  /**
   * CTR is a stream mode, so the ciphertext is exactly as long as the UTF-8 plaintext and no
   * padding is added; the IV must be 16 bytes, the AES block size.
   */
  private static final String CipherTransformation = "AES/CTR/NoPadding";

  /**
   * Static but set through the instance method SetDebugLog, so one call changes logging for all
   * instances; it starts false.
   */
  private static boolean debugLog;

  // CTOR

  public EncryptionHelper()
  {
    Logger.logVerbose(debugLog, "[EncryptionHelper] ctor");
    System.loadLibrary("MxPrivacyCore");
  }

  // PUBLIC

  public static String ConvertToRfc7231() {
    return ConvertToRfc7231(Calendar.getInstance().getTime());
  }

  public static String CreateHoustonDeleteAccountRequestPayload(
      int gameId,
      String key,
      long requestTimestampSeconds,
      String houstonAppId,
      String houstonIdType,
      String houstonId,
      boolean isTest) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException
  {
    return CreateHoustonDeleteAccountRequestPayload(gameId, key, requestTimestampSeconds, houstonAppId, houstonIdType, houstonId, isTest, null, null);
  }

  public static String Decrypt(
      byte[] iv,
      String key,
      byte[] encryptedData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    // Each key char becomes one byte, so the key string's length sets the AES key size: 16, 24 or
    // 32 chars, or init throws InvalidKeyException.
    byte[] keyBytes = key.getBytes(StandardCharsets.US_ASCII);

    Cipher cipher = Cipher.getInstance(CipherTransformation);
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, CipherAlgorithm), new IvParameterSpec(iv));
    byte[] decryptedBytes = cipher.doFinal(encryptedData);
    // CTR has no integrity check, so a wrong key or IV does not throw here; it yields wrong bytes
    // that are then decoded as UTF-8.
    return new String(decryptedBytes, StandardCharsets.UTF_8);
  }

  public static byte[] Encrypt(
      byte[] iv,
      String key,
      String data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    byte[] keyBytes = key.getBytes(StandardCharsets.US_ASCII);
    byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);

    Cipher cipher = Cipher.getInstance(CipherTransformation);
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, CipherAlgorithm), new IvParameterSpec(iv));
    return cipher.doFinal(dataBytes);
  }

  public static byte[] FromBase64(String base64)
  {
    return Base64.decode(base64.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  public static String ToBase64(byte[] input)
  {
    return Base64.encodeToString(input, Base64.NO_WRAP);
  }

  /**
   * The result has inputA's length and reuses inputB cyclically; an empty inputA gives an empty
   * string, while an empty inputB with a non-empty inputA makes i % bLen throw
   * ArithmeticException.
   */
  public static String XorStrings(String inputA, String inputB) {
    final char[] a = inputA.toCharArray();
    final char[] b = inputB.toCharArray();
    final int aLen = a.length;
    final int bLen = b.length;
    final char[] out = new char[aLen];

    for (int i = 0; i < aLen; i++)
    {
      // XOR of two chars below 128 stays below 128, so an ASCII key combined with the ASCII date
      // string gives a key that US_ASCII encodes byte for byte in Encrypt.
      out[i] = (char)(a[i] ^ b[i % bLen]);
    }
    return new String(out);
  }

  public void SetDebugLog(boolean enabled)
  {
    debugLog = enabled;
  }

  public static String CreateHoustonDeleteAccountRequestPayload(
      int gameId,
      String key,
      long requestTimestampSeconds,
      String houstonAppId,
      String houstonIdType,
      String houstonId,
      boolean isTest,
      String gameInfoId,
      String[] additionnalContents) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException
  {
    Logger.logVerbose(debugLog, "[EncryptionHelper] CreateHoustonDeleteAccountRequestPayload for [" + houstonAppId + "] " + houstonIdType + " = " + houstonId);

    String rfcDate = ConvertToRfc7231(requestTimestampSeconds);
    Logger.logVerbose(debugLog, "[EncryptionHelper] date: " + rfcDate);

    // The date string is 29 chars for a four-digit year, so a 16-char key is XORed only with the
    // weekday, day, month and year part, and a 32-char key uses all 29 chars and then the first 3
    // again.
    String realKey = XorStrings(key, rfcDate);
    Logger.logVerbose(debugLog, "[EncryptionHelper] key derived");

    JSONObject data = new JSONObject();
    data.put("timestamp", requestTimestampSeconds);
    data.put("platform", "Google");

    JSONObject services = new JSONObject();

    JSONObject biService = new JSONObject();
    biService.put("appId", houstonAppId);
    biService.put("idType", houstonIdType);
    biService.put("id", houstonId);
    biService.put("isTest", isTest ? "true" : "false");

    services.put("bi", biService);

    if (gameInfoId != null && !gameInfoId.equals(""))
    {
      JSONObject gameService = new JSONObject();
      gameService.put("id", gameInfoId);

      if (additionnalContents != null && additionnalContents.length > 0)
      {
        // Entries are read as key/value pairs, and a trailing odd element is skipped: with 5
        // entries loopCount is 4, so pairs (0,1) and (2,3) are added and entry 4 is ignored; a
        // later duplicate key overwrites an earlier one, including "id".
        int loopCount = additionnalContents.length - 1;
        for (int i = 0; i < loopCount; i += 2)
        {
          gameService.put(additionnalContents[i], additionnalContents[i + 1]);
        }
      }

      services.put("game", gameService);
    }

    data.put("services", services);

    String rawRequestBody = data.toString();
    Logger.logVerbose(debugLog, "[EncryptionHelper] bi: " + rawRequestBody);

    byte[] iv = new byte[16];

    SecureRandom random = new SecureRandom();
    // A new IV is needed on each call because CTR with the same key and IV repeats the keystream,
    // and the key stays the same for any timestamp that gives the same date string.
    random.nextBytes(iv);

    byte[] encryptedData = Encrypt(iv, realKey, rawRequestBody);

    String ivBase64 = ToBase64(iv);
    String encryptedDataBase64 = ToBase64(encryptedData);

    JSONObject outputData = new JSONObject();
    outputData.put("gameId", gameId);
    outputData.put("iv", ivBase64);
    outputData.put("data", encryptedDataBase64);
    outputData.put("platform", "Google");

    return outputData.toString();
  }

  public static String ToBase64(String input)
  {
    return Base64.encodeToString(input.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  public static String ConvertToRfc7231(Date date) {
    // Locale.ROOT keeps day and month names independent of the device language, and the zone is
    // fixed to GMT and written as "GMT", so the string and the key derived from it do not vary by
    // device or runtime.
    SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ROOT);
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    return formatter.format(date);
  }

  public static String ConvertToRfc7231(long epochSeconds) {
    Logger.logVerbose(debugLog, "[EncryptionHelper] ConvertToRfc7231");
    // Seconds are scaled to the milliseconds Date expects, for example 1,000 s becomes 1,000,000
    // ms.
    return ConvertToRfc7231(new Date(epochSeconds * 1000));
  }
}
