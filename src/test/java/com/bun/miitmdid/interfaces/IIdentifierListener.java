package com.bun.miitmdid.interfaces;

/**
 * Test double of the MSA SDK's listener interface.
 */
public interface IIdentifierListener {
    /**
     * idSupplier is typed Object; the helper passes its Supplier.
     */
    void OnSupport(boolean support, Object idSupplier);
}
