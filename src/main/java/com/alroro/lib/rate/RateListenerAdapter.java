/*
 * Abstract RateListener with no method bodies; concrete subclasses implement all three.
 */
package com.alroro.lib.rate;

public abstract class RateListenerAdapter implements RateListener {

}
