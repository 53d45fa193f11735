package com.jrummyapps.android.billing;

/**
 * Plain stand-in for a billing transaction's details; the billing stand-in never makes one.
 */
public class TransactionDetails {
}
