/*
 * OkHttp interceptor that runs the request, passes every Set-Cookie header of the response to
 * Log.e with tag REMOTE as one formatted block, and returns the response unchanged; responses
 * without cookies log nothing.
 */
package com.galneno.controls.objects;

import com.galneno.controls.statics.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ResponseCookiesInterceptor implements Interceptor{

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response original_response = chain.proceed(chain.request());
        if(!original_response.headers("Set-Cookie").isEmpty()){
            StringBuilder sp = new StringBuilder();
            sp.append(" \nResponse cookies:\n");
            for (String header : original_response.headers("Set-Cookie")) sp.append("  --> ").append(header).append("\n");
            sp.append(" \n");
            Log.e("REMOTE", sp.toString());
        }
        return original_response;
    }
}
