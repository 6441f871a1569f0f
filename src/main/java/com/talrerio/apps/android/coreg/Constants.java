/*
 * Shared strings for the offer flow: the marker URLs the hosted pages navigate to for completion
 * or cancel, the URL substrings CoRegDialog tests in order, the API path appended to each mode's
 * base URL, and the analytics category.
 */
package com.talrerio.apps.android.coreg;

public interface Constants extends com.talrerio.apps.android.util.Constants {

    // nested views in the coreg must send this in order to
    // for the coreg to check for a successful complete/completion
    String COMPLETION_URL = "http://www.google.com";

    // nested views in the coreg must send this in order to
    // for the coreg to be triggered to cancel itself
    String CANCEL_URL = "http://www.cancel.com";

    // this is the API URL path used by the SDK
    String API_URL_PATH = "offers/coreg";

    // simple string checks for form completion
    String CONFIRM_DO = "mobileapp/confirm.do";

    String CONFIRM_SUBMIT = "mobileapp/confirmSubmit.do";

    String CONTINUE_DO = "mobileapp/continue.do";

    String CONTINUE_SUBMIT = "mobileapp/continueSubmit.do";

    /**
     * Matched as a plain substring, so any URL containing this word counts as an error unless an
     * earlier check in CoRegDialog matched first.
     */
    String ERROR_EVENT = "error";

    String CATEGORY = "Coreg";

}
