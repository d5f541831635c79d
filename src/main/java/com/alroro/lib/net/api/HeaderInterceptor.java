/*
 * Supplies reply-body converters to Retrofit by delegating each request to the scalars converter
 * factory, so a method declared as Call<String> gets the body as text.
 */
package com.alroro.lib.net.api;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The converter factory given to the API's Retrofit: reply bodies as plain String (and the other
 * scalar types), handed on to converter-scalars.
 */
public class HeaderInterceptor extends Converter.Factory {
    private final Converter.Factory scalars = ScalarsConverterFactory.create();

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // For a type the scalars factory does not handle this returns null, which lets Retrofit
        // try its next factory.
        return scalars.responseBodyConverter(type, annotations, retrofit);
    }
}
