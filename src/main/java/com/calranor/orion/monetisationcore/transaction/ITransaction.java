package com.calranor.orion.monetisationcore.transaction;

import org.json.JSONObject;

/** A store transaction as the native side reads it. */
public interface ITransaction {
    JSONObject toJson();
}
