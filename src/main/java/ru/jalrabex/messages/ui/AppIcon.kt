/*
 * Defines the launcher icon choices that the settings screen can offer. Each entry pairs a display
 * title and preview drawable with an alias, and AppIcons turns that alias into the component name
 * it enables or disables. Group and whiteBackground only describe how the choice is presented and
 * sorted.
 */
package ru.jalrabex.messages.ui

import androidx.annotation.DrawableRes

import ru.jalrabex.messages.R

/**
 * The alias must be unique and must match a launcher component whose name ends in
 * ".launcher.<alias>", because AppIcons builds component names from it. The group defaults to the
 * volumetric set unless an entry names another group.
 */
enum class AppIcon(
    val title: String,
    val alias: String,
    @param:DrawableRes val preview: Int,
    val group: String = "Объёмные",
    val whiteBackground: Boolean = false
) {
    /**
     * Default is the only entry with its own group. AppIcons also treats it as active while its
     * component is still in the manifest default state.
     */
    Default("Стандартная", "Default", R.drawable.ic_launcher_messages, "По умолчанию"),
    Midnight("Полночь", "Midnight", R.drawable.icon_midnight), Aurora("Сияние", "Aurora", R.drawable.icon_aurora),
    Sunset("Закат", "Sunset", R.drawable.icon_sunset), Graphite("Графит", "Graphite", R.drawable.icon_graphite),
    Lavender("Лаванда", "Lavender", R.drawable.icon_lavender),
    MaterialBlue(
        "Синяя", "MaterialBlue", R.drawable.icon_material_blue,
        "Material · без фона"
    ),
    /**
     * Each Material colour comes as a pair that shares the title and preview drawable. The pair
     * differs only in its group label and in whiteBackground = true, so both members need distinct
     * aliases.
     */
    MaterialBlueWhite("Синяя", "MaterialBlueWhite", R.drawable.icon_material_blue, "Material · белый фон", true),
    MaterialMint(
        "Мятная", "MaterialMint", R.drawable.icon_material_mint,
        "Material · без фона"
    ),
    MaterialMintWhite("Мятная", "MaterialMintWhite", R.drawable.icon_material_mint, "Material · белый фон", true),
    MaterialCoral(
        "Коралловая", "MaterialCoral", R.drawable.icon_material_coral,
        "Material · без фона"
    ),
    MaterialCoralWhite(
        "Коралловая", "MaterialCoralWhite", R.drawable.icon_material_coral, "Material · белый фон",
        true
    ),
    MaterialDark(
        "Тёмная", "MaterialDark", R.drawable.icon_material_dark,
        "Material · без фона"
    ),
    MaterialDarkWhite("Тёмная", "MaterialDarkWhite", R.drawable.icon_material_dark, "Material · белый фон", true),
    MaterialViolet(
        "Фиолетовая", "MaterialViolet", R.drawable.icon_material_violet,
        "Material · без фона"
    ),
    MaterialVioletWhite(
        "Фиолетовая", "MaterialVioletWhite", R.drawable.icon_material_violet,
        "Material · белый фон", true
    )
}
