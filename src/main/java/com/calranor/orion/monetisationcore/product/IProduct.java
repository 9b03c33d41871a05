package com.calranor.orion.monetisationcore.product;

import org.json.JSONObject;

/** A store product as the native side reads it. */
public interface IProduct {
    JSONObject toJson();
}
