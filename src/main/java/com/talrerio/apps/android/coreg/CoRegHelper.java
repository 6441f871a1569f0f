/*
 * Fetches the landing-page addresses for an offer with a single blocking GET. The query holds the
 * cid, phone number, token and app package name, followed by every install-referrer parameter.
 * Because the referrer parameters are added last, any with a matching key replace the earlier
 * values in the Bundle. A response other than 200 throws HttpResponseException, which is an
 * IOException. A successful body is URL-decoded as UTF-8 and then parsed by Gson into
 * CoRegLandingPages. Gson returns null for an empty body, which isOfferAvailable guards against.
 */
package com.talrerio.apps.android.coreg;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talrerio.apps.android.util.RestClient;
import com.talrerio.apps.android.util.SendMeUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.http.client.HttpResponseException;

public class CoRegHelper implements Constants {

    public static CoRegLandingPages getCoRegLandingPages(Context context, String cid, String token,
            String phoneNumber, URI apiUri) throws IOException {

        Gson gson = new GsonBuilder().create();

        Bundle params = new Bundle();

        params.putString(CID, cid);
        params.putString(PHONE_NUMBER, phoneNumber);
        params.putString(TOKEN, token);
        params.putString(PACKAGE_NAME, context.getPackageName());

        Map<String, String> paramsFromReferrer = SendMeUtil.getParamsFromReferrer(context, true,
                true);

        for (Map.Entry<String, String> paramFromReferrer : paramsFromReferrer.entrySet()) {
            params.putString(paramFromReferrer.getKey(), paramFromReferrer.getValue());
        }

        RestClient client = new RestClient(apiUri.toString());

        client.addParams(params);

        client.execute(RestClient.RequestMethod.GET);

        if (client.getResponseCode() != 200) {

            throw new HttpResponseException(client.getResponseCode(), "Bad Response");
        }

        String decodedResponse = URLDecoder.decode(client.getResponse(), "UTF-8");

        CoRegLandingPages pages = gson.fromJson(decodedResponse, CoRegLandingPages.class);

        return pages;
    }

}
