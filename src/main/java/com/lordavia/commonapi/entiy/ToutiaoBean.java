/*
 * Write-only request body: setters fill the three fields and there are no getters. The field names
 * must therefore match the keys the service expects once the object is serialized.
 */
package com.lordavia.commonapi.entiy;

/**
 * Body of the image censor request; image_data is base64.
 */
public class ToutiaoBean {
    private String app_id;
    private String access_token;
    private String image_data;

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setImage_data(String image_data) {
        this.image_data = image_data;
    }
}
