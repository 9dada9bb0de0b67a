package com.melretor.copd_congress.webservice;

/**
 * Receives the response body of a web service request, or "null" when it failed.
 ***/
public abstract class WebserviceCallbackBase {
    public abstract void handleResults(String results);
}
