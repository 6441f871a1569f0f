/*
 * Holds the two landing-page addresses the API returns: the continue URI the dialog opens first
 * and the confirm URI. The no-argument constructor lets Gson fill the fields by name from the
 * JSON.
 */
package com.talrerio.apps.android.coreg;

public final class CoRegLandingPages {

    private String confirmURI;

    private String continueURI;

    public CoRegLandingPages(String confirmURI, String continueURI) {
        this.confirmURI = confirmURI;
        this.continueURI = continueURI;
    }

    public CoRegLandingPages() {

    }

    public String getConfirmURI() {
        return confirmURI;
    }

    public String getContinueURI() {
        return continueURI;
    }

    public void setConfirmURI(String confirmURI) {
        this.confirmURI = confirmURI;
    }

    public void setContinueURI(String continueURI) {
        this.continueURI = continueURI;
    }
}
