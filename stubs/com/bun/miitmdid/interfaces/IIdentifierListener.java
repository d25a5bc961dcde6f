// Stand-in for the MSA OAID SDK (an ad and device-id service), which no registry here serves.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
