/*
 * Declares one accessor that returns a list of ME storages.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.storage.MEStorage;

import java.util.List;

public interface AE2ExactAmountStorageView {
    List<MEStorage> dcpAddon$amountStorages();
}
