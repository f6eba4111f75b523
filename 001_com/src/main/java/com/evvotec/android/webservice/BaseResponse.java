/*
 * Base for JSON replies: Gson fills the status code and message here.
 */
package com.evvotec.android.webservice;

import com.google.gson.annotations.SerializedName;

public abstract class BaseResponse {

    @SerializedName("status_code")
    public String statusCode;

    @SerializedName("message")
    public String message;
}
