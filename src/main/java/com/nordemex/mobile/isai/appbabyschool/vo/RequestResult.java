package com.nordemex.mobile.isai.appbabyschool.vo;

/**
 * Envelope of the server's write calls and some reads: code > 0 means success.
 */
public class RequestResult<T> {
    public int code;
    public boolean success;
    public T content;
}
