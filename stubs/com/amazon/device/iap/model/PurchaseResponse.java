/* Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap); the Appstore is absent here. */
package com.amazon.device.iap.model;

/**
 * Its status is the shared model RequestStatus, where Amazon uses a nested
 * PurchaseResponse.RequestStatus.
 */
public final class PurchaseResponse {
    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final Receipt receipt;
    private final UserData userData;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, Receipt receipt, UserData userData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.receipt = receipt;
        this.userData = userData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public UserData getUserData() {
        return userData;
    }
}
