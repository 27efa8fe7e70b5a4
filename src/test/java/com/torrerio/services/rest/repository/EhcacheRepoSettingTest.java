/*
 * Checks that an untouched EhcacheRepoSetting lets the provider initialize. init writes the
 * default "10g" into the setting object's maxBytesLocalDisk.
 */
package com.torrerio.services.rest.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EhcacheRepoSettingTest {

    @Test
    void plainSettingTakesTheDefaults() {
        EhcacheRepoSetting setting = new EhcacheRepoSetting();
        EhcacheRepoProvider provider = new EhcacheRepoProvider();
        assertTrue(provider.init(setting));
        assertEquals("10g", setting.maxBytesLocalDisk);
        provider.destroy();
    }
}
