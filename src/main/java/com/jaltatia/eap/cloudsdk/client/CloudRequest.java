/*
 * A Request that carries an IRequestDelegate, set at construction and replaceable through the
 * setter.
 */
package com.jaltatia.eap.cloudsdk.client;

public class CloudRequest extends Request {

    private IRequestDelegate delegate;

    public CloudRequest(IRequestDelegate delegate) {
        this.delegate = delegate;
    }

    public IRequestDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(IRequestDelegate delegate) {
        this.delegate = delegate;
    }
}
