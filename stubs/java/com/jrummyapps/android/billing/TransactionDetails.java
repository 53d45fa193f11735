package com.jrummyapps.android.billing;

/**
 * Stand-in for the in-app billing service (not part of the app): a transaction's details, which the
 * billing stand-in never makes.
 */
public class TransactionDetails {
}
