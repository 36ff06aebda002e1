// Stand-in for JSONObjectRequestListener of the Fast Android Networking library
// (com.androidnetworking.interfaces): gets a request's JSON answer or its error, on the main thread.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

public interface JSONObjectRequestListener {

    void onResponse(JSONObject response);

    void onError(ANError anError);
}
