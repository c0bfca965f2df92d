/* Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap); the Appstore is absent here. */
package com.amazon.device.iap.model;

/** One status type for every response of this stand-in. */
public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }
