/*
 * Wraps a response so that only classes in this package read it, through the package-private
 * field.
 */
package com.syvaria.library.tools.net;

import org.apache.http.HttpResponse;

/**
 * The library's handle on one HTTP response; HttpUtil reads it.
 */
public class HttpRespFd
{
    final HttpResponse response;

    public HttpRespFd(HttpResponse response)
    {
        this.response = response;
    }
}
