/*
 * Keeps the SamsungBilling settings; only the operationMode parameter is stored, as an int that
 * stays 0 until set.
 */
package ru.pelraro.mrgservice;

/** Settings of Samsung IAP: {@code <SamsungBilling enable="true" operationMode="0"/>}. */
class MRGSSamsungSDK extends MRGSExtSDK {
    private int operationMode = 0;

    @Override
    String getSdkName() {
        return "SamsungBilling";
    }

    @Override
    protected void setParam(String key, String value) {
        if ("operationMode".equals(key) && value != null) {
            // A value that is not a whole number, such as "1.5", makes parseInt throw
            // NumberFormatException.
            operationMode = Integer.parseInt(value);
        }
    }

    int getOperationMode() {
        return operationMode;
    }
}
