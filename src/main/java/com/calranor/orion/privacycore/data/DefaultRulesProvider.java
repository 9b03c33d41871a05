package com.calranor.orion.privacycore.data;

import android.content.Context;

import com.calranor.orion.privacycore.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The rules bundled with the app: the raw resource named after the key, e.g. "privacy-v2" is
 * res/raw/privacy_v2.json.
 */
public class DefaultRulesProvider {

    /** Returns the bundled rules JSON for key, or "" if none is bundled. */
    public static String GetRules(Context context, String key) {
        String name = key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (id == 0) {
            Logger.logError("DefaultRulesProvider: no bundled rules for " + key);
            return "";
        }
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.logError("DefaultRulesProvider: " + e);
            return "";
        }
    }
}
