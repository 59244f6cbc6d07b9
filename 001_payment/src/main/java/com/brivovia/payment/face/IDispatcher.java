package com.brivovia.payment.face;

/**
 * A module's dispatcher, as handed to register in the dispatcher table.
 */
public interface IDispatcher {
}
