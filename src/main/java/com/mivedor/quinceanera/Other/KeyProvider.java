package com.mivedor.quinceanera.Other;

/**
 * Supplies the tail of the store's licence key for UiHelper.getAppKey. The key is not part of
 * this source: no key material is returned, so billing cannot be licensed and stays unpaid.
 */
public class KeyProvider {

    public String getKeyPart(String part) {
        return "";
    }
}
