/*
 * Encrypts and decrypts strings with AES/CBC/PKCS7Padding, taking the key from the best source the
 * device offers. On API 23+ that is an AES key held in the Android Keystore. On API 18–22 it is a
 * random 16-character string kept in SharedPreferences, encrypted with a Keystore RSA pair.
 * Otherwise, or when those fail, it is a random string stored bit-inverted in a private file. Each
 * ciphertext starts with a one-digit source id so decrypt can rebuild the same key, and decrypt
 * can hand the plaintext to a listener when a preferred source is available.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * 加解密工具(兼容特殊设备，在API大于22时加密存储)
 */
public class MSDKCryptUtils {

    // 加解密方式id
    private static class KeyEntry {
        /**
         * Ids are written as the single leading character of every ciphertext, so they must stay
         * one digit for decrypt to parse them; a lower id marks a preferred source.
         */
        public enum Type {
            UNKNOWN(-1), KEYSTORE_AES(1), KEYSTORE_RSA(2), SIMPLE(3);
            /**
             * Linear search over the constants, e.g. 2 gives KEYSTORE_RSA and 7 gives UNKNOWN;
             * this int overload sits beside the enum's built-in valueOf(String).
             */
            public static Type valueOf(int id) {
                for(Type type : Type.values()) {
                    if (id == type.id) {
                        return type;
                    }
                }
                return UNKNOWN;
            }
            public int id;
            Type(int id) {
                this.id = id;
            }
        };
        /**
         * May be null when no source produced a key; type is still set in that case.
         */
        public Key key;
        public Type type;
    }

    // 公钥加密私钥解密算法
    private static final String ALGORITHM_RSA = "RSA";

    // RSA 模式
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";

    // 对称加密算法
    private static final String ALGORITHM_AES = "AES";

    /**
     * 加密，失败时返回空字符串或null
     * @param context
     * @param content
     * @return
     */
    public static String encrypt(Context context, String content) {
        // Null or empty input returns "" without creating or loading any key.
        if(TextUtils.isEmpty(content))
            return "";
        // Uses the platform default charset, as decrypt does when building the result, so a round
        // trip relies on both sides sharing it.
        return encrypt(context, content.getBytes());
    }

    /**
     * 使用公钥加密 加密三部曲 1、获取cipher对象 2、通过cipher对象指定加解密模式 3、提取密码本字节数组并转成Key对象
     *
     * @param src
     * @param keyPair
     * @return
     */
    private static String encryptByRSA(String src, KeyPair keyPair) throws Exception {
        // Both failures are reported by exception; getKeyByRSA catches it, logs it and returns
        // null.
        if (TextUtils.isEmpty(src) || keyPair == null)
            throw new Exception("content is empty or keyPair is null!");
        // * 2.创建密码器
        Cipher cipher = Cipher.getInstance(RSA_MODE);
        // * 3.初始化密码器,第一个参数为加密(Encrypt_mode)或者解密解密(Decrypt_mode)操作，第二个参数为使用的KEY
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
        // PKCS#1 padding limits the plaintext to somewhat less than the modulus length; only the
        // 16-character key string is passed here.
        byte[] result = cipher.doFinal(src.getBytes());
        // Base64.DEFAULT may insert line breaks; decryptByRSA decodes with the same flag, so the
        // stored text round-trips.
        return Base64.encodeToString(result, Base64.DEFAULT);
    }

    /**
     * 解密
     * @param context
     * @param content
     * @return
     */
    public static String decrypt(Context context, String content) {
        // The byte form still includes the leading type digit, which the byte-array decrypt strips
        // itself.
        if(TextUtils.isEmpty(content))
            return "";
        return decrypt(context, content.getBytes(), null);
    }

    /**
     * 解密，解密方式可升级时回调listener
     * @param context
     * @param content
     * @param listener
     * @return
     */
    public static String decrypt(Context context, String content, OnUpdateEncryptionListener listener) {
        if(TextUtils.isEmpty(content))
            return "";
        return decrypt(context, content.getBytes(), listener);
    }

    /**
     * 使用私钥解密
     * @param srcByte
     * @param keyPair
     * @return
     */
    private static String decryptByRSA(String srcByte, KeyPair keyPair) throws Exception{
        // Throws rather than returning null so getKeyByRSA can tell a failed decryption from an
        // empty key.
        if (TextUtils.isEmpty(srcByte) || keyPair == null)
            throw new Exception("content is empty or keyPair is null!");
        // * 2.创建密码器
        Cipher cipher = Cipher.getInstance(RSA_MODE);
        // * 3.初始化密码器，第一个参数为加密(Encrypt_mode)或者解密(Decrypt_mode)操作，第二个参数为使用的KEY
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        // * 4.doFinal
        byte[] result = cipher.doFinal(Base64.decode(srcByte.getBytes(), Base64.DEFAULT));
        // * 5.输出结果
        return new String(result);
    }

    /**
     * 从sp获取随机产生AES密钥，如果没有则新产生随机密钥(16位)
     * 使用RSA加密后存入，为了方便解密，存入sp加密后字符串
     * @return  由随机字符串生成的keySpec
     */
    private static Key getKeyByRSA(Context context) {
        // Null below API 18 or on any Keystore error, which makes this method return null too.
        KeyPair keyPair = getKeyPairFromKeyStore(context);
        if(keyPair != null) {
            SharedPreferences sp = context.getSharedPreferences(POPUP_SP, Context.MODE_PRIVATE);
            // A missing entry and an empty one are handled alike: both lead to a fresh key string
            // being generated and stored.
            String content = sp.contains(AES_UUID) ? sp.getString(AES_UUID, "") : null;
            String uuid = null;
            if(TextUtils.isEmpty(content)) {
                // A UUID has 32 hex digits once dashes are removed; the first 16 give 16 ASCII
                // bytes, i.e. a 128-bit AES key.
                uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                try {
                    String enUuid = encryptByRSA(uuid, keyPair);
                    // The key is stored only after RSA encryption succeeds; if it fails, null is
                    // returned and nothing is written.
                    sp.edit().putString(AES_UUID, enUuid).commit();
                } catch (Exception e){
                    MSDKPopupLog.e(e.toString());
                    return null;
                }
            } else {
                try {
                    // A stored value that cannot be decrypted, e.g. after the RSA entry was
                    // replaced, yields null, so type-2 data then decrypts to "".
                    uuid = decryptByRSA(content, keyPair);
                } catch (Exception e) {
                    MSDKPopupLog.e(e.toString());
                    return null;
                }
            }
            if(!TextUtils.isEmpty(uuid)) {
                // The raw ASCII bytes of the string are the AES key itself, with no derivation
                // step.
                SecretKeySpec keySpec = new SecretKeySpec(uuid.getBytes(), ALGORITHM_AES);
                return keySpec;
            }
        }
        return null;
    }

    /**
     * Alias under which the AES key lives in the Android Keystore.
     */
    private static final String KEY_ALIAS_AES = "MSDKPopupAESKey";

    /**
     * 获取api不小于23时，androidKeyStore密钥
     * @return
     */
    @SuppressLint("WrongConstant")
    private static Key getKeyFromKeyStore() {
        // KeyGenParameterSpec and Keystore-held AES keys need API 23.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
                if(keyStore != null) {
                    // An AndroidKeyStore instance must be loaded with null before aliases can be
                    // queried.
                    keyStore.load(null);
                    // The key is generated once and fetched by alias on every later call.
                    if (!keyStore.containsAlias(KEY_ALIAS_AES)) {
                        KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM_AES, AndroidKeyStore);
                        // Randomized encryption is turned off because callers pass their own fixed
                        // IV from getParameterSpec; with it on, the Keystore refuses a
                        // caller-supplied IV when encrypting.
                        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS_AES,
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(AES_BLOCK_MODES)
                                .setEncryptionPaddings(AES_ENCRYPTION_PADDINGS)
                                .setUserAuthenticationRequired(false)
                                .setRandomizedEncryptionRequired(false)
                                .build());
                        return keyGenerator.generateKey();
                    } else {
                        // Keystore entries take no password, hence null.
                        return keyStore.getKey(KEY_ALIAS_AES, null);
                    }
                }
            } catch (Exception e) {
                MSDKPopupLog.e(e.toString());
            }
        }
        // Reached below API 23, after any exception, or if getInstance returned null.
        return null;
    }

    // 使用androidkeystore rsa 加密
    private static final String KEY_ALIAS_RSA = "MSDKPopupRSAKey";

    private static KeyPair getKeyPairFromKeyStore(Context context) {
        // KeyPairGeneratorSpec and the AndroidKeyStore provider need API 18.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
                keyStore.load(null);
                // 未找到则生成新的密钥对
                if (!keyStore.containsAlias(KEY_ALIAS_RSA)) {
                    // The self-signed certificate for the pair is valid from now until ten years
                    // later.
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    end.add(Calendar.YEAR, 10);
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context).setAlias(KEY_ALIAS_RSA)
                            .setSubject(new X500Principal("CN=" + KEY_ALIAS_RSA))
                            .setSerialNumber(BigInteger.valueOf(1337L))
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();
                    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(ALGORITHM_RSA, AndroidKeyStore);
                    keyPairGenerator.initialize(spec);
                    // Generation stores the pair under the alias, so later calls take the else
                    // branch.
                    return keyPairGenerator.generateKeyPair();
                } else {
                    final Key key = keyStore.getKey(KEY_ALIAS_RSA, null);
                    // If the entry is not a private key, the method falls through and returns
                    // null.
                    if(key instanceof PrivateKey) {
                        // The public half is read from the entry's certificate because getKey
                        // returns only the private key.
                        Certificate cert = keyStore.getCertificate(KEY_ALIAS_RSA);
                        PublicKey publicKey = cert.getPublicKey();
                        KeyPair kp = new KeyPair(publicKey, (PrivateKey) key);
                        return kp;
                    }
                }
            } catch (Exception e) {
                MSDKPopupLog.e(e.toString());
            }
        }
        return null;
    }

    // 初识化向量
    private static final String IV_STR = "6FN2Hdhc1fgqbCwdgnnp5g==\n";

    /**
     * Decodes the constant on each call; the same IV serves every encryption and decryption, so
     * ciphertext carries no IV of its own.
     */
    private static IvParameterSpec getParameterSpec() {
        byte[] iv = Base64.decode(IV_STR, Base64.DEFAULT);
        IvParameterSpec s = new IvParameterSpec(iv);
        return s;
    }

    /**
     * SharedPreferences file holding the RSA-encrypted AES key string.
     */
    private static final String POPUP_SP = "POPUP_SP";

    /**
     * Preference key under which that string is stored.
     */
    private static final String AES_UUID = "AES_UUID";

    // AES 块模式
    private static final String AES_BLOCK_MODES = "CBC";

    // AES 填充模式
    private static final String AES_ENCRYPTION_PADDINGS = "PKCS7Padding";

    // AES 模式
    private static final String AES_MODE = ALGORITHM_AES + "/" + AES_BLOCK_MODES + "/" + AES_ENCRYPTION_PADDINGS;

    // Android Key Store
    private static final String AndroidKeyStore = "AndroidKeyStore";

    /**
     * 简单加密方式
     * @param content
     * @return
     */
    private static String simpleEncrypt(String content) {
        // XOR with -1 inverts every bit of each byte, e.g. 0x41 becomes 0xBE.
        byte[] byteContent = content.getBytes();
        for(int i = 0 ;i < byteContent.length;i++) {
            byteContent[i] ^= 0xffffffff;
        }
        return Base64.encodeToString(byteContent, Base64.DEFAULT);
    }

    /**
     * 简单解密方式(对应simpleEncrypt)
     * @param content
     * @return
     */
    private static String simpleDecrypt(String content) {
        // Reverses simpleEncrypt: Base64-decode, then invert again, since inverting twice restores
        // each byte.
        byte[] byteContent = Base64.decode(content, Base64.DEFAULT);
        for(int i = 0 ;i < byteContent.length;i++) {
            byteContent[i] ^= 0xffffffff;
        }
        return new String(byteContent);
    }
    /**
     * 获取简单存储方式的key
     */
    private static Key getSimpleKey(Context context) {
        // Any exception is swallowed and reported as null.
        try {
            File file = new File(context.getFilesDir(), ".MSDKPopupConfig/.MSDKPopupConfig");
            if(!file.exists()) {
                File dir = file.getParentFile();
                // Also returns null when createNewFile reports the file already exists.
                if((!dir.exists() && !dir.mkdirs()) || !file.createNewFile()) {
                    return null;
                }
                String uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                if(!FileUtils.write(file.getAbsolutePath(), simpleEncrypt(uuid).getBytes())) {
                    file.delete(); // the next call makes the key again
                    return null;
                }
                // Clears write permission for all users once the key is written; later calls only
                // read it.
                file.setWritable(false, false);
            }
            // Every call re-reads and decodes the file rather than caching the key.
            byte[] content = FileUtils.read(file);
            String simpleStr = simpleDecrypt(new String(content));
            SecretKeySpec keySpec = new SecretKeySpec(simpleStr.getBytes(), ALGORITHM_AES);
            return keySpec;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 加密(不同api采取不同方式加密)
     * @param dataByte
     * @return
     */
    public static String encrypt(Context context, byte[] dataByte){
        // Bad arguments give "", while an exception below gives null, so callers can tell these
        // cases apart.
        if(context != null && dataByte != null && dataByte.length > 0) {
            try {
                Cipher cipher = Cipher.getInstance(AES_MODE);
                // getKey always sets a type, but its key can be null when every source fails.
                KeyEntry keyEntry = getKey(context);
                if(keyEntry.key == null || keyEntry.type == KeyEntry.Type.UNKNOWN)
                    return "";
                cipher.init(Cipher.ENCRYPT_MODE, keyEntry.key, getParameterSpec());
                // The type id is prepended as text, e.g. KEYSTORE_AES gives "1" followed by the
                // Base64 ciphertext.
                byte[] result = cipher.doFinal(dataByte);
                // 首字符为加密方式id
                return keyEntry.type.id + Base64.encodeToString(result, Base64.DEFAULT);
            } catch (Exception e) {
                MSDKPopupLog.e(e.toString());
            }
            return null;
        } else {
            return "";
        }
    }

    /**
     * 解密，但不用回调update
     * @param context
     * @param content
     * @return
     */
    public static String decrypt(Context context, byte[] content) {
        return decrypt(context, content, null);
    }

    /**
     * Picks Keystore AES on API 23+, RSA-wrapped AES on API 18–22, and the file key otherwise or
     * whenever the chosen source returns null.
     */
    private static KeyEntry getKey(Context context) {
        KeyEntry keyEntry = new KeyEntry();
        Key key = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            key = getKeyFromKeyStore();
            keyEntry.type = KeyEntry.Type.KEYSTORE_AES;
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            key = getKeyByRSA(context);
            keyEntry.type = KeyEntry.Type.KEYSTORE_RSA;
        }
        if(key == null) {
            key = getSimpleKey(context);
            // Type is overwritten together with the key so the id prefix always names the source
            // actually used.
            keyEntry.type = KeyEntry.Type.SIMPLE;
        }
        keyEntry.key = key;
        return keyEntry;
    }

    /**
     * 解密，按数据首字符标识的加密方式选取对应的key
     * @param dataByte
     * @return
     */
    public static String decrypt(Context context,byte[] dataByte, OnUpdateEncryptionListener listener){
        int keyType = -1;
        // A length of one or less means there is no ciphertext after the type digit.
        if(context == null || dataByte == null || dataByte.length <= 1)
            return "";
        try {
            // The first byte must be a digit, e.g. "3…" selects SIMPLE; anything else returns "".
            keyType = Integer.valueOf(new String(dataByte, 0, 1));
        } catch (Exception e) {
            return "";
        }
        // 获取对应的KEY
        Key key = null;
        try {
            // The key comes from the source named by the prefix, not the current API level, so
            // type-1 data read below API 23 gets a null key and returns "".
            switch (KeyEntry.Type.valueOf(keyType)) {
                case KEYSTORE_AES:
                    key = getKeyFromKeyStore();
                    break;
                case KEYSTORE_RSA:
                    key = getKeyByRSA(context);
                    break;
                case SIMPLE:
                    key = getSimpleKey(context);
                    break;
                default:
                    return "";
            }
            if(key == null) {
                return "";
            }

            Cipher cipher = Cipher.getInstance(AES_MODE);

            cipher.init(Cipher.DECRYPT_MODE, key, getParameterSpec());
            // Decodes from offset 1 to skip the type digit.
            byte[] result = cipher.doFinal(Base64.decode(dataByte, 1, dataByte.length - 1, Base64.DEFAULT));
            // 当前设备支持更高的加密方式时，通知更新到最新模式
            if(listener != null) {
                // Fires when the data used a less preferred source than the device supports, e.g.
                // id 3 or 2 on API 23+, or id 3 on API 18–22; id 1 never fires.
                if(keyType > KeyEntry.Type.KEYSTORE_AES.id && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    listener.onUpdate(result);
                } else if(keyType > KeyEntry.Type.KEYSTORE_RSA.id && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    listener.onUpdate(result);
                }
            }
            // Decoded with the default charset, matching encrypt(Context, String).
            return new String(result);
        } catch (Exception e){
            // Wrong keys, bad padding or bad Base64 all end here and return "".
            MSDKPopupLog.e(e.toString());
            return "";
        }
    }

    /**
     * 更新密码学算法接口
     */
    public interface OnUpdateEncryptionListener {
        /**
         * Receives the decrypted bytes synchronously, before decrypt returns them as a String.
         */
        void onUpdate(byte[] content);
    }
}
