/*
 * Builds the encrypted JSON request bodies for registering an account, deleting one and cancelling
 * a deletion, plus the AES, Base64, date and XOR helpers they rely on. Each Create…Payload method
 * formats its reference timestamp as a GMT date string and XORs the caller's key with that string
 * to get an AES key that changes with the timestamp. It then serializes its fields into an inner
 * JSON object and encrypts that in CTR mode under a fresh random 16-byte IV. The Base64 IV and
 * ciphertext go into an outer JSON object next to the game id. All members are static and keep no
 * state between calls, so the methods can be called in any order.
 */
package com.calranor.orion.privacycore.houston;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.calranor.orion.privacycore.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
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
  /**
   * CTR turns AES into a stream cipher, so no padding is needed and the ciphertext is exactly as
   * long as the UTF-8 plaintext; the IV passed to Encrypt and Decrypt must be 16 bytes, the AES
   * block size.
   */
  private static final String CipherTransformation = "AES/CTR/NoPadding";
  private static final String CipherAlgorithm = "AES";

  /**
   * The key string becomes bytes through US-ASCII, so it must encode to 16, 24 or 32 bytes
   * (AES-128, 192 or 256) or init throws InvalidKeyException; each non-ASCII character becomes one
   * replacement byte. Callers in this class draw a new IV for every payload.
   */
  @NonNull
  public static byte[] Encrypt(@NonNull byte[] InitVector, @NonNull String HoustonKey, @NonNull String JsonStringToEncrypt)
          throws
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          NoSuchAlgorithmException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException
  {
    byte[] EncodedHoustonKeyBytes = HoustonKey.getBytes(StandardCharsets.US_ASCII);
    byte[] EncodedDataBytes = JsonStringToEncrypt.getBytes(StandardCharsets.UTF_8);

    Cipher AESCipher = Cipher.getInstance(CipherTransformation);
    AESCipher.init(
            Cipher.ENCRYPT_MODE,
            new SecretKeySpec(EncodedHoustonKeyBytes, CipherAlgorithm),
            new IvParameterSpec(InitVector));

    return AESCipher.doFinal(EncodedDataBytes);
  }

  /**
   * Reverses Encrypt: with the same IV and key string, CTR regenerates the same keystream and XORs
   * it off, and the bytes are read back as UTF-8. A wrong key or IV raises no error, because
   * NoPadding leaves nothing to check; it just yields garbled text.
   */
  @NonNull
  public static String Decrypt(@NonNull byte[] InitVector, @NonNull String HoustonKey, @NonNull byte[] DataBytes)
          throws
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          NoSuchAlgorithmException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException
  {
    byte[] EncodedHoustonKeyBytes = HoustonKey.getBytes(StandardCharsets.US_ASCII);

    Cipher AESCipher = Cipher.getInstance(CipherTransformation);
    AESCipher.init(
            Cipher.DECRYPT_MODE,
            new SecretKeySpec(EncodedHoustonKeyBytes, CipherAlgorithm),
            new IvParameterSpec(InitVector));

    byte[] DecryptedBytes = AESCipher.doFinal(DataBytes);
    return new String(DecryptedBytes, StandardCharsets.UTF_8);
  }

  /**
   * Decodes standard-alphabet Base64 as produced by ToBase64; input that is not valid Base64 makes
   * the Android decoder throw IllegalArgumentException.
   */
  @NonNull
  public static byte[] FromBase64(@NonNull String Base64String)
  {
    byte[] Base64Bytes = Base64String.getBytes(StandardCharsets.UTF_8);
    return Base64.decode(Base64Bytes, Base64.NO_WRAP);
  }

  /**
   * Timestamp is in seconds since the Unix epoch and is multiplied by 1000 because Date takes
   * milliseconds, so 1 becomes 1000 ms, one second past the epoch.
   */
  @NonNull
  public static String ConvertToRfc7231(long Timestamp)
  {
    Logger.logVerbose("[EncryptionHelper] ConvertToRfc7231");
    Date date = new Date(Timestamp * 1000);
    return ConvertToRfc7231(date);
  }

  /**
   * Locale.ROOT keeps the day and month abbreviations independent of the device language, so the
   * same instant always gives the same string and therefore the same derived key.
   */
  @NonNull
  public static String ConvertToRfc7231(@NonNull Date date)
  {
    // "GMT" is written as a literal: the pattern letter gives "GMT" on Android but "+0000" on a JVM.
    DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ROOT);
    // Without this the formatter would use the device's default zone while the literal suffix
    // still says GMT.
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return dateFormat.format(date);
  }

  /**
   * Formats the current instant; the payload builders use the seconds overload instead, since
   * their key must come from the caller's timestamp.
   */
  @NonNull
  public static String ConvertToRfc7231()
  {
    Date NowDate = Calendar.getInstance().getTime();
    return ConvertToRfc7231(NowDate);
  }

  /**
   * NO_WRAP leaves out every line terminator, so the result fits on one line inside a JSON string
   * value.
   */
  @NonNull
  public static String ToBase64(@NonNull byte[] Bytes)
  {
    return Base64.encodeToString(Bytes, Base64.NO_WRAP);
  }

  /**
   * The text is encoded as UTF-8 first, so a non-ASCII character adds two to four bytes before
   * encoding.
   */
  @NonNull
  public static String ToBase64(@NonNull String Text)
  {
    byte[] StringBytes = Text.getBytes(StandardCharsets.UTF_8);
    return Base64.encodeToString(StringBytes, Base64.NO_WRAP);
  }

  /**
   * XORs the UTF-16 chars of String1 with those of String2 repeated cyclically, so the result is
   * as long as String1. For example 'A' (0x41) XOR 'T' (0x54) gives 0x15, and with a 32-char
   * String1 and a 29-char String2, index 29 pairs again with String2 index 0. String2 must not be
   * empty, since i % 0 throws ArithmeticException; when both inputs are ASCII the result stays
   * ASCII, which keeps Encrypt's conversion at one byte per char.
   */
  @NonNull
  public static String XorStrings(@NonNull String String1, @NonNull String String2)
  {
    char[] Chars1 = String1.toCharArray();
    char[] Chars2 = String2.toCharArray();
    int Len1 = Chars1.length;
    int Len2 = Chars2.length;
    char[] Result = new char[Len1];
    for (int i = 0; i < Len1; ++i)
    {
      Result[i] = (char)(Chars1[i] ^ Chars2[i % Len2]);
    }

    return new String(Result);
  }

  @NonNull
  public static String CreateHoustonCancelDeleteAccountRequestPayload(
          int GameId,
          @NonNull String HoustonKey,
          long ReferenceTimestamp,
          String RequestId)
          throws
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          NoSuchAlgorithmException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException,
          JSONException
  {
    Logger.logVerbose("[EncryptionHelper] CreateHoustonCancelDeleteAccountRequestPayload for [" + GameId + "] requestId=" + RequestId);

    String DateString = ConvertToRfc7231(ReferenceTimestamp);
    Logger.logVerbose("[EncryptionHelper] date: " + DateString);

    // The AES key depends on ReferenceTimestamp, so decrypting the data needs both HoustonKey and
    // the same timestamp formatted the same way; an ASCII key of 16, 24 or 32 chars gives a
    // derived key of that same length.
    String EncryptionKey = XorStrings(HoustonKey, DateString);
    Logger.logVerbose("[EncryptionHelper] key derived");

    JSONObject JsonData = new JSONObject();
    JsonData.put("requestId", RequestId);
    String DataString = JsonData.toString();
    Logger.logVerbose("[EncryptionHelper] dataJson: " + DataString);

    // A fresh random IV per payload stops identical data under the same derived key from producing
    // identical ciphertext; the IV is sent in Base64 in the body because decryption needs it.
    byte[] InitVector = new byte[16];
    SecureRandom Random = new SecureRandom();
    Random.nextBytes(InitVector);

    byte[] EncryptedBytes = EncryptionHelper.Encrypt(InitVector, EncryptionKey, DataString);
    String InitVectorString = EncryptionHelper.ToBase64(InitVector);
    String EncryptedString = EncryptionHelper.ToBase64(EncryptedBytes);

    // Only the inner data is encrypted; gameId travels in the clear, and iv plus data are what
    // Decrypt needs besides the key.
    JSONObject JsonBody = new JSONObject();
    JsonBody.put("gameId", GameId);
    JsonBody.put("iv", InitVectorString);
    JsonBody.put("data", EncryptedString);

    return JsonBody.toString();
  }

  /**
   * Same pipeline as the cancel payload, but the encrypted data holds the app id, device id and
   * the timestamp itself, and the outer body adds a fixed platform value.
   */
  @NonNull
  public static String CreateHoustonRegisterAccountRequestPayload(
          int GameId,
          @NonNull String HoustonKey,
          long ReferenceTimestamp,
          String AppId,
          String DeviceId)
          throws
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          NoSuchAlgorithmException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException,
          JSONException
  {
    Logger.logVerbose("[EncryptionHelper] CreateHoustonRegisterAccountRequestPayload for [" + GameId + "] appId=" + AppId + " dnaId=" + DeviceId);

    String DateString = ConvertToRfc7231(ReferenceTimestamp);
    Logger.logVerbose("[EncryptionHelper] date: " + DateString);

    String EncryptionKey = XorStrings(HoustonKey, DateString);
    Logger.logVerbose("[EncryptionHelper] key derived");

    JSONObject JsonData = new JSONObject();
    JsonData.put("appId", AppId);
    JsonData.put("dnaId", DeviceId);
    JsonData.put("timestamp", ReferenceTimestamp);
    String DataString = JsonData.toString();
    Logger.logVerbose("[EncryptionHelper] dataJson: " + DataString);

    byte[] InitVector = new byte[16];
    SecureRandom Random = new SecureRandom();
    Random.nextBytes(InitVector);

    byte[] EncryptedBytes = EncryptionHelper.Encrypt(InitVector, EncryptionKey, DataString);
    String InitVectorString = EncryptionHelper.ToBase64(InitVector);
    String EncryptedString = EncryptionHelper.ToBase64(EncryptedBytes);

    JSONObject JsonBody = new JSONObject();
    JsonBody.put("gameId", GameId);
    JsonBody.put("platform", "Google");
    JsonBody.put("iv", InitVectorString);
    JsonBody.put("data", EncryptedString);

    return JsonBody.toString();
  }

  /**
   * Same pipeline again; the encrypted data holds the timestamp, platform and a services object
   * that always has a bi entry and adds game, helpshift and ads entries only when their ids are
   * present.
   */
  @NonNull
  public static String CreateHoustonDeleteAccountRequestPayload(
          int GameId,
          @NonNull String HoustonKey,
          long ReferenceTimestamp,
          @NonNull String BiAppId,
          @NonNull String BiIdType,
          @NonNull String BiId,
          boolean BiIsTest,
          String GameSdkId,
          String[] GameDynamicAttributes,
          String HelpshiftId,
          String AdsGaid)
          throws
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          NoSuchAlgorithmException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException,
          JSONException
  {
    Logger.logVerbose("[EncryptionHelper] CreateHoustonDeleteAccountRequestPayload for [" + BiAppId + "] " + BiIdType + " = " + BiId);

    String DateString = ConvertToRfc7231(ReferenceTimestamp);
    Logger.logVerbose("[EncryptionHelper] date: " + DateString);

    String EncryptionKey = XorStrings(HoustonKey, DateString);
    Logger.logVerbose("[EncryptionHelper] key derived");

    JSONObject JsonData = new JSONObject();
    JsonData.put("timestamp", ReferenceTimestamp);
    JsonData.put("platform", "Google");

    JSONObject JsonServices = new JSONObject();
    {
      JSONObject JsonBi = new JSONObject();
      JsonBi.put("appId", BiAppId);
      JsonBi.put("idType", BiIdType);
      JsonBi.put("id", BiId);
      // isTest is written as the string "true" or "false", not as a JSON boolean.
      JsonBi.put("isTest", BiIsTest ? "true" : "false");
      JsonServices.put("bi", JsonBi);
    }
    // The game entry is skipped for a null or empty id, and its attributes are read only when it
    // is present.
    if (null != GameSdkId && !GameSdkId.isEmpty())
    {
      JSONObject JsonGame = new JSONObject();
      JsonGame.put("id", GameSdkId);
      // Stopping at length - 1 drops an unpaired last element: with 5 entries, pairs (0,1) and
      // (2,3) are added and entry 4 is ignored. put replaces an existing name, so a repeated key
      // keeps its last value and a key named id replaces GameSdkId.
      if (null != GameDynamicAttributes)
      {
        // Attributes come as consecutive key/value pairs
        for (int i = 0; i < GameDynamicAttributes.length - 1; i += 2)
        {
          JsonGame.put(GameDynamicAttributes[i], GameDynamicAttributes[i + 1]);
        }
      }
      JsonServices.put("game", JsonGame);
    }
    // Unlike the game and ads checks, an empty Helpshift id still adds the entry; only null skips
    // it.
    if (null != HelpshiftId)
    {
      JSONObject JsonHelpshift = new JSONObject();
      JsonHelpshift.put("id", HelpshiftId);
      JsonServices.put("helpshift", JsonHelpshift);
    }
    // The ads entry uses BiId as its id and is added only when the advertising id is non-empty.
    if (null != AdsGaid && !AdsGaid.isEmpty())
    {
      JSONObject JsonAds = new JSONObject();
      JsonAds.put("id", BiId);
      JsonAds.put("gaid", AdsGaid);
      JsonServices.put("ads", JsonAds);
    }
    JsonData.put("services", JsonServices);

    String DataString = JsonData.toString();
    Logger.logVerbose("[EncryptionHelper] dataJson: " + DataString);

    byte[] InitVector = new byte[16];
    SecureRandom Random = new SecureRandom();
    Random.nextBytes(InitVector);

    byte[] EncryptedBytes = EncryptionHelper.Encrypt(InitVector, EncryptionKey, DataString);
    String InitVectorString = EncryptionHelper.ToBase64(InitVector);
    String EncryptedString = EncryptionHelper.ToBase64(EncryptedBytes);

    JSONObject JsonBody = new JSONObject();
    JsonBody.put("gameId", GameId);
    JsonBody.put("iv", InitVectorString);
    JsonBody.put("data", EncryptedString);
    JsonBody.put("platform", "Google");

    return JsonBody.toString();
  }
}
