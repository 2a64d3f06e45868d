/*
 * Gson-mapped OAuth-style token reply: holds the access and refresh tokens, the token type and
 * expiry from snake_case JSON keys, read only through getters; expiresIn stays a string, unparsed.
 */
package com.zenvenia.redrabbit.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model class for Auth
 */
public class Auth {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("expires_in")
    private String expiresIn;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("token_type")
    private String tokenType;

    public String getAccessToken() {
        return accessToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }
}
