/*
 * Copies an Amazon in-app Product into final fields and serialises them to a JSONObject through
 * the shared IProduct toJson contract. Every field is read once in the constructor, and toJson
 * only writes those stored values, so no other call is needed between the two.
 */
package com.calranor.orion.monetisationcore.product;

import com.amazon.device.iap.model.Product;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonProduct implements IProduct {

    public final Product product;

    public final String type;
    public final String sku;
    public final String title;
    public final String description;
    public final String iconUrl;
    public final String price;
    private final double priceDecimal;

    public AmazonProduct(Product product) {

        this.product = product;
        // The product type enum is stored as its toString form, so the JSON carries a plain string
        // rather than an object.
        this.type = product.getProductType().toString();
        this.sku = product.getSku();
        this.title = product.getTitle();
        this.description = product.getDescription();
        this.iconUrl = product.getSmallIconUrl();
        this.price = product.getPrice();
        this.priceDecimal = 0.0;
    }

    //------------------------------------------------------------------------------------------------------------------
    // IProduct Interface
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public JSONObject toJson() {

        // A JSONException ends the try block early. Keys already put stay in the object, later
        // keys are missing, and the caller still gets a non-null result.
        JSONObject json = new JSONObject();
        try {
            json.put("type", this.type);
            json.put("sku", this.sku);
            json.put("title", this.title);
            json.put("description", this.description);
            json.put("iconUrl", this.iconUrl);
            json.put("price", this.price);
            json.put("priceDecimal", this.priceDecimal);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
