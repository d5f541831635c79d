/*
 * Checked exception with a message; RewardTask catches it to handle a failed authorization.
 */
package com.alroro.lib.net;

public class BeanAuthorizeException extends Exception {

    private static final long serialVersionUID = -7908606784924497159L;

    public BeanAuthorizeException(String message) {
        super(message);
    }
}
