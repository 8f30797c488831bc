/*
 * Stand-in for the web API client library (com.belbelio.webapis.client): the HTTP request methods.
 */
package com.belbelio.webapis.client;

/**
 * HTTP request methods; the name is sent as the request method.
 */
public enum HTTPMethod
{
    GET
}
