/*
 * Supplies Mod Menu with a settings screen factory; the constructor reference builds a new
 * WaydotSettingsScreen from the parent screen that Mod Menu passes in.
 */
package online.valdaro.waydot.integration;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import online.valdaro.waydot.screen.WaydotSettingsScreen;

@Environment(EnvType.CLIENT)
public final class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return WaydotSettingsScreen::new;
    }
}
